/*
 * Holds the source id sent with metering events; for stations, a comma-separated id list becomes
 * one type prefix taken from the first id, followed by every id with its text up to the first dot
 * removed.
 */
package com.torraria.cedar.internal.logging;

import android.text.TextUtils;

/**
 * Represents the source of content that we need to report as part of our
 * metering reports.
 */
public class MeteringSource {
    private String sourceId;

    public MeteringSource(String sourceId) {
        this(sourceId, false);
    }

    public MeteringSource(String sourceId, boolean isStation) {
        this.sourceId = isStation ? normalizeSourceIds(sourceId) : sourceId;
    }

    public String getSourceId() {
        return sourceId;
    }

    /**
     * Example: "art.12,art.34" gives prefix "mas." plus "12" and "34", so "mas.12,34"; an empty
     * split result returns the input unchanged.
     */
    private static String normalizeSourceIds(String sourceIds) {
        String[] ids = TextUtils.split(sourceIds, ",");

        if (ids.length < 1) return sourceIds;

        StringBuilder builder = new StringBuilder();
        builder.append(getSourcePrefix(ids[0], ids.length));

        for (int i = 0; i < ids.length; i++) {
            int index = ids[i].indexOf(".");
            if (index >= 0) {
                builder.append(ids[i].substring(index + 1, ids[i].length()));
            } else {
                builder.append(ids[i]);
            }
            if (i < ids.length - 1) builder.append(",");
        }

        return builder.toString();
    }

    /**
     * Matching ignores case; unknown ids reuse their lowercased text before the first dot, or no
     * prefix without a dot.
     */
    private static String getSourcePrefix(String sourceId, int length) {
        String idString = sourceId.toLowerCase();

        if (idString.startsWith("ps.")) {
            return "ps.";
        } else if (idString.startsWith("art.")) {
            return (length == 1) ? "sas." : "mas.";
        } else if (idString.startsWith("tra.")) {
            return (length == 1) ? "sts." : "mts.";
        } else {
            int index = idString.indexOf(".");
            if (index >= 0) {
                return idString.substring(0, index) + ".";
            } else {
                return "";
            }
        }
    }
}

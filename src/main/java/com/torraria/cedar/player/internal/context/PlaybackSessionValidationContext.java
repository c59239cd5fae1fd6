/*
 * Names the session validation kinds, each carrying a string value; BASIC_RADIO's value is
 * "BASICRADIO", without an underscore.
 */
package com.torraria.cedar.player.internal.context;

public enum PlaybackSessionValidationContext {
    ON_DEMAND("ON_DEMAND"),
    BASIC_RADIO("BASICRADIO"),
    PREM_RADIO("PREM_RADIO"),
    UNKNOWN("UNKNOWN"),
    ;

    public final String value;

    private PlaybackSessionValidationContext(String name) {
        this.value = name;
    }
}

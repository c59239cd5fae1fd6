/*
 * Skip handler with no limit: every record call and check succeeds without storing anything, and
 * the counts report the largest int or long value.
 */
package com.torraria.cedar.station.internal.skiphandler;

public class UnlimitedSkipHandler implements SkipHandler {

	@Override
	public boolean recordSkip() {
		return true;
	}

	@Override
	public boolean recordSkips(int skipCount) {
		return true;
	}

	@Override
	public boolean hasSkipsLeft() {
		return true;
	}

	@Override
	public boolean allowsSkips(int numberSkips) {
		return true;
	}

	@Override
	public int getSkipsRemaining() {
		return Integer.MAX_VALUE;
	}

	@Override
	public long getMillisUntilSkipAvailable() {
		// Matches the interface rule of returning Long.MAX_VALUE when no skip is pending.
		return Long.MAX_VALUE;
	}

	@Override
	public boolean isUnlimited() {
		return true;
	}
}

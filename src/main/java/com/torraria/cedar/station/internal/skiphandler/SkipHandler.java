package com.torraria.cedar.station.internal.skiphandler;

/**
 * Abstraction over skip logic specific to current subscription level of the user.
 */
public interface SkipHandler {

	/**
	 * Record a skip with the handler.
	 *
	 * @return {@code true} if skip was handled.
	 */
	boolean recordSkip();

	/**
	 * Records skips with the handler.
	 *
	 * @param skipCount number of skips in addition to the current one
	 * @return {@code true} if skip was handled.
	 */
	boolean recordSkips(int skipCount);

	/**
	 * Checks if user has any skips left.
	 *
	 * @return {@code true} if user has at least one skip left.
	 */
	boolean hasSkipsLeft();

	/**
	 * Checks if user is allowed to apply this many skips at once.
	 *
	 * @param numberSkips number of skips to be applied.
	 * @return {@code true} if user has more than {@code numberSkips} left.
	 */
	boolean allowsSkips(int numberSkips);

	/**
	 * Returns skips remaining.
	 *
	 * @return number of skips user has left.
	 */
	int getSkipsRemaining();

	/**
	 * Gets minimum number of millis until one of the recorded skips expires, {@code Long.MAX_VALUE} if there is
	 * none.
	 */
	long getMillisUntilSkipAvailable();

	/**
	 * Checks if the skip handler represents unlimited number of skips.
	 *
	 * @return {@code true} if skip user is allowed unlimited number of skips to be recorded.
	 */
	boolean isUnlimited();
}

package com.torraria.cedar.station.internal.skiphandler;

import com.torraria.cedar.internal.storage.skip.SkipStorage;
import com.torraria.cedar.station.internal.data.Skip;

import java.util.ArrayList;
import java.util.List;

/**
 * Basic skip handler for limited accounts.
 */
public class LimitedSkipHandler implements SkipHandler {

	private final int maxSkipCount;
	private final long skipExpireMillis;

	private final SkipStorage skipStorage;
	private final String userId;
	private final String stationId;

	/**
	 * Constructor.
	 *
	 * @param userId           user id associated with this skip handler
	 * @param stationId        station id associated with this skip handler
	 * @param skipStorage      cache storage to record skips to
	 * @param maxSkipCount     max skip count
	 * @param skipExpireMillis time in millis until a single skip expires
	 */
	public LimitedSkipHandler(String userId,
	                          String stationId,
	                          SkipStorage skipStorage,
	                          int maxSkipCount,
	                          long skipExpireMillis) {
		this.maxSkipCount = maxSkipCount;
		this.skipExpireMillis = skipExpireMillis;
		this.skipStorage = skipStorage;
		this.userId = userId;
		this.stationId = stationId;
	}

	@Override
	public boolean recordSkip() {
		// Records the skip without checking the limit, so a caller has to check first.
		return appendSkips(1);
	}

	@Override
	public boolean recordSkips(int skipCount) {
		// skipCount excludes the current skip, so it stores skipCount + 1 entries. For example, 2
		// stores 3.
		return appendSkips(skipCount + 1);
	}

	// appends the given number of skips with the current time to the skip storage
	private boolean appendSkips(int skipCount) {
		// Every skip in one batch shares a single timestamp, so the whole batch expires at the
		// same moment.
		long timestamp = System.currentTimeMillis();
		for (int i = 0; i < skipCount; i++) {
			Skip skip = new Skip(timestamp, userId, stationId);
			skipStorage.save(skip);
		}
		return true;
	}

	@Override
	public boolean hasSkipsLeft() {
		// Counting also deletes expired skips from storage, so this query has a side effect.
		return countActiveSkips() < maxSkipCount;
	}

	@Override
	public boolean allowsSkips(int numberSkips) {
		// The extra one accounts for the current skip. With 3 skips remaining, allowsSkips(2) is
		// true and allowsSkips(3) is false.
		return getSkipsRemaining() >= numberSkips + 1;
	}

	@Override
	public int getSkipsRemaining() {
		// Goes negative if storage holds more active skips than maxSkipCount.
		return maxSkipCount - countActiveSkips();
	}

	@Override
	public long getMillisUntilSkipAvailable() {
		List<Skip> skips = skipStorage.query(userId, stationId);
		// Stays Long.MAX_VALUE when no skip is active, as the interface specifies.
		long lowestMillis = Long.MAX_VALUE;
		long currentTimestamp = System.currentTimeMillis();

		for (Skip skip : skips) {
			long activeSkipTimeLeft = skip.getRemainingMillis(skipExpireMillis, currentTimestamp);
			// Expired skips (zero or less) are ignored here but are not removed from storage.
			if (activeSkipTimeLeft > 0 && activeSkipTimeLeft < lowestMillis) {
				lowestMillis = activeSkipTimeLeft;
			}
		}

		return lowestMillis;
	}

	@Override
	public boolean isUnlimited() {
		return false;
	}

	// returns count of currently "active" skips
	private int countActiveSkips() {
		// pull in all skips from our cache
		List<Skip> activeSkips = skipStorage.query(userId, stationId);

		// narrow this list down to just those skips which are still counted. First, avoid
		// ConcurrentModificationException by storing expired skips in a temporary list
		List<Skip> expiredSkips = new ArrayList<Skip>();
		// One timestamp for the whole pass, so every skip is judged against the same instant.
		long currentTimestamp = System.currentTimeMillis();

		for (Skip skip : activeSkips) {
			if (skip.isExpired(skipExpireMillis, currentTimestamp)) {
				expiredSkips.add(skip);
			}
		}

		// now remove the expired skips from the storage
		removeExpiredSkips(expiredSkips);

		// return total skip count minus expired skips
		return activeSkips.size() - expiredSkips.size();
	}

	// delete all expired skips from the storage
	private void removeExpiredSkips(List<Skip> skips) {
		// remove only if we actually have something to remove
		if (!skips.isEmpty()) {
			// Skips the storage call when nothing has expired.
			skipStorage.delete(skips);
		}
	}
}

/*
 * Builds the per-station components from one StationTracksResponse.Meta. These are the playback
 * context, a tuner and a skip handler. The meta's tunable flag picks between the standard tuner
 * and an empty one. Its skipLimit picks between unlimited and limited skipping. A new factory is
 * made each time the meta changes, so components always match the meta that was passed in.
 */
package com.torraria.cedar.station.internal;

import com.torraria.cedar.CompletionCallback;
import com.torraria.cedar.internal.service.StationService;
import com.torraria.cedar.internal.storage.skip.SkipStorage;
import com.torraria.cedar.player.PlayerStateListener;
import com.torraria.cedar.player.internal.context.PlaybackContext;
import com.torraria.cedar.player.internal.context.StationPlaybackContext;
import com.torraria.cedar.session.internal.TorrariaSessionManager;
import com.torraria.cedar.station.data.StationTuningParams;
import com.torraria.cedar.station.internal.data.StationTracksResponse;
import com.torraria.cedar.station.internal.skiphandler.LimitedSkipHandler;
import com.torraria.cedar.station.internal.skiphandler.SkipHandler;
import com.torraria.cedar.station.internal.skiphandler.UnlimitedSkipHandler;
import com.torraria.cedar.station.internal.tuner.EmptyStationTuner;
import com.torraria.cedar.station.internal.tuner.StandardStationTuner;
import com.torraria.cedar.station.internal.tuner.Tuner;

class StationPlayerComponentFactory {

	private String stationId;
	private StationTracksResponse.Meta meta;

	public StationPlayerComponentFactory(String stationId, StationTracksResponse.Meta meta){
		this.stationId = stationId;
		this.meta = meta;
	}

	public PlaybackContext createPlaybackContext(PlayerStateListener playerStateListener) {
		return new StationPlaybackContext(stationId, playerStateListener);
	}

	public Tuner createTuner(
			CompletionCallback tuneCallback,
			StationTuningParams tuneParams,
			StationService stationService,
			TorrariaSessionManager sessionManager)
	{
		// Only a tunable station gets a tuner that talks to the service. Otherwise
		// EmptyStationTuner stands in, and callers never need a null check.
		if(meta.tunable){
			return new StandardStationTuner(stationId, tuneCallback, tuneParams, stationService, sessionManager);
		}else {
			return new EmptyStationTuner();
		}
	}

	public SkipHandler createSkipHandler(String userId, SkipStorage skipStorage){
		// A skipLimit of -1 marks unlimited skipping. Any other value, including 0, goes to
		// LimitedSkipHandler together with the window length.
		if(meta.skipLimit == -1){
			return new UnlimitedSkipHandler();
		} else {
			// skipLimitDuration is in minutes and is converted to milliseconds for the handler.
			return new LimitedSkipHandler(userId, stationId, skipStorage, meta.skipLimit, toMillis(meta.skipLimitDuration));
		}
	}

	/**
	 * Example: 60 minutes gives 60*60*1000 = 3,600,000 ms.
	 */
	private static long toMillis(int minutes) {
		return minutes*60*1000;
	}

}

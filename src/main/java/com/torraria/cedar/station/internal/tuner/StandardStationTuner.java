/*
 * Tunes a station on the server and sends like or dislike feedback for its tracks. tune replaces
 * the stored params at once, so getTuningParams returns them from then on whatever the outcome,
 * and runs a TuneRequest that calls putTuning once the session is valid. Each tune result goes to
 * two listeners: the completionCallback given at construction, which is called directly, and the
 * per-call callback, which is posted to the main thread. Feedback goes through a FeedbackHandler
 * built from the same StationService.
 */
package com.torraria.cedar.station.internal.tuner;

import com.torraria.cedar.AuthorizedRequest;
import com.torraria.cedar.CompletionCallback;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.internal.Util;
import com.torraria.cedar.internal.service.StationService;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.session.internal.TorrariaSessionManager;
import com.torraria.cedar.station.data.StationTrackLikedState;
import com.torraria.cedar.station.data.StationTuningParams;
import com.torraria.cedar.station.internal.FeedbackHandler;
import com.torraria.cedar.station.internal.data.StationTrackFeedback;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Default tuning implementation supporting sending new tuning params to a server.
 */
public class StandardStationTuner implements Tuner {

	private String stationId;
	private CompletionCallback completionCallback;

	private StationTuningParams tuningParams;
	private StationService stationService;
	private TorrariaSessionManager sessionManager;
	private FeedbackHandler feedbackHandler;

	/**
	 * Constructor.
	 */
	public StandardStationTuner(String stationId,
	                            CompletionCallback completionCallback,
	                            StationTuningParams initialStationTuningParams,
	                            StationService stationService,
	                            TorrariaSessionManager sessionManager) {

		this.stationService = stationService;
		this.sessionManager = sessionManager;
		this.stationId = stationId;
		this.feedbackHandler = new FeedbackHandler(stationService);
		this.completionCallback = completionCallback;
		this.tuningParams = initialStationTuningParams;
	}

	@Override
	public boolean isTunable() {
		return true;
	}

	@Override
	public void tune(StationTuningParams newValues, CompletionCallback callback) {
		tuningParams = newValues;
		new TuneRequest(sessionManager, newValues, callback).execute();
	}

	@Override
	public StationTuningParams getTuningParams() {
		return tuningParams;
	}

	@Override
	@SuppressWarnings("Convert2Diamond")
	public void setTrackLikedState(final Track track,
	                               final StationTrackLikedState likeState,
	                               final CompletionCallback callback) {
		// fromLikedState gives null for any state other than LIKED or DISLIKED, and that null is
		// passed on to sendFeedback unchanged.
		StationTrackFeedback feedbackType = StationTrackFeedback.fromLikedState(likeState);
		feedbackHandler.sendFeedback(stationId, track, feedbackType, new Callback<Void>() {
			@Override
			public void success(Void ignored, Response response) {
				// The track changes state only after the server accepts, and before the callback
				// is posted, so onSuccess already sees the new state.
				track.setStationTrackLikedState(likeState);
				Util.mainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						callback.onSuccess();
					}
				});
			}

			@Override
			public void failure(final RetrofitError error) {
				// On failure the track keeps its old state, and the Retrofit error is wrapped in a
				// TorrariaError.
				Util.mainThreadHandler().post(new Runnable() {
					@Override
					public void run() {
						callback.onError(new TorrariaError(error));
					}
				});
			}
		});

	}

	class TuneRequest extends AuthorizedRequest<Void> {

		/**
		 * These fields shadow the outer tuningParams, and callback here is the per-call one, not
		 * the constructor's completionCallback.
		 */
		StationTuningParams tuningParams;
		CompletionCallback callback;

		TuneRequest(TorrariaSessionManager sessionManager,
		            StationTuningParams tuneData,
		            CompletionCallback completionCallback) {
			super(sessionManager);
			this.tuningParams = tuneData;
			this.callback = completionCallback;
		}

		@Override
		protected void onSessionValid() {
			// Passing this makes the request its own Retrofit callback, so success or onError
			// below receives the result.
			stationService.putTuning(stationId, tuningParams, this);
		}

		@Override
		public void success(Void ignored, Response response) {
			// The station-wide callback runs without posting, before the per-call callback is
			// queued on the main thread.
			completionCallback.onSuccess();
			Util.mainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess();
				}
			});
		}

		@Override
		@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
		protected void onError(final TorrariaError error, RetrofitError retrofitError) {
			// Errors reach both callbacks in the same order as a success does.
			completionCallback.onError(error);
			Util.mainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					callback.onError(error);
				}
			});
		}
	}
}

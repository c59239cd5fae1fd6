/*
 * Runs a station on top of TorrariaTrackPlayer. The constructor sends a track request, and its
 * response fills the track sequence. applyMeta then builds the playback context, tuner and skip
 * handler, and the creation callback and listener are notified on the main thread. Until that
 * first load succeeds, skipHandler, tuner, meta and playbackContext are null. Skips and preview
 * removals check the skip handler, send SKIP feedback and advance. Player state events advance on
 * COMPLETE and send PLAY feedback once per started track. Whenever fewer than refillThreshold
 * upcoming tracks remain, another batch is fetched and appended.
 */
package com.torraria.cedar.station.internal;

import com.torraria.cedar.AuthorizedRequest;
import com.torraria.cedar.CompletionCallback;
import com.torraria.cedar.TorrariaError;
import com.torraria.cedar.exception.IllegalPlayException;
import com.torraria.cedar.exception.IllegalSetLikedStateException;
import com.torraria.cedar.exception.IllegalSkipBackwardException;
import com.torraria.cedar.exception.IllegalSkipForwardException;
import com.torraria.cedar.internal.Util;
import com.torraria.cedar.internal.service.StationService;
import com.torraria.cedar.internal.storage.skip.SkipStorage;
import com.torraria.cedar.player.PlaybackState;
import com.torraria.cedar.player.Player;
import com.torraria.cedar.player.PlayerStateListener;
import com.torraria.cedar.player.data.Track;
import com.torraria.cedar.player.internal.TorrariaTrackPlayer;
import com.torraria.cedar.player.internal.context.PlaybackContext;
import com.torraria.cedar.session.internal.TorrariaSessionManager;
import com.torraria.cedar.station.PreviewTracksChangeListener;
import com.torraria.cedar.station.StationPlayer;
import com.torraria.cedar.station.data.StationTrackLikedState;
import com.torraria.cedar.station.data.StationTuningParams;
import com.torraria.cedar.station.internal.data.StationTrackFeedback;
import com.torraria.cedar.station.internal.data.StationTracksResponse;
import com.torraria.cedar.station.internal.skiphandler.SkipHandler;
import com.torraria.cedar.station.internal.tuner.Tuner;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class TorrariaStationPlayer implements PlayerStateListener, StationPlayer{

	private TorrariaTrackPlayer player;

	private StationService stationService;
	private TorrariaSessionManager sessionManager;
	private SkipStorage skipStorage;

	private PlaybackContext playbackContext;
	
	private StationTrackSequence trackSequence = new StationTrackSequence();

	private SkipHandler skipHandler;
	private Tuner tuner;
	private FeedbackHandler feedbackHandler;

	private String stationId;
	private StationTracksResponse.Meta meta;

	private PreviewTracksChangeListener previewTracksChangeListener = PreviewTracksChangeListener.EMPTY;
	/**
	 * Set when playCurrentTrack starts a track and cleared once PLAY feedback is sent, so later
	 * PLAYING events for the same track, such as a resume, send nothing.
	 */
	private Track lastPlayedTrack = null;

	private static int defaultPreviewCount = 5;
	private int previewCount = defaultPreviewCount;

	/**
	 * With the default previewCount of 5 the threshold is 4. updatePreviewCount recomputes both
	 * when the meta changes.
	 */
	private int refillThreshold = previewCount - 1;

	public TorrariaStationPlayer(
			String stationId,
			TorrariaTrackPlayer player,
			StationService stationService,
			TorrariaSessionManager sessionManager,
			SkipStorage skipStorage,
			CreationCallback stationPlayerCreationCallback)
	{
		this.player = player;

		this.stationService = stationService;
		this.sessionManager = sessionManager;
		this.skipStorage = skipStorage;

		feedbackHandler = new FeedbackHandler(stationService);

		this.stationId = stationId;

		// This first request carries the creation callback and does not play anything when it
		// loads.
		new GetPreviewTracksRequest(sessionManager, stationPlayerCreationCallback).execute();
	}

	@Override
	public void play() {
		// A paused player resumes where it stopped. Any other state restarts the current track
		// through playCurrentTrack.
		if(isPaused()){
			player.resume();
		} else {
			playCurrentTrack();
		}
	}

	private boolean isPaused() {
		return player.getPlaybackState() == PlaybackState.PAUSED;
	}

	private void playCurrentTrack() {
		if(!trackSequence.hasCurrent()){
			throw new IllegalPlayException();
		} else {
			player.playInContext(trackSequence.getCurrent(), playbackContext);
			lastPlayedTrack = getCurrentTrack();
		}
	}

	@Override
	public void playPreviewTrackAtIndex(int upcomingIndex) {
		// The skip allowance for skipping upcomingIndex tracks at once is checked before the
		// index, so a refused skip throws even for an index out of range.
		if(!skipHandler.allowsSkips(upcomingIndex)){
			throw new IllegalSkipForwardException();
		}

		// An index outside the list or beyond displayPreviewLimit is ignored, and no skip is
		// recorded.
		if(!isValidPreviewIndex(upcomingIndex)) return;

		skipHandler.recordSkips(upcomingIndex);
		// takeTracks returns the current track plus every preview before the chosen one, all sent
		// as SKIP, and it leaves the chosen track at the front. Example: current X, upcoming
		// [A,B,C] and index 2 sends [X,A,B], and advanceTrack then makes C current.
		feedbackHandler.sendFeedback(stationId, trackSequence.takeTracks(upcomingIndex), StationTrackFeedback.SKIP, feedbackCallback);
		
		advanceTrack();
	}

	private boolean isValidPreviewIndex(int upcomingIndex) {
		return trackSequence.isValidIndex(upcomingIndex)
				&& upcomingIndex < meta.displayPreviewLimit;
	}

	private void advanceTrack() {
		boolean hadUpcomingTrack = trackSequence.hasUpcoming();
		// With no upcoming track nothing advances yet; the refill below advances and plays when it
		// loads instead.
		if(hadUpcomingTrack){
			trackSequence.advance();
			previewTracksChangeListener.onPreviewTracksChanged();
			playCurrentTrack();
		}

		// Asks for playback only when nothing could advance. With zero upcoming tracks the count
		// is always below a threshold of at least 4, so this always fetches.
		refillPreviewIfNeeded(!hadUpcomingTrack);
	}

	@Override
	public void removePreviewTrackAtIndex(int index) {
		if(!canSkipForward()){
			throw new IllegalSkipForwardException();
		}

		if(!isValidPreviewIndex(index)) return;

		// The current track keeps playing. Only the chosen preview is dropped, counted as one skip
		// and reported as SKIP.
		Track removed = trackSequence.removeTrackAt(index);
		skipHandler.recordSkip();
		feedbackHandler.sendFeedback(stationId, removed, StationTrackFeedback.SKIP, feedbackCallback);

		refillPreviewIfNeeded(false);
		previewTracksChangeListener.onPreviewTracksChanged();
	}

	@Override
	public boolean canSkipForward() {
		return skipHandler.hasSkipsLeft();
	}

	@Override
	public void skipForward() {
		if(!canSkipForward()){
			throw new IllegalSkipForwardException();
		}

		skipHandler.recordSkip();
		// Feedback names the current track before advanceTrack replaces it.
		feedbackHandler.sendFeedback(stationId, trackSequence.getCurrent(), StationTrackFeedback.SKIP, feedbackCallback);
		advanceTrack();
	}

	@Override
	public boolean canSkipBackward() {
		return trackSequence.hasPrevious();
	}

	@Override
	public void skipBackward() {
		if(!canSkipBackward()){
			throw new IllegalSkipBackwardException();
		}

		playPreviousTrack();
	}

	private void playPreviousTrack() {
		// Going back records no skip and sends no feedback.
		trackSequence.rewind();
		playCurrentTrack();
	}

	@Override
	public int getNumberOfSkipsLeft() {
		return skipHandler.getSkipsRemaining();
	}

	@Override
	public long getNextSkipCountUpdateTimeInMilis() {
		return skipHandler.getMillisUntilSkipAvailable();
	}

	@Override
	public boolean hasUnlimitedSkips() {
		return skipHandler.isUnlimited();
	}

	@Override
	public void setPreviewTracksChangeListener(PreviewTracksChangeListener listener) {
		if(listener == null){
			previewTracksChangeListener = PreviewTracksChangeListener.EMPTY;
		}else {
			previewTracksChangeListener = listener;
		}
	}

	@Override
	public void setCurrentTrackLikedState(StationTrackLikedState state, CompletionCallback callback) {
		if(!trackSequence.hasCurrent()){
			throw new IllegalSetLikedStateException();
		}

		// A null callback is replaced with EMPTY so the tuner can always call it.
		if(callback == null){
			callback = CompletionCallback.EMPTY;
		}

		tuner.setTrackLikedState(trackSequence.getCurrent(), state, callback);
	}

	@Override
	public StationTrackLikedState getCurrentTrackLikedState() {
		if(!trackSequence.hasCurrent()){
			// With no current track the state reads as INDIFFERENT instead of throwing.
			return StationTrackLikedState.INDIFFERENT;
		} else {
			return trackSequence.getCurrent().getStationTrackLikedState();
		}
	}

	@Override
	public boolean canTune() {
		return tuner.isTunable();
	}

	@Override
	public void tune(StationTuningParams tuneData, CompletionCallback callback) {
		if(callback == null){
			callback = CompletionCallback.EMPTY;
		}

		tuner.tune(tuneData, callback);
	}

	@Override
	public StationTuningParams getStationTuningParams() {
		return tuner.getTuningParams();
	}

	@Override
	public void forceLoadTracks(boolean play) {
		fetchPreviewTracks(play);
	}

	private void refillPreviewIfNeeded(boolean play) {
		// Refills append to the buffer. For example, with a threshold of 4 and 3 upcoming tracks,
		// another previewCount tracks are requested.
		if(trackSequence.upcomingCount() < refillThreshold){
			fetchPreviewTracks(play);
		}
	}
	
	private void fetchPreviewTracks(boolean playOnReturn){
		new GetPreviewTracksRequest(sessionManager, playOnReturn).execute();
	}

	private class GetPreviewTracksRequest extends AuthorizedRequest<StationTracksResponse>{
		/**
		 * Refill requests pass playOnReturn here. The creation request leaves it false.
		 */
		private boolean playOnLoad;
		/**
		 * Set when a refill that plays is asked for with no upcoming track, so the finished or
		 * skipped current track is passed when the tracks arrive.
		 */
		private boolean advanceOnLoad;
		/**
		 * Only the constructor's request sets this. Refill requests leave it null and report only
		 * to the listener.
		 */
		private CreationCallback creationCallback;
		/**
		 * One retry allows at most two attempts per request.
		 */
		private int retriesLeft = 1;

		public GetPreviewTracksRequest(TorrariaSessionManager sessionManager, CreationCallback stationPlayerCreationCallback) {
			super(sessionManager);
			this.creationCallback = stationPlayerCreationCallback;
		}

		public GetPreviewTracksRequest(TorrariaSessionManager sessionManager, boolean playOnReturn) {
			super(sessionManager);
			this.playOnLoad = playOnReturn;
			// Decided when the refill is requested, not when the response arrives.
			this.advanceOnLoad = playOnReturn && trackSequence.hasCurrent() && !trackSequence.hasUpcoming();
		}

		@Override
		protected void onSessionValid() {
			fetchTracks();
		}

		private void fetchTracks() {
			// Always asks for previewCount tracks from offset 0.
			stationService.getTracks(TorrariaStationPlayer.this.stationId, 0, previewCount, this);
		}

		public void onTracksLoaded(StationTracksResponse previewTracks, Response response) {
			trackSequence.addTracks(previewTracks);

			if(playOnLoad){
				// Advances only if the new batch actually added an upcoming track.
				// playCurrentTrack then plays the new current track, or throws
				// IllegalPlayException if none exists.
				if(advanceOnLoad && trackSequence.hasUpcoming()){
					trackSequence.advance();
				}
				playCurrentTrack();
			}

			// Meta is applied on the response thread before the main-thread notification, so
			// components exist when the creation callback runs.
			applyMeta(previewTracks.meta);
			Util.mainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					if(creationCallback != null){
						creationCallback.onStationPlayerCreationSuccess(TorrariaStationPlayer.this);
					}

					previewTracksChangeListener.onPreviewTracksChanged();
				}
			});
		}

		@Override
		protected void onError(final TorrariaError error, RetrofitError retrofitError) {
			// Re-executing the same request object keeps its playOnLoad, advanceOnLoad and
			// creationCallback.
			if(canRetry()){
				retry();
				return;
			}

			// Once the retry is used up, the error goes to the listener and, for the first request
			// only, to the creation callback.
			Util.mainThreadHandler().post(new Runnable() {
				@Override
				public void run() {
					previewTracksChangeListener.onTrackLoadError(error);
					if(creationCallback != null){
						creationCallback.onStationPlayerCreationError(error);
					}
				}
			});
		}

		private boolean canRetry() {
			return retriesLeft > 0;
		}

		private void retry() {
			retriesLeft--;
			execute();
		}

		@Override
		public void success(StationTracksResponse tracksResponse, Response response) {
			onTracksLoaded(tracksResponse, response);
		}
	}

	private void applyMeta(StationTracksResponse.Meta stationTracksResponseMeta) {
		// Relies on Meta.equals. An unchanged meta keeps the existing tuner and skip handler
		// instead of rebuilding them on every refill.
		if(stationTracksResponseMeta.equals(meta)){
			return;
		}

		meta = stationTracksResponseMeta;

		updatePreviewCount();
		// The initial tuning values come from the meta's variety and popularity.
		createComponents(new StationTuningParams(meta.variety, meta.popularity));
	}

	private void createComponents(StationTuningParams tuneParams) {
		StationPlayerComponentFactory componentFactory = new StationPlayerComponentFactory(stationId, meta);

		playbackContext = componentFactory.createPlaybackContext(this);
		tuner = componentFactory.createTuner(tuneCallback, tuneParams, stationService, sessionManager);
		// Requires the session to have a user, since its id keys the skip handler.
		skipHandler = componentFactory.createSkipHandler(sessionManager.getUser().getId(), skipStorage);
	}

	private void updatePreviewCount() {
		// Example: a displayPreviewLimit of 8 gives previewCount 8 and threshold 7, while a limit
		// of 3 keeps 5 and 4.
		previewCount = Math.max(defaultPreviewCount, meta.displayPreviewLimit);
		refillThreshold = previewCount - 1;
	}

	@Override
	public Track getCurrentTrack() {
		return trackSequence.getCurrent();
	}

	@Override
	public List<Track> getPreviewTracks() {
		return trackSequence.peekUpcoming(meta.displayPreviewLimit);
	}

	@Override
	public String getStationId() {
		return stationId;
	}

	@Override
	public Player getPlayer() {
		return player;
	}

	@Override
	public void onStateChange(PlaybackState newState) {
		// A finished track advances like a skip but records no skip and sends no SKIP feedback.
		if(newState == PlaybackState.COMPLETE) {
			advanceTrack();
		} else if(hasStartedPlaying(newState)) {
			// Sent only for the first PLAYING event after playCurrentTrack started this track.
			feedbackHandler.sendFeedback(stationId, getCurrentTrack(), StationTrackFeedback.PLAY, feedbackCallback);
			lastPlayedTrack = null;
		}
	}

	private boolean hasStartedPlaying(PlaybackState newState) {
		return ((newState == PlaybackState.PLAYING) && (lastPlayedTrack == getCurrentTrack()));
	}

	@Override
	public void onError(TorrariaError error) {
	}

	private CompletionCallback tuneCallback = new CompletionCallback() {
		@Override
		public void onSuccess() {
			// After tuning, buffered upcoming tracks are dropped (the current track is kept) and a
			// fresh batch is fetched without playing. The preview list stays empty until that
			// batch arrives.
			trackSequence.clear();
			fetchPreviewTracks(false);
		}

		@Override
		public void onError(TorrariaError error) {

		}
	};

	private Callback<Void> feedbackCallback = new Callback<Void>() {
		public void success(Void t, Response response) {
			handleResponse(t, response);
		}

		public void handleResponse(Void v, Response response) {

		}

		public void failure(RetrofitError retrofitError) {

		}
	};
}

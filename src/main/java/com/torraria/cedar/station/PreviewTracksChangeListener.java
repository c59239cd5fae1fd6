/*
 * Callbacks for changes to the upcoming preview track list and for failures to load tracks, with a
 * do-nothing EMPTY instance to use when no listener is set.
 */
package com.torraria.cedar.station;

import com.torraria.cedar.TorrariaError;

public interface PreviewTracksChangeListener {
	PreviewTracksChangeListener EMPTY = new PreviewTracksChangeListener() {
		@Override
		public void onPreviewTracksChanged() {
			
		}
		
		@Override
		public void onTrackLoadError(TorrariaError error) {
		}
	};

	void onPreviewTracksChanged();
	void onTrackLoadError(TorrariaError error);
}

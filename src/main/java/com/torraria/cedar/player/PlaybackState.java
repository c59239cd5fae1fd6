/*
 * Lists the playback states and converts the engine's integer state codes into them.
 */
package com.torraria.cedar.player;

public enum PlaybackState {
    UNKNOWN,
    STOPPED,
    LOADING,
    PLAYING,
    PAUSED,
    SEEKING,
    ERROR,
    REBUFFERING,
    COMPLETE;

    // Maps the playback engine's numeric state codes.
    public static PlaybackState fromCode(int code) {
        // Codes 1 to 7 map to STOPPED through REBUFFERING, and any other code, 0 included, gives
        // UNKNOWN. COMPLETE has no code; PlayerBroadcastReceiver sets it when a completion
        // broadcast arrives.
        switch (code) {
            case 1:
                return STOPPED;
            case 2:
                return LOADING;
            case 3:
                return PLAYING;
            case 4:
                return PAUSED;
            case 5:
                return SEEKING;
            case 6:
                return ERROR;
            case 7:
                return REBUFFERING;
            default:
                return UNKNOWN;
        }
    }
}

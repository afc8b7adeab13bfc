package com.talsavex.media.player;

import com.talsavex.model.Track;

/**
 * Callbacks of the PlayerEngine, all on the main thread. App holds at most one listener.
 */
public interface PlayerEngineListener {

    /** The selected track started playing. */
    boolean onTrackStart();

    /** Another track of the playlist was selected and is being loaded. */
    void onTrackChanged(Track track);

    /** Playback position in seconds, sent once a second while playing. */
    void onTrackProgress(int seconds);

    /** How much of a stream is buffered, in percent. */
    void onTrackBuffering(int percent);

    /** Playback stopped: the list is over. */
    void onTrackStop();

    /**
     * Playback was paused; unlike onTrackStop, this does not mean the list is over.
     */
    void onTrackPause();

    /** The track's file or stream could not be opened or played. */
    void onTrackStreamError();
}

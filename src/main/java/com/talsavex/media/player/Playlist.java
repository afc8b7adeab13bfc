package com.talsavex.media.player;

import com.talsavex.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The play queue: tracks in play order, the selected one and the playback mode. Shuffling
 * reorders the tracks themselves, so every mode plays the list in its order; repeat decides
 * whether the last track is followed by the first.
 */
public class Playlist {

    public enum PlaylistPlaybackMode {
        NORMAL,
        SHUFFLE,
        REPEAT,
        SHUFFLE_AND_REPEAT
    }

    private final ArrayList<Track> tracks = new ArrayList<Track>();
    /**
     * Index into tracks. select stores any index as given, and getSelectedTrack expects it within
     * 0..size-1.
     */
    private int selected;
    private PlaylistPlaybackMode mode = PlaylistPlaybackMode.NORMAL;
    /**
     * Set from the mode by setPlaylistPlaybackMode, but setRepeat can change it without changing
     * the mode.
     */
    private boolean repeat;

    public void addTracks(List<Track> list) {
        tracks.addAll(list);
    }

    public int size() {
        return tracks.size();
    }

    public boolean isEmpty() {
        return tracks.isEmpty();
    }

    /** Null only for an empty list. */
    public Track getSelectedTrack() {
        return tracks.isEmpty() ? null : tracks.get(selected);
    }

    public int getSelectedIndex() {
        return selected;
    }

    public void select(int index) {
        selected = index;
    }

    /** Selects the next track; the last is followed by the first. */
    public void selectNext() {
        // Wraps around: with 3 tracks, index 2 goes to 0. An empty list resets the index to 0.
        selected = tracks.isEmpty() ? 0 : (selected + 1) % tracks.size();
    }

    /** Selects the previous track; the first is preceded by the last. */
    public void selectPrev() {
        // Adding size before subtracting 1 keeps the left side of % non-negative: with 3 tracks,
        // index 0 gives (0 + 3 - 1) % 3 = 2.
        selected = tracks.isEmpty() ? 0 : (selected + tracks.size() - 1) % tracks.size();
    }

    public boolean isLastTrackOnList() {
        // With an empty list and index 0 this is false, since size - 1 is -1.
        return selected == tracks.size() - 1;
    }

    /** A copy in play order; later changes of the playlist do not show in it. */
    public List<Track> getPlaylistCopy() {
        return new ArrayList<Track>(tracks);
    }

    public PlaylistPlaybackMode getPlaylistPlaybackMode() {
        return mode;
    }

    /** Sets the mode; the repeat flag follows it. */
    public void setPlaylistPlaybackMode(PlaylistPlaybackMode mode) {
        this.mode = mode;
        repeat = mode == PlaylistPlaybackMode.REPEAT || mode == PlaylistPlaybackMode.SHUFFLE_AND_REPEAT;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    /** Whether the last track is followed by the first when it ends. */
    public boolean isRepeat() {
        return repeat;
    }

    /** Puts the tracks in random order; the selection stays on the same track. */
    public void shuffle() {
        Track current = getSelectedTrack();
        Collections.shuffle(tracks);
        if (current != null) {
            // Track does not override equals, so indexOf finds this same object again after the
            // shuffle.
            selected = tracks.indexOf(current);
        }
    }
}

package com.talsavex.media.player;

import com.talsavex.media.player.Playlist.PlaylistPlaybackMode;

/**
 * The app's single player, obtained from App.getPlayerEngineInterface().
 */
public interface PlayerEngine {

    /** True while playing, and while a track loads that is to play once ready. */
    boolean isPlaying();

    /** Resumes the loaded track, or loads and plays the selected one. */
    void play();

    /**
     * Pausing a track that is still loading keeps it from starting once ready.
     */
    void pause();

    /**
     * Plays the next track. isSongEnd is true when the engine moves on by itself at a song's end:
     * then the last track is followed by the first only in a repeat mode, otherwise playback
     * stops. A user's skip (false) always goes round.
     */
    void next(boolean isSongEnd);

    /** Plays the previous track; the first is preceded by the last. Only called with false. */
    void prev(boolean isSongEnd);

    /** The current playlist, null until one is opened. */
    Playlist getPlaylist();

    /** The playlist's mode, NORMAL without a playlist. */
    PlaylistPlaybackMode getPlaybackMode();

    /**
     * Without a playlist the mode is not kept.
     */
    void setPlaybackMode(PlaylistPlaybackMode mode);

    /** Plays the track at this playlist index; the selected index itself changes nothing. */
    void skipTo(int index);

    /** Moves playback to this position in milliseconds. */
    void seekTo(int msec);

    /** Moves playback forward by this many milliseconds. */
    void forward(int msec);

    /** Moves playback back by this many milliseconds. */
    void rewind(int msec);

    /** Replaces the playlist and plays its selected track. */
    void openPlaylistAndPlay(Playlist playlist);
}

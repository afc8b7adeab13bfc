/*
 * Plays a Playlist through one MediaPlayer, tracked by three flags. mLoaded means a source is set,
 * mPrepared means prepareAsync finished, and mPlayWhenPrepared means start once ready. load sets
 * the selected track's source and prepares it; onPrepared then starts playback if wanted.
 * onCompletion moves on with next(true), while player errors and a missing source go through
 * streamError. reset clears the player, all three flags and the once-a-second progress callback,
 * so each load, stop and error starts from idle.
 */
package com.talsavex.media.player;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talsavex.media.player.Playlist.PlaylistPlaybackMode;
import com.talsavex.model.Track;

import java.io.File;

/**
 * PlayerEngine over one android.media.MediaPlayer, used on the main thread. A track plays from
 * its local file when the file exists, else from its audio URL; both are prepared
 * asynchronously. Events go to the one listener App sets.
 */
public class PlayerEngineImpl implements PlayerEngine {

    private static final String TAG = "PlayerEngineImpl";
    /**
     * Progress is posted every 1000 ms and reported in whole seconds.
     */
    private static final int PROGRESS_INTERVAL = 1000;

    /**
     * One player serves the engine's whole lifetime; reset, not release, readies it between
     * tracks.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Playlist mPlaylist;
    private PlayerEngineListener mListener;
    // The selected track is set as the player's source (until it stops or fails).
    private boolean mLoaded;
    private boolean mPrepared;
    /**
     * Set by load and play and cleared by pause while loading; onPrepared starts playback only if
     * it is still true.
     */
    private boolean mPlayWhenPrepared;

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onTrackProgress(mPlayer.getCurrentPosition() / 1000);
            }
            // Reposts itself, so it keeps running until pause, start or reset removes it.
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public PlayerEngineImpl() {
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Log.d(TAG, "onPrepared");
                mPrepared = true;
                if (mPlayWhenPrepared) {
                    start();
                }
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d(TAG, "onCompletion");
                // true marks an automatic move, so the list's last song stops playback unless a
                // repeat mode is on.
                next(true);
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mListener != null) {
                    mListener.onTrackBuffering(percent);
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d(TAG, "onError " + what + " " + extra);
                streamError();
                // handled: no completion follows
                return true;
            }
        });
    }

    public void setListener(PlayerEngineListener listener) {
        mListener = listener;
    }

    /** The player's audio session, for the equalizer. */
    public int getAudioSessionId() {
        return mPlayer.getAudioSessionId();
    }

    /** Sets the playlist without playing it (the queue restored at start). */
    public void openPlaylist(Playlist playlist) {
        reset();
        mPlaylist = playlist;
    }

    @Override
    public void openPlaylistAndPlay(Playlist playlist) {
        // An empty playlist is ignored and the current one keeps going.
        if (playlist.isEmpty()) {
            return;
        }
        mPlaylist = playlist;
        load(true);
    }

    @Override
    public Playlist getPlaylist() {
        return mPlaylist;
    }

    @Override
    public boolean isPlaying() {
        // Before preparation MediaPlayer.isPlaying is false, so a track still loading with play
        // requested counts as playing. For example, just after load(true), mLoaded is true,
        // mPrepared false and mPlayWhenPrepared true, which gives true.
        return mPrepared ? mPlayer.isPlaying() : mLoaded && mPlayWhenPrepared;
    }

    @Override
    public void play() {
        if (mPlaylist == null || mPlaylist.isEmpty()) {
            return;
        }
        // Nothing loaded loads and starts the selected track; a track still loading is asked to
        // start once ready; a prepared, paused track resumes.
        if (!mLoaded) {
            load(true);
        } else if (!mPrepared) {
            mPlayWhenPrepared = true;
        } else if (!mPlayer.isPlaying()) {
            start();
        }
    }

    @Override
    public void pause() {
        if (mPrepared && mPlayer.isPlaying()) {
            mPlayer.pause();
            mHandler.removeCallbacks(mProgressRunnable);
            if (mListener != null) {
                mListener.onTrackPause();
            }
        } else if (mLoaded && !mPrepared && mPlayWhenPrepared) {
            // still loading: it stays paused once ready
            mPlayWhenPrepared = false;
            if (mListener != null) {
                mListener.onTrackPause();
            }
        }
    }

    @Override
    public void next(boolean isSongEnd) {
        if (mPlaylist == null || mPlaylist.isEmpty()) {
            return;
        }
        // For example, on index 4 of a 5-track list with no repeat, a song's end stops playback,
        // while a button skip still calls selectNext.
        if (isSongEnd && mPlaylist.isLastTrackOnList() && !mPlaylist.isRepeat()) {
            Log.d(TAG, "end of list");
            stop();
            return;
        }
        mPlaylist.selectNext();
        load(true);
    }

    @Override
    public void prev(boolean isSongEnd) {
        if (mPlaylist == null || mPlaylist.isEmpty()) {
            return;
        }
        mPlaylist.selectPrev();
        load(true);
    }

    @Override
    public void skipTo(int index) {
        // Re-selecting the current index or an out-of-range one is ignored, so the playing track
        // does not restart; a size of 5 accepts 0 to 4.
        if (mPlaylist == null || index == mPlaylist.getSelectedIndex()
                || index < 0 || index >= mPlaylist.size()) {
            return;
        }
        mPlaylist.select(index);
        load(true);
    }

    @Override
    public PlaylistPlaybackMode getPlaybackMode() {
        return mPlaylist == null ? PlaylistPlaybackMode.NORMAL : mPlaylist.getPlaylistPlaybackMode();
    }

    @Override
    public void setPlaybackMode(PlaylistPlaybackMode mode) {
        if (mPlaylist != null) {
            mPlaylist.setPlaylistPlaybackMode(mode);
        }
    }

    @Override
    public void seekTo(int msec) {
        if (mPrepared) {
            // Clamps to 0 through the duration, so forward and rewind may pass positions past
            // either end. For example, with a duration of 180000 and a position of 179000,
            // forward(3000) seeks to 180000.
            mPlayer.seekTo(Math.max(0, Math.min(msec, mPlayer.getDuration())));
        }
    }

    @Override
    public void forward(int msec) {
        if (mPrepared) {
            seekTo(mPlayer.getCurrentPosition() + msec);
        }
    }

    @Override
    public void rewind(int msec) {
        if (mPrepared) {
            seekTo(mPlayer.getCurrentPosition() - msec);
        }
    }

    /** Sets the selected track as the source and prepares it; it starts once ready if play. */
    private void load(boolean play) {
        Track track = mPlaylist.getSelectedTrack();
        // reset comes first because MediaPlayer accepts setDataSource only in its idle state.
        reset();
        String path = track.getPath();
        // The downloaded file wins when its path is non-empty and the file exists; otherwise the
        // track's audio URL is used.
        String source = !TextUtils.isEmpty(path) && new File(path).exists() ? path : track.getAudio();
        Log.d(TAG, "load " + source);
        mLoaded = true;
        mPlayWhenPrepared = play;
        if (mListener != null) {
            // The listener hears of the new track before preparation, even when loading then
            // fails.
            mListener.onTrackChanged(track);
        }
        if (TextUtils.isEmpty(source)) {
            // no file and no URL
            streamError();
            return;
        }
        try {
            mPlayer.setDataSource(source);
            // prepareAsync returns at once, and onPrepared or onError follows later.
            mPlayer.prepareAsync();
        } catch (Exception e) {
            Log.d(TAG, "cannot open " + source + ": " + e);
            streamError();
        }
    }

    private void start() {
        mPlayer.start();
        // Removing first keeps a single progress loop when start runs while one is already posted.
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.post(mProgressRunnable);
        if (mListener != null) {
            mListener.onTrackStart();
        }
    }

    /** The list is over: nothing is loaded any more, play starts the selected track again. */
    private void stop() {
        reset();
        if (mListener != null) {
            mListener.onTrackStop();
        }
    }

    private void streamError() {
        reset();
        if (mListener != null) {
            mListener.onTrackStreamError();
            // The error is reported before the stop, so the listener sees both in that order.
            mListener.onTrackStop();
        }
    }

    private void reset() {
        mHandler.removeCallbacks(mProgressRunnable);
        // Returns the MediaPlayer to idle so that a new source can be set.
        mPlayer.reset();
        mLoaded = false;
        mPrepared = false;
        mPlayWhenPrepared = false;
    }
}

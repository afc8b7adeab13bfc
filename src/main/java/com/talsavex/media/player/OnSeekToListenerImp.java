package com.talsavex.media.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.talsavex.activity.PlayerActivity;

/**
 * Touch listener of the player's next and previous buttons. A tap skips to the next or previous
 * song; holding the button seeks forward or back until it is released. With no playlist the
 * player screen has nothing to show and closes.
 */
public class OnSeekToListenerImp implements View.OnTouchListener {

    private static final String TAG = "OnSeekToListenerImp";
    // a press longer than this is a hold
    private static final int HOLD_DELAY = 500;
    /**
     * While held, playback moves 3000 ms every 250 ms: 12 s of audio per second of holding.
     */
    private static final int SEEK_INTERVAL = 250;
    private static final int SEEK_STEP = 3000;

    private final PlayerActivity mActivity;
    // the App's one engine, the same for the whole run, so it may be taken before onCreate
    private final PlayerEngine mPlayerEngine;
    private final SeekToMode mSeekToMode;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first seek step; tells ACTION_UP that the press was a hold, not a tap.
     */
    private boolean mIsSeeking;

    private final Runnable mSeekRunnable = new Runnable() {
        @Override
        public void run() {
            mIsSeeking = true;
            if (mSeekToMode == SeekToMode.EForward) {
                mPlayerEngine.forward(SEEK_STEP);
            } else {
                mPlayerEngine.rewind(SEEK_STEP);
            }
            // Reposts itself until ACTION_UP or ACTION_CANCEL removes it.
            mHandler.postDelayed(this, SEEK_INTERVAL);
        }
    };

    public OnSeekToListenerImp(PlayerActivity activity, PlayerEngine playerEngine, SeekToMode seekToMode) {
        mActivity = activity;
        mPlayerEngine = playerEngine;
        mSeekToMode = seekToMode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared on each press so an earlier hold cannot swallow this tap.
                mIsSeeking = false;
                mHandler.postDelayed(mSeekRunnable, HOLD_DELAY);
                break;
            case MotionEvent.ACTION_UP:
                // Removed before the check, so no further seek step runs after release.
                mHandler.removeCallbacks(mSeekRunnable);
                if (!mIsSeeking) {
                    skip();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture neither skips nor keeps seeking.
                mHandler.removeCallbacks(mSeekRunnable);
                break;
        }
        // the button still shows its pressed state
        return false;
    }

    private void skip() {
        // Only a tap reaches here; a hold with no track prepared moves nothing, since forward and
        // rewind need a prepared player.
        if (mPlayerEngine.getPlaylist() == null) {
            mActivity.doCloseActivity();
            return;
        }
        Log.d(TAG, "skip " + mSeekToMode);
        if (mSeekToMode == SeekToMode.EForward) {
            mPlayerEngine.next(false);
        } else {
            mPlayerEngine.prev(false);
        }
    }
}

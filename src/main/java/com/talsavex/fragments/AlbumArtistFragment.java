/*
 * Adds a mini player bar, kept in step with the shared player engine, to the track-list fragments
 * that extend it. onCreateView lets the parent build the view and then wires the bar's views and
 * buttons. onResume installs the player listener through App and refreshes the bar, and onPause
 * passes null instead, so the listener is only installed while the fragment is resumed. The engine
 * is fetched from App on each use rather than held in a field.
 */
package com.talsavex.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavex.R;
import com.talsavex.activity.PlayerActivity;
import com.talsavex.media.player.PlayerEngine;
import com.talsavex.media.player.PlayerEngineListener;
import com.talsavex.media.player.Playlist;
import com.talsavex.model.Track;
import com.talsavex.settings.App;
import com.talsavex.util.cache.CachUtil;
import com.talsavex.util.cache.ChashManager;
import com.talsavex.widget.RemoteImageView;

public abstract class AlbumArtistFragment extends TrackFragment {

    protected RelativeLayout playerBarClickable;
    protected RelativeLayout playerBar;
    protected RemoteImageView playerBarImage;
    protected TextView playerBarSong;
    protected TextView playerBarArtist;
    protected ImageButton playerBarPlay;
    protected ImageButton playerBarNext;
    protected ImageButton playerBarPrev;

    protected PlayerEngine getPlayerEngine() {
        return App.getInstance().getPlayerEngineInterface();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Must run after super.onCreateView, since the bar views are looked up in the root view it
        // returns.
        initPlayerBar(rootView);
        return rootView;
    }

    private void initPlayerBar(View rootView) {
        
        playerBar = (RelativeLayout) rootView.findViewById(R.id.playerBar);
        playerBarClickable = (RelativeLayout) rootView.findViewById(R.id.playerBarClickable);
        playerBarImage = (RemoteImageView) rootView.findViewById(R.id.imageBar);
        playerBarSong = (TextView) rootView.findViewById(R.id.titleSong);
        playerBarArtist = (TextView) rootView.findViewById(R.id.titleArtist);
        playerBarPrev = (ImageButton) rootView.findViewById(R.id.previousBar);
        playerBarNext = (ImageButton) rootView.findViewById(R.id.nextBar);
        playerBarPlay = (ImageButton) rootView.findViewById(R.id.play_pauseBar);
        // This white background stays until setRemoteImage clears it.
        playerBarImage.setBackgroundResource(R.drawable.ic_white);
        
        playerBarPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decides from the engine's current state rather than from the icon, so after each
                // tap the icon shows the action the next tap will take.
                if (getPlayerEngine().isPlaying()) {
                    getPlayerEngine().pause();
                    playerBarPlay.setImageResource(R.drawable.ic_player_play);
                } else {
                    getPlayerEngine().play();
                    playerBarPlay.setImageResource(R.drawable.ic_player_pause);
                }
            }
        });

        playerBarNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayerEngine().next(false);
                // Refreshes the title, artist and cover right away after moving in the playlist.
                updateTrackInfo();
            }
        });

        playerBarPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayerEngine().prev(false);
                updateTrackInfo();
            }
        }); 

        playerBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerActivity.launch(getActivity());
            }
        });
    }

    /**
     * The lookup key is whatever the caller passes, and every caller in this class passes the
     * track's artist name. The background is cleared first so that the bitmap or the placeholder
     * is what shows.
     */
    private void setRemoteImage(String name) {
        playerBarImage.setBackgroundDrawable(null);
        
        Bitmap bmp = CachUtil.getBitmapFromUrl(name);
        if (bmp != null) {
            playerBarImage.setImageBitmap(bmp);
        } else {
            playerBarImage.setDefaultPlaceholder();
        }
    }
    
    /**
     * Expects the engine to have a playlist with a selected track, since both are dereferenced.
     */
    private void updateTrackInfo() {
        Playlist playlist = getPlayerEngine().getPlaylist();
        Track track = playlist.getSelectedTrack();
        playerBarArtist.setText(track.getArtistName());
        playerBarSong.setText(track.getName());
        String albId = track.getAlbumId();
        // Remote tracks, and local ones without an album id, look up a cached image by artist
        // name; local tracks with an album id use the small cover cache keyed by that id as a
        // long. For example, album id "42" reads cover 42, while "abc" makes Long.valueOf throw
        // and the catch falls back to the artist-name lookup, as does any other exception from the
        // cache.
        if (!track.isLocal() || TextUtils.isEmpty(albId)) {
            setRemoteImage(track.getArtistName());
        } else {
            try {
                playerBarImage.setImageBitmap(ChashManager.getSmallCoverCache(getActivity())
                        .getCover(Long.valueOf(albId)));
            } catch (Exception e) {
                setRemoteImage(track.getArtistName());
            }
        }
   }

    private void updateStatePlayerBar() {
        Playlist playlist = getPlayerEngine().getPlaylist();
        // With no playlist the bar is hidden; otherwise it is shown and its texts and play/pause
        // icon are set to match the engine.
        if (playlist != null) {
            playerBar.setVisibility(View.VISIBLE);
            updateTrackInfo();
            if (getPlayerEngine().isPlaying()) {
                playerBarPlay.setImageResource(R.drawable.ic_player_pause);
            } else {
                playerBarPlay.setImageResource(R.drawable.ic_player_play);
            }
        } else {
            playerBar.setVisibility(View.GONE);
        }
    }

    private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

        @Override
        public void onTrackChanged(Track track) {
        }

        @Override
        public boolean onTrackStart() {
            // Refreshes the whole bar first, then sets the pause icon whatever isPlaying reported
            // during the refresh.
            updateStatePlayerBar();
            playerBarPlay.setImageResource(R.drawable.ic_player_pause);
            return true;
        }

        @Override
        public void onTrackProgress(int progress) {
        }

        @Override
        public void onTrackStop() {
            // Stopping and pausing both show the play icon, so the next tap goes through play().
            playerBarPlay.setImageResource(R.drawable.ic_player_play);
        }

        @Override
        public void onTrackPause() {
            playerBarPlay.setImageResource(R.drawable.ic_player_play);
        }

        @Override
        public void onTrackStreamError() {
            // Stream errors are reported with a long toast, and the bar is left unchanged.
            Toast.makeText(getActivity(), R.string.msg_stream_error, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onTrackBuffering(int progress) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        App.getInstance().setPlayerEngineListener(mPlayerEngineListener);
        // Refreshing on resume picks up changes the engine made while no listener was installed
        // here.
        updateStatePlayerBar();
        log("omResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getInstance().setPlayerEngineListener(null);
    }

}

/*
 * Lists the device's music from the platform media store, newest first, and plays it. The view
 * setup mirrors Downloaded: an optional banner, a grid bound through CustomCursorAdapter, and a
 * loader whose query getCursorLoader supplies. setImage prefers a cover from the small cover cache
 * keyed by album id. loadTracks turns every row of the cursor into a local Track and opens
 * PlayerActivity at the tapped position.
 */
package com.talsavex.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.talsavex.R;
import com.talsavex.activity.PlayerActivity;
import com.talsavex.ads.SmallBanner;
import com.talsavex.download.DownloadState;
import com.talsavex.model.Track;
import com.talsavex.settings.App;
import com.talsavex.util.cache.ChashManager;
import com.talsavex.util.cache.CoverCacheMedia;
import com.talsavex.widget.RemoteImageView;

import java.util.ArrayList;

public class DownloadedMedia extends SqlFragment {

    protected static final int REQUEST_SONG_MENU = 0;
    /**
     * Obtained when the fragment object is constructed and shared by every setImage call.
     */
    private CoverCacheMedia coverCache = ChashManager.getSmallCoverCache(getActivity());

    public DownloadedMedia() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_downloaded,
                container, false);
        if (App.isShowBanners()) {
            RelativeLayout banner = (RelativeLayout) rootView.findViewById(R.id.banner);
            new SmallBanner(getActivity(), banner).showSmartBanner();
        }

        grid = (AbsListView) rootView.findViewById(R.id.grid);
        initList();
        return rootView;
    }

    private void initList() {
        // Pairs by index with uiBindTo: artist goes to R.id.title, title to R.id.desc, album to
        // R.id.album and album id to R.id.remoteImage, whose picture setImage then sets.
        String[] uiBindFrom = { Media.ARTIST, Media.TITLE, Media.ALBUM, Media.ALBUM_ID,  };
        int[] uiBindTo = { R.id.title, R.id.desc, R.id.album, R.id.remoteImage };
        adapter = new CustomCursorAdapter(getActivity(), R.layout.row_downloaded, null,
                uiBindFrom, uiBindTo, 0, 5);

        grid.setAdapter(adapter);
        getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, this);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentPosition = position;
                loadTracks(currentPosition, currentCursor);
            }
        });
    }

    @Override
    protected Loader<Cursor> getCursorLoader(int id, Bundle args) {
        // Only files the media store flags as music are listed; other audio is left out.
        String selection = Media.IS_MUSIC + " != 0";
        String order = Media.DATE_ADDED + " DESC";
        Loader loader = new CursorLoader(getActivity(), Media.EXTERNAL_CONTENT_URI, null,
                selection, null, order);
        return loader;
    }

    @Override
    protected void setImage(View convertView, Context context, Cursor cursor) {
        // The album id is read as an int here for the cache, though loadTracks reads the same
        // column as a string.
        int albumId = cursor.getInt(cursor.getColumnIndex(Media.ALBUM_ID));
        String name = cursor.getString(cursor.getColumnIndex(Media.ARTIST));
        RemoteImageView cover = (RemoteImageView) convertView.findViewById(R.id.remoteImage);
        log("setImage alb id " + albumId);
        
        // Prefers the cached album cover. If none, it looks up by artist name; with no artist, the
        // row shows the placeholder.
        Bitmap bmp = coverCache.getCover(albumId);
        if(bmp != null) {
            cover.setImageBitmap(bmp);
        } else {
            if(name != null) {
                cover.setImageUrl(name);
                
            } else {
                cover.setImageUrl(null);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }

    /**
     * Walks the whole cursor from its first row, so the cursor is left past its last row
     * afterward.
     */
    @Override
    protected void loadTracks(int selectedTrackPos, Cursor cursor) {
        ArrayList<Track> playList = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                Track p = new Track();

                String trackName = cursor.getString(cursor.getColumnIndex(Media.TITLE));
                String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
                String trackId = cursor.getString(cursor.getColumnIndex(Media._ID));
                String albumName = cursor.getString(cursor.getColumnIndex(Media.ALBUM));
                String albumId = cursor.getString(cursor.getColumnIndex(Media.ALBUM_ID));
                String artistId = cursor.getString(cursor.getColumnIndex(Media.ARTIST_ID));
                String artistName = cursor.getString(cursor.getColumnIndex(Media.ARTIST));
                // The media store gives duration in milliseconds, and integer division turns it
                // into whole seconds, so 215900 becomes 215.
                int duration = cursor.getInt(cursor.getColumnIndex(Media.DURATION)) / 1000;
                log("------------------------------");
                log(path);
                log(trackName);
                log(albumName);
                log(artistName);
                log(duration + " ");
                log("------------------------------");
                // Unlike in Downloaded, tracks are not flagged as coming from Jamendo and get no
                // album image, so for a track with an album id the player bar in
                // AlbumArtistFragment reads the cover from the small cover cache.
                p.setLocal(true);
                p.setId(trackId);
                p.setAlbumId(albumId);
                p.setArtistId(artistId);
                p.setName(trackName);
                p.setAlbumName(albumName);
                p.setAlbumImage(null);
                p.setArtistName(artistName);
                p.setPath(path);
                p.setDuration(duration);
                p.setState(DownloadState.FINISHED);
                playList.add(p);
            } while (cursor.moveToNext());
        }
        // selectedTrackPos indexes playList directly, because rows are added in cursor order from
        // the first; an empty cursor still launches the player with an empty list.
        PlayerActivity.launch(getActivity(), playList, selectedTrackPos, this);
    }

}

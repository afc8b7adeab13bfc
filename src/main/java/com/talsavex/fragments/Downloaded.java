/*
 * Lists finished downloads from the app's own content provider, newest first, and plays them.
 * onCreateView inflates the layout, shows a banner when App allows it, finds the grid and calls
 * initList. initList binds provider columns to row views and starts the loader with this fragment
 * as its callbacks, while getCursorLoader supplies the query. Tapping a row passes its position
 * and the inherited currentCursor to loadTracks, which turns every row into a Track and opens
 * PlayerActivity at that position.
 */
package com.talsavex.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavex.R;
import com.talsavex.activity.PlayerActivity;
import com.talsavex.ads.SmallBanner;
import com.talsavex.database.AppProvider;
import com.talsavex.download.DownloadManager;
import com.talsavex.download.DownloadState;
import com.talsavex.model.Track;
import com.talsavex.settings.App;
import com.talsavex.widget.RemoteImageView;

import java.util.ArrayList;

public class Downloaded extends SqlFragment {
    private CharSequence unknown;
    private DownloadManager dm = DownloadManager.getInstance();

    public Downloaded() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate because getResources needs the fragment attached to its activity, which
        // holds from onCreate on.
        unknown = getResources().getString(R.string.unknown);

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
        // The two arrays pair by index, so artist_name fills R.id.title, track_name R.id.desc,
        // album_name R.id.album and album_image R.id.remoteImage; they must keep the same length
        // and order.
        String[] uiBindFrom = { "artist_name",
                "track_name", "album_name",
                "album_image" };
        int[] uiBindTo = { R.id.title, R.id.desc, R.id.album, R.id.remoteImage };
        // Created with a null cursor, so the list is empty until a cursor is supplied.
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
        // Download state is stored as the enum ordinal, so this matches only rows whose state
        // column equals FINISHED's position in DownloadState; reordering the enum constants would
        // change which rows match.
        String selection = "state" + " = "
                + DownloadState.FINISHED.ordinal();
        String order = "date_added" + " DESC";
        Loader loader = new CursorLoader(getActivity(), AppProvider.DOWNLOAD_URI, null, selection,
                null, order);
        return loader;
    }

    @Override
    protected void setImage(View convertView, Context context, Cursor cursor) {
        TextView album = (TextView) convertView.findViewById(R.id.album);
        // Each row's album label is set to the unknown text here, whatever album_name holds.
        album.setText(unknown);
        RemoteImageView cover = (RemoteImageView) convertView.findViewById(R.id.remoteImage);
        String name = cursor.getString(cursor.getColumnIndex("artist_name"));
        // The cover is looked up by artist name, and the row position and the grid are handed over
        // with it.
        cover.setImageUrl(name, cursor.getPosition(), grid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }

    @Override
    protected void loadTracks(int posSelected, Cursor cursor) {
        log("loadTracks");
        ArrayList<Track> playList = new ArrayList<>();
        // An empty cursor fails moveToFirst, so PlayerActivity is still launched, with an empty
        // list. The loop leaves the cursor past its last row.
        if (cursor.moveToFirst()) {
            do {
                Track p = new Track();
                String trackId = currentCursor.getString(cursor
                        .getColumnIndex("track_id"));
                String trackName = cursor.getString(cursor
                        .getColumnIndex("track_name"));
                
                String path = cursor.getString(cursor
                        .getColumnIndex("track_path"));
                String albumName = cursor.getString(cursor
                        .getColumnIndex("album_name"));
                String artistName = cursor.getString(cursor
                        .getColumnIndex("artist_name"));
                String albumId = cursor.getString(cursor
                        .getColumnIndex("album_id"));
                String artistId = cursor.getString(cursor
                        .getColumnIndex("artist_id"));
                String audio = cursor.getString(cursor
                        .getColumnIndex("track_audio"));
                String audiodown = cursor.getString(cursor
                        .getColumnIndex("track_audiodownload"));
                String image = cursor.getString(cursor
                        .getColumnIndex("album_image"));
                int duration = cursor.getInt(cursor
                        .getColumnIndex("track_duration"));
                int state = cursor.getInt(cursor
                        .getColumnIndex("state"));
                // Each track is marked local, flagged as coming from Jamendo and given the
                // FINISHED state, which matches the query's filter.
                p.setLocal(true);
                p.setFromJamendo(true);
                p.setId(trackId);
                p.setAlbumId(albumId);
                p.setArtistId(artistId);
                p.setName(trackName);
                p.setAlbumName(albumName);
                p.setAlbumImage(image);
                p.setArtistName(artistName);
                p.setPath(path);
                p.setDuration(duration);
                p.setAudio(audio);
                p.setAudioDownload(audiodown);
                p.setState(DownloadState.FINISHED);
                playList.add(p);
            } while (cursor.moveToNext());
        }
        // posSelected indexes playList directly, because rows are added in cursor order starting
        // from the first.
        PlayerActivity.launch(getActivity(), playList, posSelected, this);
    }
}

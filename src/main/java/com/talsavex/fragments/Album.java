/*
 * Shows one album's tracks in a list under a header with the album title and artist name, together
 * with the player bar that AlbumArtistFragment adds. newInstance stores the album id, artist name,
 * album name and image in the fragment arguments, and onCreate reads them back into fields by the
 * same keys. onCreateView builds the list with a non-selectable header and an AlbumAdapter. Once
 * the inherited loading hands over its track list, jamendoOnLoadFinishedHook sets the header
 * image.
 */
package com.talsavex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavex.R;
import com.talsavex.adapter.AlbumAdapter;
import com.talsavex.model.Track;
import com.talsavex.widget.RemoteImageView;

import java.util.List;

public class Album extends AlbumArtistFragment {
    protected static final String NAME = "album_name";
    private String albumName;

    private String artistName;
    protected static final String ARTIST_NAME = "artist_name";
    
    public String getArtistName() {
        return artistName;
    }
    
    protected static final String ID = "album_id";
    protected static final String IMAGE = "album_image";
    private String albumImageUrl;

    private RemoteImageView albumImage;
    private TextView albumTitle;
    private TextView artistTitle;

    public Album() {
        // Set in the constructor, before any lifecycle callback, so the inherited flag is already
        // off for this fragment.
        isEndlessScroll = false;
    }

    /**
     * Values go into the arguments bundle, which the framework keeps across fragment recreation,
     * and onCreate reads them back by the same keys.
     */
    public static Fragment newInstance(String id, String artName, String name, String image) {
        Bundle bundle = new Bundle();
        bundle.putString(ID, id);
        bundle.putString(ARTIST_NAME, artName);
        bundle.putString(NAME, name);
        bundle.putString(IMAGE, image);
        Album fragment = new Album();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        id = bundle.getString(ID);
        albumName = bundle.getString(NAME);
        artistName = bundle.getString(ARTIST_NAME);
        albumImageUrl = bundle.getString(IMAGE);
        log(id + " - ID album");
    }

    @Override
    protected void jamendoOnLoadFinishedHook(List<Track> list) {
        // An empty list leaves the header image unchanged; otherwise the first track's artist name
        // is passed to setImageUrl.
        if (!list.isEmpty()) {
            Track track = list.get(0);
            albumImage.setImageUrl(track.getArtistName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ListView grid = (ListView) this.grid;
        RelativeLayout headerView = (RelativeLayout) inflater.inflate(R.layout.fragment_album_header, null);
        // The header is added before setAdapter, which older Android list views require, and
        // passing false keeps it from being selected or clicked.
        grid.addHeaderView(headerView, null, false);
        adapter = new AlbumAdapter(getActivity(), this.grid, 3);
        grid.setAdapter(adapter);
        // A fresh adapter is made on every view creation, so the inherited list is copied into it
        // again.
        addAllInAdapter(list);
        albumImage = (RemoteImageView) rootView.findViewById(R.id.image);
        albumTitle = (TextView) rootView.findViewById(R.id.title);
        // Either name may be null in the arguments; in that case the text view keeps its layout
        // text and only a debug line is logged.
        if (albumName == null) {
            Log.d(TAG, "Album name is NULL");
        } else {
            albumTitle.setText(albumName);
        }
        artistTitle = (TextView) rootView.findViewById(R.id.desc);
        if (artistName == null) {
            Log.d(TAG, "Artist name is NULL");
        } else {
            artistTitle.setText(artistName);
        }

        return rootView;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_artist_album;
    }
}

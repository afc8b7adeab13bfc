/*
 * Shows an artist's list of entries under a header with the artist's image and name, together with
 * the player bar from AlbumArtistFragment. newInstance stores the id, artist name and image in the
 * fragment arguments under album-named keys, and onCreate reads them back and sets the inherited
 * query to the trimmed artist name. onCreateView builds the list with a non-selectable header and
 * an ArtistAdapter that is given the artist name.
 */
package com.talsavex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavex.R;
import com.talsavex.adapter.ArtistAdapter;
import com.talsavex.widget.RemoteImageView;

public class Artist extends AlbumArtistFragment {
    private static final String TRACK_NAME = "track_name";
    private String trackName;
    
    private String artistName;
    protected static final String ARTIST_NAME = "artist_name";
    
    protected static final String ID = "album_id";
    protected static final String IMAGE = "album_image";
    private String albumImageUrl;
    
    private RemoteImageView albumImage;
    private TextView artistTitle;
  
    private Handler handler = new Handler();
    
    public Artist() {
    }

    public static Fragment newInstance(String id, String artName, String image) {
        Bundle bundle = new Bundle();
        bundle.putString(ID, id);
        bundle.putString(ARTIST_NAME, artName);
        bundle.putString(IMAGE, image);
        Artist fragment = new Artist();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        id = bundle.getString(ID);
        artistName = bundle.getString(ARTIST_NAME);
        trackName = bundle.getString(TRACK_NAME);
        // The artist name argument must be non-null, as trim is called on it; surrounding spaces
        // are dropped, so " Some Artist " becomes "Some Artist".
        query = artistName.trim();
        albumImageUrl = bundle.getString(IMAGE);
        log(id + " - ID album");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ListView grid = (ListView) this.grid;
        RelativeLayout headerView = (RelativeLayout) inflater.inflate(R.layout.fragment_artist_header, null);
        // Added before setAdapter, which older Android list views require; false keeps the header
        // out of selection and clicks.
        grid.addHeaderView(headerView, null, false);
        adapter = new ArtistAdapter(getActivity(), this.grid, 3, artistName);
        grid.setAdapter(adapter);
        addAllInAdapter(list);
        albumImage = (RemoteImageView) rootView.findViewById(R.id.image);
        // Unlike Album, the header image comes straight from the artist name instead of waiting
        // for loaded tracks.
        albumImage.setImageUrl(artistName);
        artistTitle = (TextView) rootView.findViewById(R.id.title);
        artistTitle.setText(artistName);
        return rootView;
    }
    
    @Override
    protected int getLayoutID() {
        return R.layout.fragment_artist_album;
    }
   
}

/*
 * Shows artists in a grid and skips any name already shown, ignoring case. A tap opens
 * ArtistActivity with the tapped artist's id and name.
 */
package com.talsavex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talsavex.R;
import com.talsavex.activity.ArtistActivity;
import com.talsavex.adapter.TopArtistAdapter;
import com.talsavex.model.Artist;

import java.util.HashSet;

/**
 * Grid of the performers of the popular songs, each once; a tap opens the artist screen.
 */
public class TopArtists extends VKFragment<Artist> {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new TopArtistAdapter(getActivity(), grid);
        grid.setAdapter(adapter);
        // Replays kept items; list also holds the duplicates the adapter dropped.
        HashSet<String> names = new HashSet<String>();
        for (Artist artist : list) {
            if (names.add(artist.getName().toLowerCase())) {
                adapter.add(artist);
            }
        }
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter, which holds only the deduplicated artists, not
                // list.
                Artist artist = adapter.getItem(position);
                log("open artist " + artist.getName());
                Intent intent = new Intent(getActivity(), ArtistActivity.class);
                // The artist id travels under the key album_id, which ArtistActivity reads as its
                // id. No album_image is sent, so that extra arrives as null.
                intent.putExtra("album_id", artist.getId());
                intent.putExtra("artist_name", artist.getName());
                startActivity(intent);
            }
        });
        return rootView;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_top_artists;
    }
}

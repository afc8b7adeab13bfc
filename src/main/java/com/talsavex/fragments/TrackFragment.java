package com.talsavex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.talsavex.activity.PlayerActivity;
import com.talsavex.model.Track;

import java.util.ArrayList;

/**
 * Base for song lists: a tap on a row plays the shown songs from that row.
 */
public abstract class TrackFragment extends VKFragment<Track> {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<Track> songs = new ArrayList<Track>();
                // Copies exactly what the adapter shows, into a new list, so later adapter changes
                // do not alter the queue handed over.
                for (int i = 0; i < adapter.getCount(); i++) {
                    songs.add(adapter.getItem(i));
                }
                // position counts a header row; launch takes it off for Album and Artist
                log("play from " + position);
                PlayerActivity.launch(getActivity(), songs, position, TrackFragment.this);
            }
        });
        return rootView;
    }
}

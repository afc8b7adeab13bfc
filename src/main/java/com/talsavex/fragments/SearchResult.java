/*
 * Song results for one search text. The text travels in the fragment arguments and getSearchText
 * reads it back. The view puts the tracks already in list into a new AlbumAdapter.
 */
package com.talsavex.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talsavex.R;
import com.talsavex.adapter.AlbumAdapter;

/**
 * Songs found for one query. Each instance loads afresh (forced load with a new loader id).
 */
public class SearchResult extends TrackFragment {
    private static final String QUERY = "query";

    public SearchResult() {
        // Set in the constructor so it holds for every instance, including those the system
        // recreates through this no-argument constructor.
        isForceLoad = true;
    }

    public static Fragment newInstance(String query) {
        Bundle bundle = new Bundle();
        bundle.putString(QUERY, query);
        SearchResult fragment = new SearchResult();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The search text (VKLoader sends it as the query).
     */
    public String getSearchText() {
        // Arguments survive recreation, so the query is still there after the activity restarts;
        // it is null when newInstance got null.
        return getArguments().getString(QUERY);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        adapter = new AlbumAdapter(getActivity(), grid, 3);
        grid.setAdapter(adapter);
        // Re-adds tracks that were already loaded, so a recreated view shows them without waiting
        // for a new load.
        addAllInAdapter(list);
        return rootView;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_top_songs;
    }
}

/*
 * Shows a track list that stops growing at 300 items and can place a small banner above it.
 * Loading, scrolling and the kept item list come from the parent fragment; this class adds the
 * adapter and the banner.
 */
package com.talsavex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.talsavex.R;
import com.talsavex.adapter.TopSongsAdapter;
import com.talsavex.ads.SmallBanner;
import com.talsavex.settings.App;

public class TopSongs extends TrackFragment {

    public TopSongs() {
        // Endless scrolling requests more rows only while the row count is under this limit, so
        // the list stops at 300 items.
        limit = 300;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (App.isShowBanners()) {
            RelativeLayout banner = (RelativeLayout) rootView.findViewById(R.id.banner);
            new SmallBanner(getActivity(), banner).showSmartBanner();
        }
        // This must come after super.onCreateView, because that call assigns grid.
        adapter = new TopSongsAdapter(getActivity(), grid);
        grid.setAdapter(adapter);
        // Items kept in list from earlier loads are added again, so a recreated view starts with
        // the rows already fetched and not an empty grid.
        addAllInAdapter(list);
        return rootView;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_top_songs;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
    }

}

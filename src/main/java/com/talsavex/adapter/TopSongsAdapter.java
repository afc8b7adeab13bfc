/*
 * Album-style track list whose constructor fixes the banner interval at 5.
 */
package com.talsavex.adapter;

import android.app.Activity;
import android.widget.AbsListView;

import com.talsavex.R;

public class TopSongsAdapter extends AlbumAdapter{
	protected static int mLayoutId = R.layout.row_top_songs;

	public TopSongsAdapter(Activity context, AbsListView gridView) {
		super(context, gridView,5);
	}
}

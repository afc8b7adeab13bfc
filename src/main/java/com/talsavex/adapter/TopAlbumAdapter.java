/*
 * Shows albums as rows with the album name and the artist name, using the view-holder pattern. A
 * row is inflated only when no convertView is given. Its views are looked up once and stored in a
 * ViewHolder in the row's tag, so later reuses skip findViewById.
 */
package com.talsavex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talsavex.R;
import com.talsavex.model.Album;
import com.talsavex.widget.RemoteImageView;

public class TopAlbumAdapter extends ArrayAdapter<Album>{
	protected static int mLayoutId = R.layout.row_top_album; 
	
	protected LayoutInflater mInflater;
	protected AbsListView mGridView;

	public TopAlbumAdapter(Activity context,AbsListView gridView) {
		super(context, mLayoutId);
		mGridView = gridView;		
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		// New row: the child views are found and cached. Recycled row: the holder is read back
		// from the tag.
		if (row == null) {
			holder = new ViewHolder();
			row = mInflater.inflate(mLayoutId, parent,false);	
			holder.image=(RemoteImageView)row.findViewById(R.id.remoteImage);
			// The album name goes in the layout's title view and the artist name in its desc view.
			holder.albumText=(TextView)row.findViewById(R.id. title);
			holder.artistText=(TextView)row.findViewById(R.id.desc);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}	
		
		Album album=getItem(position);
		
		holder.albumText.setText(album.getName());
		holder.artistText.setText(album.getArtistName());

		return row;
	}

	/**
	 * Caches one row's child views between reuses.
	 */
	static class ViewHolder {
		RemoteImageView image;
		TextView albumText;
		TextView artistText;
	}
}

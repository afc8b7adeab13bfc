/*
 * Shows artists as rows with a picture and a name, reusing rows through a ViewHolder kept in each
 * row's tag. On each bind the image view gets a default drawable and then a request keyed by the
 * artist's name, with the position and list.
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
import com.talsavex.model.Artist;
import com.talsavex.widget.RemoteImageView;

public class TopArtistAdapter extends ArrayAdapter<Artist>{
	protected static int mLayoutId = R.layout.row_top_artist; 
	
	protected LayoutInflater mInflater;
	protected AbsListView mGridView;

	public TopArtistAdapter(Activity context,AbsListView gridView) {
		super(context, mLayoutId);
		mGridView = gridView;		
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		// Child views are looked up only when a row is first inflated. Recycled rows get them from
		// the tag.
		if (row == null) {
			holder = new ViewHolder();
			row = mInflater.inflate(mLayoutId, parent,false);	
			holder.image=(RemoteImageView)row.findViewById(R.id.remoteImage);
			holder.artistText=(TextView)row.findViewById(R.id.title);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}	
		
		Artist artist=getItem(position);

		// The default is set on every bind because a recycled row last showed another position's
		// artist.
		holder.image.setDefaultImage(R.drawable.ic_white);
		holder.image.setImageUrl(artist.getName(), position, mGridView);
		
		holder.artistText.setText(artist.getName());

		return row;
	}

	static class ViewHolder {
		RemoteImageView image;
		TextView artistText;
	}
}

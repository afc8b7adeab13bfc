/*
 * Binds a list of Track items to rows that show a numbered song title, the genre, the artist, a
 * picture keyed by the artist's name, and a download button. getView builds each row and passes
 * the button to setDownloadImage. That method asks the shared DownloadManager for the track's
 * state and picks the icon, the animation and the click handling from it. A click finds the track
 * again through the button's tag and sends it to DownloadManager.proccess, along with the one
 * RotateAnimation this adapter shares across all rows.
 */
package com.talsavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talsavex.R;
import com.talsavex.download.DownloadManager;
import com.talsavex.download.DownloadState;
import com.talsavex.model.Track;
import com.talsavex.settings.App;
import com.talsavex.widget.RemoteImageView;

public class AlbumAdapter extends ArrayAdapter<Track>{
	protected static final String TAG = "AlbumAdapter";
	protected static int mLayoutId = R.layout.row_album;

	protected LayoutInflater mInflater;
	protected AbsListView mGridView;
	protected RotateAnimation rotateAnim;
	private int bannerPos;
	private Context ctx;
	private DownloadManager downloadManager;

	public AlbumAdapter(Activity context, AbsListView gridView,int bannerPos) {
		super(context, mLayoutId);
		mGridView = gridView;	
		this.bannerPos=bannerPos;
		downloadManager = DownloadManager.getInstance();
		ctx=context;
		mInflater = LayoutInflater.from(context);
		// Loaded once and reused by every row that is loading, and also handed to the manager on
		// each click.
		rotateAnim = (RotateAnimation) AnimationUtils.loadAnimation(context,
				R.anim.rotate);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(App.isShowBanners() && position % bannerPos ==0){
		}
		
		// A new row is inflated on every call and convertView is not reused. As a result, a GONE
		// visibility or a listener set for an earlier position never carries over to this row.
		View row = mInflater.inflate(mLayoutId, parent,false);
		RemoteImageView image=(RemoteImageView)row.findViewById(R.id. remoteImage);
		TextView songText=(TextView)row.findViewById(R.id. title);
		TextView albumText=(TextView)row.findViewById(R.id. album);
		TextView artistText=(TextView)row.findViewById(R.id. desc);
		ImageButton download=(ImageButton)row.findViewById(R.id. download);
			
		Track track=getItem(position);
		
		
		// The image view receives the track's artist name, not a URL, together with the position
		// and the list.
		image.setImageUrl(track.getArtistName(), position, mGridView);
		albumText.setText(track.getGenreName());
		artistText.setText(track.getArtistName());
		// Numbering is 1-based: position 0 with a track named Intro shows "1. Intro".
		songText.setText((position+1)+". "+track.getName());
		
		setDownloadImage(download, track);
		

		return row;
	}
	/**
	 * One listener serves all download buttons. It reads the Track from the view tag, so
	 * setDownloadImage must set the tag before the listener is attached.
	 */
	private View.OnClickListener downloadListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			downloadManager.proccess((Track)v.getTag(), (ImageButton)v, rotateAnim);			
		}
	};	
	
	/**
	 * The button is hidden when the track's download URL is null or empty, as TextUtils.isEmpty
	 * reports. Otherwise its look comes from the state that downloadManager.setDownloadState
	 * returns.
	 */
	protected void setDownloadImage(ImageButton download,Track track){
		String url = track.getAudioDownload();
		if(TextUtils.isEmpty(url)){
			download.setVisibility(android.view.View.GONE);
		} else{
			Log.d("|||", (download == null)+"  "+(download == null));
			download.setTag(track);
			// Stops any spin on this button before the switch decides whether to start it again.
			download.clearAnimation();
			DownloadState state=downloadManager.setDownloadState(track);

			switch(state)
			{				
				// Only tracks that have not started or have failed get the click listener, so on a
				// fresh row a loading or finished track cannot be started from the button.
				case NOT_START: case FAIL:
					download.setOnClickListener(downloadListener);
					download.setBackgroundResource(R.drawable.ic_download);
					break;
				case LOADING:
					download.setBackgroundResource(R.drawable.ic_rest);
					download.startAnimation(rotateAnim);
					break;
				case FINISHED: download.setBackgroundResource(R.drawable.ic_check);
			}
	
		}
	}
}

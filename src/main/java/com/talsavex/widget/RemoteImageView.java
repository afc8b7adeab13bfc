package com.talsavex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.talsavex.R;
import com.talsavex.media.cover.LastFMApi;
import com.talsavex.util.cache.CachUtil;
import com.talsavex.util.cache.ChashManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ImageView showing an artist's image, found by the artist's name: from ImageCache, else from the
 * file CachUtil reads, else fetched from Last.fm in the background and stored as that file.
 */
public class RemoteImageView extends ImageView {
	private static final String TAG = "RemoteImageView";

	/**
	 * Views waiting for each artist whose image is being fetched, so one fetch serves all rows of
	 * an artist. Used on the main thread only.
	 */
	private static final HashMap<String, List<Request>> sPending = new HashMap<String, List<Request>>();

	private int mDefaultImage = R.drawable.ic_white;
	// what this view shows now: the artist and the list position (-1 outside lists)
	private String mArtist;
	private int mPosition = -1;

	public RemoteImageView(Context context) {
		super(context);
	}

	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDefaultImage(int resId) {
		mDefaultImage = resId;
		setImageResource(resId);
	}

	public void setDefaultPlaceholder() {
		setImageResource(mDefaultImage);
	}

	public void setImageUrl(String artist) {
		setImageUrl(artist, -1, null);
	}

	/**
	 * position and list are those of the row this view shows; a late image is shown only if the
	 * view still shows that position and artist.
	 */
	public void setImageUrl(String artist, int position, AbsListView list) {
		// Set before any early return, so a fetch still running for this view's previous artist or
		// row finds a mismatch and does not draw here.
		mArtist = artist;
		mPosition = position;
		if (TextUtils.isEmpty(artist)) {
			setDefaultPlaceholder();
			return;
		}
		// The memory cache is tried first, then the file on disk. A disk hit is copied into memory
		// so the next bind skips the disk.
		Bitmap bmp = ChashManager.getImageCache(getContext()).get(artist);
		if (bmp == null) {
			bmp = CachUtil.getBitmapFromUrl(artist);
			if (bmp != null) {
				ChashManager.getImageCache(getContext()).put(artist, bmp);
			}
		}
		if (bmp != null) {
			setImageBitmap(bmp);
			return;
		}
		// The placeholder covers a reused row, so it does not keep showing the previous artist
		// while the fetch runs.
		setDefaultPlaceholder();
		List<Request> waiting = sPending.get(artist);
		// Only the first request for an artist starts a fetch. Later views join its list until
		// onPostExecute removes the entry.
		if (waiting == null) {
			waiting = new ArrayList<Request>();
			sPending.put(artist, waiting);
			new LoadImage(artist).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		waiting.add(new Request(this, position));
	}

	private static class Request {
		final RemoteImageView view;
		final int position;

		Request(RemoteImageView view, int position) {
			this.view = view;
			this.position = position;
		}
	}

	private class LoadImage extends AsyncTask<Void, Void, Bitmap> {
		private final String artist;

		LoadImage(String artist) {
			this.artist = artist;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String url = LastFMApi.getSmallCoverUrlArtist(artist);
			Log.d(TAG, "image of " + artist + ": " + url);
			if (TextUtils.isEmpty(url)) {
				return null;
			}
			try {
				byte[] data = IOUtils.toByteArray(new URL(url));
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Only data that decodes is written, so this never leaves an undecodable file for
				// getBitmapFromUrl.
				if (bmp != null) {
					// the file CachUtil.getBitmapFromUrl reads
					String filename = CachUtil.convertUrlToFileName(artist);
					FileUtils.writeByteArrayToFile(new File(CachUtil.getDirectory(filename), filename), data);
				}
				return bmp;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			// Removed before the null check, so after a failed fetch the next setImageUrl for this
			// artist fetches again.
			List<Request> waiting = sPending.remove(artist);
			if (bmp == null) {
				return;
			}
			// Cached even when no waiting view still matches.
			ChashManager.getImageCache(getContext()).put(artist, bmp);
			for (Request request : waiting) {
				RemoteImageView view = request.view;
				// A waiting view may since show another row or artist. Outside lists both
				// positions are -1 and only the artist decides.
				if (view.mPosition == request.position && artist.equals(view.mArtist)) {
					view.setImageBitmap(bmp);
				}
			}
		}
	}
}

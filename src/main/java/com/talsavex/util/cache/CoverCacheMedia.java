package com.talsavex.util.cache;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Album covers of the device's music (MediaStore album art), keyed by album id, at one size.
 */
public class CoverCacheMedia extends LruCache<Long, Bitmap> {
	private static final String TAG = "CoverCacheMedia";
	/**
	 * MediaStore album art; the album id is appended as the last path segment.
	 */
	private static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");

	private final Context mContext;
	/**
	 * Every cover is decoded to exactly this size, so the album id alone is enough as the cache
	 * key.
	 */
	private int mWidth;
	private int mHeight;

	public CoverCacheMedia(Context context, int maxMemory, int width, int height) {
		// The limit is in bytes, the unit sizeOf returns.
		super(maxMemory);
		mContext = context;
		mWidth = width;
		mHeight = height;
	}

	@Override
	protected int sizeOf(Long key, Bitmap bitmap) {
		// Bytes of pixel data, e.g. a 300 x 300 ARGB_8888 bitmap has 1200 bytes per row, 1200 x
		// 300 = 360,000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * The cached cover, else the album art loaded and cached; null when the album has none.
	 */
	public Bitmap getCover(long albumId) {
		Bitmap bmp = get(albumId);
		if (bmp == null) {
			bmp = getArtworkQuick(mContext, albumId, mWidth, mHeight);
			if (bmp != null) {
				// Albums without art are not cached, so each request for them queries the content
				// resolver again.
				put(albumId, bmp);
			}
		}
		return bmp;
	}

	/**
	 * Decodes the album art of albumId, subsampled to about w x h and then scaled to it; null
	 * when there is none.
	 */
	public static Bitmap getArtworkQuick(Context context, Long albumId, int w, int h) {
		Uri uri = ContentUris.withAppendedId(ARTWORK_URI, albumId);
		ParcelFileDescriptor fd = null;
		try {
			fd = context.getContentResolver().openFileDescriptor(uri, "r");
			if (fd == null) {
				return null;
			}
			FileDescriptor descriptor = fd.getFileDescriptor();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			// Reads only the dimensions into options; no pixels are decoded.
			BitmapFactory.decodeFileDescriptor(descriptor, null, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			// largest power of two that keeps both sides at least w x h
			int sampleSize = 1;
			// E.g. 1000 x 800 art for 300 x 300: halving gives 500 x 400, which still fits, but
			// 250 is below 300, so sampleSize is 2 and the decode is 500 x 400.
			while (options.outWidth / (sampleSize * 2) >= w && options.outHeight / (sampleSize * 2) >= h) {
				sampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
			Bitmap bmp = BitmapFactory.decodeFileDescriptor(descriptor, null, options);
			if (bmp != null && (bmp.getWidth() != w || bmp.getHeight() != h)) {
				// Scales to exactly w x h, whatever the aspect ratio.
				Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
				// createScaledBitmap may return the same bitmap; recycling it then would recycle
				// the result.
				if (scaled != bmp) {
					bmp.recycle();
				}
				bmp = scaled;
			}
			return bmp;
		} catch (FileNotFoundException e) {
			Log.d(TAG, "no artwork for album " + albumId);
			return null;
		} finally {
			if (fd != null) {
				try {
					fd.close();
				} catch (IOException e) {
				}
			}
		}
	}
}

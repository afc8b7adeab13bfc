package com.talsavex.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Artist images in memory, keyed by artist name (RemoteImageView).
 */
public class ImageCache extends LruCache<String, Bitmap> {
	/**
	 * 10 MB, counted in bytes by sizeOf.
	 */
	private static final int MAX_MEMORY = 1024 * 1024 * 10;

	public ImageCache(Context context) {
		super(MAX_MEMORY);
	}

	/**
	 * Size in bytes, as in CoverCache.
	 */
	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}

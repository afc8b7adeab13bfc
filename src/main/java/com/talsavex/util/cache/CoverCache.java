package com.talsavex.util.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class CoverCache extends LruCache<String, Bitmap> {
	private final Context mContext;
	private int mWidth;
	private int mHeight;
	
	public CoverCache(Context context, int maxMemory, int width, int height) {
		super(maxMemory);
		mContext = context;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Measure item size in bytes rather than units which is more practical for
	 * a bitmap cache
	 */
	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Size in bytes: a 300x300 ARGB_8888 bitmap counts 1200*300 = 360000.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}

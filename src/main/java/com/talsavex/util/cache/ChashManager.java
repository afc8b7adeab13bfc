/*
 * Holds process-wide single instances of three cover caches and one image cache. init creates them
 * once and clean drops them. The getters ignore their context and return the static fields, so
 * they return null before init has run and again after clean.
 */
package com.talsavex.util.cache;

import android.content.Context;

import com.talsavex.vk.VkAPI;

public class ChashManager {

	private static CoverCache sCoverCache = null;
	private static CoverCacheMedia sCoverCacheMedia = null;
	private static CoverCacheMedia sSmallCoverCache = null;
	private static ImageCache sImageCache = null;
	/**
	 * 1024*1024; each cover cache is given ten times this, 10485760, as its maximum size.
	 */
	private static final int maxMemory = 1024*1024;  
	
	public static CoverCacheMedia getSmallCoverCache(Context ctx) {
		return sSmallCoverCache;
	}
	public static CoverCache getCoverCache(Context ctx) {
		return sCoverCache;
	}
	public static CoverCacheMedia getCoverCacheMedia(Context ctx) {
		return sCoverCacheMedia;
	}
	public static ImageCache getImageCache(Context ctx) {
		return sImageCache;
	}

	/**
	 * Each cache is built only while its field is null, so repeated calls keep the existing
	 * instances and their contents.
	 */
	public static void init(Context ctx) {
		if(sCoverCache == null) {
			sCoverCache = new CoverCache(ctx, maxMemory*10, VkAPI.ALBUM_COVER_SIZE, VkAPI.ALBUM_COVER_SIZE);
		}
		if(sCoverCacheMedia == null) {
			sCoverCacheMedia = new CoverCacheMedia(ctx, maxMemory*10, VkAPI.ALBUM_COVER_SIZE, VkAPI.ALBUM_COVER_SIZE);
		}
		if(sSmallCoverCache == null) {
			// Same type as the media cover cache, but built with 200 by 200 dimensions instead of
			// the album cover size.
			sSmallCoverCache = new CoverCacheMedia(ctx, maxMemory*10, 200, 200);
		}
		
		if(sImageCache == null) {
			sImageCache = new ImageCache(ctx);
		}		
	}
	public static void clean() {
		sCoverCache = null;
		sCoverCacheMedia = null;
		sImageCache = null;
		sSmallCoverCache = null;
	}
}

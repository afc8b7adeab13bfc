/*
 * Places a smart-size banner ad view inside a given container and forwards lifecycle calls to it.
 * The ad view exists only when banners are enabled at construction, so every later method checks
 * the same flag before touching it. The container is made visible only once an ad has loaded.
 */
package com.talsavex.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talsavex.settings.App;
import com.talsavex.settings.Settings;

import java.util.Random;

public class SmallBanner {

	private static Random random = new Random();
	private static final String[] IDS = Settings.ADMOB_SMALL_BANNERS_IDS;
	private AdView smallBanner;
	private boolean isShowBanners;
	private View root;
	private Context ctx;
	enum Position{
		BOTTOM
	}
	
	/**
	 * root must be a ViewGroup for the cast below; with a null root the ad view is created but
	 * never attached.
	 */
	public SmallBanner(Context ctx, final View root) {
		this.ctx = ctx;
		this.root = root;
		isShowBanners = App.isShowBanners();
		if (isShowBanners) {
			smallBanner = new AdView(ctx);
			
			if (root != null) {
				((ViewGroup)root).addView(smallBanner);
				smallBanner.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						super.onAdLoaded();
						root.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}
	
	/**
	 * Returns this so construction and loading can be chained.
	 */
	public SmallBanner showSmartBanner() {
		if (isShowBanners) {
			smallBanner.setAdUnitId(getId());
			smallBanner.setAdSize(AdSize.SMART_BANNER);
			AdRequest.Builder builder = new AdRequest.Builder();
			if (Settings.TEST_MODE) {
				builder.addTestDevice(Settings.TEST_DEVICE_ID);
			}
			smallBanner.loadAd(builder.build());
		}
		return this;
	}
	
	/**
	 * Picks a unit id uniformly at random from the configured list; with three ids each request
	 * has a one-in-three chance for each.
	 */
	private static String getId() {
		String result = IDS[0];
		try {
			result = IDS[random.nextInt(IDS.length)];
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Forwarding is skipped when banners are off because the ad view was never created.
	 */
	public void onDestroy() {
		if (isShowBanners) {
			smallBanner.destroy();
		}
	}
	
	public void onPause() {
		if (isShowBanners) {
			smallBanner.pause();
		}
	}
	
	public void onResume() {
		if (isShowBanners) {
			smallBanner.resume();
		}
	}
}

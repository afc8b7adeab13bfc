/*
 * Shows a full-screen interstitial ad on a repeating one-minute timer, or once on exit. start()
 * builds a fresh ad and handler through create() and schedules showBanner; closing the ad calls
 * start() again, so the loop continues until stop() removes the pending post. startExitBanner()
 * instead swaps the close listener so that closing finishes the main activity, and
 * showExitBanner() posts the show at once.
 */
package com.talsavex.ads;

import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.talsavex.activity.BaseActivity;
import com.talsavex.activity.MainActivity;
import com.talsavex.settings.Settings;

import java.util.concurrent.TimeUnit;

public class BigBanner extends AdMob {

	protected static final String TAG = "BigBanner";
	private static volatile boolean isShowNow = false;
	private InterstitialAd bigBanner;
	protected Handler adMobHandler;
	
	public BigBanner(BaseActivity ctx) {
		super(ctx);
	}
	
	/**
	 * Each call replaces the handler and the ad object, so a pending post from an earlier call
	 * stays on the old handler.
	 */
	private void create() {
		if (isShowBanner) {
			
			adMobHandler = new Handler();
			
			bigBanner = new InterstitialAd(ctx);
			bigBanner.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					Log.d(TAG, "Big banner close ");
					isShowNow = false;
					// Restarting here is what keeps the cycle going: each close reloads an ad and
					// schedules the next show one minute later.
					start();
				}
			});
			bigBanner.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			AdRequest.Builder builder = new AdRequest.Builder();
			if (Settings.TEST_MODE) {
				builder.addTestDevice(Settings.TEST_DEVICE_ID);
			}
			bigBanner.loadAd(builder.build());
			
		}
	}
	
	//Запускает показ рекламы через минуту; после закрытия рекламы запускается снова
	public void start() {
		create();
		if (isShowBanner) {
			adMobHandler.postDelayed(showBanner, TimeUnit.MINUTES.toMillis(1));
		}
	}
	
	//останавливает бесконечную показ рекламы по таймеру
	public void stop() {
		if (isShowBanner) {
			adMobHandler.removeCallbacks(showBanner);
		}
	}
	
	public void startExitBanner() {
		// Call before showExitBanner, which uses the handler and ad that create() builds here.
		create();
		if (isShowBanner) {
			// This replaces the restarting listener, so closing an exit ad does not schedule
			// another show.
			bigBanner.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					if (ctx.getClass() == MainActivity.class) {
						ctx.finish();
					}
				}
			});
		}
	}
	
	public void showExitBanner() {
		if (isShowBanner) {
			adMobHandler.post(showBanner);
		}
	}
	
	public void onPause() {
		stop();
	}
	
	protected Runnable showBanner = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "Big banner show");
			// A show that fires before the ad has loaded does nothing and is not retried.
			if (bigBanner.isLoaded()) {
				isShowNow = true;
				bigBanner.show();
			}
		}
	};
}

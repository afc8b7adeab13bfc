/*
 * Abstract base for ad helpers that holds the host activity and, once at construction, whether
 * banners are enabled.
 */
package com.talsavex.ads;

import com.talsavex.activity.BaseActivity;
import com.talsavex.settings.App;

public abstract class AdMob {
	protected BaseActivity ctx;
	protected boolean isShowBanner;

	public AdMob(BaseActivity ctx) {
		this.ctx = ctx;
		isShowBanner = check();
	}
	
	/**
	 * Called from the constructor, so an override runs before any subclass field initializers and
	 * its result is fixed for the object's life.
	 */
	protected boolean check() {
		return App.isShowBanners();
	}
}

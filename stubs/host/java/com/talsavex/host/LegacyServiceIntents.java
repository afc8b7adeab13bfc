package com.talsavex.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Host piece for runs and tests (not app code), a shadow of android.app.ContextImpl: Robolectric
 * rejects implicit service intents whatever the app targets, while the platform rejects them only
 * for apps that target API 21 or newer. The app targets 19 and starts DownloadService by its
 * action, so below 21 the intent is let through (the platform only logs a warning there).
 * Registered through robolectric.properties (shadows=).
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class LegacyServiceIntents extends ShadowContextImpl {

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}

// Host piece for runs and tests (not app code), a shadow of android.app.ContextImpl: implicit
// service intents pass for apps that target below API 21, as on the platform. Registered through
// robolectric.properties (shadows=).
package com.talsavex.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Robolectric rejects implicit service intents whatever the app targets; the app targets 19 and
 * starts DownloadService by its action, where the platform only logs a warning.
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

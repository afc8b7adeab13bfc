/*
 * Relaunches the app from an activity by starting its own package's launch intent with
 * FLAG_ACTIVITY_CLEAR_TOP.
 */
package com.talsavex.util.adnroid;

import android.app.Activity;
import android.content.Intent;

public class AndroidUtil {
	public static void restartApplication(Activity ctx) {
		Intent intent = ctx.getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(ctx.getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(intent);
	}
}

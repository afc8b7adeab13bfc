/*
 * Reads the version code of the calling app's own installed package.
 */
package com.talsavex.util.adnroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {
	public static int getVersionCode(Context ctx){
		// Stays -1 when the lookup throws NameNotFoundException, so callers get -1 instead of an
		// exception.
		int versionCode=-1;
		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

}

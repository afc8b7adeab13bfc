/*
 * Handles any broadcast it is registered for by calling Settings.restartNotify with the context
 * and false, ignoring the intent.
 */
package com.talsavex.timer_notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsavex.settings.Settings;

public class AutoStartUp extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Settings.restartNotify(context, false);
	}

}

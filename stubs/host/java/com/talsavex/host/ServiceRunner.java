// Host piece for runs and tests (not app code): Robolectric only records startService, so this
// runs every service the app started since the last call, as the system would.
package com.talsavex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;

/**
 * A service is created once and kept, like on a device, until it stops itself (checked at each
 * call, also for a stop from its own threads); implicit intents (action only) go to the class whose
 * manifest intent-filter takes them. Loopers a service makes in onCreate (an IntentService's
 * worker) are idled, so onHandleIntent has run when runStarted returns; work a service hands to
 * its own threads (DownloadService's executor) is waited for by the caller.
 */
public class ServiceRunner {

	private static class Running {
		ServiceController<? extends Service> controller;
		List<Looper> loopers;
		int startId;
	}

	private static Application app;
	private static final Map<Class<?>, Running> running = new HashMap<Class<?>, Running>();

	public static void runStarted() {
		Application application = RuntimeEnvironment.getApplication();
		// A new test has a new application: services of the last one are gone.
		if (application != app) {
			running.clear();
			app = application;
		}
		// a service that stopped itself since (from its own threads) is destroyed, as the system would
		for (Running r : new ArrayList<Running>(running.values())) {
			// Only stopSelf destroys a service here. A stopService call from elsewhere, which the
			// system would honour, is never acted on.
			stopIfStopped(r);
		}
		Intent intent;
		while ((intent = shadowOf(application).getNextStartedService()) != null) {
			run(serviceClass(application, intent), intent);
		}
	}

	private static void run(Class<? extends Service> cls, Intent intent) {
		Running r = running.get(cls);
		if (r == null) {
			r = new Running();
			List<Looper> before = new ArrayList<Looper>(ShadowLooper.getAllLoopers());
			r.controller = Robolectric.buildService(cls, intent).create();
			r.loopers = new ArrayList<Looper>(ShadowLooper.getAllLoopers());
			r.loopers.removeAll(before);
			running.put(cls, r);
		}
		System.out.println("ServiceRunner: " + cls.getSimpleName() + " " + intent.getAction());
		r.controller.withIntent(intent).startCommand(0, ++r.startId);
		for (Looper looper : r.loopers) {
			shadowOf(looper).idle();
		}
		stopIfStopped(r);
	}

	/** stopSelf(startId) stops the service only when startId is its latest start, stopSelf() always. */
	private static boolean stopIfStopped(Running r) {
		ShadowService s = shadowOf(r.controller.get());
		if (!s.isStoppedBySelf() || (s.getStopSelfId() != 0 && s.getStopSelfId() != r.startId)) {
			return false;
		}
		r.controller.destroy();
		running.values().remove(r);
		return true;
	}

	private static Class<? extends Service> serviceClass(Application application, Intent intent) {
		ComponentName component = intent.getComponent();
		String name;
		if (component != null) {
			name = component.getClassName();
		} else {
			ResolveInfo info = application.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				throw new IllegalStateException("no service in the manifest takes " + intent);
			}
			name = info.serviceInfo.name;
		}
		try {
			return Class.forName(name).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}

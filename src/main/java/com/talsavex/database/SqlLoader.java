/*
 * Wraps the restore of saved downloads in an AsyncTaskLoader so it runs off the main thread; holds
 * only static factory methods.
 */
package com.talsavex.database;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

public class SqlLoader {

	protected static final String TAG = "SqlLoader";

	private SqlLoader() {}

	public static Loader<Void> initDownload(final Context ctx) {
		return new AsyncTaskLoader<Void>(ctx) {

			@Override
			public Void loadInBackground() {
				SqlRequest.initDownload(ctx);
				return null;
			}
		};
	}
}

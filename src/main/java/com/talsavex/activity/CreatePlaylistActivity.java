/*
 * Shows a name field and a create button without a title bar. A click trims the typed name and
 * rejects an empty one with a toast. Otherwise it inserts a row with that name and the current
 * time into MediaStore's external playlists table, then closes the screen.
 */
package com.talsavex.activity;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavex.R;
import com.talsavex.settings.Settings;

/**
 * Creates a MediaStore playlist with the typed name; AddToPlaylistActivity's loader picks the new
 * row up through the provider's change notification.
 */
public class CreatePlaylistActivity extends FragmentActivity {

	private static final String TAG = "CreatePlaylistActivity";

	private EditText mName;
	private TextView mCreate;
	/**
	 * Theme colour resource id, later used as the create button's background.
	 */
	private int color = Settings.instance.getThemeColorID(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before any content is set, or the platform throws, so it
		// comes ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_playlist);
		mName = (EditText) findViewById(R.id.playlistName);
		mCreate = (TextView) findViewById(R.id.createButton);
		mCreate.setBackgroundResource(color);
		mCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a name of only spaces count as empty: "   " becomes "" and shows
				// the toast.
				String name = mName.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(CreatePlaylistActivity.this, R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				// MediaStore dates are in seconds.
				long now = System.currentTimeMillis() / 1000;
				ContentValues values = new ContentValues();
				values.put(MediaStore.Audio.Playlists.NAME, name);
				values.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
				values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
				// The returned URI of the new playlist is only logged; the screen closes whatever
				// the insert returns.
				Uri uri = getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
				Log.d(TAG, "create playlist " + uri);
				finish();
			}
		});
	}
}

/*
 * Opens the artist screen: on first creation it reads the artist id, name and image from the
 * launching intent and puts an Artist fragment into the container.
 */
package com.talsavex.activity;

import android.os.Bundle;

import com.talsavex.R;
import com.talsavex.fragments.Artist;

/**
 * Artist screen: hosts fragments.Artist for the extras album_id (the artist id), artist_name and
 * album_image.
 */
public class ArtistActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);
		// Only on first creation, because after a recreation the fragment manager restores the
		// fragment it already holds.
		if (savedInstanceState == null) {
			String id = getIntent().getStringExtra("album_id");
			String name = getIntent().getStringExtra("artist_name");
			String image = getIntent().getStringExtra("album_image");
			log("artist " + name);
			replaceFragment(R.id.fragment_container, Artist.newInstance(id, name, image));
		}
	}
}

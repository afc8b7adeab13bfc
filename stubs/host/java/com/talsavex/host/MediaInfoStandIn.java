/*
 * Host piece for runs and tests (not app code): stands in for the media files' own information.
 * Robolectric's ShadowMediaPlayer plays no audio and needs to be told, for each data source, how
 * long it lasts and how long it takes to prepare. install() answers for every source the player
 * opens (local files and stream URLs alike): DURATION_MS long, prepared at once.
 */
package com.talsavex.host;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

public class MediaInfoStandIn {

	/** Every song lasts this long, in milliseconds. */
	public static final int DURATION_MS = 30000;

	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public MediaInfo get(DataSource dataSource) {
				// duration, preparation delay
				return new MediaInfo(DURATION_MS, 0);
			}
		});
	}
}

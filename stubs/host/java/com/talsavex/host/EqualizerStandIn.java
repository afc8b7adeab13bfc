// Host piece for runs and tests (not app code): stands in for the device's equalizer effect with
// five bands of -15..15 dB at the usual centre frequencies, each instance keeping its band levels.
// Registered through robolectric.properties (shadows=).
package com.talsavex.host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/**
 * Robolectric's own Equalizer shadow reports a level range of 0..0, centre frequencies of 0 and
 * empty properties.
 */
@Implements(Equalizer.class)
public class EqualizerStandIn extends ShadowEqualizer {

	private static final short MIN_LEVEL = -1500;
	private static final short MAX_LEVEL = 1500;
	// milliHertz
	private static final int[] CENTER_FREQS = { 60000, 230000, 910000, 3600000, 14000000 };

	private final short[] levels = new short[CENTER_FREQS.length];

	@Implementation
	protected short getNumberOfBands() {
		return (short) levels.length;
	}

	@Implementation
	protected short[] getBandLevelRange() {
		return new short[] { MIN_LEVEL, MAX_LEVEL };
	}

	@Implementation
	protected int getCenterFreq(short band) {
		return CENTER_FREQS[band];
	}

	@Implementation
	protected void setBandLevel(short band, short level) {
		levels[band] = level;
	}

	@Implementation
	protected short getBandLevel(short band) {
		return levels[band];
	}

	@Implementation
	protected Equalizer.Settings getProperties() {
		Equalizer.Settings settings = new Equalizer.Settings();
		settings.curPreset = -1;
		settings.numBands = (short) levels.length;
		settings.bandLevels = levels.clone();
		return settings;
	}

	@Implementation
	protected void setProperties(Equalizer.Settings settings) {
		// Band counts that differ are accepted here, and curPreset is ignored; Android's Equalizer
		// throws IllegalArgumentException on a mismatched band count.
		for (int i = 0; i < levels.length && i < settings.bandLevels.length; i++) {
			levels[i] = settings.bandLevels[i];
		}
	}
}

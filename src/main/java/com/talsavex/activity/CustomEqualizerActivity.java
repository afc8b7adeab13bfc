/*
 * Builds a dialog-sized screen with one seek bar per equalizer band. The band count, centre
 * frequencies and level range are read from a temporary Equalizer, and the starting levels come
 * from the settings held by App. Moving a bar writes the level either to the running equalizer or
 * to the stored settings, then saves them through App. initTheme styles the bars and must run
 * after setupEqualizerFxAndUI has filled seekBars.
 */
package com.talsavex.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talsavex.R;
import com.talsavex.settings.App;
import com.talsavex.settings.Settings;

import java.util.ArrayList;
import java.util.List;

public class CustomEqualizerActivity extends Activity {
	private TextView mButton;
	private LinearLayout mContainerRows;
	private List<SeekBar> seekBars = new ArrayList<SeekBar>();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_equalizer);
		mButton = (TextView) findViewById(R.id.close);
		mContainerRows = (LinearLayout) findViewById(R.id.containerRows);

		// Sets full width with height fitted to the content, applied after setContentView.
		getWindow().setLayout(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		setupEqualizerFxAndUI();
		initTheme();
	}

	private void setupEqualizerFxAndUI() {

		// Create a temporary Equalizer (priority 0, audio session 0 = output mix)
		// to read the band layout.
		Equalizer equalizer = new Equalizer(0, 0);

		// Shared object from App; with no running equalizer, the bars write straight into its
		// bandLevels array.
		final Equalizer.Settings settings = App.getInstance().getEqualizerSettigns();

		// Get the number of bands
		short bands = equalizer.getNumberOfBands();

		// Band level range in millibels: [0] is the minimum, [1] the maximum.
		final short minEQLevel = equalizer.getBandLevelRange()[0];
		final short maxEQLevel = equalizer.getBandLevelRange()[1];

		for (short i = 0; i < bands; i++) {
			final short band = i;


			LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.row_equalizer, null);
			TextView top = (TextView)row.findViewById(R.id.topText);
			TextView left = (TextView)row.findViewById(R.id.left);
			TextView right = (TextView)row.findViewById(R.id.right);
			SeekBar bar = (SeekBar)row.findViewById(R.id.seekBar);

			// getCenterFreq returns milliHertz, so dividing by 1000 gives Hz, e.g. 60000 becomes
			// 60 Hz, with integer division dropping fractions.
			top.setText((equalizer.getCenterFreq(band) / 1000) + " Hz");

			// Millibels divided by 100 give whole dB, e.g. -1500 becomes -15 dB.
			left.setText((minEQLevel / 100) + " dB");
			right.setText((maxEQLevel/100) + " dB");

			// The bar runs from 0 to max minus min. With a range of -1500 to 1500 the max is 3000,
			// a stored level of 300 maps to progress 1800, and progress 1800 maps back to 300.
			bar.setMax(maxEQLevel - minEQLevel);
			// Set before the listener is attached, so this initial position does not trigger a
			// write back to the settings.
			bar.setProgress(settings.bandLevels[band] - minEQLevel);
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {

					App app = App.getInstance();
					// A running equalizer gets the level directly and its full properties are
					// saved; otherwise only the stored array entry changes. fromUser is ignored
					// either way.
					if (app.isEqualizerRunning()) {
						Equalizer eq = app.getMyEqualizer();
						eq.setBandLevel(band,  (short) (minEQLevel + progress));
						app.updateEqualizerSettings(eq.getProperties());
					} else {
						settings.bandLevels[band] =  (short) (minEQLevel + progress);
						app.updateEqualizerSettings(settings);
					}
				}
			});

			seekBars.add(bar);
			mContainerRows.addView(row);
		}

		// Release the temporary Equalizer resources.
		equalizer.release();

		// The field, which held the layout's close view, now points to a new button appended below
		// the rows. topMargin and padding are raw pixels.
		mButton = new Button(this);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.topMargin = 25;
		mButton.setLayoutParams(buttonParams);
		mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		mButton.setTextColor(getResources().getColor(R.color.white));
		mButton.setBackgroundColor(getResources().getColor(Settings.instance.getThemeColorLightID(this)));
		mButton.setPadding(20, 20, 20, 20);
		mButton.setGravity(Gravity.CENTER_HORIZONTAL);
		mButton.setText(R.string.dialog_ok);

		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CustomEqualizerActivity.this.finish();
			}
		});
		mContainerRows.addView(mButton);
	}

	private void initTheme() {
		// Pink is the default for any theme name not matched below, and the comparison uses the
		// lower-cased name.
		int scrubberControl = R.drawable.pink_scrubber_control_selector_holo_light;
		int scrubberProgress = R.drawable.pink_scrubber_progress_horizontal_holo_light;
		String  color = Settings.instance.getThemeColor(this).toLowerCase();
		if (color.equals("purple")){
			scrubberControl = R.drawable.purple_scrubber_control_selector_holo_light;
			scrubberProgress = R.drawable.purple_scrubber_progress_horizontal_holo_light;
		}else if (color.equals("cyan")){
			scrubberControl = R.drawable.cyan_scrubber_control_selector_holo_light;
			scrubberProgress = R.drawable.cyan_scrubber_progress_horizontal_holo_light;
		}else if (color.equals("green")){
			scrubberControl = R.drawable.green_scrubber_control_selector_holo_light;
			scrubberProgress = R.drawable.green_scrubber_progress_horizontal_holo_light;
		}else if (color.equals("blue")){
			scrubberControl = R.drawable.blue_scrubber_control_selector_holo_light;
			scrubberProgress = R.drawable.blue_scrubber_progress_horizontal_holo_light;
		}
		// Runs after setupEqualizerFxAndUI has filled seekBars; each bar gets its own progress and
		// thumb drawable, as one instance draws one level.
		for (SeekBar seekBar : seekBars){
			Drawable progress = getResources().getDrawable(scrubberProgress);

			Drawable thumb = getResources().getDrawable(scrubberControl);
			seekBar.setProgressDrawable(progress);
			seekBar.setThumb(thumb);
		}

	}

}

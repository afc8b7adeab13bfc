package com.talsavex.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.talsavex.R;
import com.talsavex.activity.BaseActivity;
import com.talsavex.util.adnroid.AndroidUtil;

/**
 * Theme colour, device music in the Downloaded tab and the download folder. A new theme colour
 * restarts the app, since screens colour themselves when created.
 */
public class SettingsActivity extends BaseActivity {

	// same order in both
	private static final int[] THEME_BUTTONS = { R.id.themePink, R.id.themePurple, R.id.themeCyan,
			R.id.themeGreen, R.id.themeBlue };
	/**
	 * THEME_COLORS[i] belongs to THEME_BUTTONS[i]. The listener indexes this array with positions
	 * from THEME_BUTTONS, so both need the same length.
	 */
	private static final String[] THEME_COLORS = { Settings.THEME_PINK, Settings.THEME_PURPLE, Settings.THEME_CYAN,
			Settings.THEME_GREEN, Settings.THEME_BLUE };

	private EditText musicFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		RadioGroup themeColors = (RadioGroup) findViewById(R.id.themeColors);
		String current = Settings.instance.getThemeColor(this).toLowerCase();
		// unknown names count as pink, as everywhere else
		int checked = THEME_BUTTONS[0];
		// Compared in lower case, as in Settings.getThemeColorID.
		for (int i = 0; i < THEME_COLORS.length; i++) {
			if (THEME_COLORS[i].equals(current))
				checked = THEME_BUTTONS[i];
		}
		themeColors.check(checked);
		// set after the initial check, so only a user's choice restarts
		themeColors.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < THEME_BUTTONS.length; i++) {
					if (THEME_BUTTONS[i] == checkedId) {
						log("theme " + THEME_COLORS[i]);
						Settings.instance.setThemeColor(THEME_COLORS[i]);
						// The colour is committed before the restart, so the new screens read it
						// when they are created.
						AndroidUtil.restartApplication(SettingsActivity.this);
						finish();
					}
				}
			}
		});

		CheckBox phoneMusic = (CheckBox) findViewById(R.id.phoneMusic);
		phoneMusic.setChecked(Settings.instance.isPhoneMusicInDownloaded(this));
		phoneMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Saved on every toggle; nothing else on this screen needs to change.
				Settings.instance.setPhoneMusicInDownloaded(isChecked);
			}
		});

		musicFolder = (EditText) findViewById(R.id.musicFolder);
		// Shows the default folder when none is stored.
		musicFolder.setText(Settings.instance.getMusicFolder(this));
		findViewById(R.id.saveFolder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// an empty field goes back to the default folder, shown again here
				Settings.instance.setMusicFolder(musicFolder.getText().toString().trim());
				musicFolder.setText(Settings.instance.getMusicFolder(SettingsActivity.this));
				Toast.makeText(SettingsActivity.this, R.string.settings_folder_saved, Toast.LENGTH_SHORT).show();
			}
		});
	}
}

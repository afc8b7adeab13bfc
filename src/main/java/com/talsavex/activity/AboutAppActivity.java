/*
 * Shows an untitled screen whose body text and heading come from the launching intent, with a
 * themed close bar that ends the screen with RESULT_CANCELED.
 */
package com.talsavex.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavex.R;
import com.talsavex.settings.Settings;

public class AboutAppActivity extends FragmentActivity{

	public static final String EXTRA_TEXT = "EXTRA_TEXT";
	public static final String EXTRA_TRACK_NAME = "EXTRA_TRACK_NAME";
	
	private static final String TAG = "AboutAppActivity";

	private String text;
	private String title;

	private RelativeLayout closeSec;
	private TextView close;
	

	/**
	 * Resolved while the object is constructed, before onCreate runs, and used below as a
	 * background resource id for the close bar.
	 */
	private int color = Settings.instance.getThemeColorID(this);
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_about_app);

		this.text = getIntent().getStringExtra(EXTRA_TEXT);
		this.title = getIntent().getStringExtra(EXTRA_TRACK_NAME);
		// Both views are filled only when a body text arrives, so a missing text leaves both at
		// their layout defaults even if a title was sent.
		if(text != null) {

			TextView txt = (TextView) findViewById(R.id.descApp);
			txt.setText(this.text);
			
			TextView titleTxt = (TextView) findViewById(R.id.title);
			titleTxt.setText(title);
		}
		
		closeSec = (RelativeLayout)findViewById(R.id.closeSec);
		closeSec.setBackgroundResource(color);
		
		close = (TextView)findViewById(R.id.close);
		close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}

/*
 * Supplies the action bar, search, slide-in menu and analytics and VK lifecycle hooks that the
 * app's screens extend. A query submitted in the SearchView is kept in mQuerySearch and passed to
 * VkAPI. On success the listener either swaps a SearchResult fragment into the current
 * SearchResultActivity or starts that activity with the query. The menu key and the menu action
 * toggle a 290dp panel laid over the content, whose items switch MainActivity tabs or open other
 * screens. Subclasses opt out of the action bar, options menu and item handling by making
 * isSkipActionBar true by the time onCreate runs.
 */
package com.talsavex.activity;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.talsavex.R;
import com.talsavex.fragments.SearchResult;
import com.talsavex.media.player.PlayerEngine;
import com.talsavex.settings.App;
import com.talsavex.settings.Settings;
import com.talsavex.settings.SettingsActivity;
import com.talsavex.vk.VkAPI;
import com.vk.sdk.VKUIHelper;

abstract public class BaseActivity  extends ActionBarActivity implements SearchView.OnQueryTextListener, View.OnClickListener {

	protected ViewPager mViewPager;
	/**
	 * Read in onCreate, onCreateOptionsMenu and onOptionsItemSelected. When it is true, actionBar
	 * and settings stay null, so subclasses that set it must not rely on them.
	 */
	protected boolean isSkipActionBar;
	protected View menu;
	protected Settings settings;
	protected ActionBar actionBar;

	/**
	 * Set while a VkAPI search is pending and cleared by either listener callback, so a second
	 * submit meanwhile only gets a wait message.
	 */
	private boolean isRunSearch;
	/**
	 * Being volatile makes a write visible to reads on other threads. The listener reads the query
	 * back from here rather than using its json argument.
	 */
	private volatile String mQuerySearch;
	private MenuItem searchItem;
	private SearchView searchView;
	protected boolean isLandscapeMode;
	protected boolean menuSwitch;

	protected PlayerEngine getPlayerEngine(){
		return App.getInstance().getPlayerEngineInterface();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		VKUIHelper.onCreate(this);
		
		
		Log.d("|||", "main onCreate");
		if (!isSkipActionBar){
			actionBar = getSupportActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			settings = Settings.instance;
			settings.initTheme(this, actionBar);
		}
	}
	
	public void replaceFragment(int content, Fragment fragment){
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().replace(content , fragment).commit();
	}
	
	/**
	 * Relaunches the same concrete class with a bare intent, so extras of the original intent are
	 * not carried over.
	 */
	public void restart(){
		Intent intent = new Intent(this, getClass());
		finish();
		startActivity(intent);
	}

	private SearchListener searchListener = new SearchListener(){

		@Override
		public void onSuccess(String json) {
			isRunSearch = false;
			
			// The check is on the exact class: a subclass of SearchResultActivity takes the else
			// branch and starts a new SearchResultActivity.
			if (BaseActivity.this.getClass() == SearchResultActivity.class){
				Fragment fragment = SearchResult.newInstance(getQuerySearch());

				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
				transaction.replace(R.id.fragment_container, fragment).commit();
				MenuItemCompat.collapseActionView(searchItem);
				
			}else{
				Intent i = new Intent(BaseActivity.this, SearchResultActivity.class);
				i.putExtra("json_result", getQuerySearch());
				MenuItemCompat.collapseActionView(searchItem);
				searchView.setQuery("", false);
				startActivity(i);
			}
		}

		@Override
		public void onFail(String msg) {
			isRunSearch = false;
			Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
		}
	};

	protected void menuLaunchAlbum() {}

	protected void menuLaunchArtist() {}

	
	public void log(String text){
		Log.d(this.getClass().getSimpleName(), text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		log("onCreateOptionsMenu");
		if (!isSkipActionBar){
			// The menu resource is chosen by exact runtime class. Settings and player screens get
			// their own menus, and every other screen, including subclasses of those two, gets
			// main.
			if (this.getClass() == SettingsActivity.class)
				getMenuInflater().inflate(R.menu.settings, menu);
			else if (this.getClass() == PlayerActivity.class)
				getMenuInflater().inflate(R.menu.player, menu);
			else 
				getMenuInflater().inflate(R.menu.main, menu);
			
			searchItem = menu.findItem(R.id.action_search);

			// Only menus that contain action_search get a SearchView; otherwise searchItem is left
			// null.
			if (searchItem != null) {
				searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
				searchView.setOnQueryTextListener(this);
				// Binds the view to the searchable configuration of SearchResultActivity,
				// whichever screen shows it.
				searchView.setSearchableInfo(((SearchManager) getSystemService(SEARCH_SERVICE)).getSearchableInfo(new ComponentName(this, SearchResultActivity.class)));
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		log("onOptionsItemSelected");
		// With isSkipActionBar set, nothing is handled and false is returned, so menu processing
		// continues elsewhere.
		if (!isSkipActionBar)
			switch (item.getItemId()) {
			case android.R.id.home:
				startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				break;
			case R.id.action_settingsMain:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.action_menuMain:
				showMenu();
				break;
			case R.id.action_artist:
				menuLaunchArtist();
				break;
			case R.id.action_album:
				menuLaunchAlbum();
				break;
			case R.id.action_equalizer:
					startActivity(new Intent(this, CustomEqualizerActivity.class));
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				break;

			// Only unknown ids reach the superclass; handled ids break out to the return false
			// below.
			default: log("onOptionsItemSelected id " + item.getItemId()); return super.onOptionsItemSelected(item);
			}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the panel and is consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU){
			showMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return true;
	}
	
	private String getQuerySearch() {
		return mQuerySearch;
	}

	@Override
	public boolean onQueryTextSubmit(String text) {
		// A submit during a pending search only shows a wait message, and empty or null text is
		// ignored. True is returned in every case, marking the submit handled.
		if (isRunSearch) 
			Toast.makeText(this, R.string.msg_please_wait_while_searching, Toast.LENGTH_SHORT).show();
		else if (!TextUtils.isEmpty(text)) {
			mQuerySearch = text;
			isRunSearch = true;
			VkAPI.instance.getSearchResult(text, searchListener);
		}
		return true;
	}

	private void showMenu(){
		// The first call inflates the panel, wires its nine items to onClick and adds it visible
		// on top of the content. Later calls only toggle it between VISIBLE and GONE.
		if (menu == null){
			ViewGroup root = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
			menu = getLayoutInflater().inflate(R.layout.menu_main, null);
			// Converts 290dp to pixels, for example 580 px at density 2.0 or 870 px at 3.0.
			int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,290, getResources().getDisplayMetrics());
			menu.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
			menu.findViewById(R.id.menuSongsSec).setOnClickListener(this);
			menu.findViewById(R.id.menuArtistSec).setOnClickListener(this);
			menu.findViewById(R.id.menuSettingsSec).setOnClickListener(this);
			menu.findViewById(R.id.menuSearchSec).setOnClickListener(this);
			menu.findViewById(R.id.menuDownloadedSec).setOnClickListener(this);
			menu.findViewById(R.id.menuFacebookSec).setOnClickListener(this);
			menu.findViewById(R.id.menuFavoriteSec).setOnClickListener(this);
			menu.findViewById(R.id.menuRateSec).setOnClickListener(this);
			menu.findViewById(R.id.menuShareAppSec).setOnClickListener(this);
			root.addView(menu);
		}
		else if (menu.getVisibility() == View.VISIBLE)
			menu.setVisibility(View.GONE);
		else
			menu.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Menu items map to MainActivity tabs 0 to 3 in the order songs, artist, downloaded,
		// favorite.
		switch (v.getId()) {
		case R.id.menuSongsSec:
			switchTabTo(0);
			break;
		case R.id.menuArtistSec:
			switchTabTo(1);
			break;
		case R.id.menuDownloadedSec:
			switchTabTo(2);
			break;
		case R.id.menuFavoriteSec:
			switchTabTo(3);
			break;
		case R.id.menuSearchSec:
			if (!MenuItemCompat.isActionViewExpanded(searchItem))
				MenuItemCompat.expandActionView(searchItem);
			break;
		case R.id.menuSettingsSec:
			// Settings and the like screen are not reopened from themselves, so no second copy is
			// stacked.
			if (this.getClass() != SettingsActivity.class)
				startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.menuFacebookSec:
			if (this.getClass() != FBLikeActivity.class){
				Intent intent = new Intent(this, FBLikeActivity.class);
				intent.putExtra("like", true);
				startActivity(intent);
			}
			break;
		case R.id.menuRateSec:
			// Opens the store listing for this app's own package name through the market scheme.
			Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
			startActivity(intent);
			break;
		case R.id.menuShareAppSec:
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.talsavex");
			startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_main_share_title)));
			break;

		}
		// Runs after every click routed here, hiding the panel whichever item was chosen.
		menu.setVisibility(View.GONE);
	}


	protected void switchTabTo(int tabPosition){
		// From other screens this returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP and the tab
		// index as an extra. Inside MainActivity the pager moves only if a tab is selected and
		// differs, e.g. tab 1 selected and 3 requested moves to 3.
		if (this.getClass() != MainActivity.class){
			startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(MainActivity.SWITCH_TO_TAB, tabPosition));
		}else if (actionBar != null) {
			ActionBar.Tab tab = actionBar.getSelectedTab();
			if (tab != null && tab.getPosition() != tabPosition && mViewPager != null){
				mViewPager.setCurrentItem(tabPosition);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees each visible period.
		EasyTracker.getInstance(this).activityStart(this); 
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    VKUIHelper.onResume(this);
	}

	@Override
	protected void onDestroy() {
	    // The VK helper is released before the superclass tears down.
	    VKUIHelper.onDestroy(this);
	    super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Every result is also forwarded to the VK SDK, after normal dispatch.
	    VKUIHelper.onActivityResult(requestCode, resultCode, data);
	}
}

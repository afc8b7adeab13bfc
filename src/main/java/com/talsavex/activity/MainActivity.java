/*
 * Hosts the four-tab main screen with a mini player bar, and starts analytics, ads and VK sign-in.
 * onCreate runs in this order: Flurry and its interstitial, the database loader, VK with the saved
 * token, the layout, the rating prompt, the update service, then the pager, tabs and player bar.
 * Tabs and ViewPager pages drive each other purely by index. The player bar reads the player
 * engine, and a listener registered only between onResume and onPause keeps its icon current while
 * the screen is visible.
 */
package com.talsavex.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.google.android.gms.ads.InterstitialAd;
import com.talsavex.R;
import com.talsavex.ads.BigBanner;
import com.talsavex.autoupdate.AutoUpdateService;
import com.talsavex.database.SqlLoader;
import com.talsavex.fragments.BaseFragment;
import com.talsavex.fragments.Downloaded;
import com.talsavex.fragments.DownloadedMedia;
import com.talsavex.fragments.TopArtists;
import com.talsavex.fragments.TopSongs;
import com.talsavex.media.player.PlayerEngineListener;
import com.talsavex.media.player.Playlist;
import com.talsavex.model.Track;
import com.talsavex.settings.App;
import com.talsavex.settings.Settings;
import com.talsavex.util.cache.CachUtil;
import com.talsavex.util.cache.ChashManager;
import com.talsavex.vk.VkAPI;
import com.talsavex.widget.RemoteImageView;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCaptchaDialog;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class MainActivity extends BaseActivity implements ActionBar.TabListener {

    /**
     * Intent extra holding a tab index from 0 to 3 to open at start.
     */
    public static final String SWITCH_TO_TAB = "switch_to_tab";
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final int LOADER_INIT_ID = 0;
    /**
     * Static and never written in this class; onBackPressed reads it and skips the exit banner
     * while it is true.
     */
    public static boolean isPlaylistCurrent;
    /**
     * Copied from Settings in each onCreate and read by the static adapter's getItem to choose
     * which fragment the downloaded tab gets.
     */
    public static boolean isPhoneMusicInDownloaded;

    private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
    protected RelativeLayout playerBar;
    protected RelativeLayout playerBarClickable;
    protected ImageButton playerBarPlay;
    protected ImageButton playerBarNext;
    protected ImageButton playerBarPrev;
    protected RemoteImageView playerBarImage;
    protected BigBanner bigBanner;
    protected BigBanner closeBanner;
    private InterstitialAd interstitialAd;
    /**
     * Only onCreateLoader does work; the Void result is ignored, so running the loader is all that
     * matters here.
     */
    private LoaderManager.LoaderCallbacks<Void> loaderCallback = new LoaderManager.LoaderCallbacks<Void>() {

        @Override
        public void onLoaderReset(Loader<Void> loader) {
        }

        @Override
        public void onLoadFinished(Loader<Void> loader, Void data) {
        }

        @Override
        public Loader<Void> onCreateLoader(int id, Bundle args) {
            log("onCreateLoader sql init");
            return SqlLoader.initDownload(getApplicationContext());
        }
        
    };
    protected TextView playerBarSong;
    protected TextView playerBarArtist;
    /**
     * The same key is read in onCreate and written by onReceiveNewToken, so a token received once
     * is passed to initialize on later launches.
     */
    private static String sTokenKey = "VK_ACCESS_TOKEN";
    private static String[] sMyScope = new String[] {
        "audio"
        };
    /**
     * Handles VK SDK events after initialize: an expired token starts authorize again with the
     * same audio scope, a denial shows its error text, and a new token is saved.
     */
    private VKSdkListener sdkListener = new VKSdkListener() {

        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }

        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            VKSdk.authorize(sMyScope);
        }

        @Override
        public void onAccessDenied(VKError authorizationError) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(authorizationError.errorMessage)
                    .show();
        }

        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {
            newToken.saveTokenToSharedPreferences(MainActivity.this, sTokenKey);
        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        mFlurryAdInterstitial = new FlurryAdInterstitial(this, mAdSpaceName);
        mFlurryAdInterstitial.setListener(interstitialAdListener);
        // initLoader reuses an existing loader with this id, so forceLoad is what makes the
        // database setup load run on each onCreate.
        getSupportLoaderManager().initLoader(LOADER_INIT_ID, savedInstanceState, loaderCallback).forceLoad();
        
        // Must precede the isLoggedIn check below, which depends on the token read from
        // preferences here.
        VKSdk.initialize(sdkListener, "YOUR_VK_APP_ID", VKAccessToken.tokenFromSharedPreferences(this, sTokenKey));
        setContentView(R.layout.activity_main);
        
        if (VKSdk.isLoggedIn()) {
            Log.d(VkAPI.TAG, "isLoggedIn()");
        } else {
            VKSdk.authorize(sMyScope);
        }
        // Called on every creation of this activity, so the counter it keeps counts creations, not
        // only app launches.
        rateapp();
        final Intent autoUpdateIntent = new Intent(this, AutoUpdateService.class);
        startService(autoUpdateIntent);
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Set before setAdapter, because the pager builds its first pages through getItem, which
        // reads this static.
        isPhoneMusicInDownloaded = Settings.instance.isPhoneMusicInDownloaded(this);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mAppSectionsPagerAdapter);
        // A swipe selects the matching tab; that calls onTabSelected, which sets the same page
        // again, so pager and tabs stay in step without looping.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        initTabs();
        initPlayerBar();

        // Example: SWITCH_TO_TAB = 2 opens the downloaded tab; the default -1 leaves the pager on
        // its first page.
        int tabPos = getIntent().getIntExtra(SWITCH_TO_TAB, -1);
        if (tabPos != -1)
            mViewPager.setCurrentItem(tabPos);
        // Started here so the exit banner is prepared before any back press can show it; bigBanner
        // is started and stopped only in onResume and onPause.
        closeBanner = new BigBanner(this);
        closeBanner.startExitBanner();
        bigBanner = new BigBanner(this);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // A new interstitial is fetched on each onStart, and the listener displays it as soon as
        // it arrives.
        mFlurryAdInterstitial.fetchAd();
    }
    
    @Override
    public void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // With banners on and outside the playlist view, the first back press shows the exit
        // banner instead of leaving; the flag then stays false for this instance, so the next
        // press goes back normally.
        if (App.isShowBanners() && isshowExitBanner && !isPlaylistCurrent) {
            closeBanner.showExitBanner();
            isshowExitBanner = false;
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        VKUIHelper.onResume(this);
        // Registering here and clearing in onPause limits player callbacks to the visible screen;
        // the refresh below catches changes made while paused.
        App.getInstance().setPlayerEngineListener(mPlayerEngineListener);
        updateStatePlayerBar();
        log("omResume");
        if (bigBanner != null)
            bigBanner.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getInstance().setPlayerEngineListener(null);
        if (bigBanner != null)
            bigBanner.stop();
    }

    @Override
    protected void onDestroy() {
        log("omDestroy");
        Settings.restartNotify(getApplicationContext(), false);
        // Runs on every destroy, including recreation, so the playlist is saved each time this
        // activity goes away.
        App.getInstance().persistPlaylist();
        super.onDestroy();
        mFlurryAdInterstitial.destroy();
        VKUIHelper.onDestroy(this);
    }

    /**
     * Binds the bar views after setContentView. The play button swaps its icon at once rather than
     * waiting for the engine listener, and next and previous refresh the track text and cover
     * directly.
     */
    private void initPlayerBar() {
        playerBar = (RelativeLayout) findViewById(R.id.playerBar);
        playerBarClickable = (RelativeLayout) findViewById(R.id.playerBarClickable);
        playerBarImage = (RemoteImageView) findViewById(R.id.imageBar);
        playerBarSong = (TextView) findViewById(R.id.titleSong);
        playerBarArtist = (TextView) findViewById(R.id.titleArtist);
        playerBarPrev = (ImageButton) findViewById(R.id.previousBar);
        playerBarNext = (ImageButton) findViewById(R.id.nextBar);
        playerBarPlay = (ImageButton) findViewById(R.id.play_pauseBar);
        // Plain background shown until a cover is set; setRemoteImage clears it.
        playerBarImage.setBackgroundResource(R.drawable.ic_white);
        playerBarPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPlayerEngine().isPlaying()) {
                    getPlayerEngine().pause();
                    playerBarPlay.setImageResource(R.drawable.ic_player_play);
                } else {
                    getPlayerEngine().play();
                    playerBarPlay.setImageResource(R.drawable.ic_player_pause);
                }
            }
        });

        playerBarNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayerEngine().next(false);
                updateTrackInfo();
            }
        });

        playerBarPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPlayerEngine().prev(false);
                updateTrackInfo();
            }
        });

        // A tap on the bar outside its buttons opens the full player screen.
        playerBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerActivity.launch(MainActivity.this);
            }
        });

    }

    /**
     * Fallback cover keyed by artist name; when nothing is cached, the view's placeholder is
     * shown.
     */
    private void setRemoteImage(String artistName) {
        playerBarImage.setBackgroundDrawable(null);
        final Bitmap bmp = CachUtil.getBitmapFromUrl(artistName);
        if (bmp != null) {
            playerBarImage.setImageBitmap(bmp);
        } else {
            playerBarImage.setDefaultPlaceholder();
        }
    }

    /**
     * Needs a non-null playlist with a selected track. Local tracks with an album id try the small
     * cover cache first, and the id must parse as a long; for example, "42" looks up cover 42. A
     * cache miss, and every non-local track, falls back to the artist-name lookup.
     */
    private void updateTrackInfo() {
        final Playlist playlist = getPlayerEngine().getPlaylist();
        final Track track = playlist.getSelectedTrack();
        playerBarArtist.setText(track.getArtistName());
        playerBarSong.setText(track.getName());
        String albId = track.getAlbumId();
        if (track.isLocal() && !TextUtils.isEmpty(albId)) {
            Bitmap bmp = ChashManager.getSmallCoverCache(this).getCover(Long.valueOf(albId));
            if (bmp != null) {
                playerBarImage.setImageBitmap(bmp);
            } else {
                setRemoteImage(track.getArtistName());
            }
        } else {
            setRemoteImage(track.getArtistName());
        }

    }

    /**
     * Shows the bar with the current track and the matching play or pause icon when the engine has
     * a playlist; with no playlist the bar is set to GONE.
     */
    public void updateStatePlayerBar() {
        final Playlist playlist = this.getPlayerEngine().getPlaylist();
        if (playlist != null) {
            playerBar.setVisibility(View.VISIBLE);
            updateTrackInfo();
            if (getPlayerEngine().isPlaying()) {
                playerBarPlay.setImageResource(R.drawable.ic_player_pause);
            } else {
                playerBarPlay.setImageResource(R.drawable.ic_player_play);
            }
        } else {
            playerBar.setVisibility(View.GONE);
        }
    }

    /**
     * Tabs and pager pages are paired only by index, so both arrays must keep the order used in
     * AppSectionsPagerAdapter.getItem. The loop runs over img.length, so text needs at least as
     * many entries.
     */
    private void initTabs() {
        int text[] = {
                R.string.ab_tabs_top_songs,
                R.string.ab_tabs_top_artists,
                R.string.ab_tabs_downloaded,
                R.string.ab_tabs_top_playlist
        };
        int[] img = new int[] {
                R.drawable.ic_top_songs,
                R.drawable.ic_top_artists,
                R.drawable.ic_downloaded,
                R.drawable.ic_playlist};

        for (int i = 0; i < img.length; i++) {
            final ActionBar.Tab tab = actionBar.newTab();
            tab.setCustomView(R.layout.actiobar_tab);
            TextView tab_title = (TextView) tab.getCustomView().findViewById(R.id.tab_title);
            tab_title.setText(text[i]);
            ImageView tab_icon = (ImageView) tab.getCustomView().findViewById(R.id.tab_icon);
            tab_icon.setBackgroundResource(img[i]);
            tab.setTabListener(this);

            actionBar.addTab(tab);
        }

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * Builds a new fragment on every getItem call; pages that are destroyed and rebuilt re-read
     * isPhoneMusicInDownloaded at that time.
     */
    public static class AppSectionsPagerAdapter extends FragmentStatePagerAdapter {

        public AppSectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            BaseFragment fragment;

            switch (i) {
                case 0:
                    fragment = new TopSongs();
                    break;
                case 1:
                    fragment = new TopArtists();
                    break;
                case 2:
                    fragment = isPhoneMusicInDownloaded ? new DownloadedMedia() : new Downloaded();
                    break;
                case 3:
                    fragment = new com.talsavex.fragments.Playlist();
                    break;
                default:
                    // getCount keeps the pager inside 0 to 3, so any other index fails here.
                    throw new IllegalStateException();
            }
            return fragment;

        }

        @Override
        public int getCount() {
            // Must match the cases in getItem and the four tabs from initTabs.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Example: position 0 gives "Section 1".
            return "Section " + (position + 1);
        }
    }

    /**
     * Counts calls under "voter" in default preferences and shows the prompt once the count
     * reaches 2, unless "voted" is set. From a fresh install: calls 1 and 2 raise voter to 1 and
     * 2. Call 3 shows the dialog, and Cancel makes it 3; call 4 shows it again, and Cancel makes
     * it 4. Call 5 shows it, and Cancel sets voted. Vote sets voted at once. After that each call
     * only increments voter.
     */
    public void rateapp() {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasBeenShown = prefs.getBoolean("voted", false);
        final int voterCount = prefs.getInt("voter", 0);
        if (hasBeenShown || voterCount < 2) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("voter", voterCount + 1);
            editor.commit();
        } else {
            String title = "Rate me in market";
            String message = "Dear users, If you like our app, please give us 5 stars. Your sustained support is the source of our improvement.";
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("Vote", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // Opens the store listing for this app's own package name.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("voted", true);
                            editor.commit();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (voterCount < 4) { SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("voter", voterCount + 1);
                                editor.commit();
                            } else {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("voted", true);
                                editor.commit();
                            }
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Set true for each new instance, so each instance shows the exit banner at most once.
     */
    private boolean isshowExitBanner = true;


    /**
     * Shows each interstitial as soon as it is fetched; the other callbacks do nothing.
     */
    FlurryAdInterstitialListener interstitialAdListener = new FlurryAdInterstitialListener() {
        @Override
        public void onFetched(FlurryAdInterstitial adInterstitial) {
                adInterstitial.displayAd();
        }

        @Override
        public void onRendered(FlurryAdInterstitial adInterstitial) {
        }

        @Override
        public void onDisplay(FlurryAdInterstitial adInterstitial) {
        }

        @Override
        public void onClose(FlurryAdInterstitial adInterstitial) {
        }

        @Override
        public void onClicked(FlurryAdInterstitial adInterstitial) {

        }

        @Override
        public void onAppExit(FlurryAdInterstitial adInterstitial) {
        }

        @Override
        public void onError(FlurryAdInterstitial adInterstitial, FlurryAdErrorType flurryAdErrorType, int errorCode) {
            // The failed ad is replaced by a new one, which later fetchAd calls in onStart use.
            adInterstitial.destroy();
            mFlurryAdInterstitial = new FlurryAdInterstitial(MainActivity.this, mAdSpaceName);
            mFlurryAdInterstitial.setListener(this);
        }

        @Override
        public void onVideoCompleted(FlurryAdInterstitial adInterstitial) {
        }
    };
    /**
     * Replaced in onError, so later calls must go through this field.
     */
    private FlurryAdInterstitial mFlurryAdInterstitial = null;
    /**
     * Ad space name used both in onCreate and when onError rebuilds the interstitial.
     */
    private String mAdSpaceName = "MM";

    /**
     * onTrackStart redraws the whole bar and then forces the pause icon; stop and pause both show
     * the play icon; a stream error shows a long toast.
     */
    private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
        @Override
        public boolean onTrackStart() {
            updateStatePlayerBar();
            playerBarPlay.setImageResource(R.drawable.ic_player_pause);
            return true;
        }

        @Override
        public void onTrackChanged(Track track) {
        }

        @Override
        public void onTrackProgress(int seconds) {
        }

        @Override
        public void onTrackBuffering(int percent) {
        }

        @Override
        public void onTrackStop() {
            playerBarPlay.setImageResource(R.drawable.ic_player_play);
        }

        @Override
        public void onTrackPause() {
            playerBarPlay.setImageResource(R.drawable.ic_player_play);
        }

        @Override
        public void onTrackStreamError() {
            Toast.makeText(MainActivity.this, R.string.msg_stream_error, Toast.LENGTH_LONG).show();
        }
    };


}

/*
 * Runs the player screen for the playlist held by the shared PlayerEngine, which every call
 * reaches through the App singleton rather than a stored field. It shows the selected track's
 * text, a ViewPager of cover pages, play, seek, shuffle and repeat controls, a download button,
 * lyrics fetched with the VK API, sharing, and adding to a playlist. While resumed it hands
 * mPlayerEngineListener to App and registers a download-result receiver, and it removes both in
 * onPause. The pager and the engine follow each other: swiping calls skipTo, and onTrackChanged
 * moves the pager to the selected index. The static launch overloads either build and start a
 * rotated playlist or open this screen.
 */
package com.talsavex.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavex.R;
import com.talsavex.ads.SmallBanner;
import com.talsavex.download.DownloadManager;
import com.talsavex.download.DownloadService;
import com.talsavex.download.DownloadState;
import com.talsavex.fragments.Album;
import com.talsavex.fragments.Artist;
import com.talsavex.fragments.BaseFragment;
import com.talsavex.media.cover.LoadCover;
import com.talsavex.media.cover.LoadCoverMedia;
import com.talsavex.media.player.OnSeekToListenerImp;
import com.talsavex.media.player.PlayerEngine;
import com.talsavex.media.player.PlayerEngineListener;
import com.talsavex.media.player.Playlist;
import com.talsavex.media.player.Playlist.PlaylistPlaybackMode;
import com.talsavex.media.player.SeekToMode;
import com.talsavex.model.Track;
import com.talsavex.settings.App;
import com.talsavex.settings.Settings;
import com.talsavex.util.Helper;
import com.talsavex.util.cache.ChashManager;
import com.talsavex.util.cache.CoverCache;
import com.talsavex.util.cache.CoverCacheMedia;
import com.talsavex.widget.RemoteImageView;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlayerActivity extends BaseActivity {

	private static final String TAG = "PlayerActivity";
	public static volatile Long lastAlbumId;
	public static volatile Bitmap lastBitmap;

	/**
	 * Set while an audio.getLyrics request is in flight so a second press only shows a wait toast;
	 * every listener callback (complete, error, failed attempt) clears it.
	 */
	private boolean isRunLyricsRequest;
	private TextView mArtistTextView;
	private TextView mCurrentTimeTextView;
	private TextView mSongTextView;
	private TextView mAlbumTextView;
	private TextView mTotalTimeTextView;
	private ImageButton mPrevImageButton;
	private ImageButton mPlayImageButton;
	private ImageButton mNextImageButton;
	private ImageButton mFavorite;
	private ImageButton mShare;
	private ImageButton mDownload;
	private ImageButton mAlbums;
	private ImageButton mArtists;
	private ImageButton mEqualizer;

	private SeekBar mProgressBar;
	private ImageButton mShuffleImageButton;
	private ImageButton mRepeatImageButton;
	private ViewPager mPager;

	private PagerAdapter mPagerAdapter;
	/**
	 * Decided in onCreate from the current orientation; when true the window is fullscreen with no
	 * title and the action bar is left untouched.
	 */
	private boolean isLandscapeMode;
	private App app = App.getInstance();
	/**
	 * Loaded once in onCreate and shared by the spinning download button here and by
	 * DownloadManager.proccess, which receives it with the button.
	 */
	protected RotateAnimation rotateAnim;
	private DownloadManager downloadManager = DownloadManager.getInstance();

	/**
	 * Static, so it is loaded on the first onCreate and reused by every pager page and later
	 * instances until a real cover replaces it.
	 */
	public static Drawable placeholder;

	/**
	 * The clicked button's tag carries the Track, set only in the not-started branch of
	 * initDownloadButton; the button and animation go to the manager so it can change the button's
	 * look.
	 */
	private OnClickListener downloadListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d("PlayerActivity", "downloadListener " +v.getTag());
			DownloadManager.getInstance().proccess((Track)v.getTag(), (ImageButton) v, rotateAnim);
		}
	};

	private IntentFilter mBroadcastFilter = new IntentFilter(DownloadService.ACTION_DONE);
	/**
	 * Any result code other than the three handled, including the -1 used when the extra is
	 * missing, still stops the spin but leaves the background as it was.
	 */
	private BroadcastReceiver mOnResponceRequest =new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive");
			int resultCode = intent.getIntExtra(DownloadService.RESULT_CODE, -1);
			mDownload.clearAnimation();
			switch(resultCode){
			case DownloadService.RESULT_OK : mDownload.setBackgroundResource(R.drawable.ic_check); break;
			case DownloadService.RESULT_ERROR : 
				Log.d(TAG, "onReceive error"); 
				mDownload.setBackgroundResource(R.drawable.ic_download); break;
			case DownloadService.RESULT_CANCELLED : 
				Log.d(TAG, "onReceive cancelled"); 
				mDownload.setBackgroundResource(R.drawable.ic_download); break;
			}
		}
	};

	/**
	 * Only asks the engine to toggle; the icon changes later through onTrackStart and onTrackPause
	 * on the listener.
	 */
	private OnClickListener mPlayOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if (getPlayerEngine().isPlaying()) {
				getPlayerEngine().pause();
			} else {
				getPlayerEngine().play();
			}
		}
	};
	
	/**
	 * Built in field initializers, so the engine is fetched from App when the activity object is
	 * constructed, before onCreate; onCreate attaches them as touch listeners to next and
	 * previous.
	 */
	private OnSeekToListenerImp mOnForwardTouchListener = new OnSeekToListenerImp(this, getPlayerEngine(), SeekToMode.EForward);
	private OnSeekToListenerImp mOnRewindTouchListener = new OnSeekToListenerImp(this, getPlayerEngine(), SeekToMode.ERewind);

	/**
	 * Flips only the shuffle half of the four playback modes and keeps the repeat half: NORMAL and
	 * SHUFFLE swap, as do REPEAT and SHUFFLE_AND_REPEAT. Turning shuffle on also reshuffles the
	 * list.
	 */
	private OnClickListener mShuffleOnClickListener = new OnClickListener() {

		public void onClick(View view) {
			Log.d("SHUFFLE ", getPlayerEngine().getPlaybackMode().toString());
			switch (getPlayerEngine().getPlaybackMode()) {
			case NORMAL: // now it became SHUFFLE
				getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.SHUFFLE);
				mShuffleImageButton.setImageResource(R.drawable.shuffle_active);
				shufflePlaylist(true);
				break;
			case SHUFFLE: // now it became NORMAL
				getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.NORMAL);
				mShuffleImageButton.setImageResource(R.drawable.shuffle_inactive);
				break;
			case REPEAT: // now it became SHUFFLE_AND_REPEAT
				getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
				mShuffleImageButton.setImageResource(R.drawable.shuffle_active);
				shufflePlaylist(true);
				break;
			case SHUFFLE_AND_REPEAT: // now it became REPEAT
				getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.REPEAT);
				mShuffleImageButton.setImageResource(R.drawable.shuffle_inactive);
				break;
			}
		}

		// Shuffles the playlist in place, restarts at index 0 and builds a new adapter, because an
		// adapter copies the track order when constructed and would otherwise show covers in the
		// old order. Both callers pass true.
		private void shufflePlaylist(boolean isActive) {
			Playlist pl=getPlayerEngine().getPlaylist();
			if (isActive && pl!=null) {
				pl.shuffle();
				getPlayerEngine().skipTo(0);
				mPagerAdapter = new ScreenSlidePagerAdapter();
				mPager.setAdapter(mPagerAdapter);
			}
		}
	};

	/**
	 * Flips only the repeat half of the playback mode. The playlist's own repeat flag is set first
	 * so it agrees with the new mode.
	 */
	private OnClickListener mRepeatOnClickListener = new OnClickListener() {

		@SuppressWarnings("static-access")
		@Override
		public void onClick(View view) {
			Log.d("REPEAT ", getPlayerEngine().getPlaybackMode().toString());
			switch (getPlayerEngine().getPlaybackMode()) {
			case NORMAL: // now it became REPEAT
				setRepeat(true);
				getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.REPEAT);
				mRepeatImageButton.setImageResource(R.drawable.repeat_active);
				break;
			case SHUFFLE: // now it became SHUFFLE_AND_REPEAT
				setRepeat(true);
				getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
				mRepeatImageButton.setImageResource(R.drawable.repeat_active);
				break;
			case REPEAT: // now it became NORMAL
				setRepeat(false);
				getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.NORMAL);
				mRepeatImageButton.setImageResource(R.drawable.repeat_inactive);
				break;
			case SHUFFLE_AND_REPEAT: // now it became SHUFFLE
				setRepeat(false);
				getPlayerEngine().setPlaybackMode(PlaylistPlaybackMode.SHUFFLE);
				mRepeatImageButton.setImageResource(R.drawable.repeat_inactive);
			}
		}
		
		private void setRepeat(boolean repeat){
			getPlayerEngine().getPlaylist().setRepeat(repeat);
		}
	};

	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {
		@Override
		public void onTrackChanged(Track track) {
			mArtistTextView.setText(track.getArtistName());
			mSongTextView.setText(track.getName());
			mAlbumTextView.setText(track.getAlbumName());
			mCurrentTimeTextView.setText(Helper.secondsToString(0));
			mTotalTimeTextView.setText(Helper.secondsToString(track.getDuration()));
			mPager.setCurrentItem(getPlayerEngine().getPlaylist().getSelectedIndex());
			initButtons();
			mProgressBar.setProgress(0);
			mProgressBar.setMax(track.getDuration());

			if (getPlayerEngine() != null) {
				if (getPlayerEngine().isPlaying()) {
					mPlayImageButton.setImageResource(R.drawable.pause);
				} else {
					mPlayImageButton.setImageResource(R.drawable.play);
				}
			}

		  }
		
		@Override
		public void onTrackProgress(int seconds) {
			mCurrentTimeTextView.setText(Helper.secondsToString(seconds));
			mProgressBar.setProgress(seconds);
		}
		
		@Override
		public void onTrackBuffering(int percent) {
			// The float cast keeps the fraction: in integer math percent/100 is 0 for any value
			// below 100. For example 50 percent of a 240-second max gives a secondary progress of
			// 120.
			int secondaryProgress = (int)((((float)percent)/100)*mProgressBar.getMax());
			mProgressBar.setSecondaryProgress(secondaryProgress);
		}
		
		@Override
		public void onTrackStop() {
			mPlayImageButton.setImageResource(R.drawable.play);
		}
		
		@Override
		public boolean onTrackStart() {
			mPlayImageButton.setImageResource(R.drawable.pause);
			return true;
		}
		
		@Override
		public void onTrackPause() {
			mPlayImageButton.setImageResource(R.drawable.play);
		}
		
		@Override
		public void onTrackStreamError() {
			Toast.makeText(PlayerActivity.this, R.string.msg_stream_error, Toast.LENGTH_LONG).show();
		}
	};
	
	public void doCloseActivity() {
		  finish();
	}

	@Override
	protected PlayerEngine getPlayerEngine() {
		return App.getInstance().getPlayerEngineInterface();
	}

	@Override
	protected void menuLaunchAlbum() {
		Playlist pl = getPlayerEngine().getPlaylist();
		if(pl!=null){
			final Track track = pl.getSelectedTrack();
			if(track!=null){
				if(track.getLyricsText()!=null) {
					showLyrics(track);
				} else {
					final String lyricsId = track.getLyricsId(); 
					if(!TextUtils.isEmpty(lyricsId)){
						if(isRunLyricsRequest){
							Toast.makeText(PlayerActivity.this, R.string.msg_please_wait_request, Toast.LENGTH_LONG).show();
						} else {
							isRunLyricsRequest=true;
							final VKRequest request = new VKRequest("audio.getLyrics");
							request.addExtraParameter("lyrics_id", lyricsId);
							// A single attempt, so one failure ends the request and clears the
							// in-flight flag.
							request.attempts = 1;
							request.executeWithListener(new VKRequest.VKRequestListener() {

								private static final long serialVersionUID = 1L;
								@Override
								public void onComplete(VKResponse response) {
									isRunLyricsRequest=false;
									log(response.json.toString());
									JSONObject json = response.json.optJSONObject("response");
									// A reply without a response object clears the flag but opens
									// nothing.
									if(json!=null){
										// optString yields an empty string when text is absent;
										// that non-null value is stored, so later presses open it
										// without a new request.
										String lyricsText = json.optString("text");
										track.setLyricsText(lyricsText);
										showLyrics(track);
									}
								};
								@Override
								public void onError(VKError error) {
									isRunLyricsRequest=false;
									log("onError "+error.errorMessage);
									Toast.makeText(PlayerActivity.this, R.string.msg_lyrics_not_loaded, Toast.LENGTH_LONG).show();
								};
								@Override
								public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
									isRunLyricsRequest=false;
									log("attemptFailed "+attemptNumber);
								};
							});
						}
					} else {
						Toast.makeText(this, R.string.msg_lyrics_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void showLyrics(Track track){
		// The lyrics screen is AboutAppActivity, given the text and the track name as extras.
		startActivity(new Intent(this, AboutAppActivity.class).putExtra(AboutAppActivity.EXTRA_TEXT, track.getLyricsText()).putExtra(AboutAppActivity.EXTRA_TRACK_NAME, track.getName()));
	}
	
	@Override
	protected void menuLaunchArtist() {
		Playlist pl = getPlayerEngine().getPlaylist();
		if(pl!=null){
			Intent intent = new Intent(this, ArtistActivity.class);
			Track track = pl.getSelectedTrack();
			if(track!=null){
				intent.putExtra("album_id", track.getArtistId());
				intent.putExtra("album_image", track.getAlbumImage());
				intent.putExtra("artist_name", track.getArtistName());
				startActivity(intent);
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.i(App.TAG, "PlayerActivity.onCreate");

				// This must run before super.onCreate and setContentView: requestWindowFeature
				// only works before content is set, and isSkipActionBar is then in place when the
				// base class runs.
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					isLandscapeMode=true;
					isSkipActionBar=true;
					requestWindowFeature(Window.FEATURE_NO_TITLE);
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

		super.onCreate(savedInstanceState);

		// Loaded only when absent, so later instances share the first drawable.
		if(placeholder == null)
			placeholder = getResources().getDrawable(R.drawable.ic_white_big);
			
		setContentView(R.layout.activity_player);

		// The action bar is touched only in portrait, matching the skip flag set for landscape.
		if(!isLandscapeMode)
		actionBar.setDisplayShowTitleEnabled(false);

		rotateAnim = (RotateAnimation)AnimationUtils.loadAnimation(this, R.anim.rotate);

		app.setPlayerClass(App.PlayerClass.TRACK);

		mArtistTextView = (TextView) findViewById(R.id.artistName);
		mSongTextView = (TextView) findViewById(R.id.songName);
		mAlbumTextView = (TextView) findViewById(R.id.albumName);

		mCurrentTimeTextView = (TextView) findViewById(R.id.firstTime);
		mTotalTimeTextView = (TextView) findViewById(R.id.secondTime);

		mPlayImageButton = (ImageButton) findViewById(R.id.play_pause);
		mPlayImageButton.setOnClickListener(mPlayOnClickListener);

		mDownload = (ImageButton)findViewById(R.id.downloadButton);

		mFavorite = (ImageButton)findViewById(R.id.favorite);
		mFavorite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens AddToPlaylistActivity only when the track has a file or an active download
				// and its state is FINISHED, a state initDownloadButton sets when the file exists;
				// otherwise checkIsDownload may already have offered the download dialog.
				Playlist pl = getPlayerEngine().getPlaylist();
				if(pl!=null){
					Track track = pl.getSelectedTrack();

					String path = track.getPath();
					String name = track.getName();
					DownloadState state = track.getState();
					boolean isDownload = checkIsDownload(track, path, state);

					if(isDownload && state==DownloadState.FINISHED){				
						Intent intent = new Intent();
						intent.setClass(PlayerActivity.this, AddToPlaylistActivity.class);
						intent.putExtra(AddToPlaylistActivity.TRACK_NAME, name);
						intent.putExtra(AddToPlaylistActivity.TRACK_PATH, path);
						startActivity(intent);						
					} else {
						return;
					}
				}
			}
		});

		mShare = (ImageButton)findViewById(R.id.share);
		mShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Playlist pl = getPlayerEngine().getPlaylist();
				if(pl!=null){
					Track track = pl.getSelectedTrack();

					String path = track.getPath();
					String name = track.getName();
					DownloadState state = track.getState();
					boolean isDownload = checkIsDownload(track, path, state);


					if(isDownload && state==DownloadState.FINISHED 
							){
						Intent share = new Intent(Intent.ACTION_SEND);
						share.setType("audio/*");
						share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///"+path));
						startActivity(Intent.createChooser(share, getResources().getString(R.string.msg_share_sound)));
					} else {
						return;
					}
				}
			}
		});

		mNextImageButton = (ImageButton) findViewById(R.id.next);
		mNextImageButton.setOnTouchListener(mOnForwardTouchListener);
		mPrevImageButton = (ImageButton) findViewById(R.id.previous);
		mPrevImageButton.setOnTouchListener(mOnRewindTouchListener);
		mProgressBar = (SeekBar) findViewById(R.id.seekBar);
		// Each touch event, whether down, move or up, seeks. The listener runs before the SeekBar
		// handles the event, so it reads the progress as it was before that event moved the thumb.
		// Progress is in seconds and the engine gets milliseconds; returning false lets the
		// SeekBar still handle the touch.
		mProgressBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getPlayerEngine().seekTo(((SeekBar) v).getProgress() * 1000);
				return false;
			}
		});
		mShuffleImageButton = (ImageButton) findViewById(R.id.shuffle);
		mShuffleImageButton.setOnClickListener(mShuffleOnClickListener);
		mRepeatImageButton = (ImageButton) findViewById(R.id.repeat);
		mRepeatImageButton.setOnClickListener(mRepeatOnClickListener);
		
		// Must follow the lookups above because it styles the play, previous and next buttons and
		// the seek bar.
		initTheme();

		initButtons();

		mPager = (ViewPager) findViewById(R.id.pager);
		// Keeps two cover pages inflated on each side of the current one.
		mPager.setOffscreenPageLimit(2);
		mPagerAdapter = new ScreenSlidePagerAdapter();
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Adapter positions match playlist indices because the adapter copies the
				// playlist's order, so a swipe plays that index.
				getPlayerEngine().skipTo(position);
				Log.d("PlayerActivity", "onPageSelected " +position);
			}
		});

		mAlbums = (ImageButton) findViewById(R.id.albums);
		mArtists = (ImageButton) findViewById(R.id.artists);
		mEqualizer = (ImageButton) findViewById(R.id.equalizer);
		// These three buttons may be absent from the layout in use, hence the null checks.
		if(mAlbums!=null){
			mAlbums.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuLaunchAlbum();
					
				}
			});
		}
		if(mArtists!=null){
			mArtists.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					menuLaunchArtist();
				}
			});
		}
		if(mEqualizer!=null){
			mEqualizer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(PlayerActivity.this, CustomEqualizerActivity.class));					
				}
			});
		}
		if(App.isShowBanners()){
			RelativeLayout banner = (RelativeLayout)findViewById(R.id.banner);
			new SmallBanner(this, banner).showSmartBanner();
		}
	}


	/**
	 * Returns true when the track has a path, or has none but its state is FINISHED or LOADING;
	 * otherwise it shows the download dialog and returns false. For example, no path with state
	 * NOT_START opens the dialog and returns false.
	 */
	private boolean checkIsDownload(Track track, String path, DownloadState state) {			

		if(TextUtils.isEmpty(path)){
			if((state == DownloadState.FINISHED || state == DownloadState.LOADING) && state != DownloadState.NOT_START 
					&& state != DownloadState.FAIL){
				Log.d("|||","Favorite is path null");
			} else {
				showDialogNeedDownload(track);
				return false;
			}
		}
		return true;
	}				
				

	@Override 
	public void onResume() {
		super.onResume();
		registerReceiver(mOnResponceRequest, mBroadcastFilter);
		Log.i(App.TAG, "PlayerActivity.onResume");
		App.getInstance().setPlayerEngineListener(mPlayerEngineListener);

		if ( getPlayerEngine() != null ) {
			
			if(getPlayerEngine().getPlaylist()==null){
				Toast.makeText(this, R.string.dialog_no_tracks, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			mPlayerEngineListener.onTrackChanged(getPlayerEngine().getPlaylist().getSelectedTrack());
		}
		// Icons here follow the playlist's playback mode, while the click handlers read and set
		// the engine's mode.
		if(getPlayerEngine().getPlaylist() != null)
		switch(getPlayerEngine().getPlaylist().getPlaylistPlaybackMode()){
		    case NORMAL:
			    mShuffleImageButton.setImageResource(R.drawable.shuffle_inactive);
                mRepeatImageButton.setImageResource(R.drawable.repeat_inactive);
			    break;
		    case SHUFFLE:
			    mShuffleImageButton.setImageResource(R.drawable.shuffle_active);
                mRepeatImageButton.setImageResource(R.drawable.repeat_inactive);
			    break;
		    case REPEAT:
            	mShuffleImageButton.setImageResource(R.drawable.shuffle_inactive);
                mRepeatImageButton.setImageResource(R.drawable.repeat_active);
            	break;
		    case SHUFFLE_AND_REPEAT:
                mShuffleImageButton.setImageResource(R.drawable.shuffle_active);
                mRepeatImageButton.setImageResource(R.drawable.repeat_active);
                break;
	    }
		
		if (getPlayerEngine().isPlaying()) {
			mPlayImageButton.setImageResource(R.drawable.pause);
		} else {
			mPlayImageButton.setImageResource(R.drawable.play);
		}
	}

	/**
	 * Confirming starts the download through DownloadManager with this screen's download button
	 * and animation, as a direct press would.
	 */
	private void showDialogNeedDownload(final Track track){
		AlertDialog.Builder adb= new AlertDialog.Builder(this);
		String msg = getResources().getString(R.string.msg_need_download_file)+" "+track.getName();
		adb.setMessage(msg);	
		adb.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DownloadManager.getInstance().proccess(track, mDownload, rotateAnim);
			}
		});
		adb.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		adb.show();		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Builds a rotated Playlist and starts it on the shared engine. This overload does not open
	 * the player screen.
	 */
	public static void launch(Context c, ArrayList<Track> list, int position, BaseFragment frag) {	
		
		// Album and Artist fragments pass a position one higher, so it is lowered first; a
		// position of 3 becomes 2.
		if(frag instanceof Album || frag instanceof Artist) {
			position--;
		}
		Log.i("|||","position start "+position);

		// rotate the list so that the chosen track comes first
		Playlist playlist = new Playlist();
		// For example, five tracks at position 2 give the order 2, 3, 4, 0, 1, while position 0
		// keeps the list as it is.
		if(position==0){
			playlist.addTracks(list);
		} else {
			List<Track> subOne = list.subList(0, position);
			List<Track> subTwo = list.subList(position, list.size());
			playlist.addTracks(subTwo);
			playlist.addTracks(subOne);
		}
		PlayerEngine player = App.getInstance().getPlayerEngineInterface();
		player.openPlaylistAndPlay(playlist);
	}

	public static void launch(Context c) {		
		// Opens the player screen for whatever the engine already holds, without building a
		// playlist.
		Intent intent = new Intent(c, PlayerActivity.class);
		intent.putExtra("doNothing", true);
		c.startActivity(intent);		
	}

	@Override
	public void onPause() {
		// Undoes what onResume registered so callbacks and broadcasts stop while paused.
		// unregisterReceiver throws if the receiver is not registered, so these calls must stay
		// paired with onResume.
		super.onPause();
		Log.i(App.TAG, "PlayerActivity.onPause");
		unregisterReceiver(mOnResponceRequest);
		App.getInstance().setPlayerEngineListener(null);

	}

	private void initButtons() {
		initDownloadButton();
	}

	/**
	 * Uses DownloadManager's copy of the track when it knows it, so the live download state
	 * counts. The branches are checked in order: an existing file shows a check, no remote URL
	 * hides the button, a loading state spins, and anything else shows a clickable download. The
	 * result is stored back on that track and returned.
	 */
	private DownloadState initDownloadButton() {
		Playlist pl=getPlayerEngine().getPlaylist();
		DownloadState state;

		if(pl!=null){
			Track trackC = pl.getSelectedTrack();
			boolean isFound = downloadManager.isFound(trackC);
			if(isFound){
				trackC = downloadManager.getTrack(trackC.getId());
			}
			DownloadState stateDownload = trackC.getState();
			if(isFound) stateDownload = downloadManager.getTrack(trackC.getId()).getState();

			String path = trackC.getPath();
			String urlRemote = trackC.getAudioDownload();

			mDownload.clearAnimation();
			// Shown again and without the last track's listener until a state below sets them.
			mDownload.setVisibility(View.VISIBLE);
			mDownload.setOnClickListener(null);

			// An existing local file wins even when no remote URL is set.
			if(path!=null && new File(path).exists()){
				mDownload.setBackgroundResource(R.drawable.ic_check);
				state = DownloadState.FINISHED;

			} else if(TextUtils.isEmpty(urlRemote)){
				mDownload.setVisibility(View.GONE);
				state = DownloadState.IMPOSSIBLE;
			} else if(stateDownload==DownloadState.LOADING) {
				mDownload.setBackgroundResource(R.drawable.ic_rest);
				mDownload.startAnimation(rotateAnim);
				state = DownloadState.LOADING;
			} else  {
				
				mDownload.setTag(trackC);
				mDownload.setOnClickListener(downloadListener);
																				
				mDownload.setBackgroundResource(R.drawable.ic_download);
				state = DownloadState.NOT_START;
			}
			trackC.setState(state);
		} else {
			state = DownloadState.NOT_START;
		}

		return state;
	}
	
	private void initTheme() {
		int circle, prog, thumb;
		
		// The setting is lowercased before matching, so "Cyan" selects cyan; any colour not listed
		// falls through to pink.
		String themeColor = Settings.instance.getThemeColor(this).toLowerCase();
		
			if(themeColor.equals("purple")) {
				circle = R.drawable.circle_purple;
				prog = R.drawable.purple_scrubber_progress_horizontal_holo_light;
				thumb = R.drawable.purple_scrubber_control_selector_holo_light;
			} else if(themeColor.equals("cyan")) {
				circle = R.drawable.circle_cyan;
				prog = R.drawable.cyan_scrubber_progress_horizontal_holo_light;
				thumb = R.drawable.cyan_scrubber_control_selector_holo_light;
			} else if(themeColor.equals("green")) {
				circle = R.drawable.circle_green;
				prog = R.drawable.green_scrubber_progress_horizontal_holo_light;
				thumb = R.drawable.green_scrubber_control_selector_holo_light;
			} else if(themeColor.equals("blue")) {
				circle = R.drawable.circle_blue;
				prog = R.drawable.blue_scrubber_progress_horizontal_holo_light;
				thumb = R.drawable.blue_scrubber_control_selector_holo_light;
			} else {
				circle = R.drawable.circle_pink;
				prog = R.drawable.pink_scrubber_progress_horizontal_holo_light;
				thumb = R.drawable.pink_scrubber_control_selector_holo_light;
			}
		
		mPlayImageButton.setBackgroundResource(circle);
		mPrevImageButton.setBackgroundResource(circle);
		mNextImageButton.setBackgroundResource(circle);
		
		mProgressBar.setProgressDrawable(getResources().getDrawable(prog));
		mProgressBar.setThumb(getResources().getDrawable(thumb));
	}

	@Override
	protected void onDestroy() {
		log("onDestroy");

		mPagerAdapter.notifyDataSetChanged();
		super.onDestroy();
		
	}

	/**
	 * Holds a copy of the playlist's order taken when built, which is why shuffling creates a new
	 * adapter.
	 */
	private class ScreenSlidePagerAdapter extends PagerAdapter {
		private Playlist playlist;
		private List<Track> list;
		private LayoutInflater layoutInflater;

		public ScreenSlidePagerAdapter() {
			playlist = getPlayerEngine().getPlaylist();
			if(playlist!=null)
			list = playlist.getPlaylistCopy();
			else  Log.d("PlayerActivity", " ScreenSlidePagerAdapter playlist null");
			layoutInflater = getLayoutInflater();
		}

			@Override
			public Object instantiateItem(ViewGroup collection, int position) {			    
				ViewGroup rootView = (ViewGroup) layoutInflater.inflate(R.layout.fragment_screen_slide_page, null, false);
				RemoteImageView mCover = (RemoteImageView)rootView.findViewById(R.id.albumCover);
				mCover.setImageDrawable(placeholder);

				// Without a list the page keeps the placeholder.
				if(list!=null)
					loadCover(list.get(position), mCover);
				collection.addView(rootView,0);
				return rootView;
			}
		
			/**
			 * Remote covers are cached by artist name; on a miss a LoadCover task is started for
			 * the view.
			 */
			private void loadRemoteCover(Track track, RemoteImageView mCover){
				Log.i(TAG," loadRemoteCover: ");
				CoverCache cache = ChashManager.getCoverCache(PlayerActivity.this);
				String artist = track.getArtistName();
				Bitmap bmp = cache.get(artist);
				if(bmp!=null){
					mCover.setImageBitmap(bmp);
					Log.i(TAG," player bitmap from cashe not local id: ");
				} else {
					new LoadCover(PlayerActivity.this, mCover, artist).execute();
				}
	    	}
			
		   /**
		    * Local tracks with an album id use the media cache keyed by that id as a Long, or a
		    * LoadCoverMedia task on a miss. An id that is not a number, a track that is not local,
		    * or a missing id goes to the remote artist cover.
		    */
		   private void loadCover(Track track, RemoteImageView mCover){
			   if(track!=null){
				   CoverCacheMedia cacheMedia = ChashManager.getCoverCacheMedia(PlayerActivity.this);
	    	    	  String albId = track.getAlbumId();
	    	    	  String artist = track.getArtistName();
	    	    	  if(track.isLocal() && !TextUtils.isEmpty(albId)){
	    	    		  Log.i(TAG," loadMediaCover: ");
	    	    		  Long albIdLong = null;
	    	    		 try {
	    	    			 albIdLong = Long.valueOf(albId);
						} catch (Exception e) {
							loadRemoteCover(track, mCover);
							Log.i(TAG, "load cover exeption parse long id: "+track.getAlbumId());
							return;
						}
	    	    		  Bitmap bmp = cacheMedia.get(albIdLong);
	    	    		  if(bmp!=null){
	    	    			  mCover.setImageBitmap(bmp);
	    	    			  Log.i(TAG," player bitmap from cashe local id: "+albIdLong);
	    	    		  }else {
	    	    			  new LoadCoverMedia(PlayerActivity.this, mCover, albIdLong, artist).execute();
	    	    		  }
	    	    	  } else {
	    	    		  loadRemoteCover(track, mCover);
	    	    	  }
			   }
			}

	
			@Override
			public void destroyItem(ViewGroup collection, int position, Object view) {
		    	// The page is cast to RelativeLayout, so the page layout's root must be one.
		    	collection.removeView((RelativeLayout) view);
			}    

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				// Reports one page when there is no list so the pager still shows a placeholder
				// page.
				return list != null && list.size() > 0 ? list.size() : 1;
			}

	}

	/**
	 * Public with a View argument, the form an android:onClick attribute in a layout calls.
	 * CLEAR_TOP brings back an equalizer screen already in the task and clears those above it.
	 */
	public void equalizerOnClick(View v) {

		Intent intent = new Intent(this, CustomEqualizerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}
}

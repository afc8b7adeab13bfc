package com.talsavex.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavex.R;
import com.talsavex.database.SqlRequest;
import com.talsavex.settings.Settings;

/**
 * Lists the device's MediaStore playlists and adds the track named in the intent extras to the one
 * the user taps.
 */
public class AddToPlaylistActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{

	private ListView list;
	private TextView mClose;
	private ImageView mNew;
	public static final String TRACK_NAME = "track_names";
	private String trackName;
	public static final String TRACK_PATH = "track_paths";
	private String trackPath;
	/**
	 * Resolved during construction, before onCreate, with the activity not yet attached to a
	 * context.
	 */
	private int color = Settings.instance.getThemeColorID(this);
	
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title window feature has to be requested before setContentView, which follows
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		trackName = getIntent().getStringExtra(TRACK_NAME);
		trackPath = getIntent().getStringExtra(TRACK_PATH);
		setContentView(R.layout.activity_add_to_playlist);
		list = (ListView) findViewById(R.id.grid);
		
		mNew = (ImageView) findViewById(R.id.newButton);

		mNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AddToPlaylistActivity.this, CreatePlaylistActivity.class);
				startActivity(intent);
			}
		});
		// закрыть
		mClose = (TextView) findViewById(R.id.closeButton);
		mClose.setBackgroundResource(color);
		mClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// инициализировать список с данными
		initList();
	}

	// элементы интерфейса
	protected CustomCursorAdapter adapter;

	// инициализация списка
	private void initList() {
		// массив полей для извлечения курсором из базы
		String[] uiBindFrom = { MediaStore.Audio.Playlists.NAME };
		// массив идентификаторов полей элементов списка
		int[] uiBindTo = { R.id.title };

		// инициализировать адаптер данными
		adapter = new CustomCursorAdapter(this, R.layout.row_add_to_playlist, null,
				uiBindFrom, uiBindTo, 0);
		// установить для списка созданный адаптер
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// адаптер может понять, на какой элемент мы нажали
				// и вернуть нам курсор, установленный на нужный элемент
				final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
				// The playlist id is read on the UI thread, while the cursor still points at the
				// tapped row; the worker thread only gets the copied string.
				if (cursor != null) {
					// если курсор не пустой
					// получим идентификатор плейлиста
					final String playlistId = cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Playlists._ID));
					// The playlist write runs off the main thread; the toast and finish are posted
					// back through the handler created on the UI thread.
					new Thread(new Runnable() {

						@Override
						public void run() {
							// addToPlaylist returns a string resource id, which the toast below
							// resolves into a status message appended to the track name.
							final int msg = SqlRequest.addToPlaylist(getApplicationContext(), trackName, Long.valueOf(playlistId));
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(AddToPlaylistActivity.this, trackName + " " + getResources().getString(msg), Toast.LENGTH_SHORT).show();
									finish();
									
								}
							});
						}
					}).start();
				}
			}
		});

		// инициализация и запуск лоадера для загрузки данных из базы
		getSupportLoaderManager().initLoader(12345, null, this);
	}
	
	/**
	 * A null projection, selection and sort order load every column of every external playlist in
	 * provider order, so _ID is present for the click handler.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		//создаем и возвращаем курсорный лоадер
		// в конструктор передаем Uri
		 Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		 return new CursorLoader(
		 this,
		 uri,
		 null,
		 null,
		 null,
		 null
		 );
	}

	/**
	 * Swapping in the new cursor, rather than changing it, leaves closing the old one to the
	 * loader.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		 //если адаптер создан и полученный курсор не пустой,
		 //то просто меняем в адаптере курсор на полученный
		 if(adapter != null && cursor != null){
		 adapter.swapCursor(cursor);
		 }
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		 //освобождаем ресурс, если существует адаптер
		 if(adapter != null){
		 // Drops the adapter's reference before the loader closes the cursor, so the list never
		 // reads a closed cursor.
		 adapter.swapCursor(null);
		 } 
	}
	
	/**
	 * Binding is the plain SimpleCursorAdapter mapping of the playlist NAME column onto
	 * R.id.title.
	 */
	protected class CustomCursorAdapter extends SimpleCursorAdapter{

		public CustomCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			//подключаем файл разметки 
			LayoutInflater.from(context).inflate(layout, null);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
		}
		
	}
}

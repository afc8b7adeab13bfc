package com.talsavex.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Audio.Media;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.talsavex.R;
import com.talsavex.download.DownloadDeleteService;

/**
 * Base for lists fed by a cursor loader (the app's downloads or the device's music). Subclasses
 * build the view, the adapter and the row click; a long press offers to delete the song.
 */
public abstract class SqlFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * One loader id per subclass, so the downloads list and the device list never share a loader
     * on the activity's LoaderManager.
     */
    protected int LOADER_ID = this.getClass().getSimpleName().hashCode();
    protected AbsListView grid;
    protected CustomCursorAdapter adapter;
    protected int currentPosition;
    /**
     * Last cursor from the loader, null after a reset; the loader owns it, so it is never closed
     * here.
     */
    protected Cursor currentCursor;

    protected abstract Loader<Cursor> getCursorLoader(int id, Bundle args);

    protected abstract void setImage(View convertView, Context context, Cursor cursor);

    protected abstract void loadTracks(int position, Cursor cursor);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Subclasses set grid in their own onCreateView and wire the row click themselves.
        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the adapter's cursor moved to this position, so askDelete reads
                // the pressed row.
                askDelete((Cursor) adapter.getItem(position));
                return true;
            }
        });
    }

    /**
     * Device music is keyed by its MediaStore _id and DATA, app downloads by track_id and
     * track_path (the id AppProvider matches in download/#).
     */
    private void askDelete(Cursor cursor) {
        // Only DownloadedMedia reads MediaStore columns; every other subclass reads the app's
        // download columns.
        final boolean isMediaStore = this instanceof DownloadedMedia;
        // The values are read now, before the dialog opens, because the cursor can move or be
        // swapped while it is open.
        final String trackId = cursor.getString(cursor.getColumnIndex(isMediaStore ? Media._ID : "track_id"));
        final String trackPath = cursor.getString(cursor.getColumnIndex(isMediaStore ? Media.DATA : "track_path"));
        String name = cursor.getString(cursor.getColumnIndex(isMediaStore ? Media.TITLE : "track_name"));
        log("askDelete " + trackId + " " + trackPath);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setMessage(getResources().getString(R.string.msg_delete_track) + " " + name);
        adb.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), DownloadDeleteService.class);
                intent.putExtra(DownloadDeleteService.TRACK_ID, trackId);
                intent.putExtra(DownloadDeleteService.TRACK_PATH, trackPath);
                // Tells the service which store the id and path belong to.
                intent.putExtra(DownloadDeleteService.MEDIA_STORE, isMediaStore);
                // The delete runs in a service; the list is not reloaded from here.
                getActivity().startService(intent);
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
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        log("onCreateLoader " + id);
        return getCursorLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        log("onLoadFinished");
        currentCursor = data;
        // swapCursor, not changeCursor: the old cursor belongs to the loader and must stay open
        // for it.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader closes the old cursor, so the adapter lets go of it first.
        currentCursor = null;
        adapter.swapCursor(null);
    }

    /**
     * Binds the text columns as SimpleCursorAdapter does; the image slot is left to setImage.
     */
    protected class CustomCursorAdapter extends SimpleCursorAdapter {
        // bannerPos: banner interval as in AlbumAdapter, unused (banners never show in these lists)
        public CustomCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to,
                int flags, int bannerPos) {
            // bannerPos is dropped.
            super(context, layout, c, from, to, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // setImage runs after the text binding, for every bound row.
            setImage(view, context, cursor);
        }

        /**
         * The bound column (album_image or ALBUM_ID) is neither a resource nor a local URI.
         */
        @Override
        public void setViewImage(ImageView v, String value) {
        }
    }
}

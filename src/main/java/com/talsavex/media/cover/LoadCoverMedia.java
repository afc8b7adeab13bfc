/*
 * Loads album artwork for the player in the background by album id and shows it in an ImageView.
 * On success it caches the bitmap by album id. If no artwork is found, it falls back to a bitmap
 * found by artist name, then to a white placeholder.
 */
package com.talsavex.media.cover;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.talsavex.R;
import com.talsavex.activity.PlayerActivity;
import com.talsavex.util.cache.CachUtil;
import com.talsavex.util.cache.ChashManager;
import com.talsavex.util.cache.CoverCacheMedia;
import com.talsavex.vk.VkAPI;

public class LoadCoverMedia extends AsyncTask<Void, Void, Void> {
    private final static String TAG = "LoadCoverMedia";
    private ImageView mCover;
    private volatile Bitmap bmp;
    private Long idAlbum;
    private PlayerActivity ctx;
    private String artistName;

    public LoadCoverMedia(PlayerActivity ctx, ImageView imageView, Long albId, String artistName) {
        mCover = imageView;
        idAlbum = albId;
        this.ctx = ctx;
        this.artistName = artistName;

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {
        // The artwork is requested at VkAPI.ALBUM_COVER_SIZE in both dimensions.
        bmp = CoverCacheMedia.getArtworkQuick(ctx, idAlbum,
                VkAPI.ALBUM_COVER_SIZE, VkAPI.ALBUM_COVER_SIZE);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (bmp != null) {
            mCover.setImageBitmap(bmp);
            // The cache key is the album id, not the artist name as in LoadCover.
            ChashManager.getCoverCacheMedia(ctx).put(idAlbum, bmp);
            Log.d(TAG, "onPostExecute put id: " + idAlbum);
        } else {
            // The fallback result is shown but not put back into the media cover cache.
            bmp = CachUtil.getBitmapFromUrl(artistName);
            if (bmp == null) {
                mCover.setBackgroundResource(R.drawable.ic_white);
            } else {
                mCover.setImageBitmap(bmp);
            }
        }
    }

}

/*
 * Loads an artist's large cover in the background and shows it in an ImageView. The background
 * step asks LastFMApi for the largest image URL, downloads it, decodes it and scales it to a
 * square of VkAPI.ALBUM_COVER_SIZE. The UI step shows that bitmap and caches it under the artist
 * name. If that fails, it tries CachUtil, and if that also fails it sets a white placeholder.
 */
package com.talsavex.media.cover;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.talsavex.R;
import com.talsavex.activity.PlayerActivity;
import com.talsavex.util.cache.CachUtil;
import com.talsavex.util.cache.ChashManager;
import com.talsavex.vk.VkAPI;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadCover extends AsyncTask<Void, Void, Void> {
    private final static String TAG = "LoadCoverMedia";
    private volatile Bitmap bmp;
    private ImageView mCover;
    private PlayerActivity ctx;
    private String artistName;

    public LoadCover(PlayerActivity ctx, ImageView imageView, String artistName) {
        mCover = imageView;
        this.ctx = ctx;
        this.artistName = artistName;

    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {
        // A null URL here makes new URL throw MalformedURLException, which is caught, so bmp stays
        // null.
        String url = LastFMApi.getBigCoverUrlArtist(artistName);
        InputStream is = null;
        try {
            URL coverUrl = new URL(url);
            is = coverUrl.openConnection().getInputStream();
            Bitmap decoded = BitmapFactory.decodeStream(is);
            // decodeStream returns null for data it cannot decode, so bmp is set only for a real
            // image.
            if (decoded != null) {
                bmp = Bitmap.createScaledBitmap(decoded, VkAPI.ALBUM_COVER_SIZE, VkAPI.ALBUM_COVER_SIZE, true);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in every case, and errors while closing are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // This runs on the UI thread, so it can touch the ImageView. Only a freshly downloaded
        // cover goes into the cover cache, keyed by artist name.
        if (bmp != null) {
            mCover.setImageBitmap(bmp);
            ChashManager.getCoverCache(ctx).put(artistName, bmp);
            Log.d(TAG, "onPostExecute put id: " + artistName);
        } else {
            // If the download gave nothing, a bitmap is looked up by the artist name, and the
            // white placeholder is used only when that also returns null.
            bmp = CachUtil.getBitmapFromUrl(artistName);
            if (bmp == null) {
                mCover.setBackgroundResource(R.drawable.ic_white);
            } else {
                mCover.setImageBitmap(bmp);
            }
        }
    }

}

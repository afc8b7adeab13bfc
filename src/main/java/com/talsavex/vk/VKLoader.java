/*
 * Fetches one page of VK audio data for a fragment on the loader's background thread. It picks the
 * VkAPI call by comparing clz with four fragment classes, passing fragment.getCountItems() as the
 * offset so each page continues after the items already shown. It then blocks on a one-count latch
 * until the shared listener stores the list and releases it, and returns that list as the load
 * result.
 */
package com.talsavex.vk;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.talsavex.activity.LoaderListener;
import com.talsavex.fragments.Artist;
import com.talsavex.fragments.SearchResult;
import com.talsavex.fragments.TopArtists;
import com.talsavex.fragments.TopSongs;
import com.talsavex.fragments.VKFragment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class VKLoader<T> extends AsyncTaskLoader<T> {
    private static final String TAG = "VKLoader";
    private VkAPI vk;
    private VKFragment fragment;
    private T result = null;
    private Class<?> clz;

    public VKLoader(Context context, Class<?> clz, VKFragment fragment) {
        super(context);
        this.clz = clz;
        this.fragment = fragment;
        vk = VkAPI.instance;
        // The count of one is released by the listener's onComplete, which lets loadInBackground
        // return.
        latch = new CountDownLatch(1);
    }

    @Override
    protected void onStartLoading() {
        // A load runs only when the content-changed flag is set, for example after
        // onContentChanged(); takeContentChanged also clears that flag.
        if (takeContentChanged()) forceLoad();
    }

    @Override
    public T loadInBackground() {

        int offset = fragment.getCountItems();
        if (clz == TopArtists.class) {
            vk.getTopArtists(offset, listener);
        } else if (clz == TopSongs.class) {
            vk.getTopSongs(offset, listener);
        } else if (clz == Artist.class) {
            vk.getArtist(offset, fragment.getQuery(), listener);
        } else if (clz == SearchResult.class) {
            // When clz is SearchResult.class, the fragment must be a SearchResult, or this cast
            // throws ClassCastException.
            SearchResult sr = (SearchResult) fragment;
            vk.search(offset, sr.getSearchText(), listener);
        }
        // block until the asynchronous request reports back through the listener
        try {
            latch.await();
            return result;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return result;
        }
    }
    /**
     * Each VkAPI method calls this once its request ends. It stores the list through an unchecked
     * cast to T and counts the latch down.
     */
    private LoaderListener listener = new LoaderListener() {
        @Override
        public void onComplete(List<?> list) {
            result = (T) list;
            latch.countDown();
        }
    };
    private CountDownLatch latch;
}

/*
 * A base fragment that fills a list or grid from a background loader and keeps asking for more
 * rows as the user scrolls. The first load starts in onActivityCreated. Each later page starts
 * from the scroll listener, which records the current row count and restarts the same loader.
 * Finished data goes through addAllInAdapter and can also be copied into list so subclasses can
 * fill a new adapter again. For TopArtists, artist names are filtered so each name appears once,
 * ignoring case. A download-finished broadcast, received while the fragment is resumed, refreshes
 * the adapter.
 */
package com.talsavex.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import com.talsavex.R;
import com.talsavex.download.DownloadService;
import com.talsavex.model.Artist;
import com.talsavex.vk.VKLoader;
import com.talsavex.vk.VkAPI;
import com.talsavex.widget.EndlessScrollListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public abstract class VKFragment<T> extends BaseFragment {
    protected final String TAG = this.getClass().getSimpleName();
    /**
     * A shared counter across all instances, raised once for each forced load so every forced load
     * gets its own loader id.
     */
    protected static int LOADER_ID_STATIC = 12345;
    protected boolean isRetainInstance = false;
    protected int limit = 500;
    protected boolean isEndlessScroll = true;
    protected boolean isKeepList = true;
    protected Class<?> clz = this.getClass();
    /**
     * The id comes from the simple class name, so each subclass has its own loader, while two
     * instances of the same subclass share one.
     */
    protected int LOADER_ID = clz.getSimpleName().hashCode();
    protected boolean isFirstCall = true;
    protected AbsListView grid;
    protected ArrayAdapter<T> adapter;
    /**
     * The field is volatile, so a read on any thread sees the latest value set by setCountItems or
     * onLoadFinished.
     */
    protected volatile int countItems;
    protected List<T> list = new ArrayList<T>();

    protected LoaderManager.LoaderCallbacks<List<T>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<T>>() {

        @Override
        public void onLoaderReset(final Loader<List<T>> loader) {
            log("onLoaderReset");
        }

        @Override
        public void onLoadFinished(final Loader<List<T>> loader, final List<T> data) {
            log("onLoadFinished " + loader);
            // New rows go to the adapter first and are then copied into list when isKeepList is
            // set, so a rebuilt view can be filled again from list.
            if (data != null) {
                addAllInAdapter(data);
                if (isKeepList) {
                    for (T element : data) {
                        list.add(element);
                    }
                }
            } else {
                // On a null result, countItems is lowered by VkAPI.ITEMS_COUNT, but only when it
                // is above zero.
                if (countItems > 0) {
                    countItems -= VkAPI.ITEMS_COUNT;
                }
            }
            // The hook runs after every finished load, including a null result.
            jamendoOnLoadFinishedHook(data);
        }

        @Override
        public Loader<List<T>> onCreateLoader(final int id, final Bundle args) {
            log("onCreateLoader ");
            // The loader receives this fragment along with the concrete class, so it can read the
            // fragment's state, such as getCountItems, getIds or getQuery.
            return new VKLoader<List<T>>(getActivity(), clz, VKFragment.this);
        }
    };

    /**
     * Empty by default; subclasses override it to react to each finished load.
     */
    protected void jamendoOnLoadFinishedHook(List<T> data) {

    }

    protected String id;
    protected int layout;
    protected boolean isForceLoad;
    private int forceLoaderId;
    private HashSet<String> set;
    private boolean isRemoveDublicates;

    private IntentFilter mBroadcastFilter = new IntentFilter(DownloadService.ACTION_DONE);
    private BroadcastReceiver mOnResponceRequest = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.d(TAG, "onReceive");
            int resultCode = intent.getIntExtra(DownloadService.RESULT_CODE, -1);
            switch (resultCode) {
                case DownloadService.RESULT_OK:
                    Log.d(TAG, "onReceive success");
                    break;
                case DownloadService.RESULT_CANCELLED:
                    Log.d(TAG, "onReceive cancelled");
                    break;
                case DownloadService.RESULT_ERROR:
                    Log.d(TAG, "onReceive error");
                    break;
                default:
                    break;
            }
            // Every broadcast refreshes the adapter, whatever its result code; the switch only
            // logs the outcome.
            adapter.notifyDataSetChanged();
        }
    };
    protected String query = "";

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered in onResume and unregistered in onPause, so broadcasts arrive
        // only while the fragment is resumed.
        getActivity().registerReceiver(mOnResponceRequest, mBroadcastFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mOnResponceRequest);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The forced loader lives in the activity's loader manager and holds this fragment.
        if (isForceLoad)
            getActivity().getSupportLoaderManager().destroyLoader(forceLoaderId);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreated");
        setRetainInstance(isRetainInstance);
        // Duplicate filtering is turned on only when the runtime class is exactly TopArtists, and
        // set is created only in that case.
        if (clz == TopArtists.class) {
            set = new HashSet<String>();
            isRemoveDublicates = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        log("onActivityCreated");
        if (isForceLoad) {
            // Each forced load takes a new id, so initLoader builds a fresh loader instead of
            // reusing an old one and its cached result.
            forceLoaderId = LOADER_ID_STATIC++;
            getActivity().getSupportLoaderManager().initLoader(forceLoaderId, null, loaderCallbacks).forceLoad();
        } else if (isFirstCall) {
            // isFirstCall keeps a retained instance from starting the loader again when its
            // activity is recreated.
            getActivity().getSupportLoaderManager().initLoader(LOADER_ID, null, loaderCallbacks).forceLoad();
            isFirstCall = false;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutID(), container, false);
        grid = (AbsListView) rootView.findViewById(R.id.grid);
        if (isEndlessScroll) {
            grid.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // With limit 300 and 280 rows, the listener stores 280 and restarts the
                    // loader. At 300 rows, it only changes the over-scroll mode and loads nothing
                    // more.
                    if (totalItemsCount < limit) {
                        setCountItems(totalItemsCount);
                        getLoaderManager().restartLoader(LOADER_ID, null, loaderCallbacks).forceLoad();
                    } else {
                        grid.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
                    }
                }
            });
        }
        log("onCreateView");
        return rootView;
    }

    public int getCountItems() {
        // Names dropped as duplicates never reach countItems, so the size of the name set is
        // added. For example, countItems 0 with 40 stored names gives 40.
        return isRemoveDublicates ? countItems + set.size() : countItems;
    }

    public String getIds() {
        return id;
    }

    public void setCountItems(int countItems) {
        this.countItems = countItems;
    }

    protected void addAllInAdapter(List<T> data) {
        for (T element : data) {
            if (isRemoveDublicates) {
                // The cast is reached only when duplicate filtering is on, which happens only for
                // TopArtists.
                Artist ar = (Artist) element;
                // Names are lowercased, so "Muse" and "muse" count as one artist and only the
                // first one is added.
                String key = ar.getName().toLowerCase();
                if (!set.contains(key)) {
                    set.add(key);
                    adapter.add(element);
                }
            } else {
                adapter.add(element);
            }
        }
        // The adapter is notified once after the whole batch rather than once per element.
        adapter.notifyDataSetChanged();
    }

    protected abstract int getLayoutID();

    public String getQuery() {
        return query;
    }

}

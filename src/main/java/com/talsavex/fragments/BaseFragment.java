/*
 * Gives subclasses debug logging tagged with the concrete class's simple name, and the host
 * activity cast to SearchListener.
 */
package com.talsavex.fragments;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.talsavex.activity.SearchListener;

public class BaseFragment extends Fragment {

    public void log(String str) {
        Log.d(this.getClass().getSimpleName(), str);
    }

    protected SearchListener getBaseActivity() {
        return (SearchListener) getActivity();
    }

}

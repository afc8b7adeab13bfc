/*
 * Callback pair that delivers either a search's response text or its error text.
 */
package com.talsavex.activity;

public interface SearchListener {

    public void onSuccess(String response);
    public void onFail(String error);
}

/*
 * Looks up an artist on the Last.fm web API and returns one cover image URL. Both public lookups
 * build the same artist.search request, limited to one match, with the name URL-encoded and the
 * JSON format and key appended. Each fetches it through Caller and passes the text to a parser
 * that picks one image size. Request errors are printed, encoding errors are ignored, and in both
 * cases the result is null.
 */
package com.talsavex.media.cover;

import com.talsavex.util.error.WSError;
import com.talsavex.util.http.Caller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastFMApi {
    private static final String TAG = "LastFMApi";
    private static final String API_KEY = "YOUR_LASTFM_API_KEY";

    public static final String charset = "UTF-8";
    public static final String URL_START = "http://ws.audioscrobbler.com/2.0/?";
    /**
     * Appended after the method parameters, so every request asks for JSON and carries the key.
     */
    public static final String URL_END = "&api_key=" + API_KEY + "&format=json";

    public static String getSmallCoverUrlArtist(String name) {
        String cover = null;
        try {
            String encodedName = URLEncoder.encode(name, charset);
            String url = URL_START
                    + "method=artist.search&artist=" + encodedName + "&limit=1"
                    + URL_END;
            try {
                String json = Caller.doGet(url);
                cover = getImageUrlArtist(json);
            } catch (WSError e) {
                // On a request failure, cover stays null and the caller gets null.
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
        }
        return cover;
    }

    public static String getBigCoverUrlArtist(String name) {
        String cover = null;
        try {
            String encodedName = URLEncoder.encode(name, charset);
            String url = URL_START
                    + "method=artist.search&artist=" + encodedName + "&limit=1"
                    + URL_END;
            try {
                String json = Caller.doGet(url);
                // Same request as getSmallCoverUrlArtist; only the image size chosen by the parser
                // differs.
                cover = getImageUrlArtistBig(json);
            } catch (WSError e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException e) {
        }
        return cover;
    }

    public static String getImageUrlArtist(final String response) {
        try {
            if (response != null) {
                JSONObject resp = new JSONObject(response);
                // If "results" is missing, jsonResult is null and the next line throws. The catch
                // below turns that into a null return.
                JSONObject jsonResult = resp.optJSONObject("results");
                JSONObject artistMatches = jsonResult.optJSONObject("artistmatches");
                if (artistMatches != null) {
                    // optJSONObject returns null when "artist" is absent or is not an object, for
                    // example an array. The method then returns null.
                    JSONObject artist = artistMatches.optJSONObject("artist");
                    if (artist != null) {
                        JSONArray images = artist.optJSONArray("image");
                        if (images != null) {
                            for (int i = 0; i < images.length(); i++) {
                                JSONObject image = images.getJSONObject(i);
                                // Only the first image whose size is "extralarge", ignoring case,
                                // is used. Its URL is stored under the "#text" key.
                                if (image.getString("size").equalsIgnoreCase("extralarge")) {
                                    return image.getString("#text");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getImageUrlArtistBig(final String response) {
        try {
            if (response != null) {
                JSONObject resp = new JSONObject(response);
                JSONObject jsonResult = resp.optJSONObject("results");
                JSONObject artistMatches = jsonResult.optJSONObject("artistmatches");
                if (artistMatches != null) {
                    JSONObject artist = artistMatches.optJSONObject("artist");
                    if (artist != null) {
                        JSONArray images = artist.optJSONArray("image");
                        if (images != null) {
                            for (int i = 0; i < images.length(); i++) {
                                JSONObject image = images.getJSONObject(i);
                                // The same walk as getImageUrlArtist, but it picks the "mega"
                                // size.
                                if (image.getString("size").equalsIgnoreCase("mega")) {
                                    return image.getString("#text");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}

/*
 * Wraps VK audio API calls made through the VK SDK's VKRequest and turns JSON responses into Track
 * and Artist models. init(Context) must run before use, because VKLoader reads the static instance
 * in its constructor. The loader-facing methods getArtist, getTopArtists, getTopSongs and search
 * send the offset and Settings.ITEMS_COUNT with a single attempt. They drop entries whose artist
 * is blacklisted or cleans up to empty, and pass the list to LoaderListener.onComplete in the
 * success, error and failed-attempt callbacks, which releases the loader waiting on it.
 * getSearchResult instead hands raw JSON text or a failure message to a SearchListener.
 */
package com.talsavex.vk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.talsavex.R;
import com.talsavex.activity.LoaderListener;
import com.talsavex.activity.SearchListener;
import com.talsavex.model.Artist;
import com.talsavex.model.Track;
import com.talsavex.settings.Settings;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class VkAPI {
    public static final String ENCODING_FORMAT = "mp3";
    /**
     * Stays null until init runs; each later init call replaces it with a new object bound to the
     * given Context.
     */
    public static VkAPI instance;
    private static Random random = new Random();
    public static String TAG = "VkAPI";

    public void log(String msg) {
        // Combines TAG with the runtime class name, so log output from this class carries the tag
        // "VkAPIVkAPI".
        String logTag = TAG + this.getClass().getSimpleName();
        Log.d(logTag, msg);
    }

    private static String API_VERSION = "5.21";

    /**
     * Copied from Settings once, when this class is initialized; later changes to
     * Settings.ITEMS_COUNT are not seen here, and the request methods read Settings.ITEMS_COUNT
     * directly.
     */
    public static int ITEMS_COUNT = Settings.ITEMS_COUNT;

    public static int ALBUM_COVER_SIZE = Settings.ALBUM_COVER_SIZE;


    public static final String CLIENT_ID = "YOUR_VK_APP_ID";
    /**
     * Builds an OAuth authorize URL with response_type=token, asking for the token on the
     * blank.html redirect. API_VERSION is not final, so it must stay declared above this line to
     * be set when this string is built. PERMISSIONS is a constant and is inlined even though it is
     * declared below.
     */
    public static final String ACCESS_TOKEN_URL = "https://oauth.vk.com/authorize?" + "client_id=" + CLIENT_ID + "&scope=" + VkAPI.PERMISSIONS
            + "&display=mobile" + "&v=" + API_VERSION + "&redirect_uri=" + "https://oauth.vk.com/blank.html" + "&response_type=token";

    private static String VK_METHOD_URL = "https://api.vk.com/method/";
    private static String OFFSET = "&offset=";
    /**
     * ALBUM_COVER_SIZE is initialized earlier in textual order, so its value is already in place
     * when this string is built.
     */
    private static String IMAGESIZE = "&imagesize=" + ALBUM_COVER_SIZE;
    private static final String ID = "&id=";
    private static String LIMIT = "&limit=";
    private static String NAME_SEARCH = "&namesearch=";
    private static String NAME = "&name=";
    private static final String ARTIST_NAME = "&artist_name=";
    private static final String PERMISSIONS = "audio";

    private Context ctx;

    private VkAPI(Context ctx) {
        this.ctx = ctx;
        // Field initializers run before the constructor body, so blackList already exists here.
        // cleanUp drops any artist whose raw name equals this entry exactly.
        blackList.add("\u00d2\u00e8\u00ed\u00e0 \u00ca\u00e0\u011f\u00ee\u00eb\u00fc");
    }

    private final Set<String> blackList = new HashSet<String>();

    public static void init(Context ctx) {
        instance = new VkAPI(ctx);
    }

    /**
     * The returned list is empty when the method returns and is filled later inside onComplete.
     * VKLoader ignores it and waits for the listener instead. performer_only=1 is the only
     * parameter that sets this request apart from search.
     */
    public List<Track> getArtist(int offset, String query, final LoaderListener listener) {
        final List<Track> result = new ArrayList<>();
        VKRequest req = new VKRequest("audio.search");
        req.addExtraParameter("offset", offset);
        req.addExtraParameter("count", Settings.ITEMS_COUNT);
        req.addExtraParameter("q", query);
        req.addExtraParameter("search_own", 0);
        req.addExtraParameter("performer_only", 1);
        req.addExtraParameter("sort", 2);
        req.attempts = 1;
        log("query " + query);
        req.executeWithListener(new VKRequest.VKRequestListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onComplete(VKResponse response) {
                JSONObject jo = response.json;
                // Paged audio.search results sit in response.items, unlike audio.getPopular, whose
                // response is a bare array.
                JSONArray json = jo.optJSONObject(Names.RESPONCE).optJSONArray(Names.ITEMS);
                if (json != null) {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject song = json.optJSONObject(i);
                        Track track = new Track();
                        String name = song.optString(Names.ARTIST);
                        // A blacklisted artist makes cleanUp return null, and a name made only of
                        // a parenthesized part becomes empty; both cases skip the entry.
                        name = cleanUp(name);
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        track.setArtistName(name);
                        track.setId(song.optString(Names.ID));
                        track.setName(song.optString(Names.NAME));
                        track.setAlbumId(song.optString(Names.ALBUM_ID));
                        track.setGenreName(song.optString(Names.GENRE_ID));
                        track.setLyricsId(song.optString(Names.LYRICS_ID));
                        track.setOwnerId(song.optString(Names.OWNER_ID));
                        track.setAudio(song.optString(Names.AUDIO));
                        track.setAudioDownload(song.optString(Names.AUDIODOWNLOAD));
                        // Duration is read as a string and parsed with Integer.valueOf, so a value
                        // like "245" becomes 245 seconds.
                        track.setDuration(Integer.valueOf(song.optString(Names.DURATION)));
                        track.setFromJamendo(true);
                        result.add(track);
                    }
                } else {
                    log("json null");
                }
                // Runs even when the items array is absent, passing an empty list so the waiting
                // loader is still released.
                listener.onComplete(result);
            }

            @Override
            public void onError(VKError error) {
                log("onError " + error.errorMessage);
                // The list is still empty on this path, so the loader receives an empty page
                // rather than nothing.
                listener.onComplete(result);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                log("attemptFailed " + attemptNumber);
                listener.onComplete(result);
            }
        });
        return result;
    }

    // returns null for blacklisted artists, otherwise the name without parenthesized parts
    private String cleanUp(String name) {
        if (blackList.contains(name)) return null;
        return name.replaceAll("\\(.*\\)", "").trim();
    }

    /**
     * Uses the same audio.getPopular request as getTopSongs but keeps only the artist name and the
     * entry's id per item. Duplicates are not removed, so one artist can appear once per popular
     * track.
     */
    public List<Artist> getTopArtists(int offset, final LoaderListener listener) {
        final List<Artist> result = new ArrayList<>();
        VKRequest req = new VKRequest("audio.getPopular");
        req.addExtraParameter("offset", offset);
        req.addExtraParameter("count", Settings.ITEMS_COUNT);
        req.attempts = 1;
        req.executeWithListener(new VKRequest.VKRequestListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onComplete(VKResponse response) {
                JSONObject jo = response.json;
                // The popular-tracks response is a JSON array directly under "response", with no
                // items wrapper.
                JSONArray json = jo.optJSONArray(Names.RESPONCE);
                if (json != null) {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject song = json.optJSONObject(i);
                        String name = song.optString(Names.ARTIST);
                        name = cleanUp(name);
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        Artist artist = new Artist();
                        artist.setName(name);
                        artist.setId(song.optString(Names.ID));
                        result.add(artist);
                    }
                }
                listener.onComplete(result);
            }

            @Override
            public void onError(VKError error) {
                log("onError " + error.errorMessage);
                listener.onComplete(result);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                log("attemptFailed " + attemptNumber);
                listener.onComplete(result);
            }
        });
        return result;
    }

    /**
     * Builds full Track objects from the same popular list used by getTopArtists; the result
     * reaches the caller only through the listener.
     */
    public void getTopSongs(int offset, final LoaderListener listener) {
        final List<Track> result = new ArrayList<>();
        VKRequest req = new VKRequest("audio.getPopular");
        req.addExtraParameter("offset", offset);
        req.addExtraParameter("count", Settings.ITEMS_COUNT);
        req.attempts = 1;
        req.executeWithListener(new VKRequest.VKRequestListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onComplete(VKResponse response) {
                JSONObject jo = response.json;
                JSONArray json = jo.optJSONArray(Names.RESPONCE);
                if (json != null) {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject song = json.optJSONObject(i);
                        Track track = new Track();
                        String name = song.optString(Names.ARTIST);
                        name = cleanUp(name);
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        track.setId(song.optString(Names.ID));
                        track.setName(song.optString(Names.NAME));
                        track.setArtistName(name);
                        track.setAlbumId(song.optString(Names.ALBUM_ID));
                        track.setGenreName(song.optString(Names.GENRE_ID));
                        track.setLyricsId(song.optString(Names.LYRICS_ID));
                        track.setOwnerId(song.optString(Names.OWNER_ID));
                        track.setAudio(song.optString(Names.AUDIO));
                        track.setAudioDownload(song.optString(Names.AUDIODOWNLOAD));
                        track.setDuration(Integer.valueOf(song.optString(Names.DURATION)));
                        track.setFromJamendo(true);
                        result.add(track);
                    }
                }
                listener.onComplete(result);
            }

            @Override
            public void onError(VKError error) {
                log("onError " + error.errorMessage);
                listener.onComplete(result);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                log("attemptFailed " + attemptNumber);
                listener.onComplete(result);
            }
        });
    }

    private String getTopSettings() {
        String res = null;
        Log.d(TAG, "getTopSettings " + res);
        return res;
    }

    /**
     * Unlike the loader methods, this sends no offset or count. It reports through SearchListener:
     * the raw items JSON on success, a localized "nothing found" message for an empty or missing
     * array or a failed attempt, and the SDK's error message on error. The return value is null.
     */
    public String getSearchResult(String query, final SearchListener sl) {
        // The message is resolved from the Context before the request starts, so the callbacks
        // only pass it on.
        final String msgFail = ctx.getString(R.string.msg_nothing_found);
        VKRequest req = new VKRequest("audio.search");
        req.addExtraParameter("q", query);
        req.addExtraParameter("search_own", 0);
        req.addExtraParameter("sort", 2);
        req.attempts = 1;
        log("query " + query);
        req.executeWithListener(new VKRequest.VKRequestListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onComplete(VKResponse response) {
                JSONObject jo = response.json;
                JSONArray json = jo.optJSONObject(Names.RESPONCE).optJSONArray(Names.ITEMS);
                // An empty array counts as a failure here, whereas the loader methods pass an
                // empty list on to their listener.
                if (json != null && json.length() > 0) {
                    sl.onSuccess(json.toString());
                } else {
                    sl.onFail(msgFail);
                    log("json null");
                }
            }

            @Override
            public void onError(VKError error) {
                log("onError " + error.errorMessage);
                sl.onFail(error.errorMessage);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                log("attemptFailed " + attemptNumber);
                sl.onFail(msgFail);
            }
        });
        return null;

    }

    /**
     * query is the value passed in by VKLoader from SearchResult.getSearchText and is sent as
     * the "q" text.
     */
    public void search(int offset, String query, final LoaderListener listener) {
        // The same Track parsing as getArtist, differing only in that no performer_only parameter
        // is sent.
        final List<Track> result = new ArrayList<>();
        VKRequest req = new VKRequest("audio.search");
        req.addExtraParameter("offset", offset);
        req.addExtraParameter("count", Settings.ITEMS_COUNT);
        req.addExtraParameter("q", query);
        req.addExtraParameter("search_own", 0);
        req.addExtraParameter("sort", 2);
        req.attempts = 1;
        log("search start");
        req.executeWithListener(new VKRequest.VKRequestListener() {
            private static final long serialVersionUID = 1L;

            @Override
            public void onComplete(VKResponse response) {
                log("search onComplete");
                JSONObject jo = response.json;
                JSONArray json = jo.optJSONObject(Names.RESPONCE).optJSONArray(Names.ITEMS);
                if (json != null) {
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject song = json.optJSONObject(i);
                        Track track = new Track();
                        String name = song.optString(Names.ARTIST);
                        name = cleanUp(name);
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }
                        track.setId(song.optString(Names.ID));
                        track.setName(song.optString(Names.NAME));
                        track.setArtistName(name);
                        track.setAlbumId(song.optString(Names.ALBUM_ID));
                        track.setGenreName(song.optString(Names.GENRE_ID));
                        track.setLyricsId(song.optString(Names.LYRICS_ID));
                        track.setOwnerId(song.optString(Names.OWNER_ID));
                        track.setAudio(song.optString(Names.AUDIO));
                        track.setAudioDownload(song.optString(Names.AUDIODOWNLOAD));
                        track.setDuration(Integer.valueOf(song.optString(Names.DURATION)));
                        track.setFromJamendo(true);
                        result.add(track);
                    }
                } else {
                    log("search json is null");
                }
                // The listener is called on every onComplete, including a missing items array, so
                // VKLoader's latch is counted down.
                listener.onComplete(result);
            }

            @Override
            public void onError(VKError error) {
                log("onError " + error.errorMessage);
                listener.onComplete(result);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                log("attemptFailed " + attemptNumber);
                listener.onComplete(result);
            }
        });
    }


    /**
     * Holds the JSON keys read from VK audio items. NAME maps to "title", and AUDIO and
     * AUDIODOWNLOAD both read "url", so setAudio and setAudioDownload receive the same value.
     */
    private static class Names {
        private static final String ID = "id";
        private static final String RESPONCE = "response";
        private static final String NAME = "title";
        private static final String ARTIST = "artist";
        private static final String ALBUM_ID = "album_id";
        private static final String GENRE_ID = "genre_id";
        private static final String LYRICS_ID = "lyrics_id";
        private static final String OWNER_ID = "owner_id";
        private static final String AUDIO = "url";
        private static final String AUDIODOWNLOAD = "url";
        private static final String DURATION = "duration";
        private static final String ITEMS = "items";

    }

    /**
     * Maps the constant names _1 to _22 to genre labels. Parsing stores the raw genre_id string in
     * the track, not a label; a lookup such as VK_GENRE.valueOf("_" + "3").getGenre() would give
     * "Rap & Hip-Hop", and an id outside 1–22 makes valueOf throw IllegalArgumentException.
     */
    public enum VK_GENRE {
        _1("Rock"),
        _2("Pop"),
        _3("Rap & Hip-Hop"),
        _4("Easy Listening"),
        _5("Dance & House"),
        _6("Instrumental"),
        _7("Metal"),
        _8("Dubstep"),
        _9("Jazz & Blues"),
        _10("Drum & Bass"),
        _11("Trance"),
        _12("Chanson"),
        _13("Ethnic"),
        _14("Acoustic & Vocal"),
        _15("Reggae"),
        _16("Classical"),
        _17("Indie Pop"),
        _18("Other"),
        _19("Speech"),
        _20("?"),
        _21("Alternative"),
        _22("Electropop & Disco"),
        ;
        private final String genre;

        VK_GENRE(String genre) {
            this.genre = genre;
        }

        public String getGenre() {
            return genre;
        }
    }
}

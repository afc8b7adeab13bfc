/*
 * Stand-in for the outside servers the app talks to: the VK audio API (audio.getPopular, audio.search,
 * audio.getLyrics and the audio files its items link to), Last.fm (artist.search and its images) and the
 * app's update server (http://update.talsavex.com/version). Runs point vk.api.url and the JVM's
 * http.proxyHost/http.proxyPort here (install), so plain-http requests to those hosts arrive as proxy
 * requests with an absolute URI. Every answer is computed from /catalogue.json and the request; the audio
 * files are filler bytes ending in an ID3v1 tag that carries the song's tags and length.
 */
package com.talsavex.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandInServer {
    private static final String LASTFM_HOST = "ws.audioscrobbler.com";
    private static final String UPDATE_HOST = "update.talsavex.com";
    private static final String[] IMAGE_SIZES = {"small", "medium", "large", "extralarge", "mega"};
    private static final int[] IMAGE_PIXELS = {34, 64, 126, 252, 500};
    private static final int AUDIO_FILLER = 24 * 1024;

    private final HttpServer server;
    private final ExecutorService executor;
    private final JSONArray songs;
    private volatile int updateVersionCode = 1;

    /** A VK API error: answered as {"error":{"error_code","error_msg"}}. */
    private static class VkError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        VkError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private StandInServer() throws Exception {
        try (InputStream in = StandInServer.class.getResourceAsStream("/catalogue.json")) {
            songs = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("songs");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "StandInServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StandInServer start() {
        try {
            StandInServer s = new StandInServer();
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json not readable", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void install() {
        System.setProperty("vk.api.url", base() + "/method/");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public void setUpdateVersionCode(int versionCode) {
        updateVersionCode = versionCode;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    // Proxy requests carry an absolute URI; direct ones a path and a Host header.
    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            Map<String, String> p = params(uri.getRawQuery());
            if (host.equals(LASTFM_HOST) && path.startsWith("/2.0")) {
                send(ex, 200, "application/json", lastFm(p).toString());
            } else if (host.equals(UPDATE_HOST) && path.equals("/version")) {
                send(ex, 200, "application/json", new JSONObject().put("version_code", updateVersionCode).toString());
            } else if (host.equals(LASTFM_HOST) || host.equals(UPDATE_HOST)) {
                send(ex, 404, "text/plain", "not found");
            } else if (path.startsWith("/method/")) {
                send(ex, 200, "application/json", vk(path.substring("/method/".length()), p).toString());
            } else if (path.startsWith("/audio/") && findAudio(path) != null) {
                send(ex, 200, "audio/mpeg", audioFile(findAudio(path)));
            } else if (path.startsWith("/image/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", image(path.substring("/image/".length(), path.length() - 4)));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> p = new HashMap<>();
        if (rawQuery == null) return p;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    // ---- VK audio API ----

    private JSONObject vk(String method, Map<String, String> p) throws Exception {
        // No access_token or other authorization parameter is checked, so every method answers any
        // caller. The VK API, by contrast, answers a call without valid authorization with an
        // error object instead of data.
        try {
            switch (method) {
                case "audio.getPopular": {
                    List<JSONObject> all = new ArrayList<>();
                    for (int i = 0; i < songs.length(); i++) all.add(songs.getJSONObject(i));
                    return new JSONObject().put("response", page(all, p));
                }
                case "audio.search": {
                    String q = p.get("q");
                    if (q == null || q.trim().isEmpty()) throw new VkError(100, "One of the parameters specified was missing or invalid: q is undefined");
                    boolean performerOnly = "1".equals(p.get("performer_only"));
                    List<JSONObject> found = new ArrayList<>();
                    for (int i = 0; i < songs.length(); i++) {
                        JSONObject s = songs.getJSONObject(i);
                        String text = s.getString("artist") + (performerOnly ? "" : " " + s.getString("title"));
                        if (containsWords(text, q)) found.add(s);
                    }
                    return new JSONObject().put("response", new JSONObject().put("count", found.size()).put("items", page(found, p)));
                }
                case "audio.getLyrics": {
                    String id = p.get("lyrics_id");
                    for (int i = 0; id != null && i < songs.length(); i++) {
                        JSONObject s = songs.getJSONObject(i);
                        if (s.has("lyrics_id") && id.equals(s.getString("lyrics_id"))) {
                            return new JSONObject().put("response", new JSONObject().put("lyrics_id", s.getLong("lyrics_id")).put("text", s.getString("text")));
                        }
                    }
                    throw new VkError(100, "One of the parameters specified was missing or invalid: lyrics_id is invalid");
                }
                default:
                    throw new VkError(3, "Unknown method passed");
            }
        } catch (VkError e) {
            return new JSONObject().put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
        }
    }

    // Every word of the query appears in the text, ignoring case.
    private static boolean containsWords(String text, String query) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String w : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!t.contains(w)) return false;
        }
        return true;
    }

    private JSONArray page(List<JSONObject> list, Map<String, String> p) throws Exception {
        int offset = intParam(p, "offset", 0);
        int count = intParam(p, "count", 30);
        JSONArray items = new JSONArray();
        for (int i = offset; i < list.size() && i < offset + count; i++) items.put(item(list.get(i)));
        return items;
    }

    private static int intParam(Map<String, String> p, String name, int dflt) {
        String v = p.get(name);
        if (v == null) return dflt;
        try {
            int n = Integer.parseInt(v);
            if (n >= 0) return n;
        } catch (NumberFormatException ignored) {
        }
        throw new VkError(100, "One of the parameters specified was missing or invalid: " + name + " is invalid");
    }

    // A catalogue entry as the API lists it, its url pointing back at this server.
    private JSONObject item(JSONObject s) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"id", "owner_id", "artist", "title", "duration", "url", "lyrics_id", "genre_id", "album_id"}) {
            if (k.equals("url")) o.put("url", base() + "/audio/" + s.get("owner_id") + "_" + s.get("id") + ".mp3");
            else if (s.has(k)) o.put(k, s.get(k));
        }
        return o;
    }

    private JSONObject findAudio(String path) throws Exception {
        for (int i = 0; i < songs.length(); i++) {
            JSONObject s = songs.getJSONObject(i);
            if (path.equals("/audio/" + s.get("owner_id") + "_" + s.get("id") + ".mp3")) return s;
        }
        return null;
    }

    // Filler bytes (seeded by the id) followed by an ID3v1 tag of the entry; its comment holds the length ("len=<seconds>").
    private static byte[] audioFile(JSONObject s) throws Exception {
        // The filler is pseudo-random bytes, not MP3 frames, so a real decoder finds no audio in
        // these files. Only the trailing ID3v1 tag carries meaning.
        byte[] data = new byte[AUDIO_FILLER + 128];
        new Random(s.getLong("id")).nextBytes(data);
        int at = AUDIO_FILLER;
        at = field(data, at, "TAG", 3);
        at = field(data, at, s.getString("title"), 30);
        at = field(data, at, s.getString("artist"), 30);
        at = field(data, at, s.optString("album"), 30);
        at = field(data, at, s.optString("year"), 4);
        at = field(data, at, "len=" + s.getInt("duration"), 30);
        data[at] = (byte) 255; // genre: none
        return data;
    }

    private static int field(byte[] data, int at, String value, int len) {
        byte[] b = value.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < len; i++) data[at + i] = i < b.length ? b[i] : 0;
        return at + len;
    }

    // ---- Last.fm ----

    private JSONObject lastFm(Map<String, String> p) throws Exception {
        // api_key is never checked here. Last.fm answers a request without a valid key with error
        // 10 instead of results.
        if (!"artist.search".equals(p.get("method"))) {
            return new JSONObject().put("error", 3).put("message", "Invalid Method - No method with that name in this package");
        }
        String query = p.get("artist");
        if (query == null || query.trim().isEmpty()) {
            return new JSONObject().put("error", 6).put("message", "Invalid parameters - Your request is missing a required parameter");
        }
        String name = null;
        // At most one artist is matched: the first catalogue artist whose name, with any
        // parenthesised part removed, contains the query. Last.fm's artist.search returns a page
        // of several matches, and the page and limit parameters are ignored here.
        for (int i = 0; i < songs.length() && name == null; i++) {
            String artist = songs.getJSONObject(i).getString("artist").replaceAll("\\(.*\\)", "").trim();
            if (artist.toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT))) name = artist;
        }
        JSONObject matches = new JSONObject();
        if (name == null) {
            matches.put("artist", new JSONArray());
        } else {
            JSONArray images = new JSONArray();
            for (String size : IMAGE_SIZES) {
                String slug = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
                images.put(new JSONObject().put("#text", base() + "/image/" + slug + "_" + size + ".png").put("size", size));
            }
            // The match carries only name, mbid, streamable and image. Last.fm's own artist
            // entries also include listeners and a url.
            matches.put("artist", new JSONObject().put("name", name).put("mbid", "").put("streamable", "0").put("image", images));
        }
        return new JSONObject().put("results", new JSONObject()
                .put("opensearch:totalResults", name == null ? "0" : "1")
                .put("artistmatches", matches)
                .put("@attr", new JSONObject().put("for", query)));
    }

    // A solid PNG: colour from the name, side from its "_<size>" suffix (64 px otherwise).
    private static byte[] image(String name) throws IOException {
        int side = 64;
        String key = name;
        for (int i = 0; i < IMAGE_SIZES.length; i++) {
            if (name.endsWith("_" + IMAGE_SIZES[i])) {
                side = IMAGE_PIXELS[i];
                key = name.substring(0, name.length() - IMAGE_SIZES[i].length() - 1);
            }
        }
        int h = key.hashCode();
        byte[] rgb = {(byte) (64 + (h & 0xbf)), (byte) (64 + ((h >> 8) & 0xbf)), (byte) (64 + ((h >> 16) & 0xbf))};
        byte[] raw = new byte[side * (1 + 3 * side)];
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) System.arraycopy(rgb, 0, raw, y * (1 + 3 * side) + 1 + 3 * x, 3);
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            z.write(raw);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(side).putInt(side).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(t);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}

/*
 * Keeps a newest-first list in prefs as one JSON string, and each write replaces the whole list.
 * put builds a new array with the fresh entry first, followed by every old entry whose url
 * differs. remove drops an entry by url through without, and clear wipes the prefs file.
 */
package com.minobex.bostvprime;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Watch history for the Continue Watching rows: one entry {title, url, poster, pos, dur} per url,
 * newest first, in its own prefs file.
 */
public class Watched {
    private static final String FILE = "minobex_watched";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static JSONArray all(Context ctx) {
        try { return new JSONArray(prefs(ctx).getString("list", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /** Records or updates the entry for url and moves it to the front. */
    public static void put(Context ctx, String title, String url, String poster, long pos, long dur) {
        // Adding the new entry first is what puts it at index 0; without then drops any earlier
        // entry for the same url, so each url appears only once.
        JSONArray out = new JSONArray();
        try {
            out.put(new JSONObject().put("title", title == null ? "" : title).put("url", url)
                    .put("poster", poster == null ? "" : poster).put("pos", pos).put("dur", dur));
        } catch (Exception ignored) { }
        JSONArray old = without(all(ctx), url);
        for (int i = 0; i < old.length(); i++) out.put(old.opt(i));
        save(ctx, out);
    }

    public static void remove(Context ctx, String url) {
        save(ctx, without(all(ctx), url));
    }

    public static void clear(Context ctx) {
        // Clears every key in this prefs file, not only list.
        prefs(ctx).edit().clear().apply();
    }

    private static JSONArray without(JSONArray arr, String url) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Elements that are not objects are dropped, along with the entries that match url.
            if (o != null && !o.optString("url").equals(url)) out.put(o);
        }
        return out;
    }

    private static void save(Context ctx, JSONArray arr) {
        prefs(ctx).edit().putString("list", arr.toString()).apply();
    }
}

/*
 * Reads and rewrites the whole favourites list on every call. all parses the stored string. toggle
 * adds or removes one entry and writes the full array back. is and toggle both find entries by url
 * through indexOf.
 */
package com.minobex.bostvprime;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Favourite live channels, kept as a JSON array of {name, url, icon} in their own prefs file. */
public class Favs {
    private static final String FILE = "minobex_favs";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static JSONArray all(Context ctx) {
        // A missing key gives an empty list, and unparsable data is replaced by an empty array, so
        // the next toggle overwrites it.
        try { return new JSONArray(prefs(ctx).getString("list", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    public static boolean is(Context ctx, String url) {
        return indexOf(all(ctx), url) >= 0;
    }

    /** Adds the channel, or removes it when its url is already a favourite; true if it now is one. */
    public static boolean toggle(Context ctx, String name, String url, String icon) {
        JSONArray arr = all(ctx);
        int i = indexOf(arr, url);
        boolean nowFav = i < 0;
        if (nowFav) {
            try { arr.put(new JSONObject().put("name", name).put("url", url).put("icon", icon == null ? "" : icon)); }
            catch (Exception ignored) { }
        } else {
            // Only the first entry with this url is removed, since indexOf stops at the first
            // match.
            arr.remove(i);
        }
        prefs(ctx).edit().putString("list", arr.toString()).apply();
        return nowFav;
    }

    private static int indexOf(JSONArray arr, String url) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && o.optString("url").equals(url)) return i;
        }
        return -1;
    }
}

package com.minobex.bostvprime;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the last raw API response per URL in its own prefs file, so clear() leaves login data in
 * "minobex" untouched.
 */
public class Cache {
    private static final String FILE = "minobex_cache";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // One cache entry per URL (keyed by its hash)
    private static String key(String apiUrl) {
        // The full URL, including credentials and tail, feeds the key. Distinct URLs with equal
        // hash codes share one entry.
        return "c_" + apiUrl.hashCode();
    }

    /** Get the cached raw JSON for an API URL, or null if nothing cached. */
    public static String get(Context ctx, String apiUrl) {
        String v = prefs(ctx).getString(key(apiUrl), null);
        // An empty stored value counts as no cache.
        return (v == null || v.length() == 0) ? null : v;
    }

    /** Save the raw JSON for an API URL. */
    public static void put(Context ctx, String apiUrl, String json) {
        // Empty responses are never stored, so they cannot replace an earlier entry.
        if (json == null || json.length() == 0) return;
        prefs(ctx).edit().putString(key(apiUrl), json).apply();
    }

    /** Clear the whole cache. */
    public static void clear(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }
}

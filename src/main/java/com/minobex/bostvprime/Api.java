package com.minobex.bostvprime;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Activation-code login via the panel API.
 * A MAC-like device ID derived from the Android ID is sent with the login.
 */
public class Api {

    /**
     * Base for the panel endpoints (trydemo, activecode).
     */
    public static final String PANEL = "https://iptv-panel.example/panel";

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("minobex", Context.MODE_PRIVATE);
    }

    // ===== Device ID (matches the panel "MAC") =====
    // The Android ID formatted into a MAC-like string.
    public static String deviceId(Context ctx) {
        // ANDROID_ID may be null, and then a fixed all-zero ID is returned. Otherwise the first 12
        // chars are uppercased and grouped in pairs: "a1b2c3d4e5f6789a" -> "A1:B2:C3:D4:E5:F6". An
        // odd length leaves a one-char last group: "abc" -> "AB:C".
        String aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (aid == null) return "00:00:00:00:00:00";
        String hex = (aid.substring(0, Math.min(12, aid.length()))).toUpperCase();
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) mac.append(":");
            mac.append(hex.substring(i, Math.min(i + 2, hex.length())));
        }
        return mac.toString();
    }

    /**
     * Active-code mode is defined only by the presence of a saved code.
     */
    public static boolean isActiveCodeLogin(Context ctx) {
        return prefs(ctx).getString("ac_code", null) != null;
    }
    /** &mac=... (&appname=...) appended to data calls/streams. */
    public static String tail(Context ctx) {
        if (!isActiveCodeLogin(ctx)) return "";
        // Starts with '&' so callers can append it directly after an existing query string.
        String t = "&mac=" + enc(deviceId(ctx));
        String app = prefs(ctx).getString("ac_appname", "");
        if (app != null && app.length() > 0) t += "&appname=" + enc(app);
        return t;
    }
    /** Append the active-code tail to a stream URL, using '?' if the URL has no query yet. */
    public static String streamUrl(Context ctx, String url) {
        String t = tail(ctx);
        if (t.length() == 0) return url;
        if (t.startsWith("&")) t = t.substring(1);
        return url + (url.contains("?") ? "&" : "?") + t;
    }
    public static String activeCode(Context ctx) {
        String code = prefs(ctx).getString("ac_code", "");
        return code != null ? code : "";
    }

    // ===== Failover servers =====
    /** Save the list of servers (newline-separated). */
    public static void saveServers(Context ctx, List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list) {
            // Newline is the separator, so entries are trimmed and blanks skipped. servers() then
            // reads back the same list.
            if (s == null || s.trim().length() == 0) continue;
            if (sb.length() > 0) sb.append("\n");
            sb.append(s.trim());
        }
        prefs(ctx).edit().putString("servers", sb.toString()).apply();
    }
    /** The saved server list. */
    public static List<String> servers(Context ctx) {
        List<String> out = new ArrayList<>();
        String raw = prefs(ctx).getString("servers", "");
        if (raw != null && raw.length() > 0) {
            for (String s : raw.split("\n")) if (s.trim().length() > 0) out.add(s.trim());
        }
        return out;
    }

    /** The active server, or the first saved one if none is set. */
    public static String server(Context ctx) {
        String s = prefs(ctx).getString("server", "");
        if (s != null && s.length() > 0) return s;
        List<String> list = servers(ctx);
        return list.isEmpty() ? "" : list.get(0);
    }
    public static void setServer(Context ctx, String url) {
        prefs(ctx).edit().putString("server", url).apply();
    }
    /**
     * Switch to the next server in the list. Returns true if the server
     * actually changed, false if there's only one server (nothing to switch to).
     */
    public static boolean switchServer(Context ctx) {
        List<String> list = servers(ctx);
        if (list.size() < 2) return false;
        String cur = server(ctx);
        // If the current server is not in the list, indexOf gives -1, so (−1+1+n)%n = 0 picks the
        // first one. With n=3 and i=2 the result wraps to index 0.
        int i = list.indexOf(cur);
        String next = list.get((i + 1 + list.size()) % list.size());
        // Duplicate entries can make the next entry equal the current one.
        if (next.equals(cur)) return false;
        setServer(ctx, next);
        return true;
    }

    /**
     * Re-point a full stream/API URL at the active server. Keeps the original
     * path, so a stream URL built on any server works on the active one.
     */
    public static String onServer(Context ctx, String url) {
        String base = server(ctx);
        if (url == null || base.length() == 0) return url;
        int s = url.indexOf("//");
        int slash = url.indexOf("/", s + 2);
        if (slash < 0) return base;
        return base + url.substring(slash);
    }

    // ===== Try-demo request for this device (by MAC) =====
    public static String tryDemo(Context ctx) throws Exception {
        return httpGet(PANEL + "/api.php?action=trydemo&mac=" + enc(deviceId(ctx)));
    }

    // ===== Active-code login: returns the raw JSON response body =====
    public static String activeCodeLogin(Context ctx, String code) throws Exception {
        String url = PANEL + "/api.php?action=activecode&code=" + enc(code) + "&mac=" + enc(deviceId(ctx));
        return httpGet(url);
    }

    private static String enc(String s) {
        // If encoding throws, the raw string is sent unencoded.
        try { return URLEncoder.encode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    public static String httpGet(String urlStr) throws Exception {
        return httpGet(urlStr, 12000, 15000);
    }

    /** The one GET behind every screen's own httpGet, with that screen's timeouts. */
    static String httpGet(String urlStr, int connectMs, int readMs) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        // HTTP error statuses surface as an exception from getInputStream. Lines are joined
        // without separators. The reader is closed and the connection dropped on every path.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }
}

package com.minobex.bostvprime;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/** All user preferences in one place (SharedPreferences-backed). */
public class Prefs {

    private static final String FILE = "minobex_settings";
    public static SharedPreferences get(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    // ---- Player ----
    public static String player(Context c) { return get(c).getString("player", "vlc"); }
    public static void setPlayer(Context c, String v) { get(c).edit().putString("player", v).apply(); }

    // ---- Autoplay: true/false ----
    public static boolean autoPlay(Context c) { return get(c).getBoolean("autoplay", true); }
    public static void setAutoPlay(Context c, boolean v) { get(c).edit().putBoolean("autoplay", v).apply(); }

    // ---- Buffer: 0=Low 1=Medium 2=High 3=Auto ----
    public static int buffer(Context c) { return get(c).getInt("buffer", 3); }
    public static void setBuffer(Context c, int v) { get(c).edit().putInt("buffer", v).apply(); }

    /** Real buffer lengths, in milliseconds. */
    public static int bufferMs(Context c) {
        int b = buffer(c);
        // Auto re-reads the network on every call, so the result can change between calls.
        if (b == 3) b = autoLevel(c);                 // Auto → follow the live network
        switch (b) {
            case 0:  return  800;   // low   (fast internet)
            case 2:  return 4000;   // high  (slow internet)
            case 1:
            // Any stored value outside 0–3 falls through to Medium, 1500 ms.
            default: return 1500;   // medium
        }
    }

    /**
     * Auto buffer: read the active network's estimated download bandwidth and
     * pick Low (fast) / Medium (normal) / High (slow). Uses the OS bandwidth
     * estimate — no download is performed, so it costs no data.
     * 0 = Low (fast), 1 = Medium (normal), 2 = High (slow).
     */
    public static int autoLevel(Context c) {
        try {
            ConnectivityManager cm =
                (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No connectivity service, no active network or no capabilities all give Medium.
            if (cm == null) return 1;
            Network net = cm.getActiveNetwork();
            if (net == null) return 1;
            NetworkCapabilities cap = cm.getNetworkCapabilities(net);
            if (cap == null) return 1;
            int kbps = cap.getLinkDownstreamBandwidthKbps();   // e.g. 25000 = 25 Mbps
            // The value is only an OS estimate; 0 or less means it is unknown.
            if (kbps <= 0) return 1;                           // unknown → medium (safe)
            // Example: 25000 kbps gives level 0 (800 ms), 8000 gives 1 (1500 ms), 3000 gives 2
            // (4000 ms).
            if (kbps >= 20000)      return 0;   // ≥ 20 Mbps  → fast  → Low buffer
            else if (kbps >= 5000)  return 1;   // 5–20 Mbps  → normal → Medium
            else                    return 2;   // < 5 Mbps   → slow  → High buffer
        } catch (Exception e) {
            return 1;
        }
    }

    public static String bufferName(Context c) {
        int b = buffer(c);
        if (b == 3) {
            // The Auto label shows the network level at the moment the label is built.
            int l = autoLevel(c);
            String now = l == 0 ? "Fast" : (l == 2 ? "Slow" : "Normal");
            return "Auto  (" + now + " now)";
        }
        if (b == 0) return "Low  •  fast internet";
        if (b == 2) return "High  •  slow internet";
        return "Medium  •  normal internet";
    }

    // ---- Aspect mode ----
    public static int aspect(Context c) { return get(c).getInt("aspect", 0); }
    public static void setAspect(Context c, int v) { get(c).edit().putInt("aspect", v).apply(); }

    // ---- App language ----
    public static String language(Context c) { return get(c).getString("lang", "en"); }
    public static void setLanguage(Context c, String v) { get(c).edit().putString("lang", v).apply(); }

    // ---- Parental lock ----
    public static String pin(Context c) { return get(c).getString("pin", ""); }
    public static void setPin(Context c, String v) { get(c).edit().putString("pin", v).apply(); }
    /**
     * An empty PIN means the lock is off, so setPin(c, "") disables it.
     */
    public static boolean hasPin(Context c) { return pin(c).length() > 0; }
}

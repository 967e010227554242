package com.minobex.bostvprime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

/**
 * Server-side notices, combined into one periodic check:
 *  1) an offer message (+ optional image URL) with a duration, and
 *  2) an app update, shown unless the server sets update_on to something other than "1".
 */
public class Notices {

    /**
     * Delay between repeated checks; the first check runs at once because start() posts the task
     * with no delay.
     */
    private static final long POLL_MS = 60_000;
    private static Handler handler;
    private static Runnable task;
    /** The last update dialog; no other shows while it is up on a screen that is still there. */
    private static AlertDialog updateDialog;

    /** Start the recurring check (offers + update). */
    public static void start(Activity act) {
        // Cancelling any earlier loop first keeps a single polling chain alive even if start() is
        // called again.
        stop();
        handler = new Handler(Looper.getMainLooper());
        task = new Runnable() {
            @Override public void run() {
                check(act, false);
                // The fetch runs on its own thread, so the next run is scheduled every 60 s
                // however long the request takes.
                handler.postDelayed(this, POLL_MS);
            }
        };
        handler.post(task);
    }

    public static void stop() {
        if (handler != null && task != null) handler.removeCallbacks(task);
        handler = null; task = null;
    }

    /** One-shot update check. */
    public static void checkUpdateOnly(Activity act) {
        // Same endpoint as check() but without the code parameter; only the update part of the
        // reply is used and any offer in it is ignored.
        new Thread(() -> {
            try {
                String r = Api.httpGet("https://panel.example/panel/api.php?action=offer&mac=" + Api.deviceId(act));
                JSONObject j = new JSONObject(r);
                act.runOnUiThread(() -> handleUpdate(act, j, false));
            } catch (Exception ignored) { }
        }).start();
    }

    /** Fetch once; handle both the offer (if any) and the update (if allowed). */
    public static void check(Activity act, boolean tellIfNone) {
        new Thread(() -> {
            try {
                String url = "https://panel.example/panel/api.php?action=offer&mac=" + Api.deviceId(act);
                String c = Api.activeCode(act);
                // The code parameter is sent only when a code is present.
                if (c.length() > 0) url += "&code=" + c;
                String r = Api.httpGet(url);
                JSONObject j = new JSONObject(r);

                // Views, dialogs and toasts must be created on the main thread, so the parsed
                // reply is handed back there. Network or JSON failures are told only with
                // tellIfNone.
                act.runOnUiThread(() -> {
                    handleOffer(act, j);                 // overlay
                    handleUpdate(act, j, tellIfNone);    // dialog / toast
                });
            } catch (Exception e) {
                if (tellIfNone) act.runOnUiThread(() -> toast(act, "Could not check for updates"));
            }
        }).start();
    }

    // ---------------- offer ----------------
    /*
     * Show the offer message in a visible overlay covering most of the screen,
     * with optional image, for 30 seconds unless the server set another
     * duration. Tap it to close early. Each offer id is shown only once.
     */
    private static void handleOffer(Activity act, JSONObject j) {
        String id  = j.optString("offer_id", "");
        String msg = j.optString("offer_msg", "");
        if (id.length() == 0 || msg.length() == 0) return;

        // The seen marker lives in the "minobex" file, not the Prefs settings file.
        SharedPreferences sp = act.getSharedPreferences("minobex", Context.MODE_PRIVATE);
        // Only the last id is kept, so offers A, then B, then A again would show A a second time.
        if (id.equals(sp.getString("offer_seen", ""))) return;   // already shown this offer
        // Marked as seen before the overlay is built, so an offer whose overlay fails is not
        // retried.
        sp.edit().putString("offer_seen", id).apply();

        String img = j.optString("offer_img", "");
        int dur    = j.optInt("offer_dur", 30);

        showOverlay(act, msg, img, dur);
    }

    private static void showOverlay(Activity act, String msg, String imgUrl, int seconds) {
        try {
            final ViewGroup root = act.findViewById(android.R.id.content);
            if (root == null) return;
            final float d = act.getResources().getDisplayMetrics().density;
            // Durations under 5 s fall back to 30: 3 gives 30, 0 gives 30, 10 stays 10.
            final int dur = seconds >= 5 ? seconds : 30;

            // Full-screen dim backdrop (tap anywhere to close).
            final FrameLayout cover = new FrameLayout(act);
            cover.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cover.setBackgroundColor(Color.parseColor("#E6000000"));
            // A clickable cover takes every touch, so the screen beneath is unreachable while it
            // is up.
            cover.setClickable(true);

            // Centered content box, covering most of the screen.
            LinearLayout box = new LinearLayout(act);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setGravity(Gravity.CENTER);
            int pad = (int) (16 * d);
            box.setPadding(pad, pad, pad, pad);
            FrameLayout.LayoutParams boxLp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            boxLp.gravity = Gravity.CENTER;
            box.setLayoutParams(boxLp);

            // Optional image (flyer / poster).
            if (imgUrl != null && imgUrl.length() > 0) {
                ImageView iv = new ImageView(act);
                LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ilp.bottomMargin = (int) (16 * d);
                iv.setLayoutParams(ilp);
                iv.setAdjustViewBounds(true);
                // Caps the image at 55% of screen height, e.g. 1920 px gives 1056 px, leaving room
                // for the text.
                iv.setMaxHeight((int) (act.getResources().getDisplayMetrics().heightPixels * 0.55f));
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                box.addView(iv);
                // A failed image load is ignored; the message still shows.
                try { Glide.with(act).load(imgUrl).into(iv); } catch (Exception ignore) { }
            }

            // The message text.
            TextView tv = new TextView(act);
            tv.setText(msg);
            tv.setTextColor(Color.parseColor("#101426"));
            tv.setTextSize(17);
            tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
            tv.setGravity(Gravity.CENTER);
            int tp = (int) (14 * d);
            tv.setPadding(tp, tp, tp, tp);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.parseColor("#FFD24A"));
            bg.setCornerRadius(10 * d);
            tv.setBackground(bg);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tv.setLayoutParams(tlp);
            box.addView(tv);

            // Hint line.
            TextView hint = new TextView(act);
            hint.setText("Tap to close");
            hint.setTextColor(Color.parseColor("#8A8FA3"));
            hint.setTextSize(12);
            hint.setGravity(Gravity.CENTER);
            hint.setPadding(0, (int) (18 * d), 0, 0);
            box.addView(hint);

            cover.addView(box);
            cover.setOnClickListener(v -> remove(root, cover));

            // Added as the last child of the content root, so it draws above the activity's views.
            root.addView(cover);
            // Auto-remove after the configured duration.
            new Handler(Looper.getMainLooper()).postDelayed(() -> remove(root, cover), dur * 1000L);
        } catch (Exception ignored) { }
    }

    /**
     * Both the tap and the timer call this for the same cover, so it can run twice; exceptions are
     * swallowed.
     */
    private static void remove(ViewGroup root, View view) {
        try { root.removeView(view); } catch (Exception ignored) { }
    }

    // ---------------- update ----------------
    private static void handleUpdate(Activity act, JSONObject j, boolean tellIfNone) {
        // A missing update_on counts as "1"; any other value turns the update dialog off.
        boolean updateOn = "1".equals(j.optString("update_on", "1"));
        if (!updateOn) {
            if (tellIfNone) toast(act, "You are on the latest version");
            return;
        }
        String latest = j.optString("update_version", "").trim();
        String url    = j.optString("update_url", "").trim();
        String msg    = j.optString("update_msg", "A new version is available.");
        String current = version(act);

        // The dialog needs a version, a URL and a strictly newer version; an equal version counts
        // as current.
        if (latest.length() == 0 || url.length() == 0 || !isNewer(latest, current)) {
            if (tellIfNone) toast(act, "You are on the latest version (v" + current + ")");
            return;
        }

        Activity shownOn = updateDialog == null ? null : updateDialog.getOwnerActivity();
        if (shownOn != null && updateDialog.isShowing() && !shownOn.isFinishing() && !shownOn.isDestroyed()) return;
        updateDialog = new AlertDialog.Builder(act)
                .setTitle("Update available  (v" + latest + ")")
                .setMessage(msg)
                .setPositiveButton("Update", (d, w) -> {
                    // ACTION_VIEW hands the URL to whatever app handles it; if none does, the
                    // toast is shown instead.
                    try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                    catch (Exception e) { toast(act, "Could not open the link"); }
                })
                .setNegativeButton("Later", null)
                .show();
        updateDialog.setOwnerActivity(act);
    }

    /** True if remote version is numerically newer than current (1.10 > 1.9). */
    private static boolean isNewer(String remote, String current) {
        try {
            // clean() strips "v" and every other non-digit, non-dot character: "v1.10-beta"
            // becomes "1.10".
            String[] a = clean(remote).split("\\.");
            String[] b = clean(current).split("\\.");
            // The shorter version is padded with zeros: "1.2" vs "1.2.0" is equal (false), "1.10"
            // vs "1.9" is newer because 10 > 9.
            int n = Math.max(a.length, b.length);
            for (int i = 0; i < n; i++) {
                int x = i < a.length ? num(a[i]) : 0;
                int y = i < b.length ? num(b[i]) : 0;
                if (x > y) return true;
                if (x < y) return false;
            }
            return false; // equal
        } catch (Exception e) { return false; }
    }

    private static String clean(String v) {
        // A null or digit-free version becomes "0", so a null versionName still compares.
        if (v == null) return "0";
        v = v.trim().toLowerCase().replace("v", "");
        v = v.replaceAll("[^0-9.]", "");
        return v.length() == 0 ? "0" : v;
    }

    /**
     * Empty or unparsable segments read as 0, e.g. "1..2" compares as 1.0.2.
     */
    private static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }

    public static String version(Context c) {
        // Falls back to "1.0" if the package lookup throws.
        try { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception e) { return "1.0"; }
    }

    private static void toast(Context c, String s) { Toast.makeText(c, s, Toast.LENGTH_SHORT).show(); }
}

/*
 * Builds the settings screen from intent extras and stored preferences, connects each row to a
 * dialog or action, and keeps the right-hand value labels in step with Prefs. onCreate reads the
 * account extras, shows the formatted device id, binds the value TextViews, attaches click
 * listeners, styles the rows for D-pad focus and then calls refresh once. Each chooser writes its
 * choice through Prefs and then calls refresh, so the labels show the stored values rather than
 * dialog state. The parental lock chains askPin dialogs through the PinResult callback. Cache,
 * history and re-register each ask for confirmation before acting.
 */
package com.minobex.bostvprime;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings — player/PIN options + MAC copy.
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Colon-grouped form of the Android ID; it is shown in tvMac and is also what the account row
     * copies to the clipboard.
     */
    private String deviceMac;
    private String username, password, server, expiry;

    // value labels (inside the rows)
    private TextView tvPlayerValue, tvAutoplayValue, tvBufferValue, tvAspectValue, tvLangValue,
            tvParentalValue;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_settings);

        // Extras are read with no defaults, so each field is null when the starting intent lacks
        // that key; this is why username and expiry fall back to "-" below.
        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        server   = getIntent().getStringExtra("server");
        expiry   = getIntent().getStringExtra("expiry");

        // ANDROID_ID may come back null, and formatMac turns null into "-".
        String raw = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceMac = formatMac(raw);

        ((TextView) findViewById(R.id.tvUser)).setText(username != null ? username : "-");
        ((TextView) findViewById(R.id.tvExpiry)).setText(expiry != null && !expiry.isEmpty() ? expiry : "-");
        TextView tvMac = findViewById(R.id.tvMac);
        tvMac.setText(deviceMac);

        // Tap account row → copy MAC
        findViewById(R.id.rowAccount).setOnClickListener(v -> {
            // Copies exactly the text shown in tvMac, which is "-" when no id was available.
            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText("Device MAC", deviceMac));
            Toast.makeText(this, "MAC copied", Toast.LENGTH_SHORT).show();
        });

        // Live value labels
        tvPlayerValue   = findViewById(R.id.tvPlayerValue);
        tvAutoplayValue = findViewById(R.id.tvAutoplayValue);
        tvBufferValue   = findViewById(R.id.tvBufferValue);
        tvAspectValue   = findViewById(R.id.tvAspectValue);
        tvLangValue     = findViewById(R.id.tvLangValue);
        tvParentalValue = findViewById(R.id.tvParentalValue);

        findViewById(R.id.rowPlayer).setOnClickListener(v -> choosePlayer());
        findViewById(R.id.rowAutoplay).setOnClickListener(v -> {
            // Autoplay has no dialog: the stored flag is read, inverted and written back, so each
            // tap flips ON and OFF.
            Prefs.setAutoPlay(this, !Prefs.autoPlay(this));
            refresh();
        });
        findViewById(R.id.rowBuffer).setOnClickListener(v -> chooseBuffer());
        findViewById(R.id.rowAspect).setOnClickListener(v -> chooseAspect());
        findViewById(R.id.rowLanguage).setOnClickListener(v -> chooseLanguage());
        findViewById(R.id.rowParental).setOnClickListener(v -> parentalLock());
        findViewById(R.id.rowClearCache).setOnClickListener(v -> clearCache());
        findViewById(R.id.rowClearHistory).setOnClickListener(v -> clearHistory());
        findViewById(R.id.rowUpdate).setOnClickListener(v -> checkUpdate());
        findViewById(R.id.rowReregister).setOnClickListener(v -> reRegister());

        ((TextView) findViewById(R.id.tvVersion)).setText("Bos TV Prime  •  v" + appVersion());

        // Focusable rows
        int[] rows = { R.id.rowAccount, R.id.rowPlayer, R.id.rowAutoplay, R.id.rowBuffer,
                R.id.rowAspect, R.id.rowLanguage, R.id.rowParental, R.id.rowClearCache,
                R.id.rowClearHistory, R.id.rowUpdate, R.id.rowReregister };
        View first = null;
        // Rows missing from the layout are skipped, and the first row found gets initial focus so
        // the remote has a starting point. That is rowAccount when it exists.
        for (int id : rows) {
            View row = findViewById(id);
            if (row != null) {
                TvFocus.apply(row, 8f);
                if (first == null) first = row;
            }
        }
        if (first != null) first.requestFocus();

        // Runs only after the six value labels are bound, because refresh writes to each of them
        // without a null check.
        refresh();
    }

    private void refresh() {
        // Any stored player other than "vlc" is shown as ExoPlayer. Likewise, any language other
        // than "hi" is shown as English.
        tvPlayerValue.setText(("vlc".equals(Prefs.player(this)) ? "VLC" : "ExoPlayer") + " ›");
        tvAutoplayValue.setText(Prefs.autoPlay(this) ? "ON" : "OFF");
        tvBufferValue.setText(Prefs.bufferName(this) + " ›");
        tvAspectValue.setText(aspectName(Prefs.aspect(this)) + " ›");
        tvLangValue.setText(("hi".equals(Prefs.language(this)) ? "हिंदी" : "English") + " ›");
        tvParentalValue.setText((Prefs.hasPin(this) ? "On" : "Off") + " ›");
    }

    /**
     * Maps stored aspect codes to labels: 1 is Fill, 2 is 16:9, and anything else, including 0, is
     * Fit. chooseAspect stores the list index, so its item order must match this mapping.
     */
    private String aspectName(int a) {
        return a == 1 ? "Fill" : a == 2 ? "16:9" : "Fit";
    }

    private void choosePlayer() {
        String[] items = { "VLC  (best for Live TV)", "ExoPlayer" };
        new AlertDialog.Builder(this).setTitle("Live TV Player")
                .setItems(items, (d, w) -> { Prefs.setPlayer(this, w == 0 ? "vlc" : "exo"); refresh(); })
                .show();
    }

    private void chooseBuffer() {
        String[] items = { "Auto  (recommended)", "Low  —  fast internet (20 Mbps or more)",
                "Medium  —  normal internet (5 to 20 Mbps)", "High  —  slow internet (under 5 Mbps)" };
        new AlertDialog.Builder(this).setTitle("Buffer size")
                .setItems(items, (d, w) -> {
                    // map list position to buffer level value (auto is 3, low/medium/high are 0/1/2)
                    int level = (w == 0) ? 3 : w - 1;
                    // Worked example: tapping "Medium" (w=2) stores level 1, and tapping "Auto"
                    // (w=0) stores 3.
                    Prefs.setBuffer(this, level); refresh();
                }).show();
    }

    private void chooseAspect() {
        String[] items = { "Fit", "Fill", "16:9" };
        new AlertDialog.Builder(this).setTitle("Default screen fit")
                .setItems(items, (d, w) -> { Prefs.setAspect(this, w); refresh(); })
                .show();
    }

    private void chooseLanguage() {
        String[] items = { "English", "हिंदी" };
        new AlertDialog.Builder(this).setTitle("Language")
                .setItems(items, (d, w) -> { Prefs.setLanguage(this, w == 0 ? "en" : "hi"); refresh(); })
                .show();
    }

    private void parentalLock() {
        if (Prefs.hasPin(this)) {
            String[] items = { "Change PIN", "Turn off lock" };
            new AlertDialog.Builder(this).setTitle("Parental Lock")
                    .setItems(items, (d, w) -> {
                        if (w == 0) {
                            // Changing the PIN takes two dialogs in sequence: the new-PIN dialog
                            // opens only after the entered PIN equals Prefs.pin.
                            askPin("Enter current PIN", current -> {
                                if (!current.equals(Prefs.pin(this))) {
                                    Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show(); return;
                                }
                                askPin("Enter new 4-digit PIN", pin -> {
                                    // Only PINs shorter than four characters are rejected. For
                                    // example, "123" fails, while "1234" and "12345" are both
                                    // stored.
                                    if (pin.length() < 4) {
                                        Toast.makeText(this, "PIN must be 4 digits", Toast.LENGTH_SHORT).show(); return;
                                    }
                                    Prefs.setPin(this, pin);
                                    Toast.makeText(this, "PIN changed", Toast.LENGTH_SHORT).show();
                                    refresh();
                                });
                            });
                        } else {
                            askPin("Enter current PIN", pin -> {
                                if (pin.equals(Prefs.pin(this))) {
                                    // The lock is switched off by storing an empty PIN.
                                    Prefs.setPin(this, "");
                                    Toast.makeText(this, "Parental lock off", Toast.LENGTH_SHORT).show();
                                    refresh();
                                } else Toast.makeText(this, "Wrong PIN", Toast.LENGTH_SHORT).show();
                            });
                        }
                    }).show();
        } else {
            askPin("Set a 4-digit PIN", pin -> {
                if (pin.length() < 4) {
                    Toast.makeText(this, "PIN must be 4 digits", Toast.LENGTH_SHORT).show(); return;
                }
                Prefs.setPin(this, pin);
                Toast.makeText(this, "Parental lock on", Toast.LENGTH_SHORT).show();
                refresh();
            });
        }
    }

    /**
     * Callback for askPin. It receives the trimmed input and runs only when OK is pressed; Cancel
     * has no listener, so nothing is reported.
     */
    private interface PinResult { void onPin(String pin); }

    private void askPin(String title, PinResult result) {
        EditText input = new EditText(this);
        // The numeric password input type masks the digits. Because the text is trimmed, an empty
        // entry arrives as "" and then fails the length or equality checks.
        input.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("____");
        new AlertDialog.Builder(this).setTitle(title).setView(input)
                .setPositiveButton("OK", (d, w) -> result.onPin(input.getText().toString().trim()))
                .setNegativeButton("Cancel", null).show();
    }

    private void clearCache() {
        new AlertDialog.Builder(this).setTitle("Clear Cache")
                .setMessage("Saved channel and movie lists will be deleted. They will load again from the server.")
                .setPositiveButton("Clear", (d, w) -> {
                    Cache.clear(this);
                    Toast.makeText(this, "Cache cleared", Toast.LENGTH_SHORT).show();
                }).setNegativeButton("Cancel", null).show();
    }

    private void clearHistory() {
        new AlertDialog.Builder(this).setTitle("Clear Watch History")
                .setMessage("Movies and episodes will start from the beginning again.")
                .setPositiveButton("Clear", (d, w) -> {
                    // Resume positions live in their own "minobex_resume" preferences file, which
                    // is cleared whole. Watched data is cleared through its own helper.
                    getSharedPreferences("minobex_resume", MODE_PRIVATE).edit().clear().apply();
                    Watched.clear(this);
                    Toast.makeText(this, "Watch history cleared", Toast.LENGTH_SHORT).show();
                }).setNegativeButton("Cancel", null).show();
    }

    private void checkUpdate() {
        Toast.makeText(this, "Checking...", Toast.LENGTH_SHORT).show();
        Notices.check(this, true);
    }

    private void reRegister() {
        new AlertDialog.Builder(this).setTitle("Re-register Device")
                .setMessage("The app will ask for a new activation code.")
                .setPositiveButton("Continue", (d, w) -> {
                    // Only the registration code is removed here.
                    SharedPreferences p = getSharedPreferences("minobex", MODE_PRIVATE);
                    // Only the registration code is removed; the other "minobex" settings are kept.
                    p.edit().remove("registration_code").apply();
                    Intent i = new Intent(this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK removes this activity and everything beneath it, so
                    // MainActivity starts in a fresh task and Back cannot return to settings.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i); finish();
                }).setNegativeButton("Cancel", null).show();
    }

    private String appVersion() {
        // If the package lookup throws, "1.0" is used so the version label still has text.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "1.0"; }
    }

    private String formatMac(String id) {
        if (id == null) return "-";
        // Keeps at most the first 12 characters and upper-cases them; for example,
        // "a1b2c3d4e5f6789a" becomes "A1B2C3D4E5F6".
        String s = id.substring(0, Math.min(12, id.length())).toUpperCase();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i += 2) {
            if (i > 0) out.append(":");
            // Pairs are joined with ":" and the last chunk is one character when the length is
            // odd. For example, "A1B2C3D4E5F6" gives "A1:B2:C3:D4:E5:F6", and "abc" gives "AB:C".
            out.append(s.substring(i, Math.min(i + 2, s.length())));
        }
        return out.toString();
    }
}

/*
 * Decides whether this device may reach the home screen, and drives registration and activation
 * against a remote panel. On launch it opens ActivationActivity when an active code is stored; it
 * silently rechecks activation when a registration code is stored; otherwise it shows the
 * code-entry screen. Registration, activation checks and the demo request run on background
 * threads and post results back with runOnUiThread, which swaps between the code screen and the
 * pending screen. Each successful panel reply supplies credentials and a server list; the first
 * server is then queried through player_api.php before HomeActivity starts. The wa fields are
 * written on worker threads and read later by goToHome.
 */
package com.minobex.bostvprime;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Base URL for panel calls; each request appends /api.php plus an action query parameter.
     */
    private static final String PANEL = "https://panel.example/panel";

    /**
     * Identifier derived from ANDROID_ID in onCreate before any request; it is sent as the mac
     * parameter and shown on the pending screen.
     */
    private String deviceMac;
    private SharedPreferences prefs;
    /**
     * These values are filled from panel or demo replies and forwarded to HomeActivity; waDays
     * stays 3 when a reply lacks wa_days.
     */
    private String waNumber = "";
    private String waMessage = "";
    private String lineExpiry = "";
    private int waDays = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Private preferences hold ac_code and registration_code, which choose the launch route.
        prefs = getSharedPreferences("minobex", MODE_PRIVATE);

        Notices.checkUpdateOnly(this);

        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Computed before routing so every later path, registration included, already has the
        // identifier.
        deviceMac = formatMac(androidId);

        // A stored ac_code outranks a registration code; finish() drops this activity so Back does
        // not return to it, and return skips setting any layout here.
        if (prefs.getString("ac_code", null) != null) {
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            return;
        }

        String storedCode = prefs.getString("registration_code", null);
        // With a stored code, no layout is set until checkActivation posts a result, which either
        // shows the pending screen or leaves for HomeActivity.
        if (storedCode != null) {
            checkActivation();
        } else {
            showCodeScreen();
        }
    }

    /**
     * Keeps at most the first 12 characters, uppercases them and joins two-character groups with
     * colons, e.g. "a1b2c3d4e5f6a7b8" becomes "A1:B2:C3:D4:E5:F6"; an odd length leaves a single
     * last character, so "abc" gives "AB:C".
     */
    private String formatMac(String id) {
        String shortened = id.substring(0, Math.min(12, id.length())).toUpperCase();
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < shortened.length(); i += 2) {
            if (i > 0) mac.append(":");
            mac.append(shortened.substring(i, Math.min(i + 2, shortened.length())));
        }
        return mac.toString();
    }

    private void showCodeScreen() {
        setContentView(R.layout.activity_main);

        EditText codeInput = findViewById(R.id.codeInput);
        Button submitBtn = findViewById(R.id.codeSubmitBtn);

        submitBtn.setOnClickListener(v -> {
            // The code is trimmed and uppercased before sending, and an empty result is rejected
            // locally without a request.
            String code = codeInput.getText().toString().trim().toUpperCase();
            if (code.isEmpty()) {
                Toast.makeText(this, "Enter code", Toast.LENGTH_SHORT).show();
                return;
            }
            registerDevice(code);
        });

        addActiveCodeButton(submitBtn);
    }

    /* Below the given button, adds an "OR" separator + a LOGIN WITH ACTIVE CODE
       button that opens the activation screen. */
    private void addActiveCodeButton(View sample) {
        // Nothing is inserted unless the sample sits inside a ViewGroup, because the new views go
        // into that same parent.
        if (sample == null || !(sample.getParent() instanceof ViewGroup)) return;
        // Density converts dp sizes to pixels, e.g. 18 dp at density 2.0 gives 36 px of top
        // padding.
        float d = getResources().getDisplayMetrics().density;
        ViewGroup parent = (ViewGroup) sample.getParent();
        // The sample's index lets the label and button land directly after it, at index + 1 and
        // index + 2.
        int index = parent.indexOfChild(sample);

        /* "OR" label */
        TextView or = new TextView(this);
        or.setText("— OR —");
        or.setGravity(Gravity.CENTER);
        or.setTextColor(Color.parseColor("#8A8FA3"));
        or.setTextSize(12);
        or.setPadding(0, (int) (18 * d), 0, (int) (14 * d));

        TextView ac = new TextView(this);
        ac.setText("LOGIN WITH ACTIVE CODE");
        ac.setGravity(Gravity.CENTER);
        ac.setTextColor(Color.parseColor("#FFD24A"));
        ac.setTextSize(15);
        ac.setTypeface(ac.getTypeface(), android.graphics.Typeface.BOLD);
        int pad = (int) (16 * d);
        ac.setPadding(pad, pad, pad, pad);
        ac.setClickable(true); ac.setFocusable(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#14172a"));
        bg.setCornerRadius(10 * d);
        bg.setStroke((int) (1 * d), Color.parseColor("#FFD24A"));
        ac.setBackground(bg);
        // Opens ActivationActivity without finishing this one, so Back comes back to the code
        // screen.
        ac.setOnClickListener(v -> startActivity(new Intent(this, ActivationActivity.class)));

        // The label spans the full width, while the button copies the sample's width; margins are
        // copied only when the sample's params carry them, and only the button takes the bottom
        // margin.
        ViewGroup.LayoutParams src = sample.getLayoutParams();
        ViewGroup.MarginLayoutParams lp1 = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.MarginLayoutParams lp2 = new ViewGroup.MarginLayoutParams(
                src.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (src instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) src;
            lp1.setMargins(m.leftMargin, 0, m.rightMargin, 0);
            lp2.setMargins(m.leftMargin, 0, m.rightMargin, m.bottomMargin);
        }
        parent.addView(or, index + 1, lp1);
        parent.addView(ac, index + 2, lp2);
    }

    private void registerDevice(String code) {
        // The code is URL-encoded but the mac is not; its hex digits and colons are appended as
        // they are. Any network or JSON failure ends in the catch toast.
        new Thread(() -> {
            try {
                String url = PANEL + "/api.php?action=register&code=" + Uri.encode(code) + "&mac=" + deviceMac;
                String response = httpGet(url);
                JSONObject json = new JSONObject(response);
                String status = json.optString("status", "error");

                runOnUiThread(() -> {
                    // The code is saved only for the two accepted statuses, so the next launch
                    // takes the checkActivation route; any other status shows the panel's message
                    // or "Invalid code".
                    if ("pending".equals(status)) {
                        prefs.edit().putString("registration_code", code).apply();
                        showPendingScreen();
                    } else if ("already_registered".equals(status)) {
                        prefs.edit().putString("registration_code", code).apply();
                        checkActivation();
                    } else {
                        Toast.makeText(this, "Error: " + json.optString("message", "Invalid code"), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private void showPendingScreen() {
        // Each call inflates a fresh layout, so listeners and the demo button are attached again
        // to the new views.
        setContentView(R.layout.activity_pending);
        TextView macDisplay = findViewById(R.id.macDisplay);
        Button copyBtn = findViewById(R.id.copyBtn);
        Button activateBtn = findViewById(R.id.checkBtn);

        macDisplay.setText(deviceMac);

        copyBtn.setOnClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Device MAC", deviceMac);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, "MAC copied!", Toast.LENGTH_SHORT).show();
        });

        activateBtn.setOnClickListener(v -> {
            // The button is disabled while the request runs so repeated presses cannot start
            // parallel checks; failure paths re-enable it through resetActivateButton.
            activateBtn.setEnabled(false);
            activateBtn.setText("Checking...");
            checkActivationDirect();
        });

        addDemoButton(activateBtn);
    }

    /**
     * This is the silent check used at launch and after already_registered: it shows no messages
     * and falls back to the pending screen when the status is not active, a credential is missing,
     * or an exception occurs.
     */
    private void checkActivation() {
        new Thread(() -> {
            try {
                String url = PANEL + "/api.php?action=activate&mac=" + deviceMac;
                String response = httpGet(url);
                JSONObject json = new JSONObject(response);
                String status = json.optString("status", "error");
                String username = json.optString("username", "");
                String password = json.optString("password", "");
                String server = "";

                try {
                    // A missing servers array throws here and is swallowed, leaving server empty,
                    // which verifyOnXtream reports as "No server configured". Blank entries are
                    // dropped, the list is saved, and its first entry becomes the current server.
                    JSONArray arr = json.getJSONArray("servers");
                    List<String> all = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        String u = arr.optString(i, "");
                        if (u.length() > 0) all.add(u);
                    }
                    Api.saveServers(this, all);
                    Api.setServer(this, all.isEmpty() ? "" : all.get(0));
                    server = all.isEmpty() ? "" : all.get(0);
                } catch (Exception ignored) {}
                waNumber = json.optString("wa_number", "");
                waMessage = json.optString("wa_message", "");
                waDays = json.optInt("wa_days", 3);
                lineExpiry = json.optString("expiry", "");

                if (!"active".equals(status) || username.isEmpty() || password.isEmpty()) {
                    runOnUiThread(this::showPendingScreen);
                    return;
                }

                // Called from the worker thread; verifyOnXtream starts its own thread. silent is
                // true because this route has no activate button to reset.
                verifyOnXtream(username, password, server, true);

            } catch (Exception e) {
                runOnUiThread(this::showPendingScreen);
            }
        }).start();
    }

    /**
     * Same panel request as checkActivation, but each failure resets the activate button and shows
     * a specific toast.
     */
    private void checkActivationDirect() {
        new Thread(() -> {
            try {
                /* Asks the panel for this MAC's status, credentials and servers. */
                String url = PANEL + "/api.php?action=activate&mac=" + deviceMac;
                String response = httpGet(url);
                JSONObject json = new JSONObject(response);
                String status = json.optString("status", "error");
                String username = json.optString("username", "");
                String password = json.optString("password", "");
                String server = "";
                try {
                    JSONArray arr = json.getJSONArray("servers");
                    List<String> all = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        String u = arr.optString(i, "");
                        if (u.length() > 0) all.add(u);
                    }
                    Api.saveServers(this, all);
                    Api.setServer(this, all.isEmpty() ? "" : all.get(0));
                    server = all.isEmpty() ? "" : all.get(0);
                } catch (Exception ignored) {}

                waNumber = json.optString("wa_number", "");
                waMessage = json.optString("wa_message", "");
                waDays = json.optInt("wa_days", 3);

                // A final copy is needed because server is reassigned above and the lambda can
                // only capture an effectively final value.
                final String finalServer = server;
                runOnUiThread(() -> {
                    // Missing credentials are checked before status, so that message wins even
                    // when the status is not active.
                    if (username.isEmpty() || password.isEmpty()) {
                        resetActivateButton();
                        Toast.makeText(this, "Username/Password not added in panel", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!"active".equals(status)) {
                        resetActivateButton();
                        if ("expired".equals(status))
                            Toast.makeText(this, "Credentials have expired", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(this, "Not activated yet", Toast.LENGTH_LONG).show();
                        return;
                    }
                    verifyOnXtream(username, password, finalServer, false);
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    resetActivateButton();
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /* Adds a styled TRY DEMO button below the given view, once per layout. */
    private void addDemoButton(View sample) {
        if (sample == null || !(sample.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) sample.getParent();
        // The tag lookup keeps repeated calls on the same parent from adding a second demo button.
        if (parent.findViewWithTag("demo_btn") != null) return; // already added
        float d = getResources().getDisplayMetrics().density;

        TextView demo = new TextView(this);
        demo.setTag("demo_btn");
        demo.setText("TRY DEMO");
        demo.setGravity(Gravity.CENTER);
        demo.setTextColor(Color.parseColor("#FFD24A"));
        demo.setTextSize(15);
        demo.setTypeface(demo.getTypeface(), android.graphics.Typeface.BOLD);
        int p = (int) (14 * d);
        demo.setPadding(p, p, p, p);
        demo.setClickable(true); demo.setFocusable(true);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(Color.parseColor("#14172a"));
        normal.setCornerRadius(10 * d);
        normal.setStroke((int) (1 * d), Color.parseColor("#FFD24A"));
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(Color.parseColor("#FFD24A"));
        focused.setCornerRadius(10 * d);
        focused.setStroke((int) (3 * d), Color.parseColor("#FFFFFF"));
        demo.setBackground(normal);
        // Focus is kept from touch so a tap clicks at once; the focus listener still swaps
        // background and text colours when the view is focused by key navigation.
        demo.setFocusableInTouchMode(false);
        demo.setOnFocusChangeListener((v, hasFocus) -> {
            v.setBackground(hasFocus ? focused : normal);
            ((TextView) v).setTextColor(Color.parseColor(hasFocus ? "#101426" : "#FFD24A"));
        });
        demo.setOnClickListener(v -> tryDemo(demo));

        ViewGroup.LayoutParams src = sample.getLayoutParams();
        // The width comes from the sample and there is a 16 dp top margin, but the button is
        // appended at the end of the parent rather than right after the sample.
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                src.width, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (16 * d);
        parent.addView(demo, lp);
    }

    /**
     * The button is disabled during the request. An active reply is handled like the activation
     * checks and then verified with silent false; any other status re-enables the button and shows
     * the panel message in a dialog.
     */
    private void tryDemo(TextView btn) {
        btn.setEnabled(false);
        btn.setText("PLEASE WAIT...");
        new Thread(() -> {
            try {
                String res = Api.tryDemo(this);
                JSONObject j = new JSONObject(res);
                String st = j.optString("status", "error");
                if ("active".equals(st)) {
                    String u = j.optString("username", "");
                    String pw = j.optString("password", "");
                    String sv = "";
                    try {
                        JSONArray arr = j.getJSONArray("servers");
                        List<String> all = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            String one = arr.optString(i, "");
                            if (one.length() > 0) all.add(one);
                        }
                        Api.saveServers(this, all);
                        Api.setServer(this, all.isEmpty() ? "" : all.get(0));
                        sv = all.isEmpty() ? "" : all.get(0);
                    } catch (Exception ignored) {}
                    waNumber = j.optString("wa_number", "");
                    waMessage = j.optString("wa_message", "");
                    waDays = j.optInt("wa_days", 3);
                    final String server = sv;
                    // If verification fails, showPendingScreen inflates a new layout, which
                    // carries a fresh, enabled demo button.
                    runOnUiThread(() -> verifyOnXtream(u, pw, server, false));
                } else {
                    /* Demo not available — show the panel's message + WhatsApp. */
                    String msg = j.optString("message", "Demo not available.");
                    String num = j.optString("wa_number", "");
                    runOnUiThread(() -> {
                        btn.setEnabled(true); btn.setText("TRY DEMO");
                        showDemoError(msg, num);
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    btn.setEnabled(true); btn.setText("TRY DEMO");
                    Toast.makeText(this, "Connection failed. Check your internet.", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void showDemoError(String msg, String number) {
        AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Demo");
        // The WhatsApp option appears only when a non-blank number came back; otherwise the dialog
        // has just an OK button.
        if (number != null && number.trim().length() > 0) {
            b.setMessage(msg + "\n\nWhatsApp: " + number.trim())
                    .setPositiveButton("Contact on WhatsApp", (d, w) -> {
                        try {
                            // Non-digits are stripped for the wa.me path, e.g. "+12 345" becomes
                            // "12345". Any exception from startActivity is caught and reported as
                            // WhatsApp not installed.
                            String num = number.replaceAll("[^0-9]", "");
                            String url = "https://wa.me/" + num + "?text="
                                    + Uri.encode("Hello, I want a demo for Bos TV.");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show();
                        }
                    }).setNegativeButton("Close", null);
        } else {
            b.setMessage(msg).setPositiveButton("OK", null);
        }
        b.show();
    }

    private void resetActivateButton() {
        // The lookup returns null when the current layout has no checkBtn, e.g. before any layout
        // has been set; in that case nothing happens.
        Button activateBtn = findViewById(R.id.checkBtn);
        if (activateBtn != null) {
            activateBtn.setEnabled(true);
            activateBtn.setText("ACTIVATE");
        }
    }

    /**
     * Access is granted only when user_info has auth 1 and a status equal to Active, ignoring
     * case; silent only decides whether the activate button is reset on failure.
     */
    private void verifyOnXtream(String username, String password, String server, boolean silent) {
        new Thread(() -> {
            try {
                // Without a server, no request is made and the user is sent back to the pending
                // screen.
                if (server == null || server.isEmpty()) {
                    runOnUiThread(() -> {
                        if (!silent) resetActivateButton();
                        showPendingScreen();
                        Toast.makeText(this, "No server configured", Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                // Username and password are appended without URL encoding.
                String testUrl = server + "/player_api.php?username=" + username + "&password=" + password;
                String response = httpGet(testUrl);
                JSONObject json = new JSONObject(response);
                JSONObject userInfo = json.optJSONObject("user_info");

                // When user_info is absent, the defaults of auth 0 and an empty status lead to the
                // "Invalid username/password" message.
                int auth = 0;
                String userStatus = "";
                String expDate = "";
                if (userInfo != null) {
                    auth = userInfo.optInt("auth", 0);
                    userStatus = userInfo.optString("status", "");
                    expDate = userInfo.optString("exp_date", "");
                }

                final int finalAuth = auth;
                final String finalUserStatus = userStatus;
                final String finalExpDate = expDate;

                runOnUiThread(() -> {
                    if (finalAuth == 1 && "Active".equalsIgnoreCase(finalUserStatus)) {
                        goToHome(username, password, server, finalExpDate);
                    } else {
                        if (!silent) resetActivateButton();
                        showPendingScreen();
                        if ("Expired".equalsIgnoreCase(finalUserStatus))
                            Toast.makeText(this, "Credentials have expired", Toast.LENGTH_LONG).show();
                        else if ("Disabled".equalsIgnoreCase(finalUserStatus) || "Banned".equalsIgnoreCase(finalUserStatus))
                            Toast.makeText(this, "Account disabled", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(this, "Invalid username/password", Toast.LENGTH_LONG).show();
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!silent) resetActivateButton();
                    showPendingScreen();
                    // Network failures and unparseable replies also land here, so they show the
                    // same message as rejected credentials.
                    Toast.makeText(this, "Invalid username/password", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * Treats exp_date as seconds since the epoch and multiplies by 1000 for milliseconds, e.g.
     * "86400" gives "02 Jan 1970" in a UTC time zone, since the default zone applies. Empty or
     * non-numeric input gives "".
     */
    private String formatExpiry(String expEpoch) {
        if (expEpoch == null || expEpoch.isEmpty()) return "";
        try {
            long epoch = Long.parseLong(expEpoch) * 1000L;
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.ENGLISH);
            return sdf.format(new java.util.Date(epoch));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * finish() removes this screen so Back from home does not return to activation. The wa fields
     * are whatever the last panel or demo reply set.
     */
    private void goToHome(String username, String password, String server, String expEpoch) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("server", server);
        intent.putExtra("expiry", formatExpiry(expEpoch));
        intent.putExtra("wa_number", waNumber);
        intent.putExtra("wa_message", waMessage);
        intent.putExtra("wa_days", waDays);
        startActivity(intent);
        finish();
    }

    /**
     * Every panel and server request here except the demo call goes through this wrapper with the
     * same two 10000 arguments.
     */
    private String httpGet(String urlStr) throws Exception {
        return Api.httpGet(urlStr, 10000, 10000);
    }
}

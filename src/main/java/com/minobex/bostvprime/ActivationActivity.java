/*
 * Lets the user enter an activation code, checks it with the panel on a background thread and,
 * when the answer is "active", stores the code and server list and opens HomeActivity with the
 * account details from the response. onCreate wires the views and shows the device ID that is sent
 * with the login. If a code is already saved in the "minobex" prefs, onCreate sends it again at
 * once. login disables the button while the request runs, and each failure path goes through fail,
 * which turns it back on. Saving "ac_code" switches Api.tail on, so later data and stream URLs
 * carry the device ID.
 */
package com.minobex.bostvprime;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivationActivity extends AppCompatActivity {

    private EditText codeInput;
    private TextView loginBtn, status;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);
        prefs = getSharedPreferences("minobex", MODE_PRIVATE);
        Notices.checkUpdateOnly(this);

        codeInput = findViewById(R.id.acCodeInput);
        loginBtn  = findViewById(R.id.acLoginBtn);
        status    = findViewById(R.id.acStatus);
        ((TextView) findViewById(R.id.acMac)).setText("Device ID: " + Api.deviceId(this));

        // The input takes focus in touch mode, while the button can be focused with a D-pad but
        // not in touch mode, so one tap on it triggers the click.
        codeInput.setFocusableInTouchMode(true);
        loginBtn.setFocusable(true);
        loginBtn.setFocusableInTouchMode(false);
        codeInput.requestFocus();

        // Auto login if a code is already saved
        String saved = prefs.getString("ac_code", null);
        // A code is saved only after an earlier login got through, and it is sent again so the
        // panel's current status decides whether the user gets in.
        if (saved != null) {
            codeInput.setText(saved);
            status.setText("Checking your code...");
            login(saved);
        }

        loginBtn.setOnClickListener(v -> {
            String code = codeInput.getText().toString().trim();
            // A blank or whitespace-only entry never reaches the network.
            if (code.isEmpty()) { Toast.makeText(this, "Enter your activation code", Toast.LENGTH_SHORT).show(); return; }
            login(code);
        });
    }

    private void login(String code) {
        // Keeping the button disabled stops repeated taps from starting parallel requests until
        // fail turns it back on or the screen finishes.
        loginBtn.setEnabled(false);
        loginBtn.setText("PLEASE WAIT...");
        status.setText("Connecting...");
        new Thread(() -> {
            try {
                String body = Api.activeCodeLogin(this, code);
                JSONObject o = new JSONObject(body);
                // A response with no status counts as "error", so any answer other than "active"
                // ends in fail.
                String st = o.optString("status", "error");

                if (!"active".equals(st)) {
                    String msg = o.optString("message", "");
                    // The three known statuses replace the panel's message. Any other status keeps
                    // the message, or falls back when it is blank: {"status":"banned"} with no
                    // message shows "Login failed".
                    if ("expired".equals(st)) msg = "This code has expired";
                    else if ("invalid".equals(st)) msg = "Invalid or expired code";
                    else if ("disabled".equals(st)) msg = "This code is not active";
                    if (msg.isEmpty()) msg = "Login failed";
                    fail(msg); return;
                }

                // When the response has no username, the code itself is passed on as the username.
                String username = o.optString("username", code);
                String password = o.optString("password", "");
                String expiry   = o.optString("expiry", "");
                String appname  = o.optString("appname", "");
                String welcome  = o.optString("welcome_msg", "");
                String waNumber = o.optString("wa_number", "");
                String waMessage = o.optString("wa_message", "");
                int    waDays   = o.optInt("wa_days", 3);

                String serverUrl = "";
                JSONArray servers = o.optJSONArray("servers");
                if (servers != null && servers.length() > 0) {
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < servers.length(); i++) {
                        String u = servers.optString(i, "");
                        if (u.length() > 0) list.add(u);
                    }
                    Api.saveServers(this, list);
                    Api.setServer(this, list.isEmpty() ? "" : list.get(0));
                    serverUrl = list.isEmpty() ? "" : list.get(0);
                }
                // An active code with no usable server stops here, and nothing has been saved to
                // prefs yet.
                if (serverUrl.isEmpty()) { fail("No server configured in panel"); return; }

                // The code is stored only after the server check passes. Api.isActiveCodeLogin and
                // Api.tail look for this key.
                prefs.edit().putString("ac_code", code)
                        .putString("ac_appname", appname).apply();

                // serverUrl is reassigned above, so the lambda needs this copy that is never
                // reassigned.
                String sUrl = serverUrl;
                runOnUiThread(() -> {
                    Intent i = new Intent(this, HomeActivity.class);
                    i.putExtra("username", username);
                    i.putExtra("password", password);
                    i.putExtra("server", sUrl);
                    i.putExtra("expiry", expiry);
                    i.putExtra("wa_number", waNumber);
                    i.putExtra("wa_message", waMessage);
                    i.putExtra("wa_days", waDays);
                    if (welcome.length() > 0) i.putExtra("welcome", welcome);
                    startActivity(i);
                    // Finishing removes the activation screen, so Back from HomeActivity does not
                    // return to it.
                    finish();
                });
            } catch (Exception e) {
                // Network errors, HTTP error statuses thrown by Api.httpGet and bodies that are
                // not JSON all end with this same message.
                fail("Connection failed. Check your internet.");
            }
        }).start();
    }

    /**
     * Called from the worker thread, so every view change is posted to the UI thread.
     */
    private void fail(String msg) {
        runOnUiThread(() -> {
            loginBtn.setEnabled(true);
            loginBtn.setText("LOGIN");
            status.setText(msg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        });
    }
}

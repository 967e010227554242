/*
 * Drives MainActivity and ActivationActivity through the panel flows: entering a registration
 * code, the pending screen with its MAC copy, Activate and Try Demo, and active-code login. Where
 * a saved state is needed, a test writes the minobex prefs through prefs before launching. Each
 * test then clicks views and waits for the resulting toast, dialog or started intent. panel.stop
 * makes the panel unreachable for the error paths.
 */
package com.minobex.bostvprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;

public class ActivationTest extends AppTestBase {

    private MainActivity main() {
        return launch(MainActivity.class, new Intent(app, MainActivity.class)).get();
    }

    private void prefs(String key, String value) {
        // commit writes synchronously, so the value is stored before the activity launched next
        // reads it.
        app.getSharedPreferences("minobex", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    @Test
    public void codeScreenRegistersTheCodeAndShowsPending() {
        MainActivity a = main();
        Button submit = a.findViewById(R.id.codeSubmitBtn);
        // Child 3 of the submit button's parent is the active-code login link, the same view that
        // activeCodeLoginShowsTheRefusal clicks.
        assertEquals("LOGIN WITH ACTIVE CODE", ((TextView) ((android.view.ViewGroup) submit.getParent()).getChildAt(3)).getText());
        submit.performClick();
        waitForToast("Enter code");

        ((EditText) a.findViewById(R.id.codeInput)).setText(" ab12 ");
        // Surrounding spaces and lower case are expected to go: " ab12 " must reach both the panel
        // and prefs as AB12.
        submit.performClick();
        waitFor("pending screen", () -> a.findViewById(R.id.macDisplay) != null);
        assertEquals("AB12", panel.codeOf(MAC));
        assertEquals("AB12", a.getSharedPreferences("minobex", Context.MODE_PRIVATE).getString("registration_code", null));
    }

    @Test
    public void codeWithThePanelOutOfReachStaysOnTheCodeScreen() {
        MainActivity a = main();
        // With the panel stopped the request fails, so the code screen must stay and no code may
        // be saved.
        panel.stop();
        ((EditText) a.findViewById(R.id.codeInput)).setText("AB12");
        a.findViewById(R.id.codeSubmitBtn).performClick();
        waitFor("error toast", () -> String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith("Error: "));
        assertNotNull(a.findViewById(R.id.codeInput));
        assertNull(a.getSharedPreferences("minobex", Context.MODE_PRIVATE).getString("registration_code", null));
    }

    @Test
    public void savedRegistrationGoesSilentlyToPending() {
        prefs("registration_code", "AB12");
        MainActivity a = main();
        waitFor("pending screen", () -> a.findViewById(R.id.macDisplay) != null);
        // The code input is gone because the pending screen replaced it.
        assertNull(a.findViewById(R.id.codeInput));
    }

    @Test
    public void pendingScreenCopiesTheMacAndActivateShowsTheRefusal() {
        prefs("registration_code", "AB12");
        MainActivity a = main();
        waitFor("pending screen", () -> a.findViewById(R.id.macDisplay) != null);
        assertEquals(MAC, text(a, R.id.macDisplay));

        a.findViewById(R.id.copyBtn).performClick();
        waitForToast("MAC copied!");
        ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(MAC, cb.getPrimaryClip().getItemAt(0).getText().toString());

        Button activate = a.findViewById(R.id.checkBtn);
        activate.performClick();
        // This is read right after the click, before any step runs the request, so the busy label
        // is still showing. After the refusal, the button is enabled again and reads ACTIVATE.
        assertEquals("Checking...", activate.getText().toString());
        waitForToast("Username/Password not added in panel");
        assertTrue(activate.isEnabled());
        assertEquals("ACTIVATE", activate.getText().toString());
    }

    @Test
    public void tryDemoShowsThePanelsRefusalWithWhatsApp() {
        prefs("registration_code", "AB12");
        MainActivity a = main();
        waitFor("pending screen", () -> a.findViewById(R.id.macDisplay) != null);
        // The demo button has no id, so it is found by its tag among the Activate button's
        // siblings.
        View demo = ((View) a.findViewById(R.id.checkBtn).getParent()).findViewWithTag("demo_btn");
        demo.performClick();
        AlertDialog d = waitForDialog();
        assertEquals("The free demo is over for this device. Ask us for a line.\n\nWhatsApp: +44 20 7946 0000", message(d));
        assertEquals("TRY DEMO", ((TextView) demo).getText().toString());
        button(d, AlertDialog.BUTTON_POSITIVE);
        Intent wa = started(a);
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        // Only the prefix is checked: the number's digits, followed by a text query.
        assertTrue(wa.getDataString().startsWith("https://wa.me/442079460000?text="));
    }

    @Test
    public void activeCodeLoginShowsTheRefusal() {
        MainActivity a = main();
        ((android.view.ViewGroup) a.findViewById(R.id.codeSubmitBtn).getParent()).getChildAt(3).performClick();
        // The click only records the started intent, so the test launches ActivationActivity
        // itself to go on.
        assertEquals(ActivationActivity.class.getName(), started(a).getComponent().getClassName());

        ActivationActivity ac = launch(ActivationActivity.class, new Intent(app, ActivationActivity.class)).get();
        assertEquals("Device ID: " + MAC, text(ac, R.id.acMac));
        ac.findViewById(R.id.acLoginBtn).performClick();
        waitForToast("Enter your activation code");

        ((EditText) ac.findViewById(R.id.acCodeInput)).setText("ZX99");
        ac.findViewById(R.id.acLoginBtn).performClick();
        waitForToast("Invalid or expired code");
        assertEquals("Invalid or expired code", text(ac, R.id.acStatus));
        assertTrue(ac.findViewById(R.id.acLoginBtn).isEnabled());
    }

    @Test
    public void savedActiveCodeOpensActivationWhichLogsInAgain() {
        prefs("ac_code", "ZX99");
        MainActivity a = main();
        assertEquals(ActivationActivity.class.getName(), started(a).getComponent().getClassName());
        // A saved ac_code makes MainActivity start ActivationActivity and finish itself.
        assertTrue(a.isFinishing());

        // With the panel stopped, the login that ActivationActivity starts on its own from the
        // saved ZX99 fails with the connection message.
        panel.stop();
        ActivationActivity ac = launch(ActivationActivity.class, new Intent(app, ActivationActivity.class)).get();
        assertEquals("ZX99", ((EditText) ac.findViewById(R.id.acCodeInput)).getText().toString());
        waitForToast("Connection failed. Check your internet.");
        assertEquals("Connection failed. Check your internet.", text(ac, R.id.acStatus));
    }
}

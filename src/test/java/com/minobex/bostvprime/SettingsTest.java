/*
 * Tests for SettingsActivity. Each row opens a dialog or flips a preference, and the tests check
 * the result through Prefs, Cache, Watched, shared preferences or the intent started. Update
 * checks and the offer are driven by the panel server's "offer" JSON, which tests edit before
 * launching the screens that read it. waitForDialog() takes the newest dialog, so chained PIN
 * prompts are answered in the order they appear. settle() lets background work run before a test
 * asserts that something did not appear.
 */
package com.minobex.bostvprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class SettingsTest extends AppTestBase {

    private SettingsActivity settings() {
        // The expiry extra is shown as given in tvExpiry.
        return launch(SettingsActivity.class, account(SettingsActivity.class).putExtra("expiry", "01 Jan 2027")).get();
    }

    /**
     * Clicks the row with this id and returns the dialog it opens.
     */
    private static AlertDialog row(Activity a, int id) {
        a.findViewById(id).performClick();
        return waitForDialog();
    }

    /**
     * Types into the current dialog's field and confirms; called once per prompt, in sequence.
     */
    private static void pin(Activity a, String pin) {
        AlertDialog d = waitForDialog();
        edit(d).setText(pin);
        button(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** Lets the app's threads and the main looper run for a while. */
    private static void settle() {
        // Spins for 1.5 s of real time while waitFor keeps the looper running. An assertion that
        // something is absent is only as strong as this wait.
        long end = System.currentTimeMillis() + 1500;
        waitFor("time", () -> System.currentTimeMillis() > end);
    }

    @Test
    public void showsTheAccountAndCopiesTheMac() {
        SettingsActivity s = settings();
        assertEquals("demo", text(s, R.id.tvUser));
        assertEquals("01 Jan 2027", text(s, R.id.tvExpiry));
        assertEquals(MAC, text(s, R.id.tvMac));
        assertEquals("Bos TV Prime  •  v1.9", text(s, R.id.tvVersion));
        // Tapping the account row copies the MAC to the clipboard and shows a toast.
        s.findViewById(R.id.rowAccount).performClick();
        waitForToast("MAC copied");
        ClipboardManager cb = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(MAC, cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void rowsChangeTheSettingsThatThePlayersUse() {
        SettingsActivity s = settings();
        // The buffer value starts at Auto with a detail in parentheses.
        assertTrue(text(s, R.id.tvBufferValue).startsWith("Auto  ("));
        // Index 1 picks each row's second option: ExoPlayer, the 800 ms Low buffer, the second
        // language and Fill.
        pick(row(s, R.id.rowPlayer), 1);
        assertEquals("ExoPlayer ›", text(s, R.id.tvPlayerValue));
        assertEquals("exo", Prefs.player(app));
        // The autoplay row toggles directly, without a dialog.
        s.findViewById(R.id.rowAutoplay).performClick();
        assertEquals("OFF", text(s, R.id.tvAutoplayValue));
        assertFalse(Prefs.autoPlay(app));
        pick(row(s, R.id.rowBuffer), 1);
        assertEquals("Low  •  fast internet ›", text(s, R.id.tvBufferValue));
        assertEquals(800, Prefs.bufferMs(app));
        pick(row(s, R.id.rowLanguage), 1);
        assertEquals("हिंदी ›", text(s, R.id.tvLangValue));
        pick(row(s, R.id.rowAspect), 1);
        assertEquals("Fill ›", text(s, R.id.tvAspectValue));

        PlayerActivity p = launch(PlayerActivity.class, new Intent(app, PlayerActivity.class)
                .putExtra("url", iptv.url() + "/movie/demo/demo/1001.mp4")).get();
        // A newly launched player reads the aspect preference, so Fill maps to RESIZE_MODE_FILL.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, ((PlayerView) p.findViewById(R.id.playerView)).getResizeMode());
    }

    @Test
    public void parentalLockSetsChangesAndTurnsOffThePin() {
        SettingsActivity s = settings();
        // With no PIN yet, the parental row asks for a new one straight away; three digits are
        // rejected and nothing is stored.
        s.findViewById(R.id.rowParental).performClick();
        pin(s, "123");
        waitForToast("PIN must be 4 digits");
        assertFalse(Prefs.hasPin(app));
        s.findViewById(R.id.rowParental).performClick();
        pin(s, "1234");
        waitForToast("Parental lock on");
        assertEquals("On ›", text(s, R.id.tvParentalValue));

        // Once a PIN exists, the row offers choices: 0 changes it, asking for the current PIN and
        // then a new one, and 1 turns the lock off after the PIN is checked.
        pick(row(s, R.id.rowParental), 0);
        pin(s, "0000");
        waitForToast("Wrong PIN");
        pick(row(s, R.id.rowParental), 0);
        pin(s, "1234");
        pin(s, "5678");
        waitForToast("PIN changed");
        assertEquals("5678", Prefs.pin(app));
        pick(row(s, R.id.rowParental), 0);
        pin(s, "5678");
        // An empty new PIN is rejected, and the old one is kept.
        pin(s, "");
        waitForToast("PIN must be 4 digits");
        assertEquals("5678", Prefs.pin(app));

        pick(row(s, R.id.rowParental), 1);
        pin(s, "1234");
        waitForToast("Wrong PIN");
        pick(row(s, R.id.rowParental), 1);
        pin(s, "5678");
        waitForToast("Parental lock off");
        assertEquals("Off ›", text(s, R.id.tvParentalValue));
    }

    @Test
    public void clearsTheCacheAndTheWatchHistory() {
        // Seeds the cache, Watched and a resume entry so both clear actions have data to remove.
        Cache.put(app, "http://list", "[{}]");
        Watched.put(app, "Fast Road", "http://x/movie/a/b/1.mp4", "", 60_000, 600_000);
        app.getSharedPreferences("minobex_resume", Context.MODE_PRIVATE).edit().putLong("r_1", 60_000).commit();
        SettingsActivity s = settings();
        button(row(s, R.id.rowClearCache), AlertDialog.BUTTON_POSITIVE);
        assertNull(Cache.get(app, "http://list"));
        // Clearing the history also empties the minobex_resume prefs.
        button(row(s, R.id.rowClearHistory), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Watched.all(app).length());
        assertTrue(app.getSharedPreferences("minobex_resume", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void checkForUpdateComparesVersions() throws Exception {
        panel.data.getJSONObject("offer").remove("offer_id");
        SettingsActivity s = settings();
        s.findViewById(R.id.rowUpdate).performClick();
        // With no update_version set yet, the check reports the current v1.9 as the latest.
        waitForToast("You are on the latest version (v1.9)");

        // "1.10" counts as newer than "1.9", so versions are compared part by part as numbers.
        panel.data.getJSONObject("offer").put("update_version", "1.10");
        s.findViewById(R.id.rowUpdate).performClick();
        AlertDialog d = waitForDialog();
        assertEquals("A new version is available.", message(d));
        // A second check while the dialog is still open must not open another one, so the latest
        // dialog is still d.
        Notices.check(s, false);
        settle();
        assertSame(d, ShadowDialog.getLatestDialog());
        // Confirming opens the apk link with ACTION_VIEW.
        button(d, AlertDialog.BUTTON_POSITIVE);
        Intent i = started(s);
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://panel.example/panel/app.apk", i.getDataString());
    }

    @Test
    public void anUpdateDialogLeftOnADestroyedScreenLetsTheNextCheckShowItsOwn() throws Exception {
        panel.data.getJSONObject("offer").remove("offer_id");
        panel.data.getJSONObject("offer").put("update_version", "2.0.1");
        Intent i = new Intent(app, PlayerActivity.class).putExtra("url", iptv.url() + "/movie/demo/demo/1001.mp4");
        ActivityController<PlayerActivity> p = launch(PlayerActivity.class, i);
        // The player screen runs its own update check. Destroying it leaves this dialog behind.
        AlertDialog left = waitForDialog();
        p.pause().stop().destroy();
        settings().findViewById(R.id.rowUpdate).performClick();
        // The settings check must show a new dialog rather than treat the one left behind as
        // already showing.
        waitFor("a new update dialog", () -> ShadowDialog.getLatestDialog() != left && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("A new version is available.", message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void reRegisterStartsAgainAtTheCodeScreen() {
        // The registration code is stored under "minobex" preferences.
        app.getSharedPreferences("minobex", Context.MODE_PRIVATE).edit().putString("registration_code", "AB12").commit();
        SettingsActivity s = settings();
        // Re-registering removes the code, starts MainActivity and finishes the settings screen.
        button(row(s, R.id.rowReregister), AlertDialog.BUTTON_POSITIVE);
        assertNull(app.getSharedPreferences("minobex", Context.MODE_PRIVATE).getString("registration_code", null));
        assertEquals(MainActivity.class.getName(), started(s).getComponent().getClassName());
        assertTrue(s.isFinishing());
    }

    private static View offer(Activity a) {
        ArrayList<View> found = new ArrayList<>();
        // Finds the offer by its text anywhere in the window and returns null once it is gone.
        a.getWindow().getDecorView().findViewsWithText(found, "Winter offer", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void offerShowsOnceOverThePlayer() {
        Intent i = new Intent(app, PlayerActivity.class).putExtra("url", iptv.url() + "/movie/demo/demo/1001.mp4");
        PlayerActivity p = launch(PlayerActivity.class, i).get();
        waitFor("offer", () -> offer(p) != null);
        // The tap target is the text's grandparent, and clicking it removes the offer.
        View cover = (View) offer(p).getParent().getParent();
        cover.performClick();
        assertNull(offer(p));

        // A second launch of the player shows no offer, because the offer appears only once.
        PlayerActivity again = launch(PlayerActivity.class, i).get();
        settle();
        assertNull(offer(again));
    }

    @Test
    public void startShowsANewerUpdateUnlessUpdatesAreOff() throws Exception {
        panel.data.getJSONObject("offer").put("update_version", "2.0");
        // Starting MainActivity runs the update check by itself.
        launch(MainActivity.class, new Intent(app, MainActivity.class));
        AlertDialog d = waitForDialog();
        assertEquals("A new version is available.", message(d));
        d.dismiss();

        // With update_on "0", launching ActivationActivity opens no new dialog.
        panel.data.getJSONObject("offer").put("update_on", "0");
        launch(ActivationActivity.class, new Intent(app, ActivationActivity.class));
        settle();
        assertSame(d, ShadowDialog.getLatestDialog());
    }
}

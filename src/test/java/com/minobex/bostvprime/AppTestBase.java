/*
 * Shared Robolectric base. Before each test it sets ANDROID_ID and creates a PanelStandIn and an
 * IptvStandIn; after each test it tears down every activity made through launch and stops both.
 * Tests run the app's asynchronous work by polling with waitFor. waitFor steps the main looper in
 * small time slices and sleeps so background threads can progress. The toast, dialog, button and
 * pick helpers all go through waitFor or step, and the remaining helpers read text out of views,
 * dialogs and started intents.
 */
package com.minobex.bostvprime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.IptvStandIn;
import stubs.PanelStandIn;

/** Runs the panel and IPTV server stand-ins around each test, on a device with an ANDROID_ID. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Tests expect the app to show this MAC for the ANDROID_ID set in startStandIns.
     */
    static final String MAC = "A1:B2:C3:D4:E5:F6";
    protected PanelStandIn panel;
    protected IptvStandIn iptv;
    protected Context app;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6789a");
        panel = new PanelStandIn();
        iptv = new IptvStandIn(0);
    }

    private final java.util.List<ActivityController<?>> started = new java.util.ArrayList<>();

    @After
    public void stopStandIns() {
        for (ActivityController<?> c : started) {
            // Runtime errors from one controller are ignored, so the other controllers, and the
            // stopping of panel and iptv, still run.
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        panel.stop();
        iptv.stop();
    }

    /** Starts an activity as the system would; it is destroyed after the test. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        started.add(c);
        // The player is not made visible, as that idles the looper (see waitFor).
        return cls == PlayerActivity.class ? c.create().start().postCreate(null).resume() : c.setup();
    }

    /** An intent for cls with the stand-in's account, as Home hands it on. */
    protected Intent account(Class<?> cls) {
        // expiry is not set here; tests that need it add it.
        return new Intent(app, cls).putExtra("username", "demo").putExtra("password", "demo")
                .putExtra("server", iptv.url());
    }

    /**
     * Lets the main looper and the app's threads run until the condition holds. The looper runs a
     * bounded number of tasks per step: the player's loading rings restart themselves for as long
     * as it buffers, so idling the looper until it is empty could go on for good.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A 20 s wall-clock limit, checked before each step; a condition that already holds
        // returns at once.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            step();
        }
    }

    /** Runs the main looper's tasks of the next 20 ms, at most 200 of them, and lets threads run. */
    protected static void step() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long until = SystemClock.uptimeMillis() + 20;
        for (int n = 0; n < 200; n++) {
            long next = main.getNextScheduledTaskTime().toMillis();
            // A zero time is taken as an empty queue; tasks due after the 20 ms window wait for a
            // later step.
            if (next == 0 || next > until) break;
            main.runOneTask();
        }
        // When the queue ran dry early, the clock jumps to the window's end so that delayed tasks
        // come due in later steps; the sleep gives background threads time to work.
        if (SystemClock.uptimeMillis() < until) SystemClock.setCurrentTimeMillis(until);
        try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    protected static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static AlertDialog waitForDialog() {
        // The dialog must be showing, not just created, and it must be an AppCompat AlertDialog
        // for the cast.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** The text field that a dialog holds. */
    protected static android.widget.EditText edit(Dialog d) {
        return edit(d.getWindow().getDecorView());
    }

    /**
     * Depth-first in child order; the first EditText found is returned, or null when there is
     * none.
     */
    private static android.widget.EditText edit(View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.EditText e = edit(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    protected static void pick(AlertDialog d, int item) {
        ListView list = d.getListView();
        // Clicks the row at item without a row view, then steps once so that work the click posted
        // can run.
        list.performItemClick(null, item, item);
        step();
    }

    protected static void button(AlertDialog d, int which) {
        d.getButton(which).performClick();
        step();
    }

    protected static Intent started(Activity a) {
        // Each call takes the next recorded intent off the queue, so tests read one per click, in
        // order.
        return shadowOf(a).getNextStartedActivity();
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of a RecyclerView's or other group's rows, each row's texts joined. */
    protected static String rowText(View row) {
        if (row instanceof TextView) return ((TextView) row).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (row instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) sb.append(rowText(((ViewGroup) row).getChildAt(i))).append(' ');
        }
        // Each text is followed by a space and the end is trimmed; a row without texts gives an
        // empty string.
        return sb.toString().trim();
    }
}

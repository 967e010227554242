/*
 * Runs the app's launcher activity as a device would and prints its visible texts; nothing is
 * asserted. It finds the launcher class through the package's launch intent and sets up the
 * activity. It then lets the looper and threads run for about two seconds and walks the window's
 * view tree.
 */
package com.minobex.bostvprime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import stubs.IptvStandIn;
import stubs.PanelStandIn;

/** The start: runs the stand-ins, launches the launcher activity as a device would, prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        PanelStandIn panel = new PanelStandIn();
        IptvStandIn iptv = new IptvStandIn(0);
        Context app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f6789a");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // Twenty rounds, each a 100 ms sleep for threads plus 100 ms of main-looper time.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        System.out.println("== " + cls.getSimpleName() + " (IPTV server stand-in at " + iptv.url() + ")");
        print(activity.getWindow().getDecorView());
        iptv.stop();
        panel.stop();
    }

    private static void print(View v) {
        // Hidden and gone views are skipped along with their subtrees.
        if (v.getVisibility() != View.VISIBLE) return;
        // An empty EditText prints its hint in brackets, a button prints its text in brackets, and
        // any other non-empty TextView prints plain. Any other view prints nothing unless it is a
        // ViewGroup, whose children are walked.
        if (v instanceof EditText && ((EditText) v).getText().length() == 0) {
            System.out.println("[ " + ((EditText) v).getHint() + " ]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(v instanceof android.widget.Button ? "[" + ((TextView) v).getText() + "]"
                    : ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}

/*
 * Launches HomeActivity with the account extras and a renewal contact. It checks the expiry
 * header, the welcome banner, that each button forwards the account, and that the renewal dialog
 * shows only inside the wa_days window. inDays formats a date the way Home parses expiry, so the
 * window is tested against the current clock.
 */
package com.minobex.bostvprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeTest extends AppTestBase {

    private HomeActivity home(String expiry, int waDays) {
        Intent i = account(HomeActivity.class).putExtra("expiry", expiry)
                .putExtra("wa_number", "+1 555 0100").putExtra("wa_message", "Your line ends soon.")
                .putExtra("wa_days", waDays);
        return launch(HomeActivity.class, i).get();
    }

    private static String inDays(int days) {
        // Formats now plus days in the same English dd MMM yyyy pattern that Home parses; for
        // example, 2 days ahead falls inside a 3-day window.
        return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() + days * 86_400_000L));
    }

    @Test
    public void buttonsOpenEachScreenWithTheAccount() {
        HomeActivity h = home(inDays(30), 3);
        assertEquals("Expires: " + inDays(30), text(h, R.id.expiryText));
        assertEquals(View.GONE, h.findViewById(R.id.welcomeBanner).getVisibility());
        int[] ids = {R.id.btnLive, R.id.btnMovies, R.id.btnSeries, R.id.btnSettings};
        Class<?>[] screens = {LiveActivity.class, MoviesActivity.class, SeriesActivity.class, SettingsActivity.class};
        for (int k = 0; k < ids.length; k++) {
            h.findViewById(ids[k]).performClick();
            // started is read once per click, so each intent checked is the one that button
            // started.
            Intent i = started(h);
            assertEquals(screens[k].getName(), i.getComponent().getClassName());
            assertEquals("demo", i.getStringExtra("username"));
            assertEquals("demo", i.getStringExtra("password"));
            assertEquals(iptv.url(), i.getStringExtra("server"));
            assertEquals(inDays(30), i.getStringExtra("expiry"));
        }
    }

    @Test
    public void welcomeShowsWhenOneCame() {
        Intent i = account(HomeActivity.class).putExtra("welcome", "Welcome back!");
        HomeActivity h = launch(HomeActivity.class, i).get();
        assertEquals(View.VISIBLE, h.findViewById(R.id.welcomeBanner).getVisibility());
        assertEquals("Welcome back!", text(h, R.id.welcomeBanner));
    }

    @Test
    public void renewalReminderShowsWithinWaDaysOnly() {
        // Ten days out is past the 3-day window, and a non-date fails to parse, so neither launch
        // may show a dialog.
        home(inDays(10), 3);
        home("not a date", 3);
        assertNull(ShadowDialog.getLatestDialog());

        HomeActivity h = home(inDays(2), 3);
        AlertDialog d = waitForDialog();
        assertEquals("Your line ends soon.", message(d));
        button(d, AlertDialog.BUTTON_POSITIVE);
        Intent wa = started(h);
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        // The spaces and plus sign are stripped from the WhatsApp number to form the link.
        assertEquals("https://wa.me/15550100", wa.getDataString());
    }
}

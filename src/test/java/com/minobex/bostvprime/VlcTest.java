/*
 * Checks that the VLC player screen plays and titles the stream it is given, both from url and
 * title lists with a start index and from a single url and title, and that next and previous step
 * through the list with wrap-around.
 */
package com.minobex.bostvprime;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.videolan.libvlc.MediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;

public class VlcTest extends AppTestBase {

    /**
     * Reads the activity's private player by reflection and returns the URI of its current media;
     * any failure there, including no media yet, becomes an AssertionError so the test fails.
     */
    private static String playing(VlcPlayerActivity a) {
        try {
            java.lang.reflect.Field f = VlcPlayerActivity.class.getDeclaredField("player");
            f.setAccessible(true);
            return ((MediaPlayer) f.get(a)).getMedia().getUri().toString();
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Urls and titles are parallel lists of three, and index picks the start, so open(1) begins on
     * 102.ts, City News.
     */
    private VlcPlayerActivity open(int index) {
        String base = iptv.url() + "/live/demo/demo/";
        Intent i = new Intent(app, VlcPlayerActivity.class)
                .putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList(base + "101.ts", base + "102.ts", base + "103.ts")))
                .putStringArrayListExtra("titles", new ArrayList<>(Arrays.asList("World News", "City News", "Business Today")))
                .putExtra("index", index);
        return launch(VlcPlayerActivity.class, i).get();
    }

    @Test
    public void openingAChannelPlaysItsUrl() {
        VlcPlayerActivity a = open(1);
        assertEquals(iptv.url() + "/live/demo/demo/102.ts", playing(a));
        assertEquals("City News", text(a, R.id.playerTitle));

        Intent single = new Intent(app, VlcPlayerActivity.class).putExtra("url", iptv.url() + "/live/demo/demo/201.ts")
                .putExtra("title", "Football One");
        VlcPlayerActivity b = launch(VlcPlayerActivity.class, single).get();
        assertEquals(iptv.url() + "/live/demo/demo/201.ts", playing(b));
        assertEquals("Football One", text(b, R.id.playerTitle));
    }

    @Test
    public void nextAndPreviousSwitchAndWrap() {
        // From the last channel, next should wrap to 101.ts, previous should wrap back to 103.ts,
        // and a second previous should reach City News.
        VlcPlayerActivity a = open(2);
        a.findViewById(R.id.btnNext).performClick();
        assertEquals(iptv.url() + "/live/demo/demo/101.ts", playing(a));
        assertEquals("World News", text(a, R.id.playerTitle));
        a.findViewById(R.id.btnPrev).performClick();
        assertEquals(iptv.url() + "/live/demo/demo/103.ts", playing(a));
        a.findViewById(R.id.btnPrev).performClick();
        assertEquals("City News", text(a, R.id.playerTitle));
    }
}

/*
 * Tests for PlayerActivity. exo() reaches the activity's ExoPlayer by reflection on its private
 * player field, so tests can drive and observe playback directly. Media comes from the iptv
 * server; ready() and pauseAt() wait on the player's state because loading and seeking are
 * asynchronous. Launch extras choose a single item (url, title) or a list (urls, titles,
 * series_id). Prefs and Api's saved servers are set beforehand to steer autoplay and failover.
 * ActivityController runs the pause, stop and destroy steps so tests can check what the player
 * saves or resets at each one.
 */
package com.minobex.bostvprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

public class PlayerTest extends AppTestBase {

    static ExoPlayer exo(PlayerActivity a) {
        try {
            // If the field named player is renamed or changes type, every test here fails with an
            // AssertionError.
            java.lang.reflect.Field f = PlayerActivity.class.getDeclaredField("player");
            f.setAccessible(true);
            return (ExoPlayer) f.get(a);
        } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Builds the .mp4 movie stream URL for an id on the iptv server.
     */
    private String movie(String id) { return iptv.url() + "/movie/demo/demo/" + id + ".mp4"; }

    private ActivityController<PlayerActivity> play(Intent i) {
        return launch(PlayerActivity.class, i);
    }

    private PlayerActivity playList(String seriesId, String... urls) {
        ArrayList<String> titles = new ArrayList<>();
        // Titles are "Item 0", "Item 1" and so on, so playerTitle shows which list entry is
        // playing.
        for (int k = 0; k < urls.length; k++) titles.add("Item " + k);
        // seriesId may be null, as in the failover and skip tests.
        Intent i = new Intent(app, PlayerActivity.class).putExtra("series_id", seriesId)
                .putStringArrayListExtra("urls", new ArrayList<>(Arrays.asList(urls)))
                .putStringArrayListExtra("titles", titles);
        return play(i).get();
    }

    private static void ready(ExoPlayer p) {
        // The wait also accepts ENDED, so it cannot hang when the item has already played to its
        // end.
        waitFor("loaded", () -> p.getPlaybackState() == Player.STATE_READY || p.getPlaybackState() == Player.STATE_ENDED);
    }

    /** Pauses at a place; the stand-in's WAV is 3 minutes long. */
    private static void pauseAt(ExoPlayer p, long ms) {
        // Pausing first keeps the position at exactly ms once the seek settles; the wait then
        // requires both READY and that exact position.
        p.pause();
        p.seekTo(ms);
        waitFor("seek", () -> p.getPlaybackState() == Player.STATE_READY && p.getCurrentPosition() == ms);
    }

    @Test
    public void playsTheUrlWithItsTitleAndLoadingRings() {
        Intent i = new Intent(app, PlayerActivity.class).putExtra("url", movie("1001")).putExtra("title", "Fast Road");
        PlayerActivity a = play(i).get();
        assertEquals("Fast Road", text(a, R.id.playerTitle));
        ExoPlayer p = exo(a);
        ready(p);
        java.util.List<Integer> rings = new ArrayList<>();
        // The listener is added only after the first ready state, so it records just the buffering
        // caused by the seek to 10_000. At each BUFFERING it stores the loading view's visibility.
        p.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_BUFFERING) rings.add(a.findViewById(R.id.loading).getVisibility());
            }
        });
        pauseAt(p, 10_000);
        // There is exactly one buffering phase, the rings are visible during it, and they are
        // hidden again once the player is ready.
        assertEquals(Arrays.asList(View.VISIBLE), rings);
        assertEquals(View.GONE, a.findViewById(R.id.loading).getVisibility());
        p.play();
        waitFor("playing", p::isPlaying);
        // 180_000 ms is the media's three-minute duration.
        assertEquals(180_000, p.getDuration());
    }

    @Test
    public void detailsComeFromVodAndSeriesInfo() {
        Intent i = new Intent(app, PlayerActivity.class).putExtra("url", movie("1001")).putExtra("title", "Fast Road");
        PlayerActivity a = play(i).get();
        waitFor("details", () -> text(a, R.id.dPlot).length() > 0);
        assertEquals("Fast Road", text(a, R.id.dName));
        // The meta line joins the release date, the rating and the 01:45:00 duration with bullets.
        assertEquals("2020-05-01   •   ★ 7.1   •   01:45:00", text(a, R.id.dMeta));
        assertEquals("Genre: Action", text(a, R.id.dGenre));
        assertEquals("Director: Sam Ford\nCast: Ann Lee, Tom Bright", text(a, R.id.dCast));
        assertEquals("Two drivers race across the desert.", text(a, R.id.dPlot));

        // With series_id 3001, the details come from series info and show the series name and plot
        // rather than the episode's.
        PlayerActivity e = playList("3001", iptv.url() + "/series/demo/demo/5001.mp4");
        waitFor("series details", () -> text(e, R.id.dPlot).length() > 0);
        assertEquals("Office Days", text(e, R.id.dName));
        assertEquals("Life at a small office.", text(e, R.id.dPlot));
        assertEquals("Genre: Comedy", text(e, R.id.dGenre));
    }

    @Test
    public void controlsPlaySeekAspectAudioFullAndTap() {
        PlayerActivity a = play(new Intent(app, PlayerActivity.class).putExtra("url", movie("1001"))).get();
        ExoPlayer p = exo(a);
        pauseAt(p, 60_000);
        // btnPlayPause toggles playWhenReady: the first click plays and the second pauses.
        a.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(p.getPlayWhenReady());
        waitFor("playing", p::isPlaying);
        a.findViewById(R.id.btnPlayPause).performClick();
        assertFalse(p.getPlayWhenReady());

        pauseAt(p, 60_000);
        // Each seek button moves 10_000 ms, so 60_000 goes to 70_000 and back; the media
        // fast-forward key does the same.
        a.findViewById(R.id.btnSeekFwd).performClick();
        assertEquals(70_000, p.getCurrentPosition());
        a.findViewById(R.id.btnSeekBack).performClick();
        assertEquals(60_000, p.getCurrentPosition());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
        assertEquals(70_000, p.getCurrentPosition());

        View bar = a.findViewById(R.id.controlBar);
        // Tapping tapCatch hides the bar. D-pad left both seeks back 10 s and shows the bar again,
        // which then hides itself after a delay, hence the wait.
        a.findViewById(R.id.tapCatch).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(60_000, p.getCurrentPosition());
        assertEquals(View.VISIBLE, bar.getVisibility());
        waitFor("the bar to hide", () -> bar.getVisibility() == View.GONE);

        // The aspect button cycles Fill, Zoom, Fit from the default mode, with a toast for each.
        a.findViewById(R.id.btnAspect).performClick();
        waitForToast("Fill");
        a.findViewById(R.id.btnAspect).performClick();
        waitForToast("Zoom");
        a.findViewById(R.id.btnAspect).performClick();
        waitForToast("Fit");
        // The media has a single audio track, so the audio button only reports that.
        a.findViewById(R.id.btnAudio).performClick();
        waitForToast("Single audio track");
        a.findViewById(R.id.btnFull).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
    }

    @Test
    public void resumesAMovieAndFeedsContinueWatching() {
        String url = movie("1002");
        Intent i = new Intent(app, PlayerActivity.class).putExtra("url", url).putExtra("title", "Iron Harbour");
        ActivityController<PlayerActivity> c = play(i);
        // Destroying the screen while paused at 75_000 stores the URL and position as the first
        // Watched entry.
        pauseAt(exo(c.get()), 75_000);
        c.pause().stop().destroy();
        assertEquals(url, Watched.all(app).optJSONObject(0).optString("url"));
        assertEquals(75_000, Watched.all(app).optJSONObject(0).optLong("pos"));

        ActivityController<PlayerActivity> again = play(i);
        // Relaunching the same intent resumes from the saved 75_000 ms, shown in the toast as
        // 01:15.
        waitForToast("Resuming from 01:15");
        ExoPlayer p = exo(again.get());
        // Pausing at 175_000 of 180_000 counts as finished: the Watched entry is dropped and the
        // minobex_resume prefs are emptied.
        pauseAt(p, 175_000);
        again.pause();
        assertEquals(0, Watched.all(app).length());
        assertEquals(0, app.getSharedPreferences("minobex_resume", Context.MODE_PRIVATE).getAll().size());

        // Streams under /live/ are never recorded in Watched.
        ActivityController<PlayerActivity> live = play(new Intent(app, PlayerActivity.class)
                .putExtra("url", iptv.url() + "/live/demo/demo/101.ts"));
        pauseAt(exo(live.get()), 75_000);
        live.pause();
        assertEquals(0, Watched.all(app).length());
    }

    @Test
    public void autoNextPlaysTheNextEpisodeOnlyWhenOn() {
        String e1 = iptv.url() + "/series/demo/demo/5001.mp4", e2 = iptv.url() + "/series/demo/demo/5002.mp4";
        PlayerActivity a = playList("3001", e1, e2);
        ExoPlayer p = exo(a);
        ready(p);
        // 178_000 is 2 s before the end. With autoplay on, reaching the end moves on to Item 1 and
        // shows a toast.
        p.seekTo(178_000);
        waitFor("next episode", () -> text(a, R.id.playerTitle).equals("Item 1"));
        waitForToast("Next episode...");

        // With autoplay off, the same list plays to ENDED and stays on Item 0.
        Prefs.setAutoPlay(app, false);
        PlayerActivity b = playList("3001", e1, e2);
        ExoPlayer q = exo(b);
        ready(q);
        q.seekTo(178_000);
        waitFor("end", () -> q.getPlaybackState() == Player.STATE_ENDED);
        assertEquals("Item 0", text(b, R.id.playerTitle));
    }

    @Test
    public void failoverMovesToTheNextSavedServer() throws Exception {
        String dead;
        // Closing the socket at once leaves a port with nothing listening, so connections to it
        // are refused.
        try (ServerSocket s = new ServerSocket(0)) { dead = "http://127.0.0.1:" + s.getLocalPort(); }
        // Both servers are saved with the dead one active. Playback must move to the iptv server,
        // update Api.server and rewrite the media URL to the new host.
        Api.saveServers(app, Arrays.asList(dead, iptv.url()));
        Api.setServer(app, dead);
        PlayerActivity a = playList(null, dead + "/movie/demo/demo/1001.mp4");
        ExoPlayer p = exo(a);
        waitForToast("Please wait...");
        ready(p);
        assertEquals(iptv.url(), Api.server(app));
        assertEquals(iptv.url() + "/movie/demo/demo/1001.mp4",
                p.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void returningToThePlayerPlaysAgain() {
        ActivityController<PlayerActivity> c = play(new Intent(app, PlayerActivity.class).putExtra("url", movie("1001")));
        ready(exo(c.get()));
        // After a full stop-and-restart round trip, the play button must still start playback, and
        // the time label must follow a seek to 60_000 as 01:00.
        c.pause().stop().restart().start().resume();
        c.get().findViewById(R.id.btnPlayPause).performClick();
        waitFor("playing", () -> exo(c.get()).isPlaying());
        pauseAt(exo(c.get()), 60_000);
        waitFor("progress", () -> text(c.get(), R.id.timeCurrent).equals("01:00"));
    }

    @Test
    public void leavingWhileBufferingEndsTheLoadingRings() throws Exception {
        // This socket listens but never answers, so the player stays buffering; stopping the
        // activity must still hide the rings.
        try (ServerSocket silent = new ServerSocket(0)) {
            ActivityController<PlayerActivity> c = play(new Intent(app, PlayerActivity.class)
                    .putExtra("url", "http://127.0.0.1:" + silent.getLocalPort() + "/movie/demo/demo/1001.mp4"));
            View loading = c.get().findViewById(R.id.loading);
            waitFor("the loading rings", () -> loading.getVisibility() == View.VISIBLE);
            c.pause().stop();
            assertEquals(View.GONE, loading.getVisibility());
        }
    }

    @Test
    public void withOneServerAListSkipsAndASingleItemGivesUp() {
        // Id 9999 does not exist on the server. With one saved server, a failing list item is
        // skipped for the next one, while a single failing item ends with a give-up toast.
        PlayerActivity a = playList(null, movie("9999"), movie("1001"));
        waitForToast("Not available, skipping...");
        waitFor("second item", () -> text(a, R.id.playerTitle).equals("Item 1"));
        ready(exo(a));

        playList(null, movie("9999"));
        waitForToast("This title could not be played");
    }
}

/*
 * Robolectric tests for the live TV screens. LiveActivity lists categories, and ChannelsActivity
 * lists the channels of one category; clicks lead to intents that the tests read back through
 * started(). Each test launches a screen with the account extras from AppTestBase, waits for the
 * adapter to reach an exact count, and then lays out the list so its rows exist as children that
 * can be read or clicked. Before launching, a test changes the iptv server's data or running
 * state, or the app's PIN, player, favourites and cache, to steer which branch each screen takes.
 */
package com.minobex.bostvprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;

public class LiveTest extends AppTestBase {

    private LiveActivity live() {
        // Returns the running LiveActivity, launched with the intent that account() builds.
        return launch(LiveActivity.class, account(LiveActivity.class)).get();
    }

    private ChannelsActivity channels(String categoryId) {
        // The category_id extra picks which category's channels load; FAV_ID selects the stored
        // favourites instead.
        Intent i = account(ChannelsActivity.class).putExtra("category_id", categoryId);
        return launch(ChannelsActivity.class, i).get();
    }

    private static RecyclerView list(android.app.Activity a, int id, int rows) {
        RecyclerView rv = a.findViewById(id);
        // The wait is for the exact count, so a list that is still filling, or that holds extra
        // rows, keeps the wait from passing.
        waitFor(rows + " rows", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows);
        // Until it is measured and laid out, the RecyclerView has no child views, and getChildAt
        // would return null. The tall 1080x4000 box lets every expected row bind at once.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    @Test
    public void categoriesListFavouritesFirstAndOpenChannels() {
        LiveActivity a = live();
        RecyclerView rv = list(a, R.id.categoriesRv, 4);
        // The Favourites row sits at index 0, ahead of the server's categories, so Sports ends up
        // at index 2.
        assertEquals("📺 ★  Favourites ›", rowText(rv.getChildAt(0)));
        assertEquals("📺 Sports ›", rowText(rv.getChildAt(2)));
        // Clicking a category opens ChannelsActivity and carries both the category id "2" and the
        // account username forward.
        rv.getChildAt(2).performClick();
        Intent i = started(a);
        assertEquals(ChannelsActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("2", i.getStringExtra("category_id"));
        assertEquals("demo", i.getStringExtra("username"));
    }

    @Test
    public void adultCategoryAsksForThePin() {
        // With a PIN set, the category at index 3 is guarded by a PIN prompt.
        Prefs.setPin(app, "1234");
        LiveActivity a = live();
        RecyclerView rv = list(a, R.id.categoriesRv, 4);
        rv.getChildAt(3).performClick();
        AlertDialog d = waitForDialog();
        // Confirming the empty field counts as a wrong PIN and starts nothing; the second attempt,
        // with the right PIN, opens category "9".
        button(d, AlertDialog.BUTTON_POSITIVE);
        waitForToast("Wrong PIN");
        assertNull(started(a));

        rv.getChildAt(3).performClick();
        d = waitForDialog();
        edit(d).setText("1234");
        button(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("9", started(a).getStringExtra("category_id"));
    }

    @Test
    public void starAddsAndRemovesFavourites() {
        ChannelsActivity c = channels(ChannelsActivity.FAV_ID);
        // When no favourites are stored, errorTv shows the empty message instead of rows.
        assertTrue(text(c, R.id.errorTv).startsWith("No favourite channels yet."));

        c = channels("1");
        RecyclerView rv = list(c, R.id.channelsRv, 3);
        assertTrue(rowText(rv.getChildAt(0)).startsWith("World News"));
        // Child 2 of a channel row is the star toggle, and its text turns to ★ once the channel is
        // added.
        TextView star = (TextView) ((android.view.ViewGroup) rv.getChildAt(0)).getChildAt(2);
        star.performClick();
        waitForToast("Added to Favourites");
        assertEquals("\u2605", star.getText().toString());
        // Favourites are keyed by the full stream URL (server, username, password, stream id 101),
        // so Favs.is must be given exactly that string.
        String url = iptv.url() + "/live/demo/demo/101.ts";
        assertTrue(Favs.is(app, url));

        ChannelsActivity fav = channels(ChannelsActivity.FAV_ID);
        RecyclerView favs = list(fav, R.id.channelsRv, 1);
        assertTrue(rowText(favs.getChildAt(0)).startsWith("World News"));

        // The star on the first screen still toggles the entry; a second click removes it and
        // leaves Favs.all empty.
        star.performClick();
        waitForToast("Removed from Favourites");
        assertEquals(0, Favs.all(app).length());
    }

    @Test
    public void aPasswordWithReservedCharactersLoadsTheChannels() throws Exception {
        // The server is set to expect a password containing & and #, so the three rows appear only
        // if the request carries that password through unchanged.
        iptv.data.put("password", "de&mo#1");
        Intent i = account(ChannelsActivity.class).putExtra("password", "de&mo#1").putExtra("category_id", "1");
        list(launch(ChannelsActivity.class, i).get(), R.id.channelsRv, 3);
    }

    @Test
    public void channelOpensVlcOrExoWithTheList() {
        ChannelsActivity c = channels("1");
        RecyclerView rv = list(c, R.id.channelsRv, 3);
        android.widget.ImageView logo = (android.widget.ImageView) ((android.view.ViewGroup) rv.getChildAt(0)).getChildAt(0);
        // Waits for the first row's logo to finish loading before the click that follows.
        waitFor("the logo", () -> logo.getDrawable() != null);
        rv.getChildAt(1).performClick();
        Intent i = started(c);
        assertEquals(VlcPlayerActivity.class.getName(), i.getComponent().getClassName());
        // The default player is VLC. It receives the whole list of urls, titles and icons plus the
        // clicked row's index (1 here), which lets it move between channels.
        assertEquals(1, i.getIntExtra("index", -1));
        ArrayList<String> urls = i.getStringArrayListExtra("urls");
        assertEquals(iptv.url() + "/live/demo/demo/102.ts", urls.get(1));
        assertEquals("City News", i.getStringArrayListExtra("titles").get(1));
        assertEquals(iptv.url() + "/img/102.png", i.getStringArrayListExtra("icons").get(1));

        // With the exo preference, PlayerActivity starts instead and receives a single title
        // extra.
        Prefs.setPlayer(app, "exo");
        rv.getChildAt(2).performClick();
        i = started(c);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("Business Today", i.getStringExtra("title"));
    }

    @Test
    public void listsComeFromCacheWhenTheServerIsDown() {
        // A first pass while the server is up fills the cache for the categories and for category
        // 1's channels.
        list(live(), R.id.categoriesRv, 4);
        list(channels("1"), R.id.channelsRv, 3);
        iptv.stop();
        LiveActivity a = live();
        // After the server stops, the four cached categories are already in the adapter, which is
        // read here without any wait.
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.categoriesRv)).getAdapter().getItemCount());
        ChannelsActivity c = channels("1");
        RecyclerView rv = list(c, R.id.channelsRv, 3);
        // The cached channels stay visible. The refresh fails and hides loadingPb, while errorTv
        // stays hidden because rows exist.
        waitFor("the refresh to fail", () -> c.findViewById(R.id.loadingPb).getVisibility() == View.GONE);
        assertEquals(View.GONE, c.findViewById(R.id.errorTv).getVisibility());

        // Category 2 was never cached, so its failure shows the error text.
        ChannelsActivity other = channels("2");
        waitFor("error", () -> other.findViewById(R.id.errorTv).getVisibility() == View.VISIBLE);
        assertEquals("Failed to load channels.", text(other, R.id.errorTv));
        // Once the cache is cleared, the categories have nothing to fall back on and show their
        // own failure message.
        Cache.clear(app);
        LiveActivity empty = live();
        waitFor("error", () -> empty.findViewById(R.id.errorTv).getVisibility() == View.VISIBLE);
        assertEquals("Failed to load categories.", text(empty, R.id.errorTv));
    }

    @Test
    public void loadingIndicatorShowsWhileAListLoads() throws Exception {
        // The socket is bound but never answers, so the request hangs and the loading state stays
        // on screen. Port 0 picks a free port, and try-with-resources keeps the socket open
        // through the asserts.
        try (ServerSocket silent = new ServerSocket(0)) {
            Intent i = account(LiveActivity.class).putExtra("server", "http://127.0.0.1:" + silent.getLocalPort());
            LiveActivity a = launch(LiveActivity.class, i).get();
            View loading = a.findViewById(R.id.loadingPb);
            // The loading indicator is an EqualizerView, shown while errorTv stays hidden.
            assertTrue(loading instanceof EqualizerView);
            assertEquals(View.VISIBLE, loading.getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.errorTv).getVisibility());
        }
    }
}

/*
 * Tests for the movies and series screens. Each screen reuses one RecyclerView for categories,
 * then items, then episodes, and onBackPressed steps back one level. rows() is the single wait: it
 * checks the row count and, in order, the start of each row's text, so every navigation step is
 * confirmed before the next click. The search field and the continue-watching row are reached by
 * position in the view tree, so these tests depend on the layout's child order. Watched entries
 * seeded before launch feed the continue-watching rows.
 */
package com.minobex.bostvprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class MoviesSeriesTest extends AppTestBase {
    /**
     * Category titles in display order, with Recently Added first; tests reuse them to confirm a
     * return to the top level.
     */
    private static final String[] MOVIE_CATEGORIES = {"🎬 Recently Added", "🎬 Action", "🎬 Drama", "🎬 XXX Movies"};
    private static final String[] SERIES_CATEGORIES = {"🎬 Recently Added", "🎬 Comedy", "🎬 Crime"};

    /**
     * The generic type lets one helper return either MoviesActivity or SeriesActivity already
     * typed.
     */
    private <T extends Activity> T open(Class<T> cls) {
        return launch(cls, account(cls)).get();
    }

    /** Waits until the list shows rows whose texts start with the given ones, in order. */
    private static RecyclerView rows(RecyclerView rv, String... starts) {
        // Layout happens inside the poll because rows bind only after layout and the adapter may
        // be swapped between polls. startsWith allows extra trailing text, such as progress.
        waitFor(String.join(", ", starts), () -> {
            if (rv.getAdapter() == null || rv.getAdapter().getItemCount() != starts.length) return false;
            rv.measure(0, 0);
            // The 20000 height is tall enough for every expected row to become a child.
            rv.layout(0, 0, 1080, 20000);
            for (int i = 0; i < starts.length; i++) {
                if (rv.getChildAt(i) == null || !rowText(rv.getChildAt(i)).startsWith(starts[i])) return false;
            }
            return true;
        });
        return rv;
    }

    private static EditText search(Activity a, int rvId) {
        // Relies on the search EditText being child 0 of the list's parent.
        return (EditText) ((ViewGroup) a.findViewById(rvId).getParent()).getChildAt(0);
    }

    @Test
    public void moviesCategoriesGridRecentAndBack() {
        MoviesActivity m = open(MoviesActivity.class);
        RecyclerView rv = m.findViewById(R.id.moviesRv);
        rows(rv, MOVIE_CATEGORIES);
        // Index 1 is Action, and its two movies replace the categories in the same list.
        rv.getChildAt(1).performClick();
        rows(rv, "Fast Road", "Iron Harbour");
        m.onBackPressed();
        rows(rv, MOVIE_CATEGORIES);
        rv.getChildAt(0).performClick();
        // Recently Added, at index 0, lists all four movies from across the categories, in the
        // order the screen gives.
        rows(rv, "Iron Harbour", "Quiet Rooms", "Fast Road", "After Dark");
    }

    @Test
    public void movieSearchFindsNamesAndSaysWhenNothingMatches() {
        MoviesActivity m = open(MoviesActivity.class);
        RecyclerView rv = m.findViewById(R.id.moviesRv);
        rows(rv, MOVIE_CATEGORIES);
        // The search matches movie names regardless of case, so "ROAD" finds "Fast Road".
        search(m, R.id.moviesRv).setText("ROAD");
        rows(rv, "Fast Road");
        search(m, R.id.moviesRv).setText("zz");
        // With no match, errorTv shows the query in quotes.
        waitFor("nothing found", () -> m.findViewById(R.id.errorTv).getVisibility() == View.VISIBLE);
        assertEquals("Nothing found for \"zz\"", text(m, R.id.errorTv));
        // Clearing the query brings back the categories.
        search(m, R.id.moviesRv).setText("");
        rows(rv, MOVIE_CATEGORIES);
    }

    @Test
    public void movieOpensThePlayer() {
        MoviesActivity m = open(MoviesActivity.class);
        RecyclerView rv = m.findViewById(R.id.moviesRv);
        rows(rv, MOVIE_CATEGORIES);
        rv.getChildAt(1).performClick();
        rows(rv, "Fast Road", "Iron Harbour").getChildAt(1).performClick();
        Intent i = started(m);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        // The movie's URL uses the .mkv extension, and its poster comes from /img/<id>.png.
        assertEquals(iptv.url() + "/movie/demo/demo/1002.mkv", i.getStringExtra("url"));
        assertEquals("Iron Harbour", i.getStringExtra("title"));
        assertEquals(iptv.url() + "/img/1002.png", i.getStringExtra("poster"));
    }

    @Test
    public void seriesCategoriesSeriesEpisodesAndBack() {
        SeriesActivity s = open(SeriesActivity.class);
        RecyclerView rv = s.findViewById(R.id.seriesRv);
        rows(rv, SERIES_CATEGORIES);
        rv.getChildAt(0).performClick();
        rows(rv, "Harbour Watch", "Office Days");
        s.onBackPressed();
        rows(rv, SERIES_CATEGORIES);
        rv.getChildAt(1).performClick();
        rows(rv, "Office Days").getChildAt(0).performClick();
        // Episode rows read "S<season> E<episode> - <title>". Clicking index 1 passes the whole
        // episode list with that index, plus series_id and the series poster.
        rows(rv, "S1 E1 - Pilot", "S1 E2 - The Printer", "S2 E1 - New Boss").getChildAt(1).performClick();
        Intent i = started(s);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(1, i.getIntExtra("index", -1));
        // Index 2 being S2 E1 (5003) shows the list spans seasons.
        assertEquals(iptv.url() + "/series/demo/demo/5003.mkv", i.getStringArrayListExtra("urls").get(2));
        assertEquals("S1 E2 - The Printer", i.getStringArrayListExtra("titles").get(1));
        assertEquals("3001", i.getStringExtra("series_id"));
        assertEquals(iptv.url() + "/img/3001.png", i.getStringExtra("poster"));

        // Back from the episodes returns to the category's series, and a second back returns to
        // the categories.
        s.onBackPressed();
        rows(rv, "Office Days");
        s.onBackPressed();
        rows(rv, SERIES_CATEGORIES);
    }

    @Test
    public void seriesSearch() {
        SeriesActivity s = open(SeriesActivity.class);
        RecyclerView rv = s.findViewById(R.id.seriesRv);
        rows(rv, SERIES_CATEGORIES);
        // The lowercase "harb" matches Harbour Watch. Back from its episodes returns to the
        // filtered results, not to the categories.
        search(s, R.id.seriesRv).setText("harb");
        rows(rv, "Harbour Watch").getChildAt(0).performClick();
        rows(rv, "S1 E1 - Fog");
        s.onBackPressed();
        rows(rv, "Harbour Watch");
    }

    @Test
    public void continueWatchingRowsOpenThePlayer() {
        String movie = iptv.url() + "/movie/demo/demo/1001.mp4";
        String episode = iptv.url() + "/series/demo/demo/5001.mp4";
        // Times are in ms: 75_000 is shown as 01:15 and 6_300_000 as 1:45:00, joined as "position
        // of duration".
        Watched.put(app, "Fast Road", movie, "", 75_000, 6_300_000);
        Watched.put(app, "S1 E1 - Pilot", episode, "", 61_000, 1_500_000);

        MoviesActivity m = open(MoviesActivity.class);
        // The continue-watching RecyclerView is child 1 of the LinearLayout at child 1 of the
        // LinearLayout that holds the search field.
        RecyclerView row = (RecyclerView) ((LinearLayout) ((LinearLayout) search(m, R.id.moviesRv).getParent()).getChildAt(1)).getChildAt(1);
        rows(row, "Fast Road 01:15 of 1:45:00").getChildAt(0).performClick();
        assertEquals(movie, started(m).getStringExtra("url"));

        SeriesActivity s = open(SeriesActivity.class);
        RecyclerView srow = (RecyclerView) ((LinearLayout) ((LinearLayout) search(s, R.id.seriesRv).getParent()).getChildAt(1)).getChildAt(1);
        // 61_000 shows as 01:01 and 1_500_000 as 25:00, with no hour part under an hour.
        rows(srow, "S1 E1 - Pilot 01:01 of 25:00").getChildAt(0).performClick();
        Intent i = started(s);
        assertEquals(PlayerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(episode, i.getStringExtra("url"));
        assertTrue(i.getStringExtra("title").startsWith("S1 E1"));
    }
}

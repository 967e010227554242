/*
 * Browses a series catalogue in three levels: categories, then the series in a category (or
 * "Recently Added", or search results), then a series' episodes, which open PlayerActivity. Each
 * loader builds a player_api URL and shows a cached response at once if it parses. Otherwise it
 * shows the loading view. It then fetches fresh data on a background thread, stores it in Cache,
 * and re-renders on the UI thread only if `level` still matches. The shared fields `level` and
 * `showSeries` drive Back navigation and let stale responses be dropped. At startup a search box
 * and a "continue watching" row are inserted above the RecyclerView; search debounces typing and
 * filters the full series list held in memory.
 */
package com.minobex.bostvprime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesActivity extends AppCompatActivity {
    private RecyclerView rv;
    private android.view.View loadingPb;
    private TextView errorTv;
    private String username, password, serverUrl;
    private int level = 0; // 0 categories, 1 series, 2 episodes
    /**
     * Poster URL of the series whose episodes are listed, set by loadEpisodes and read later when
     * an episode is clicked to pass along to the player.
     */
    private String seriesPoster = "";
    /**
     * Sentinel id for the synthetic "Recently Added" category, so the category click handler can
     * tell it apart from ids returned by the server.
     */
    private static final String RECENT_ID = "__RECENT__";
    private EditText searchBox;
    private LinearLayout continueBox;
    private RecyclerView continueRv;
    /**
     * Full get_series response used by search; once set it is not reset anywhere in this class, so
     * later searches filter that same list without refetching.
     */
    private String allSeriesJson = null;
    /**
     * The debounce task most recently scheduled by the search box; kept so the next keystroke can
     * cancel it before it runs.
     */
    private Runnable searchRun;
    /**
     * Bound to the main looper so the debounced search task runs on the UI thread and may touch
     * views directly.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    private Runnable showSeries; // shows the series list again when Back leaves the episodes

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series);
        rv = findViewById(R.id.seriesRv);
        // loadingPb is whatever view EqualizerView.replace returns for the layout's progress view;
        // this class only toggles its visibility.
        loadingPb = EqualizerView.replace(findViewById(R.id.loadingPb));
        errorTv = findViewById(R.id.errorTv);
        rv.setHasFixedSize(true);
        rv.setItemViewCacheSize(20);
        // Glide requests are paused while the list is moving and resumed once scrolling goes idle,
        // so poster loads wait until the user settles on a position.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView r, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    Glide.with(SeriesActivity.this).resumeRequests();
                } else {
                    Glide.with(SeriesActivity.this).pauseRequests();
                }
            }
        });

        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        serverUrl = getIntent().getStringExtra("server");
        // A non-empty server from Api.server overrides the one passed in the intent; a null or
        // empty value keeps the intent extra.
        String sv = Api.server(this);
        if (sv != null && sv.length() > 0) serverUrl = sv;

        // Must run before loadCategories: renderCategories calls loadContinue, which returns early
        // while continueBox is still null.
        addSearchBox();
        loadCategories();
    }

    @Override
    public void onBackPressed() {
        // Back from episodes shows the series list again, and back from a series list reloads the
        // categories. Pressing back at level 0 leaves the activity.
        if (level > 0) {
            // Going from 2 to 1 re-runs whichever series list was last shown (category, recent or
            // search) through showSeries; going from 1 to 0 rebuilds the categories. Both paths
            // are cache-first, so the list usually reappears without waiting for the network.
            level--;
            if (level == 0) loadCategories();
            else if (showSeries != null) showSeries.run();
        } else {
            super.onBackPressed();
        }
    }

    private void loadCategories() {
        // Set before rendering because renderCategories and both UI callbacks below check that
        // level is still 0.
        level = 0;
        // Username and password are URL-encoded; Api.tail supplies any extra query suffix.
        final String apiUrl = serverUrl + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
                + "&action=get_series_categories" + Api.tail(this);
        errorTv.setVisibility(android.view.View.GONE);

        // Cache-first: if a cached response renders, it is shown immediately and the loading view
        // is skipped. hadCache also suppresses the error text later, so a failed refresh leaves
        // the cached list on screen.
        String cached = Cache.get(this, apiUrl);
        boolean hadCache = cached != null && renderCategories(cached);
        if (!hadCache) showLoading();

        // The request is not cancelled if the user navigates away; its result is simply ignored by
        // the level checks on the UI thread.
        new Thread(() -> {
            try {
                final String fresh = httpGet(apiUrl);
                // The cache is refreshed before the level check, so even a response that is no
                // longer displayed updates the stored copy.
                Cache.put(this, apiUrl, fresh);
                runOnUiThread(() -> {
                    if (level != 0) return; // the user has moved on
                    loadingPb.setVisibility(android.view.View.GONE);
                    // renderCategories always adds "Recently Added", so it fails only on
                    // unparsable JSON or a level change. For example, a fresh "[]" renders a
                    // single "Recently Added" row rather than an error.
                    if (!renderCategories(fresh) && !hadCache) {
                        errorTv.setText("No categories found");
                        errorTv.setVisibility(android.view.View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (level != 0) return; // the user has moved on
                    loadingPb.setVisibility(android.view.View.GONE);
                    if (!hadCache) {
                        errorTv.setText("Failed to load categories.");
                        errorTv.setVisibility(android.view.View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns true once the adapter is installed; returns false when the screen has left level 0
     * or the JSON is not an array, leaving the current views untouched.
     */
    private boolean renderCategories(String json) {
        try {
            if (level != 0) return false;
            JSONArray cats = new JSONArray(json);
            java.util.List<Category> list = new java.util.ArrayList<>();
            // The synthetic entry always comes first, ahead of the server's categories.
            Category recent = new Category(); recent.id = RECENT_ID; recent.name = "Recently Added";
            list.add(recent);
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                Category cat = new Category();
                cat.id = c.optString("category_id");
                cat.name = c.optString("category_name");
                list.add(cat);
            }
            errorTv.setVisibility(android.view.View.GONE);
            // Each time categories are shown, the continue-watching row is re-read from Watched.
            loadContinue();
            rv.setLayoutManager(new LinearLayoutManager(this));
            // Every category click first goes through Parental.check with the category name. Only
            // when that invokes the callback does the code open either the recent list or that
            // category's series.
            rv.setAdapter(new CategoryAdapter(list, cat -> Parental.check(this, cat.name, () -> { if (RECENT_ID.equals(cat.id)) loadRecentSeries(); else loadSeries(cat.id); })));
            // Posted so focus is requested after the new adapter's rows have been laid out.
            rv.post(new Runnable() { public void run() { rv.requestFocus(); } });
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void loadSeries(final String categoryId) {
        level = 1;
        // Remembers this category so Back from the episodes list reopens it.
        showSeries = () -> loadSeries(categoryId);
        final String apiUrl = serverUrl + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
                + "&action=get_series&category_id=" + categoryId + Api.tail(this);
        errorTv.setVisibility(android.view.View.GONE);

        String cached = Cache.get(this, apiUrl);
        // Cached and fresh data go through the same renderer; recent=false keeps the server's
        // order and applies no limit.
        boolean hadCache = cached != null && renderSeries(cached, false);
        if (!hadCache) showLoading();

        new Thread(() -> {
            try {
                final String fresh = httpGet(apiUrl);
                Cache.put(this, apiUrl, fresh);
                runOnUiThread(() -> {
                    if (level != 1) return; // the user has moved on
                    loadingPb.setVisibility(android.view.View.GONE);
                    if (!renderSeries(fresh, false) && !hadCache) {
                        errorTv.setText("No series found");
                        errorTv.setVisibility(android.view.View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (level != 1) return; // the user has moved on
                    loadingPb.setVisibility(android.view.View.GONE);
                    if (!hadCache) {
                        errorTv.setText("Failed to load series.");
                        errorTv.setVisibility(android.view.View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns false when the level is no longer 1, the JSON is not an array, or it yields no
     * series; callers use false to decide whether to show "No series found".
     */
    private boolean renderSeries(String json, boolean recent) {
        try {
            if (level != 1) return false;
            JSONArray items = new JSONArray(json);
            // For the recent list, entries are sorted by last_modified, newest first. parseLong
            // turns missing or non-numeric values into 0, so for values "1800", "", "1700" the
            // order becomes 1800, 1700, then the blank one.
            if (recent) {
                java.util.List<JSONObject> objs = new java.util.ArrayList<>();
                for (int i = 0; i < items.length(); i++) objs.add(items.getJSONObject(i));
                java.util.Collections.sort(objs, (a, b) -> Long.compare(parseLong(b.optString("last_modified")), parseLong(a.optString("last_modified"))));
                JSONArray sorted = new JSONArray();
                for (JSONObject o : objs) sorted.put(o);
                items = sorted;
            }
            // The recent list is cut to its newest 300 entries; -1 means no limit for a category
            // list.
            java.util.List<Series> list = parseSeries(items, recent ? 300 : -1);
            if (list.isEmpty()) return false;
            errorTv.setVisibility(android.view.View.GONE);
            // The continue-watching row belongs to the category level only, so it is hidden once a
            // series list is shown.
            hideContinue();
            // Series are shown as poster cards in two columns.
            rv.setLayoutManager(new GridLayoutManager(this, 2));
            rv.setAdapter(new SeriesAdapter(list, sr -> loadEpisodes(sr.id, sr.poster)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches get_series without a category, i.e. every series. This is the same URL doSearch
     * uses, so both share one Cache entry.
     */
    private void loadRecentSeries() {
        level = 1;
        // Back from episodes will rebuild the recent list rather than a category.
        showSeries = this::loadRecentSeries;
        final String apiUrl = serverUrl + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
                + "&action=get_series" + Api.tail(this);
        errorTv.setVisibility(android.view.View.GONE);

        String cached = Cache.get(this, apiUrl);
        boolean hadCache = cached != null && renderSeries(cached, true);
        if (!hadCache) showLoading();

        new Thread(() -> {
            try {
                final String fresh = httpGet(apiUrl);
                Cache.put(this, apiUrl, fresh);
                runOnUiThread(() -> {
                    if (level != 1) return; // the user has moved on
                    loadingPb.setVisibility(android.view.View.GONE);
                    if (!renderSeries(fresh, true) && !hadCache) {
                        errorTv.setText("No series found");
                        errorTv.setVisibility(android.view.View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (level != 1) return; // the user has moved on
                    loadingPb.setVisibility(android.view.View.GONE);
                    if (!hadCache) {
                        errorTv.setText("Failed to load series.");
                        errorTv.setVisibility(android.view.View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * Clearing the adapter removes the previous level's rows while the new data is loading.
     */
    private void showLoading() {
        loadingPb.setVisibility(android.view.View.VISIBLE);
        errorTv.setVisibility(android.view.View.GONE);
        rv.setAdapter(null);
    }

    /**
     * Any parse failure, including a blank string, yields 0.
     */
    private long parseLong(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; } }

    /**
     * A limit of zero or below keeps every entry. Otherwise it keeps the first `limit`, e.g. 300
     * of 1000 items.
     */
    private java.util.List<Series> parseSeries(JSONArray data, int limit) throws Exception {
        java.util.List<Series> list = new java.util.ArrayList<>();
        int n = data.length(); if (limit > 0) n = Math.min(limit, n);
        // A series without "cover" gets an empty poster, which SeriesAdapter treats as no image.
        for (int i = 0; i < n; i++) { JSONObject s = data.getJSONObject(i); Series r = new Series(); r.id = s.optString("series_id"); r.name = s.optString("name"); r.poster = s.optString("cover", ""); list.add(r); }
        return list;
    }

    private void loadEpisodes(final String seriesId, String seriesPosterUrl) {
        // A null poster is stored as empty so the player extra is never null.
        seriesPoster = seriesPosterUrl == null ? "" : seriesPosterUrl;
        level = 2;
        final String apiUrl = serverUrl + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
                + "&action=get_series_info&series_id=" + seriesId + Api.tail(this);
        errorTv.setVisibility(android.view.View.GONE);

        String cached = Cache.get(this, apiUrl);
        // renderEpisodes needs seriesId to pass it to the player on click.
        boolean hadCache = cached != null && renderEpisodes(cached, seriesId);
        if (!hadCache) showLoading();

        new Thread(() -> {
            try {
                final String fresh = httpGet(apiUrl);
                Cache.put(this, apiUrl, fresh);
                runOnUiThread(() -> {
                    if (level != 2) return; // the user has moved on
                    loadingPb.setVisibility(android.view.View.GONE);
                    if (!renderEpisodes(fresh, seriesId) && !hadCache) {
                        errorTv.setText("No episodes found");
                        errorTv.setVisibility(android.view.View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (level != 2) return; // the user has moved on
                    loadingPb.setVisibility(android.view.View.GONE);
                    if (!hadCache) {
                        errorTv.setText("Failed to load episodes.");
                        errorTv.setVisibility(android.view.View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /**
     * Expects an object whose "episodes" member maps each season key to an array of episodes. A
     * missing "episodes" member or an empty result returns false.
     */
    private boolean renderEpisodes(String json, String seriesId) {
        try {
            if (level != 2) return false;
            JSONObject info = new JSONObject(json);
            JSONObject episodes = info.optJSONObject("episodes");
            java.util.List<Episode> list = new java.util.ArrayList<>();
            if (episodes != null) {
                // Seasons appear in the order the JSONObject's keys iterate, and episodes in array
                // order within each season.
                java.util.Iterator<String> it = episodes.keys();
                while (it.hasNext()) {
                    String season = it.next();
                    JSONArray arr = episodes.getJSONArray(season);
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject e = arr.getJSONObject(i);
                        Episode ep = new Episode();
                        ep.id = e.optString("id");
                        String num = e.optString("episode_num", "");
                        String title = e.optString("title", "");
                        // For season "1", episode_num "3" and title "Pilot", this gives "S1 E3 -
                        // Pilot"; with an empty title it gives "S1 E3".
                        ep.title = "S" + season + " E" + num + (title.isEmpty() ? "" : " - " + title);
                        // Episodes without container_extension are requested as .mp4.
                        String ext = e.optString("container_extension", "mp4");
                        // The path embeds username, password, episode id and extension;
                        // Api.streamUrl receives the assembled URL and returns what is played.
                        ep.url = Api.streamUrl(this, serverUrl + "/series/" + username + "/" + password + "/" + ep.id + "." + ext);
                        list.add(ep);
                    }
                }
            }
            if (list.isEmpty()) return false;
            errorTv.setVisibility(android.view.View.GONE);
            // Hidden here too, since episodes can be reached from search while the row is visible.
            hideContinue();
            rv.setLayoutManager(new LinearLayoutManager(this));
            // A click hands the player the whole episode list as parallel urls/titles arrays plus
            // the clicked index. indexOf finds e by identity because Episode does not override
            // equals and e comes from this same list.
            rv.setAdapter(new EpisodeAdapter(list, e -> {
                java.util.ArrayList<String> urls = new java.util.ArrayList<>();
                java.util.ArrayList<String> titles = new java.util.ArrayList<>();
                for (Episode x : list) { urls.add(x.url); titles.add(x.title); }
                Intent i = new Intent(this, PlayerActivity.class);
                i.putStringArrayListExtra("urls", urls);
                i.putStringArrayListExtra("titles", titles);
                i.putExtra("index", list.indexOf(e));
                i.putExtra("url", e.url);
                i.putExtra("title", e.title);
                i.putExtra("series_id", seriesId);
                i.putExtra("poster", seriesPoster);
                startActivity(i);
            }));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Plain holders filled from the JSON; fields may be empty strings but are not set to null by
     * the parsers here.
     */
    public static class Category { public String id, name; }
    public static class Series { public String id, name, poster; }
    public static class Episode { public String id, title, url; }

    /**
     * Click callbacks the adapters invoke with the item bound to the tapped row.
     */
    public interface OnCategoryClick { void onClick(Category c); }
    public interface OnSeriesClick { void onClick(Series s); }
    public interface OnEpisodeClick { void onClick(Episode e); }

    /**
     * Builds each row in code: an icon tile, the category name and a trailing arrow.
     */
    public static class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {
        java.util.List<Category> list; OnCategoryClick listener;
        public CategoryAdapter(java.util.List<Category> list, OnCategoryClick l) { this.list = list; this.listener = l; }
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
            Context ctx = p.getContext();
            // Density converts dp to pixels, e.g. 14dp at density 2.0 becomes 28px of padding.
            float d = ctx.getResources().getDisplayMetrics().density;

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding((int)(14*d), (int)(14*d), (int)(14*d), (int)(14*d));
            RecyclerView.LayoutParams rp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.setMargins((int)(6*d), (int)(6*d), (int)(6*d), (int)(6*d));
            row.setLayoutParams(rp);
            row.setBackground(roundedBg(Color.parseColor("#14172a"), 10, ctx));
            TvFocus.apply(row, 10);

            TextView tileIcon = new TextView(ctx);
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams((int)(36*d), (int)(36*d));
            ip.rightMargin = (int)(12*d); tileIcon.setLayoutParams(ip); tileIcon.setGravity(Gravity.CENTER);
            tileIcon.setText("🎬"); tileIcon.setTextSize(15); tileIcon.setBackground(roundedBg(Color.parseColor("#FFD24A"), 8, ctx));
            row.addView(tileIcon);

            TextView name = new TextView(ctx);
            // Zero width with weight 1 lets the name take the free space and pushes the arrow to
            // the row's end.
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            name.setLayoutParams(np); name.setTextSize(14); name.setTextColor(Color.parseColor("#F2F3F8"));
            row.addView(name);

            TextView arrow = new TextView(ctx);
            arrow.setText("\u203A"); arrow.setTextSize(18); arrow.setTextColor(Color.parseColor("#FFD24A"));
            row.addView(arrow);
            return new VH(row, name);
        }
        /**
         * The listener is set on every bind because view holders are reused for different
         * positions.
         */
        @Override public void onBindViewHolder(VH h, int pos) { Category c = list.get(pos); h.name.setText(c.name); h.itemView.setOnClickListener(v -> listener.onClick(c)); }
        @Override public int getItemCount() { return list.size(); }
        public static class VH extends RecyclerView.ViewHolder { TextView name; public VH(View v, TextView n) { super(v); name = n; } }
    }

    /**
     * Cards hold a fixed-height poster above a title of at most two lines.
     */
    public static class SeriesAdapter extends RecyclerView.Adapter<SeriesAdapter.VH> {
        java.util.List<Series> list; OnSeriesClick listener;
        public SeriesAdapter(java.util.List<Series> list, OnSeriesClick l) { this.list = list; this.listener = l; }
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
            Context ctx = p.getContext();
            float d = ctx.getResources().getDisplayMetrics().density;

            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            RecyclerView.LayoutParams cp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.setMargins((int)(8*d), (int)(8*d), (int)(8*d), (int)(8*d));
            card.setLayoutParams(cp);
            card.setPadding((int)(8*d), (int)(8*d), (int)(8*d), (int)(8*d));
            card.setBackground(roundedBg(Color.parseColor("#14172a"), 10, ctx));
            TvFocus.apply(card, 10);

            ImageView img = new ImageView(ctx);
            // Posters are 200dp tall and center-cropped, so differing source aspect ratios keep
            // the grid rows even.
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(200*d));
            img.setLayoutParams(ip); img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            img.setBackground(roundedBg(Color.parseColor("#1a1a2e"), 8, ctx));
            card.addView(img);

            TextView title = new TextView(ctx);
            title.setTextSize(13); title.setTextColor(Color.parseColor("#F2F3F8"));
            title.setPadding(0, (int)(10*d), 0, 0); title.setMaxLines(2);
            card.addView(title);

            return new VH(card, img, title);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            Series s = list.get(pos); h.title.setText(s.name);
            // An empty poster clears the image so a recycled card does not keep the previous
            // series' poster.
            if (s.poster != null && !s.poster.isEmpty()) {
                Glide.with(h.itemView.getContext()).load(s.poster).into(h.poster);
            } else h.poster.setImageDrawable(null);
            h.itemView.setOnClickListener(v -> listener.onClick(s));
        }
        @Override public int getItemCount() { return list.size(); }
        public static class VH extends RecyclerView.ViewHolder { ImageView poster; TextView title; public VH(View v, ImageView i, TextView t) { super(v); poster = i; title = t; } }
    }

    /**
     * Rows show the formatted episode title with a small round marker at the end.
     */
    public static class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.VH> {
        java.util.List<Episode> list; OnEpisodeClick listener;
        public EpisodeAdapter(java.util.List<Episode> list, OnEpisodeClick l) { this.list = list; this.listener = l; }
        @Override public VH onCreateViewHolder(ViewGroup p, int vt) {
            Context ctx = p.getContext();
            float d = ctx.getResources().getDisplayMetrics().density;

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding((int)(14*d), (int)(14*d), (int)(14*d), (int)(14*d));
            RecyclerView.LayoutParams rp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.setMargins((int)(6*d), (int)(6*d), (int)(6*d), (int)(6*d));
            row.setLayoutParams(rp);
            row.setBackground(roundedBg(Color.parseColor("#14172a"), 10, ctx));
            TvFocus.apply(row, 10);

            TextView title = new TextView(ctx);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            title.setLayoutParams(tp); title.setTextSize(14); title.setTextColor(Color.parseColor("#F2F3F8"));
            row.addView(title);

            View dot = new View(ctx);
            LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams((int)(6*d), (int)(6*d));
            dot.setLayoutParams(dp);
            android.graphics.drawable.GradientDrawable dg = new android.graphics.drawable.GradientDrawable();
            dg.setShape(android.graphics.drawable.GradientDrawable.OVAL); dg.setColor(Color.parseColor("#FFD24A"));
            dot.setBackground(dg);
            row.addView(dot);

            return new VH(row, title);
        }
        @Override public void onBindViewHolder(VH h, int pos) { Episode e = list.get(pos); h.title.setText(e.title); h.itemView.setOnClickListener(v -> listener.onClick(e)); }
        @Override public int getItemCount() { return list.size(); }
        public static class VH extends RecyclerView.ViewHolder { TextView title; public VH(View v, TextView t) { super(v); title = t; } }
    }

    // Shows watched series entries in the "continue watching" row
    private void loadContinue() {
        // Nothing to fill until addSearchBox has built the row.
        if (continueBox == null) return;
        JSONArray arr = Watched.all(this);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Only entries whose URL contains "/series/" are kept, matching the stream path built
            // in renderEpisodes.
            if (o != null && o.optString("url").contains("/series/")) items.add(o);
        }
        if (items.isEmpty()) { continueBox.setVisibility(View.GONE); return; }
        continueBox.setVisibility(View.VISIBLE);
        // A continue-watching click sends only url, title and poster, without the urls, titles and
        // index extras an episode click sends.
        continueRv.setAdapter(new HomeActivity.ContinueAdapter(items, o -> {
            Intent it = new Intent(this, PlayerActivity.class);
            it.putExtra("url", o.optString("url"));
            it.putExtra("title", o.optString("title"));
            it.putExtra("poster", o.optString("poster"));
            startActivity(it);
        }));
    }

    /**
     * Safe to call before addSearchBox has run, since a null box is skipped.
     */
    private void hideContinue() { if (continueBox != null) continueBox.setVisibility(View.GONE); }

    /**
     * Re-reads Watched whenever the activity returns to the foreground at the category level, such
     * as after leaving the player.
     */
    @Override protected void onResume() { super.onResume(); if (level == 0) loadContinue(); }

    /**
     * Wraps rv in a vertical LinearLayout holding the search box, the continue row and rv. The
     * wrapper takes rv's old index and layout params, so it fills the slot rv had in the layout.
     */
    private void addSearchBox() {
        ViewGroup parent = (ViewGroup) rv.getParent();
        int idx = parent.indexOfChild(rv);
        ViewGroup.LayoutParams lp = rv.getLayoutParams();
        float d = getResources().getDisplayMetrics().density;

        searchBox = new EditText(this);
        searchBox.setHint("Search series...");
        searchBox.setHintTextColor(Color.parseColor("#4A5068"));
        searchBox.setTextColor(Color.parseColor("#F2F3F8"));
        searchBox.setTextSize(14);
        searchBox.setSingleLine(true);
        int p = (int)(12*d);
        searchBox.setPadding(p,p,p,p);
        searchBox.setBackground(roundedBg(Color.parseColor("#14172a"), 10, this));
        searchBox.setFocusableInTouchMode(true);
        searchBox.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int m = (int)(10*d); sp.setMargins(m, m, m, (int)(4*d));

        continueBox = new LinearLayout(this);
        continueBox.setOrientation(LinearLayout.VERTICAL);
        continueBox.setVisibility(View.GONE);
        TextView ch = new TextView(this);
        ch.setText("CONTINUE WATCHING");
        ch.setTextColor(Color.parseColor("#F0C869"));
        ch.setTextSize(12);
        ch.setPadding((int)(4*d),0,0,(int)(8*d));
        continueBox.addView(ch);
        continueRv = new RecyclerView(this);
        continueRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        continueRv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(132*d)));
        continueBox.addView(continueRv);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cp.setMargins(m, (int)(6*d), m, (int)(10*d));

        // rv must be detached first, since a view with a parent cannot be added to another one.
        parent.removeView(rv);
        box.addView(searchBox, sp);
        box.addView(continueBox, cp);
        // Zero height with weight 1 lets the list fill whatever space the search box and continue
        // row leave.
        box.addView(rv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        parent.addView(box, idx, lp);

        // rv itself is not focusable, so focus moving down from the search box goes to rv's items.
        rv.setFocusable(false);
        searchBox.setNextFocusDownId(rv.getId());

        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each edit cancels the pending task and schedules a new one 350ms later, so typing
            // "abc" quickly runs a single search for "abc". An empty query restores the
            // categories. A one-character query does nothing and leaves the current list in place.
            public void afterTextChanged(Editable e) {
                final String q = e.toString().trim();
                if (searchRun != null) searchHandler.removeCallbacks(searchRun);
                searchRun = new Runnable() { public void run() {
                    if (q.length() == 0) loadCategories();
                    else if (q.length() >= 2) doSearch(q);
                }};
                searchHandler.postDelayed(searchRun, 350);
            }
        });
    }

    /**
     * Looks for the full list in memory first, then in Cache, and only then on the network; the
     * first two paths show results without a loading view.
     */
    private void doSearch(final String query) {
        final String apiUrl = serverUrl + "/player_api.php?username=" + Uri.encode(username) + "&password=" + Uri.encode(password)
                + "&action=get_series" + Api.tail(this);
        if (allSeriesJson != null) { showSearchResults(query); return; }
        String cached = Cache.get(this, apiUrl);
        if (cached != null) {
            allSeriesJson = cached; showSearchResults(query); return;
        }
        showLoading();
        new Thread(() -> {
            try {
                // Calls Api.httpGet with the URL alone instead of the httpGet wrapper the loaders
                // use.
                String json = Api.httpGet(apiUrl);
                Cache.put(this, apiUrl, json);
                // Set on the background thread before results are posted, so this and later
                // searches reuse it.
                allSeriesJson = json;
                runOnUiThread(() -> showSearchResults(query));
            } catch (Exception e) {
                runOnUiThread(() -> { loadingPb.setVisibility(View.GONE); errorTv.setText("Search failed. Check your internet."); errorTv.setVisibility(View.VISIBLE); });
            }
        }).start();
    }

    /**
     * Sets level 1 and showSeries so Back from an episode list re-runs this same filter.
     */
    private void showSearchResults(String query) {
        loadingPb.setVisibility(View.GONE);
        level = 1;
        showSeries = () -> showSearchResults(query);
        hideContinue();
        // Matching is a case-insensitive substring test on the series name; at most 300 matches
        // are collected, in the server's order.
        String q = query.toLowerCase();
        java.util.List<Series> list = new java.util.ArrayList<>();
        try {
            JSONArray items = new JSONArray(allSeriesJson);
            for (int i = 0; i < items.length() && list.size() < 300; i++) {
                JSONObject o = items.getJSONObject(i);
                String nm = o.optString("name", "");
                if (nm.toLowerCase().contains(q)) {
                    Series s = new Series();
                    s.id = o.optString("series_id"); s.name = nm; s.poster = o.optString("cover", "");
                    list.add(s);
                }
            }
        } catch (Exception ignored) {}
        // An unparsable list also ends up here, because the parse exception is swallowed and
        // leaves the list empty.
        if (list.isEmpty()) {
            errorTv.setText("Nothing found for \"" + query + "\"");
            errorTv.setVisibility(View.VISIBLE); rv.setAdapter(null); return;
        }
        errorTv.setVisibility(View.GONE);
        rv.setLayoutManager(new GridLayoutManager(this, 2));
        rv.setAdapter(new SeriesAdapter(list, sr -> loadEpisodes(sr.id, sr.poster)));
    }

    /**
     * Used by the three loaders; doSearch calls Api.httpGet directly with only the URL.
     */
    private String httpGet(String urlStr) throws Exception {
        return Api.httpGet(urlStr, 10000, 10000);
    }

    /**
     * The radius is given in dp and scaled by density, e.g. 10dp at density 3.0 gives 30px
     * corners.
     */
    static GradientDrawable roundedBg(int color, float radiusDp, Context ctx) {
        float d = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radiusDp * d);
        return g;
    }
}

/*
 * Shows a video-on-demand catalogue from a player_api.php server: a list of categories, a
 * two-column poster grid for one category, a synthetic "Recently Added" list, and a debounced name
 * search, each opening PlayerActivity on tap. Each loader builds a request URL, paints from Cache
 * at once if it can, then fetches in a background thread, stores the reply and repaints on the UI
 * thread. The showingMovies flag is shared by all paths: it decides which late replies may still
 * paint and what Back does. addSearchBox has to run before the first loadCategories, because it
 * creates the continue-watching row that loadContinue fills.
 */
package com.minobex.bostvprime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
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

/**
 * The screen is built in code around the three views from activity_movies; the adapters below
 * build their item views in code as well.
 */
public class MoviesActivity extends AppCompatActivity {

    /**
     * The id comes from category_id, or is RECENT_ID for the synthetic first row; the name is also
     * passed to Parental.check when the row is tapped.
     */
    public static class Category { public String id; public String name; }
    public interface OnCategoryClick { void onClick(Category c); }
    /**
     * Builds a row per Category and hands the bound Category to the OnCategoryClick given to the
     * constructor.
     */
    public static class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {
        public static class VH extends RecyclerView.ViewHolder { TextView name;
            public VH(View v, TextView n) { super(v); name = n; } }
        List<Category> list; OnCategoryClick listener;
        public CategoryAdapter(List<Category> l, OnCategoryClick cl) { list = l; listener = cl; }
        /**
         * Sizes are written in dp and multiplied by screen density, so 14dp at density 2.0 becomes
         * 28px of padding; the row is a fixed icon pill, a stretching title and a chevron.
         */
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            Context ctx = p.getContext(); float d = ctx.getResources().getDisplayMetrics().density;
            LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding((int)(14*d), (int)(14*d), (int)(14*d), (int)(14*d));
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.setMargins((int)(6*d), (int)(6*d), (int)(6*d), (int)(6*d));
            row.setLayoutParams(rlp);
            row.setBackground(roundedBg(Color.parseColor("#14172a"), 10, ctx));
            // TvFocus.apply gets the same radius of 10 that roundedBg uses for this row's
            // background.
            TvFocus.apply(row, 10);
            // gold pill icon
            TextView ic = new TextView(ctx);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams((int)(36*d),(int)(36*d));
            ilp.rightMargin=(int)(12*d); ic.setLayoutParams(ilp);
            ic.setGravity(Gravity.CENTER); ic.setText("🎬"); ic.setTextSize(15);
            ic.setBackground(roundedBg(Color.parseColor("#FFD24A"), 8, ctx));
            row.addView(ic);
            // title
            TextView name = new TextView(ctx);
            // Zero width with weight 1 gives the title all the space left between the 36dp icon,
            // so the chevron stays at the right edge.
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            name.setLayoutParams(nlp); name.setTextSize(14); name.setTextColor(Color.parseColor("#F2F3F8"));
            row.addView(name);
            // chevron
            TextView chev = new TextView(ctx); chev.setText("›"); chev.setTextSize(18);
            chev.setTextColor(Color.parseColor("#FFD24A")); row.addView(chev);
            // The holder keeps the title view, so binding only sets text and never has to look up
            // children.
            return new VH(row, name);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            Category c = list.get(pos); h.name.setText(c.name);
            // The listener is replaced on every bind because a recycled row is reused for other
            // positions; the lambda captures the Category of this position.
            h.itemView.setOnClickListener(v -> listener.onClick(c));
        }
        @Override public int getItemCount() { return list.size(); }
    }

    public static class Movie { public String id; public String name; public String poster; public String url; }
    public interface OnMovieClick { void onClick(Movie m); }
    /**
     * Builds poster cards for a grid and hands the bound Movie to the OnMovieClick given to the
     * constructor.
     */
    public static class MovieAdapter extends RecyclerView.Adapter<MovieAdapter.VH> {
        public static class VH extends RecyclerView.ViewHolder { ImageView poster; TextView title;
            public VH(View v, ImageView p, TextView t) { super(v); poster = p; title = t; } }
        List<Movie> list; OnMovieClick listener;
        public MovieAdapter(List<Movie> l, OnMovieClick cl) { list = l; listener = cl; }
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            Context ctx = p.getContext(); float d = ctx.getResources().getDisplayMetrics().density;
            LinearLayout card = new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL);
            RecyclerView.LayoutParams rlp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rlp.setMargins((int)(8*d), (int)(8*d), (int)(8*d), (int)(8*d));
            card.setLayoutParams(rlp); card.setPadding((int)(8*d), (int)(8*d), (int)(8*d), (int)(8*d));
            card.setBackground(roundedBg(Color.parseColor("#14172a"), 10, ctx));
            TvFocus.apply(card, 10);
            ImageView poster = new ImageView(ctx);
            // The poster height is fixed at 200dp with a centre crop, so cards in a grid row line
            // up whatever the image's shape.
            LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(200*d));
            poster.setLayoutParams(plp); poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackground(roundedBg(Color.parseColor("#1a1a2e"), 8, ctx));
            card.addView(poster);
            TextView title = new TextView(ctx); title.setTextSize(13); title.setTextColor(Color.parseColor("#F2F3F8"));
            title.setPadding(0, (int)(10*d), 0, 0); title.setMaxLines(2);
            card.addView(title);
            return new VH(card, poster, title);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            Movie m = list.get(pos); h.title.setText(m.name);
            // Without the null drawable in the else branch, a recycled card with no poster URL
            // would keep showing the previous movie's image.
            if (m.poster != null && !m.poster.isEmpty()) {
                Glide.with(h.itemView.getContext()).load(m.poster).into(h.poster);
            } else { h.poster.setImageDrawable(null); }
            h.itemView.setOnClickListener(v -> listener.onClick(m));
        }
        @Override public int getItemCount() { return list.size(); }
    }

    /**
     * The sentinel id for the "Recently Added" row; the click handler in renderCategories compares
     * against it to call loadRecentMovies instead of loadMovies.
     */
    private static final String RECENT_ID = "__RECENT__";

    private RecyclerView rv;
    private View loadingPb;
    private TextView errorTv;
    private String username, password, serverUrl;
    /**
     * It is set true by loadMovies, loadRecentMovies and showSearchResults, and false by
     * loadCategories; background callbacks check it to drop replies for a screen the user has
     * left.
     */
    private boolean showingMovies = false; // which screen is active (for back-navigation)
    private EditText searchBox;
    private android.widget.LinearLayout continueBox;
    private RecyclerView continueRv;
    /**
     * It is filled once by doSearch, from Cache or the network, and then reused for every later
     * query without being refreshed.
     */
    private String allMoviesJson = null; // cached full movie list for search
    /**
     * The handler is bound to the main looper, so the debounced search runnable runs on the UI
     * thread and can touch views.
     */
    private final android.os.Handler searchHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The last pending search runnable, kept so the next keystroke can cancel it.
     */
    private Runnable searchRun;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies);
        rv = findViewById(R.id.moviesRv);
        // The view returned by EqualizerView.replace takes the place of the layout's loading view;
        // only its visibility is changed after this.
        loadingPb = EqualizerView.replace(findViewById(R.id.loadingPb));
        errorTv = findViewById(R.id.errorTv);
        rv.setHasFixedSize(true); rv.setItemViewCacheSize(20);
        // Glide requests are paused while the list scrolls and resumed when it stops, so posters
        // load for cards the user has settled on.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView r, int s) {
                if (s == RecyclerView.SCROLL_STATE_IDLE) Glide.with(MoviesActivity.this).resumeRequests();
                else Glide.with(MoviesActivity.this).pauseRequests();
            }
        });

        username = getIntent().getStringExtra("username");
        password = getIntent().getStringExtra("password");
        serverUrl = getIntent().getStringExtra("server");
        // A non-empty server from Api.server overrides the one passed in the intent.
        String sv = Api.server(this);
        if (sv != null && sv.length() > 0) serverUrl = sv;

        // If this ran after loadCategories, continueBox would still be null and loadContinue would
        // return without showing the row.
        addSearchBox();
        loadCategories();
    }

    /**
     * Back from a movie grid or from search results returns to the category list; from the
     * category list it leaves the activity.
     */
    @Override public void onBackPressed() {
        if (showingMovies) {
            showingMovies = false;
            loadCategories();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clearing the adapter stops the old list from showing behind the loading view.
     */
    private void showLoading() {
        loadingPb.setVisibility(View.VISIBLE);
        errorTv.setVisibility(View.GONE);
        rv.setAdapter(null);
    }

    /**
     * Cache-first load of the category list; a failed refresh keeps the cached list on screen with
     * no error.
     */
    private void loadCategories() {
        showingMovies = false;
        String apiUrl = serverUrl + "/player_api.php?username=" + Uri.encode(username)
                + "&password=" + Uri.encode(password) + "&action=get_vod_categories" + Api.tail(this);

        // Cache-first: if categories are saved, show them instantly and skip
        // the loading spinner. Refresh quietly behind.
        errorTv.setVisibility(View.GONE);
        // A one-element array is used because the lambdas can't assign a captured local; hadCache
        // is a final copy for the background thread.
        boolean[] painted = { false };
        String cached = Cache.get(this, apiUrl);
        if (cached != null) {
            // A cached body that fails to render leaves painted false, so the loading view is
            // shown as if there were no cache.
            try { painted[0] = renderCategories(cached); } catch (Exception e) {}
        }
        if (!painted[0]) showLoading();
        final boolean hadCache = painted[0];

        new Thread(() -> {
            try {
                String response = httpGet(apiUrl);
                // The reply is cached before the UI check, so the next open is instant even if the
                // user has already moved to a movie screen.
                Cache.put(this, apiUrl, response);
                runOnUiThread(() -> {
                    if (showingMovies) return; // the user has moved on
                    loadingPb.setVisibility(View.GONE);
                    // renderCategories only returns false on a parse error or when a movie screen
                    // is active, because it always adds the Recently Added row, so an empty array
                    // still renders.
                    if (!renderCategories(response) && !hadCache) {
                        errorTv.setText("No categories found");
                        errorTv.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (showingMovies) return; // the user has moved on
                    loadingPb.setVisibility(View.GONE);
                    if (!hadCache) {
                        errorTv.setText("Failed to load categories.");
                        errorTv.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    // Parse + paint the category list; returns true if it rendered anything.
    private boolean renderCategories(String json) {
        // It fails fast while a movie screen is active, so a late reply can't replace the grid
        // with categories.
        try {
            if (showingMovies) return false; // user went into movies screen
            JSONArray cats = new JSONArray(json);
            List<Category> list = new ArrayList<>();
            // The synthetic row always goes first, so an empty server list still renders one row.
            Category recent = new Category(); recent.id = RECENT_ID; recent.name = "Recently Added";
            list.add(recent);
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                Category ct = new Category();
                // optString yields an empty string for a missing key, so a malformed entry still
                // becomes a row.
                ct.id = c.optString("category_id");
                ct.name = c.optString("category_name");
                list.add(ct);
            }
            errorTv.setVisibility(View.GONE);
            // Each category render refreshes the continue-watching row as well.
            loadContinue();
            rv.setLayoutManager(new LinearLayoutManager(this));
            // The click first goes through Parental.check with the category name; the routing
            // callback is what Parental.check is given to run.
            rv.setAdapter(new CategoryAdapter(list, cat ->
                    Parental.check(this, cat.name, () -> {
                        if (RECENT_ID.equals(cat.id)) loadRecentMovies();
                        else loadMovies(cat.id);
                    })));
            // Focus the list on open
            rv.post(new Runnable() { @Override public void run() { rv.requestFocus(); } });
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Cache-first load of one category's movies, with the same pattern and guards as
     * loadCategories but the opposite flag check.
     */
    private void loadMovies(String categoryId) {
        showingMovies = true;
        String apiUrl = serverUrl + "/player_api.php?username=" + Uri.encode(username)
                + "&password=" + Uri.encode(password) + "&action=get_vod_streams&category_id=" + categoryId + Api.tail(this);
        // Cache-first — instant on repeat open, spinner only on first load
        errorTv.setVisibility(View.GONE);
        boolean[] painted = { false };
        String cached = Cache.get(this, apiUrl);
        if (cached != null) { try { painted[0] = renderMovies(cached, false); } catch (Exception e) {} }
        if (!painted[0]) showLoading();
        final boolean hadCache = painted[0];
        new Thread(() -> {
            try {
                String response = httpGet(apiUrl);
                Cache.put(this, apiUrl, response);
                runOnUiThread(() -> {
                    // The reply is dropped if the user went back to categories while the request
                    // was running.
                    if (!showingMovies) return; // the user has moved on
                    loadingPb.setVisibility(View.GONE);
                    // Unlike categories, an empty array counts as a failure here, because
                    // renderMovies returns false for an empty list.
                    if (!renderMovies(response, false) && !hadCache) {
                        errorTv.setText("No movies found");
                        errorTv.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!showingMovies) return; // the user has moved on
                    loadingPb.setVisibility(View.GONE);
                    if (!hadCache) {
                        errorTv.setText("Failed to load movies.");
                        errorTv.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    // "Recently Added" — all movies, newest first, top 300.
    private void loadRecentMovies() {
        // The same flow as loadMovies with no category_id and recent=true, which sorts the result
        // and caps it.
        showingMovies = true;
        // no category filter: requests all movies
        String apiUrl = serverUrl + "/player_api.php?username=" + Uri.encode(username)
                + "&password=" + Uri.encode(password) + "&action=get_vod_streams" + Api.tail(this);
        // Cache-first — instant on repeat open, spinner only on first load
        errorTv.setVisibility(View.GONE);
        boolean[] painted = { false };
        String cached = Cache.get(this, apiUrl);
        if (cached != null) { try { painted[0] = renderMovies(cached, true); } catch (Exception e) {} }
        if (!painted[0]) showLoading();
        final boolean hadCache = painted[0];
        new Thread(() -> {
            try {
                String response = httpGet(apiUrl);
                Cache.put(this, apiUrl, response);
                runOnUiThread(() -> {
                    if (!showingMovies) return; // the user has moved on
                    loadingPb.setVisibility(View.GONE);
                    if (!renderMovies(response, true) && !hadCache) {
                        errorTv.setText("No movies found");
                        errorTv.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!showingMovies) return; // the user has moved on
                    loadingPb.setVisibility(View.GONE);
                    if (!hadCache) {
                        errorTv.setText("Failed to load movies.");
                        errorTv.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    // Parse + paint the movie grid; returns true if it rendered anything.
    private boolean renderMovies(String json, boolean recent) {
        try {
            // A reply that arrives after the user has returned to categories is ignored.
            if (!showingMovies) return false; // user went somewhere else
            JSONArray movies = new JSONArray(json);
            // For Recently Added, all entries are copied out, sorted and written into a new array
            // before parsing.
            if (recent) {
                // Sort by 'added' timestamp, newest first
                java.util.List<JSONObject> objs = new java.util.ArrayList<>();
                for (int i = 0; i < movies.length(); i++) objs.add(movies.getJSONObject(i));
                // b is compared before a, so the order is descending: added values 200 and 100
                // give the 200 entry first; missing or non-numeric values parse as 0 and go last.
                java.util.Collections.sort(objs, (a, b) -> Long.compare(
                        parseLong(b.optString("added")), parseLong(a.optString("added"))));
                JSONArray sorted = new JSONArray();
                for (JSONObject o : objs) sorted.put(o);
                movies = sorted;
            }
            // A limit of 300 caps the Recently Added list; -1 means no cap for a category.
            List<Movie> list = parseMovies(movies, recent ? 300 : -1);
            // Returning false here lets the caller tell "No movies found" apart from a cached grid
            // that is still valid.
            if (list.isEmpty()) return false;
            errorTv.setVisibility(View.GONE);
            hideContinue();
            // Movies use a two-column grid, and the layout manager is replaced on each render
            // because the same list also shows categories.
            rv.setLayoutManager(new GridLayoutManager(this, 2));
            rv.setAdapter(new MovieAdapter(list, mv -> {
                // The player receives the stream URL, title and poster as string extras.
                android.content.Intent i = new android.content.Intent(this, PlayerActivity.class);
                i.putExtra("url", mv.url); i.putExtra("title", mv.name); i.putExtra("poster", mv.poster);
                startActivity(i);
            }));
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * It trims the input, and an empty, missing or non-numeric value becomes 0 instead of
     * throwing.
     */
    private long parseLong(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    /**
     * It reads up to max entries in order: with 1200 entries and limit 300 only the first 300 are
     * read, and with limit -1 all 1200 are read.
     */
    private List<Movie> parseMovies(JSONArray movies, int limit) throws Exception {
        List<Movie> list = new ArrayList<>();
        int max = movies.length();
        if (limit > 0) max = Math.min(limit, max); // cap "recent" list size
        for (int i = 0; i < max; i++) {
            JSONObject m = movies.getJSONObject(i);
            Movie mv = new Movie();
            mv.id = m.optString("stream_id");
            mv.name = m.optString("name");
            mv.poster = m.optString("stream_icon", "");
            String ext = m.optString("container_extension", "mp4");
            // The stream URL is server/movie/username/password/id.extension, with mp4 when
            // container_extension is missing, passed through Api.streamUrl.
            mv.url = Api.streamUrl(this, serverUrl + "/movie/" + username + "/" + password + "/" + mv.id + "." + ext);
            list.add(mv);
        }
        return list;
    }

    /**
     * Fills the continue-watching row from Watched.all, keeping only entries whose url contains
     * the /movie/ path segment that movie stream URLs are built with.
     */
    private void loadContinue() {
        if (continueBox == null) return;
        org.json.JSONArray arr = Watched.all(this);
        java.util.List<org.json.JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.optJSONObject(i);
            if (o != null && o.optString("url").contains("/movie/")) list.add(o); // movies only
        }
        // With no movie entries the whole box, title included, stays hidden.
        if (list.isEmpty()) { continueBox.setVisibility(View.GONE); return; }
        continueBox.setVisibility(View.VISIBLE);
        // HomeActivity.ContinueAdapter is reused; a tap opens the player with the url, title and
        // poster stored for that entry.
        continueRv.setAdapter(new HomeActivity.ContinueAdapter(list, item -> {
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra("url", item.optString("url"));
            i.putExtra("title", item.optString("title"));
            i.putExtra("poster", item.optString("poster"));
            startActivity(i);
        }));
    }

    /**
     * The row is refreshed after returning from the player, but only on the category screen, since
     * movie screens hide it.
     */
    @Override protected void onResume() {
        super.onResume();
        if (!showingMovies) loadContinue();
    }

    // Hide the continue-watching row (only the home category list shows it)
    private void hideContinue() { if (continueBox != null) continueBox.setVisibility(View.GONE); }

    // Insert a search EditText above the list
    private void addSearchBox() {
        // The list is moved into a new vertical box at its old index, with its old layout params,
        // so the surrounding layout is unchanged.
        ViewGroup parent = (ViewGroup) rv.getParent();
        int index = parent.indexOfChild(rv);
        ViewGroup.LayoutParams oldLp = rv.getLayoutParams();
        float d = getResources().getDisplayMetrics().density;

        // search input
        searchBox = new EditText(this);
        searchBox.setHint("Search movies...");
        searchBox.setHintTextColor(Color.parseColor("#4A5068"));
        searchBox.setTextColor(Color.parseColor("#F2F3F8"));
        searchBox.setTextSize(14);
        searchBox.setSingleLine(true);
        searchBox.setPadding((int)(12*d), (int)(12*d), (int)(12*d), (int)(12*d));
        searchBox.setBackground(roundedBg(Color.parseColor("#14172a"), 10, this));
        searchBox.setFocusableInTouchMode(true);
        // The search action only changes the keyboard button; searches are started by the text
        // watcher below.
        searchBox.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);

        // search box on top, then the scrolling list under it
        android.widget.LinearLayout box = new android.widget.LinearLayout(this);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);

        // search input first
        android.widget.LinearLayout.LayoutParams slp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        slp.setMargins((int)(10*d), (int)(10*d), (int)(10*d), (int)(4*d));

        // "Continue Watching" row — built first so we can wire refs, added after search
        continueBox = new android.widget.LinearLayout(this);
        continueBox.setOrientation(android.widget.LinearLayout.VERTICAL);
        // The box starts hidden, and only loadContinue shows it when there are movie entries.
        continueBox.setVisibility(View.GONE);
        android.widget.TextView cTitle = new android.widget.TextView(this);
        cTitle.setText("CONTINUE WATCHING");
        cTitle.setTextColor(Color.parseColor("#F0C869"));
        cTitle.setTextSize(12);
        cTitle.setPadding((int)(4*d), 0, 0, (int)(8*d));
        continueBox.addView(cTitle);
        continueRv = new RecyclerView(this);
        continueRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        continueRv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(132*d)));
        continueBox.addView(continueRv);
        android.widget.LinearLayout.LayoutParams clp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMargins((int)(10*d), (int)(6*d), (int)(10*d), (int)(10*d));

        // The list must leave its old parent before it can be added to the box, since a view has
        // only one parent.
        parent.removeView(rv);
        box.addView(searchBox, slp);
        box.addView(continueBox, clp);
        android.widget.LinearLayout.LayoutParams rlp = new android.widget.LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        box.addView(rv, rlp);
        parent.addView(box, index, oldLp);

        // Down from the search box moves focus to the list
        rv.setFocusable(false);
        searchBox.setNextFocusDownId(rv.getId());

        // debounced search on each keystroke
        searchBox.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            public void afterTextChanged(android.text.Editable e) {
                String q = e.toString().trim();
                // Each keystroke cancels the pending search, so typing "matrix" quickly runs one
                // search 350ms after the last key.
                if (searchRun != null) searchHandler.removeCallbacks(searchRun);
                searchRun = new Runnable() {
                    @Override public void run() {
                        // An empty query restores the category list, a one-character query does
                        // nothing, and two or more characters search.
                        if (q.length() == 0) loadCategories();
                        else if (q.length() >= 2) doSearch(q);
                    }
                };
                searchHandler.postDelayed(searchRun, 350);
            }
        });
    }

    /**
     * The search uses the same unfiltered URL as loadRecentMovies, so either one can fill the
     * cache for the other; memory, then Cache, then the network are tried in turn.
     */
    private void doSearch(String query) {
        String apiUrl = serverUrl + "/player_api.php?username=" + Uri.encode(username)
                + "&password=" + Uri.encode(password) + "&action=get_vod_streams" + Api.tail(this);
        if (allMoviesJson != null) { showSearchResults(query); return; }
        // Cached full movie list → search instantly, no spinner, no wait
        String cached = Cache.get(this, apiUrl);
        if (cached != null) { allMoviesJson = cached; showSearchResults(query); return; }
        // The loading view is shown only when the full list must come from the network.
        showLoading();
        new Thread(() -> {
            try {
                String response = Api.httpGet(apiUrl);
                Cache.put(this, apiUrl, response);
                // The field is set on the background thread and then read on the UI thread through
                // runOnUiThread.
                allMoviesJson = response;
                runOnUiThread(() -> showSearchResults(query));
            } catch (Exception e) { runOnUiThread(() -> { loadingPb.setVisibility(View.GONE);
                errorTv.setText("Search failed. Check your internet."); errorTv.setVisibility(View.VISIBLE); }); }
        }).start();
    }

    /**
     * Setting showingMovies makes Back return to categories and makes pending category replies
     * drop themselves.
     */
    private void showSearchResults(String query) {
        loadingPb.setVisibility(View.GONE);
        showingMovies = true;
        hideContinue();
        // Matching is a case-insensitive substring test, so "mat" finds "The Matrix".
        String q = query.toLowerCase();
        List<Movie> list = new ArrayList<>();
        try {
            JSONArray movies = new JSONArray(allMoviesJson);
            // The scan stops once 300 matches are found, in server order.
            for (int i = 0; i < movies.length() && list.size() < 300; i++) {
                JSONObject m = movies.getJSONObject(i);
                String name = m.optString("name", "");
                if (name.toLowerCase().contains(q)) {
                    Movie mv = new Movie();
                    mv.id = m.optString("stream_id");
                    mv.name = name;
                    mv.poster = m.optString("stream_icon", "");
                    String ext = m.optString("container_extension", "mp4");
                    mv.url = Api.streamUrl(this, serverUrl + "/movie/" + username + "/" + password + "/" + mv.id + "." + ext);
                    list.add(mv);
                }
            }
        } catch (Exception e) {}
        // Clearing the adapter stops the previous results from showing under the message.
        if (list.isEmpty()) { errorTv.setText("Nothing found for \"" + query + "\""); errorTv.setVisibility(View.VISIBLE);
            rv.setAdapter(null); return; }
        errorTv.setVisibility(View.GONE);
        rv.setLayoutManager(new GridLayoutManager(this, 2));
        rv.setAdapter(new MovieAdapter(list, mv -> {
            android.content.Intent i = new android.content.Intent(this, PlayerActivity.class);
            i.putExtra("url", mv.url); i.putExtra("title", mv.name); i.putExtra("poster", mv.poster);
            startActivity(i);
        }));
    }

    /**
     * Calls Api.httpGet with two fixed 10000 arguments; doSearch calls the one-argument
     * Api.httpGet instead.
     */
    private String httpGet(String urlStr) throws Exception {
        return Api.httpGet(urlStr, 10000, 10000);
    }

    /**
     * The radius is in dp and scaled by density, so 10dp at density 3.0 gives 30px; it is static
     * so the nested adapters can use it.
     */
    static GradientDrawable roundedBg(int color, float radiusDp, Context ctx) {
        float d = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color); gd.setCornerRadius(radiusDp * d); return gd;
    }
}

/*
 * Shows the live-TV category list for the account passed in the launching intent. A stored server
 * from Api.server can replace the intent's server. It builds a player API URL, paints any cached
 * response at once, then refetches on a background thread, stores the reply in Cache and
 * re-renders it on the UI thread. render turns the JSON array into Category rows under a fixed
 * Favourites row, and each row's click goes through Parental.check before ChannelsActivity starts
 * with that category and the credentials.
 */
package com.minobex.bostvprime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiveActivity extends AppCompatActivity {

    private String username, password, serverUrl, apiUrl;
    private RecyclerView categoriesRv;
    private View         loadingPb;
    private TextView     errorTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        categoriesRv = findViewById(R.id.categoriesRv);
        // Later visibility changes act on the view returned by EqualizerView.replace.
        loadingPb    = EqualizerView.replace(findViewById(R.id.loadingPb));
        errorTv      = findViewById(R.id.errorTv);

        Intent intent = getIntent();
        username  = intent.getStringExtra("username");
        password  = intent.getStringExtra("password");
        serverUrl = intent.getStringExtra("server");

        // A non-empty stored server overrides the "server" extra; null or empty keeps the extra.
        String sv = Api.server(this);
        if (sv != null && sv.length() > 0) serverUrl = sv;

        // Runs after the override, so a stored server can stand in for a missing extra; any null
        // here ends setup before a request is built.
        if (username == null || password == null || serverUrl == null) {
            errorTv.setText("Missing credentials"); errorTv.setVisibility(View.VISIBLE);
            loadingPb.setVisibility(View.GONE); return;
        }

        // Only username and password are encoded; serverUrl and the Api.tail suffix are joined as
        // they are. The full URL is also the cache key in loadCategories.
        apiUrl = serverUrl + "/player_api.php?username=" + encode(username)
               + "&password=" + encode(password) + "&action=get_live_categories" + Api.tail(this);

        loadCategories();
    }

    // Query-parameter encoding so credentials can't alter the request
    private static String encode(String value) {
        // If encoding throws, the raw value is used instead of failing setup.
        try { return URLEncoder.encode(value, "UTF-8"); } catch (Exception e) { return value; }
    }

    private void loadCategories() {
        errorTv.setVisibility(View.GONE);

        String cached = Cache.get(this, apiUrl);
        boolean hadCache = false;
        // hadCache is true only when the cached text parses, so an unreadable cache entry still
        // leaves the spinner visible.
        if (cached != null && render(cached)) hadCache = true;
        loadingPb.setVisibility(hadCache ? View.GONE : View.VISIBLE);
        // An effectively final copy, so the background lambdas can capture it.
        boolean cacheShown = hadCache;

        new Thread(() -> {
            try {
                String response = httpGet(apiUrl);
                // Stored before parsing, so a reply that render rejects is still cached and tried
                // first on the next load.
                Cache.put(this, apiUrl, response);
                runOnUiThread(() -> {
                    loadingPb.setVisibility(View.GONE);
                    // When the fresh reply fails to parse but the cache rendered, the cached list
                    // stays and no error is shown; a successful render swaps in a new adapter.
                    if (!render(response) && !cacheShown) {
                        errorTv.setText("No categories found");
                        errorTv.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    loadingPb.setVisibility(View.GONE);
                    // A network or cache-write failure leaves an already shown cached list in
                    // place.
                    if (!cacheShown) {
                        errorTv.setText("Failed to load categories.");
                        errorTv.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /** Parses + renders a categories JSON. Returns true on success (and hides the error label). */
    private boolean render(String json) {
        try {
            // Example: [{"category_id":"5","category_name":"News"}] gives two rows, Favourites
            // then News; missing keys become empty strings, while a non-array body or a non-object
            // entry throws and returns false.
            JSONArray cats = new JSONArray(json);
            List<Category> categories = new ArrayList<>();
            // Favourites shortcut at the top.
            Category fav = new Category(); fav.id = ChannelsActivity.FAV_ID; fav.name = "★  Favourites";
            // Always row 0; its FAV_ID is passed on as category_id like any other.
            categories.add(fav);
            for (int i = 0; i < cats.length(); i++) {
                JSONObject cat = cats.getJSONObject(i);
                Category category = new Category();
                category.id   = cat.optString("category_id");
                category.name = cat.optString("category_name");
                categories.add(category);
            }
            errorTv.setVisibility(View.GONE);
            categoriesRv.setLayoutManager(new LinearLayoutManager(this));
            // Parental.check gets the category name and a callback; the channel screen opens only
            // if that callback runs.
            categoriesRv.setAdapter(new CategoryAdapter(categories, selected ->
                    Parental.check(this, selected.name, () -> {
                        Intent channelIntent = new Intent(this, ChannelsActivity.class);
                        channelIntent.putExtra("category_id",   selected.id);
                        channelIntent.putExtra("category_name", selected.name);
                        // Credentials are forwarded, with serverUrl holding the value after the
                        // stored override.
                        channelIntent.putExtra("username",      username);
                        channelIntent.putExtra("password",      password);
                        channelIntent.putExtra("server",        serverUrl);
                        startActivity(channelIntent);
                    })));
            return true;
        } catch (Exception e) { return false; }
    }

    private String httpGet(String urlStr) throws Exception {
        return Api.httpGet(urlStr, 10000, 10000);
    }

    // ── Category model + adapter ──────────────────────────────────────────────
    public static class Category { public String id, name; }

    public interface OnCategoryClick { void onClick(Category c); }

    // Shared helper: rounded-rect background
    static GradientDrawable roundedBg(int color, float radiusDp, Context ctx) {
        // density turns dp into pixels: a 10 dp radius at density 2.0 gives 20 px corners.
        float scale = ctx.getResources().getDisplayMetrics().density;
        GradientDrawable d = new GradientDrawable(); d.setColor(color);
        d.setCornerRadius(radiusDp * scale); return d;
    }

    /** Category row: yellow "📺" badge + white name + chevron. */
    public static class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.VH> {
        /**
         * The adapter keeps the list reference it is given, Favourites at position 0 included.
         */
        List<Category> list; OnCategoryClick listener;
        public CategoryAdapter(List<Category> list, OnCategoryClick listener) {
            this.list = list; this.listener = listener;
        }
        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            float scale = ctx.getResources().getDisplayMetrics().density;

            LinearLayout row = new LinearLayout(ctx); row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The cast truncates: 14 dp at density 2.625 is 36.75, so 36 px of padding.
            int pad = (int)(14*scale); row.setPadding(pad, pad, pad, pad);
            RecyclerView.LayoutParams rowLp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int m = (int)(6*scale); rowLp.setMargins(m,m,m,m); row.setLayoutParams(rowLp);
            row.setBackground(roundedBg(Color.parseColor("#14172a"), 10, ctx));
            TvFocus.apply(row, 10);

            TextView icon = new TextView(ctx);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams((int)(36*scale),(int)(36*scale));
            ilp.rightMargin = (int)(12*scale); icon.setLayoutParams(ilp);
            icon.setGravity(Gravity.CENTER); icon.setText("📺"); icon.setTextSize(15);
            icon.setBackground(roundedBg(Color.parseColor("#FFD24A"), 8, ctx));
            row.addView(icon);

            TextView name = new TextView(ctx);
            // Zero width with weight 1 gives the name all space left between the badge and the
            // chevron, pushing the chevron to the right edge.
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            name.setLayoutParams(nlp); name.setTextSize(14); name.setTextColor(Color.parseColor("#F2F3F8"));
            row.addView(name);

            TextView arrow = new TextView(ctx);
            arrow.setText("›"); arrow.setTextSize(18); arrow.setTextColor(Color.parseColor("#FFD24A"));
            row.addView(arrow);

            // Only the name is kept in the holder because the badge and chevron are the same on
            // every row.
            return new VH(row, name);
        }
        @Override
        public void onBindViewHolder(VH holder, int pos) {
            Category cat = list.get(pos);
            holder.name.setText(cat.name);
            // Set on every bind because recycled rows show other categories; the lambda captures
            // this position's Category.
            holder.itemView.setOnClickListener(v -> listener.onClick(cat));
        }
        @Override public int getItemCount() { return list.size(); }
        public static class VH extends RecyclerView.ViewHolder {
            TextView name;
            public VH(View itemView, TextView name) { super(itemView); this.name = name; }
        }
    }
}

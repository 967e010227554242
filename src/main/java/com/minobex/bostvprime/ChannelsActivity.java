/*
 * Shows the live channels of one category, or the saved favourites when the category id is FAV_ID,
 * and opens the chosen player with the whole list so it can move between channels. For a category,
 * onCreate builds the player_api URL once. loadChannels then draws any cached response at once,
 * fetches a fresh copy on a worker thread, caches it and draws again. render turns the JSON into
 * Channel objects with ready-to-play stream URLs, and showList hands them to ChannelAdapter.
 * ChannelAdapter builds each row in code and toggles favourites through Favs. The favourites are
 * read again in onResume, so changes made on other screens appear on return.
 */
package com.minobex.bostvprime;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelsActivity extends AppCompatActivity {

    private RecyclerView channelsRv;
    private View loadingPb;
    private TextView errorTv;

    private String apiUrl;
    private String username, password, serverUrl;
    private String categoryId;

    /**
     * Passed in as category_id to show the saved favourites in place of an API category.
     */
    public static final String FAV_ID = "__FAV__";

    /**
     * url is the full stream URL and also the key Favs uses. id is filled only for channels from
     * the API.
     */
    public static class Channel {
        public String id, name, url, icon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);

        channelsRv = findViewById(R.id.channelsRv);
        // Only the visibility of the view returned here is changed later on.
        loadingPb = EqualizerView.replace(findViewById(R.id.loadingPb));
        errorTv = findViewById(R.id.errorTv);
        channelsRv.setHasFixedSize(true);
        channelsRv.setItemViewCacheSize(20);
        // Pause image loading while scrolling
        channelsRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView r, int state) {
                // Image loads pause while the list moves and resume once it is idle.
                if (state == RecyclerView.SCROLL_STATE_IDLE)
                    Glide.with(ChannelsActivity.this).resumeRequests();
                else
                    Glide.with(ChannelsActivity.this).pauseRequests();
            }
        });

        Intent intent = getIntent();
        username   = intent.getStringExtra("username");
        password   = intent.getStringExtra("password");
        serverUrl  = intent.getStringExtra("server");
        // Prefer the saved active server
        String sv = Api.server(this);
        // A saved active server wins over the one in the intent, so a server chosen by
        // Api.switchServer is used. A blank saved value keeps the intent's server.
        if (sv != null && sv.length() > 0) serverUrl = sv;
        categoryId = intent.getStringExtra("category_id");

        // The favourites path never builds apiUrl and never calls loadChannels.
        if (FAV_ID.equals(categoryId)) {
            loadFavourites();
            return;
        }

        // Built once per screen. Because the cache is keyed by this exact string, a different
        // server, account or tail gets its own cache entry. The account is encoded, as for the
        // categories.
        apiUrl = serverUrl
                + "/player_api.php"
                + "?username=" + Uri.encode(username)
                + "&password=" + Uri.encode(password)
                + "&action=get_live_streams"
                + "&category_id=" + categoryId
                + Api.tail(this);

        loadChannels();
    }

    /**
     * onResume also runs right after onCreate, so the favourites are read twice when the screen
     * first opens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Reload favourites when returning to this screen
        if (FAV_ID.equals(categoryId)) loadFavourites();
    }

    /**
     * Favourites come from local storage, so the spinner is hidden at once. Entries that are not
     * JSON objects are skipped.
     */
    private void loadFavourites() {
        loadingPb.setVisibility(View.GONE);
        JSONArray arr = Favs.all(this);
        List<Channel> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Channel ch = new Channel();
            ch.name = o.optString("name");
            ch.url  = o.optString("url");
            ch.icon = o.optString("icon", "");
            list.add(ch);
        }
        // Clearing the adapter removes rows left over after the last favourite is removed
        // elsewhere.
        if (list.isEmpty()) {
            errorTv.setText("No favourite channels yet.\nTap the star next to a channel to add it.");
            errorTv.setVisibility(View.VISIBLE);
            channelsRv.setAdapter(null);
            return;
        }
        errorTv.setVisibility(View.GONE);
        showList(list);
    }

    private void loadChannels() {
        errorTv.setVisibility(View.GONE);
        // Show cached channels instantly (if any)
        String cached = Cache.get(this, apiUrl);
        boolean shown = false;
        // The spinner shows only when no cached list could be drawn.
        if (cached != null && render(cached)) shown = true;
        loadingPb.setVisibility(shown ? View.GONE : View.VISIBLE);

        final boolean cacheShown = shown;
        new Thread(() -> {
            try {
                String response = httpGet(apiUrl);
                // The raw body is cached even if render finds no channels in it. Cache.put ignores
                // an empty body.
                Cache.put(this, apiUrl, response);   // save fresh copy for next open
                runOnUiThread(() -> {
                    loadingPb.setVisibility(View.GONE);
                    boolean ok = render(response);
                    // A fresh result with no channels leaves the cached list on screen. For
                    // example, with 50 cached channels and a response of [], the 50 remain and no
                    // error shows.
                    if (!ok && !cacheShown) {
                        errorTv.setText("No channels found");
                        errorTv.setVisibility(View.VISIBLE);
                    }
                });
            } catch (Exception e) {
                // If we already showed cache, just stay quiet; else show error
                runOnUiThread(() -> {
                    loadingPb.setVisibility(View.GONE);
                    // A failed refresh stays silent when cached channels are already visible.
                    if (!cacheShown) {
                        errorTv.setText("Failed to load channels.");
                        errorTv.setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    /** Parse channels JSON and show them. Returns true if any loaded. */
    private boolean render(String response) {
        // Any parse failure drops the whole response. This happens when the body is not an array
        // or an element is not an object.
        try {
            JSONArray channels = new JSONArray(response);
            List<Channel> list = new ArrayList<>();
            for (int i = 0; i < channels.length(); i++) {
                JSONObject ch = channels.getJSONObject(i);
                Channel c = new Channel();
                c.id   = ch.optString("stream_id");
                c.name = ch.optString("name");
                c.icon = ch.optString("stream_icon", "");
                c.url  = Api.streamUrl(this, serverUrl + "/live/" + username + "/" + password + "/" + c.id + ".ts");
                list.add(c);
            }
            // An empty array returns false, so the caller decides whether to show an error.
            if (list.isEmpty()) return false;
            errorTv.setVisibility(View.GONE);
            showList(list);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Show a list of channels in the RecyclerView with the adapter. */
    private void showList(List<Channel> list) {
        // The parallel lists share the channel order, so the index passed to the player points
        // into all three.
        final ArrayList<String> urls = new ArrayList<>();
        final ArrayList<String> titles = new ArrayList<>();
        final ArrayList<String> icons = new ArrayList<>();
        for (Channel c : list) { urls.add(c.url); titles.add(c.name); icons.add(c.icon == null ? "" : c.icon); }

        channelsRv.setLayoutManager(new LinearLayoutManager(this));
        ChannelAdapter adapter = new ChannelAdapter(list, channel -> {
            // Only the value "exo" picks PlayerActivity. Any other setting opens
            // VlcPlayerActivity.
            Class<?> cls = "exo".equals(Prefs.player(this))
                    ? PlayerActivity.class : VlcPlayerActivity.class;
            Intent i = new Intent(this, cls);
            i.putStringArrayListExtra("urls", urls);
            i.putStringArrayListExtra("titles", titles);
            i.putStringArrayListExtra("icons", icons);
            // Channel does not override equals, so indexOf finds this exact object even when two
            // channels share a name or URL.
            i.putExtra("index", list.indexOf(channel));
            i.putExtra("url", channel.url);
            i.putExtra("title", channel.name);
            startActivity(i);
        });
        channelsRv.setAdapter(adapter);
    }

    // Simple rounded rectangle background
    static android.graphics.drawable.GradientDrawable roundedBg(int color, float dp, Context ctx) {
        float d = ctx.getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp * d);
        return bg;
    }

    // ===== ADAPTER =====
    public interface OnChannelClick {
        void onClick(Channel channel);
    }

    /**
     * The adapter keeps the caller's list rather than a copy.
     */
    public static class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.VH> {
        List<Channel> list;
        OnChannelClick listener;

        public ChannelAdapter(List<Channel> list, OnChannelClick listener) {
            this.list = list;
            this.listener = listener;
        }

        public static class VH extends RecyclerView.ViewHolder {
            ImageView logo;
            TextView name, star;
            public VH(View v, ImageView l, TextView n, TextView s) {
                super(v); logo = l; name = n; star = s;
            }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            // Every size below is in dp, multiplied by the screen density to get pixels.
            float d = ctx.getResources().getDisplayMetrics().density;

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            int p = (int) (10 * d);
            row.setPadding(p, p, p, p);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int m = (int) (6 * d);
            lp.setMargins(m, m, m, m);
            row.setLayoutParams(lp);
            row.setBackground(roundedBg(Color.parseColor("#14172a"), 10, ctx));
            TvFocus.apply(row, 10);

            ImageView logo = new ImageView(ctx);
            int s = (int) (44 * d);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(s, s);
            ilp.rightMargin = (int) (12 * d);
            logo.setLayoutParams(ilp);
            logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
            logo.setBackground(roundedBg(Color.parseColor("#1a1a2e"), 8, ctx));
            row.addView(logo);

            TextView name = new TextView(ctx);
            // A width of 0 with weight 1 lets the name fill the leftover space, which pushes the
            // star to the right end of the row.
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            name.setLayoutParams(nlp);
            name.setTextSize(14);
            name.setTextColor(Color.parseColor("#F2F3F8"));
            row.addView(name);

            TextView star = new TextView(ctx);
            int ps = (int) (8 * d);
            star.setPadding(ps, ps, ps, ps);
            star.setTextSize(18);
            row.addView(star);

            return new VH(row, logo, name, star);
        }

        @Override
        public void onBindViewHolder(VH h, int pos) {
            Channel ch = list.get(pos);
            Context ctx = h.itemView.getContext();
            h.name.setText(ch.name);

            // Clearing the image for channels without an icon stops a reused row from showing the
            // previous channel's logo.
            if (ch.icon != null && !ch.icon.isEmpty()) {
                Glide.with(ctx).load(ch.icon).into(h.logo);
            } else {
                h.logo.setImageDrawable(null);
            }

            // The favourite state is looked up by stream URL on each bind, so it reflects the
            // current Favs contents.
            boolean fav = Favs.is(ctx, ch.url);
            h.star.setText(fav ? "\u2605" : "\u2606");
            h.star.setTextColor(Color.parseColor(fav ? "#FFD24A" : "#4A5068"));
            // toggle returns the new state, and only this row's star is redrawn.
            h.star.setOnClickListener(v -> {
                boolean nowFav = Favs.toggle(ctx, ch.name, ch.url, ch.icon);
                h.star.setText(nowFav ? "\u2605" : "\u2606");
                h.star.setTextColor(Color.parseColor(nowFav ? "#FFD24A" : "#4A5068"));
                Toast.makeText(ctx, nowFav ? "Added to Favourites" : "Removed from Favourites",
                        Toast.LENGTH_SHORT).show();
            });

            h.itemView.setOnClickListener(v -> listener.onClick(ch));
        }

        @Override
        public int getItemCount() { return list.size(); }
    }

    /**
     * This screen uses 10-second connect and read timeouts in place of Api's 12- and 15-second
     * defaults.
     */
    private String httpGet(String urlStr) throws Exception {
        return Api.httpGet(urlStr, 10000, 10000);
    }
}

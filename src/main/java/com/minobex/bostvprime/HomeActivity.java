/*
 * Shows the expiry and any welcome text from the launching intent and wires four buttons that
 * start the other screens with the account extras copied on. It may also open a renewal dialog
 * when the expiry is near. The intent is the only state: open reads getIntent() again on each
 * click, and remindRenewal parses the same expiry string the header shows. ContinueAdapter turns
 * watch-history objects into cards and hands the tapped object to an OnItemClick callback.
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Home: the account's expiry, the welcome text and the way to Live TV, Movies, Series and Settings. */
public class HomeActivity extends AppCompatActivity {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Intent in = getIntent();
        String expiry = in.getStringExtra("expiry");

        ((TextView) findViewById(R.id.expiryText)).setText("Expires: "
                + (expiry != null && !expiry.isEmpty() ? expiry : "-"));
        String welcome = in.getStringExtra("welcome");
        TextView banner = findViewById(R.id.welcomeBanner);
        banner.setText(welcome);
        // GONE rather than INVISIBLE, so a missing or empty welcome leaves no gap.
        banner.setVisibility(welcome != null && !welcome.isEmpty() ? View.VISIBLE : View.GONE);

        open(R.id.btnLive, LiveActivity.class);
        open(R.id.btnMovies, MoviesActivity.class);
        open(R.id.btnSeries, SeriesActivity.class);
        open(R.id.btnSettings, SettingsActivity.class);
        findViewById(R.id.btnLive).requestFocus();

        // wa_days defaults to 3 when the intent has none.
        remindRenewal(expiry, in.getStringExtra("wa_number"), in.getStringExtra("wa_message"),
                in.getIntExtra("wa_days", 3));
    }

    /** The button opens cls with the account extras. */
    private void open(int id, Class<?> cls) {
        View b = findViewById(id);
        TvFocus.apply(b, 10);
        b.setOnClickListener(v -> {
            Intent i = new Intent(this, cls);
            // Only these four extras go on; the welcome and wa_ extras stay with Home, and a
            // missing one is passed on as null.
            for (String k : new String[]{"username", "password", "server", "expiry"})
                i.putExtra(k, getIntent().getStringExtra(k));
            startActivity(i);
        });
    }

    /** Within waDays days of an expiry given as "dd MMM yyyy", shows the renewal message. */
    private void remindRenewal(String expiry, String number, String msg, int waDays) {
        if (number == null || number.trim().isEmpty() || msg == null || msg.isEmpty()) return;
        long left;
        try {
            // The English locale lets month abbreviations parse on any device; a null or malformed
            // expiry throws here, and the reminder is skipped.
            left = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).parse(expiry).getTime()
                    - System.currentTimeMillis();
        } catch (Exception e) {
            return;
        }
        // left counts from midnight of the expiry day, so the dialog shows from waDays days before
        // that day until the day ends. With waDays 3, an expiry two days ahead shows it, and one
        // ten days ahead does not.
        if (left < -DAY_MS || left > waDays * DAY_MS) return;
        new AlertDialog.Builder(this).setTitle("Renewal").setMessage(msg)
                .setPositiveButton("Contact on WhatsApp", (d, w) -> {
                    try {
                        // Non-digits are stripped, so "+1 555 0100" becomes the path 15550100.
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://wa.me/" + number.replaceAll("[^0-9]", ""))));
                    } catch (Exception e) {
                        // Reached when no app can handle the view intent, or when starting it
                        // fails for any other reason.
                        Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Later", null).show();
    }

    public interface OnItemClick { void onClick(JSONObject item); }

    /** Continue Watching cards: poster, title and how far the entry was watched. */
    public static class ContinueAdapter extends RecyclerView.Adapter<ContinueAdapter.VH> {
        /**
         * The list is kept by reference, so a change to it shows only after a notify call on this
         * adapter.
         */
        List<JSONObject> list; OnItemClick listener;
        public ContinueAdapter(List<JSONObject> list, OnItemClick listener) {
            this.list = list; this.listener = listener;
        }
        @Override public VH onCreateViewHolder(ViewGroup p, int t) {
            Context ctx = p.getContext(); float d = ctx.getResources().getDisplayMetrics().density;
            LinearLayout card = new LinearLayout(ctx); card.setOrientation(LinearLayout.VERTICAL);
            // Cards are 180 dp wide and as tall as the row; the poster, with height 0 and weight
            // 1, takes whatever height the two text lines leave.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams((int) (180 * d), ViewGroup.LayoutParams.MATCH_PARENT);
            lp.setMargins((int) (4 * d), 0, (int) (4 * d), 0);
            card.setLayoutParams(lp); card.setPadding((int) (6 * d), (int) (6 * d), (int) (6 * d), (int) (6 * d));
            TvFocus.apply(card, 10);
            ImageView poster = new ImageView(ctx);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            TextView title = new TextView(ctx); title.setTextSize(12); title.setMaxLines(1);
            title.setTextColor(Color.parseColor("#F2F3F8"));
            card.addView(title);
            TextView progress = new TextView(ctx); progress.setTextSize(11);
            progress.setTextColor(Color.parseColor("#FFD24A"));
            card.addView(progress);
            return new VH(card, poster, title, progress);
        }
        @Override public void onBindViewHolder(VH h, int pos) {
            JSONObject o = list.get(pos);
            h.title.setText(o.optString("title"));
            // pos and dur are in milliseconds; a missing key reads as 0 and shows as 00:00.
            h.progress.setText(time(o.optLong("pos")) + " of " + time(o.optLong("dur")));
            String poster = o.optString("poster");
            // Holders are recycled, so an entry without a poster must clear the image that another
            // entry left behind.
            if (!poster.isEmpty()) Glide.with(h.itemView.getContext()).load(poster).into(h.poster);
            else h.poster.setImageDrawable(null);
            h.itemView.setOnClickListener(v -> listener.onClick(o));
        }
        @Override public int getItemCount() { return list.size(); }

        private static String time(long ms) {
            // Seconds are floored; under an hour shows mm:ss, otherwise h:mm:ss. For example,
            // 65000 ms shows 01:05 and 3725000 ms shows 1:02:05.
            long s = ms / 1000;
            return s >= 3600 ? String.format(Locale.ENGLISH, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                    : String.format(Locale.ENGLISH, "%02d:%02d", s / 60, s % 60);
        }

        public static class VH extends RecyclerView.ViewHolder {
            ImageView poster; TextView title, progress;
            public VH(View v, ImageView p, TextView t, TextView g) { super(v); poster = p; title = t; progress = g; }
        }
    }
}

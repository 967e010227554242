/*
 * Plays one url from a list with libVLC, and the previous and next buttons wrap around the list.
 * onCreate only reads the list and wires the buttons. The LibVLC instance and the player are made
 * in onStart and released in onStop, so after a stop and start, playback begins again at the
 * current index. A player error calls onStreamError, which rewrites all urls through Api.onServer
 * and plays again.
 */
package com.minobex.bostvprime;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

import java.util.ArrayList;

/** Live TV player on libVLC: the channel list with previous / next and server failover. */
public class VlcPlayerActivity extends AppCompatActivity {

    private LibVLC libVLC;
    private MediaPlayer player;
    private VLCVideoLayout vlcLayout;
    private TextView title;
    private View loading;
    private ArrayList<String> urls, titles;
    private int current;
    /**
     * Counts server switches across all channels for the activity's whole life; onStreamError
     * switches at most 3 times.
     */
    private int serverTries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlc);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        vlcLayout = findViewById(R.id.vlcLayout);
        title = findViewById(R.id.playerTitle);
        loading = findViewById(R.id.loading);

        urls = getIntent().getStringArrayListExtra("urls");
        titles = getIntent().getStringArrayListExtra("titles");
        current = getIntent().getIntExtra("index", 0);
        // Without a list extra, the single url and title form a one-entry list, so prev and next
        // replay the same channel.
        if (urls == null) {
            urls = new ArrayList<>();
            urls.add(getIntent().getStringExtra("url"));
            titles = new ArrayList<>();
            titles.add(getIntent().getStringExtra("title"));
            current = 0;
        }

        View prev = findViewById(R.id.btnPrev), next = findViewById(R.id.btnNext);
        prev.setOnClickListener(v -> playAt(current - 1));
        next.setOnClickListener(v -> playAt(current + 1));
        TvFocus.button(prev);
        TvFocus.button(next);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ArrayList<String> options = new ArrayList<>();
        // The cache size is set for the instance here and again for each media in playAt, both
        // from Prefs.bufferMs.
        options.add("--network-caching=" + Prefs.bufferMs(this));
        libVLC = new LibVLC(this, options);
        player = new MediaPlayer(libVLC);
        player.attachViews(vlcLayout, null, false, true);
        player.setEventListener(event -> {
            // Loading shows while buffering is under 100% and hides at 100% or when playback
            // starts.
            if (event.type == MediaPlayer.Event.Buffering)
                loading.setVisibility(event.getBuffering() < 100f ? View.VISIBLE : View.GONE);
            else if (event.type == MediaPlayer.Event.Playing) loading.setVisibility(View.GONE);
            else if (event.type == MediaPlayer.Event.EncounteredError) onStreamError();
        });
        playAt(current);
    }

    /** Plays the channel at index; the list wraps at both ends. */
    private void playAt(int index) {
        if (urls.isEmpty()) return;
        // Adding size before the modulo wraps both ends: with 5 urls, -1 becomes 4 and 5 becomes
        // 0.
        current = (index + urls.size()) % urls.size();
        // titles may be shorter than urls; a missing title shows as empty.
        title.setText(current < titles.size() ? titles.get(current) : "");
        loading.setVisibility(View.VISIBLE);
        Media media = new Media(libVLC, Uri.parse(urls.get(current)));
        media.addOption(":network-caching=" + Prefs.bufferMs(this));
        player.setMedia(media);
        media.release();
        player.play();
    }

    /** Moves every url to the next saved server and plays again, as PlayerActivity does. */
    private void onStreamError() {
        if (serverTries < 3 && Api.switchServer(this)) {
            serverTries++;
            Toast.makeText(this, "Please wait...", Toast.LENGTH_SHORT).show();
            // All urls are moved to the new server, so later prev and next presses use it too.
            for (int i = 0; i < urls.size(); i++) urls.set(i, Api.onServer(this, urls.get(i)));
            playAt(current);
            return;
        }
        loading.setVisibility(View.GONE);
        Toast.makeText(this, "This channel could not be played", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.stop();
        player.detachViews();
        player.release();
        libVLC.release();
    }
}

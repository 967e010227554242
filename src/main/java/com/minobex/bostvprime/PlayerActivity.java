/*
 * Plays a list of stream URLs handed over in the launching intent with ExoPlayer, with a control
 * bar driven by taps and remote keys, a ripple overlay while buffering, and a details panel filled
 * from the server. onCreate reads the URL and title lists, builds the player with buffer sizes
 * taken from settings, wires the listeners and calls playAt. playAt saves the outgoing item's
 * position, loads the new item at its saved resume point and starts loadDetails. A 500 ms progress
 * loop updates the seek bar and saves the resume point every tenth tick. When an item ends, the
 * player listener moves to the next one; on errors it first rewrites every URL for another server,
 * up to three times, and then skips forward.
 */
package com.minobex.bostvprime;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {

    /**
     * Built once in onCreate, paused in onStop, and released and set to null in onDestroy. Most
     * methods call it without a null check, so they rely on onCreate having run.
     */
    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout loading;
    private View ring1, ring2;
    /**
     * Holds the two-ring set started by startRipple so stopRipple can cancel it. Loops that
     * onAnimationEnd restarts are separate animators outside this set, and they are ended through
     * rippleGen.
     */
    private AnimatorSet rippleSet;
    private int rippleGen; // raised by stopRipple, so older ring loops end
    private TextView title, timeCurrent, timeTotal;
    private View controlBar;
    private ImageButton btnPlayPause;
    private SeekBar seekBar;

    /**
     * urlList and titles are parallel lists indexed by current. titles may be shorter than urlList
     * or null, so each read of it checks its size first.
     */
    private ArrayList<String> urlList;
    private ArrayList<String> titles;
    /**
     * Index into urlList of the item now loaded. playAt wraps it into range, and the details
     * thread compares its captured copy against it to drop stale replies.
     */
    private int current = 0;
    /**
     * 0 is fit, 1 is fill and 2 is zoom, as applyResize maps them; switchAspect cycles 0, 1, 2, 0.
     */
    private int resizeMode = 0;
    /**
     * Recomputed from the configuration by applyOrientationLayout and onConfigurationChanged.
     * toggleFull flips it ahead of the rotation it requests.
     */
    private boolean landscape = false;
    /**
     * True while the seek bar is being dragged by touch, so updateProgress does not overwrite the
     * thumb position the user is choosing.
     */
    private boolean userSeeking = false;
    /**
     * Reset to zero each time the player reaches STATE_READY, so only failures with no successful
     * start between them count toward the limit of three skips.
     */
    private int errorCount = 0;  // how many tracks failed in a row
    /**
     * Never reset here, so over the whole life of this screen at most three server switches are
     * attempted.
     */
    private int serverTries = 0; // how many server failovers tried
    /**
     * Needed only for the series details request; without it, loadDetails stops before making any
     * request for a series URL.
     */
    private String seriesId;

    /**
     * videoBox is playerView's parent, whose LinearLayout params applyOrientationLayout rewrites;
     * filler is the last child of the control bar's parent and is shown only in portrait.
     */
    private View videoBox;
    private View filler;

    // resume
    private SharedPreferences resumePrefs;
    /**
     * Positions in the last 60 s count as finished, and positions under 30 s are not worth
     * resuming; in both cases saveResume removes the saved entry instead of writing one.
     */
    private static final long RESUME_END_MS = 60_000;
    private static final long RESUME_MIN_MS = 30_000;

    /**
     * hideRun hides the controls 4 s after the last showControls, because each call cancels and
     * reposts it.
     */
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideRun = new Runnable() {
        public void run() { hideControls(); }
    };
    private final Handler progressHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps counting across stops and restarts; only its remainder mod 10 is used.
     */
    private int saveTick = 0;
    /**
     * Reposts itself every 500 ms on the main looper. It is started in onCreate and onRestart and
     * removed in onStop, so it runs only while the screen is visible.
     */
    private final Runnable progressRun = new Runnable() {
        public void run() {
            updateProgress();
            saveTick++;
            if (saveTick % 10 == 0) saveResume(); // roughly every 5s
            progressHandler.postDelayed(this, 500);
        }
    };

    /**
     * The repeating task for a held seek button; it is non-null only between startRepeatSeek and
     * stopRepeatSeek.
     */
    private Runnable seekRunnable;
    private final Handler seekHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // The hardware volume keys adjust media volume on this screen, and the keep-screen-on flag
        // stops the display from sleeping during playback.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Resume positions live in their own private preferences file, one long per item under the
        // key from resumeKey.
        resumePrefs = getSharedPreferences("minobex_resume", MODE_PRIVATE);

        playerView = findViewById(R.id.playerView);
        loading = findViewById(R.id.loading);
        ring1 = findViewById(R.id.ring1);
        ring2 = findViewById(R.id.ring2);
        title = findViewById(R.id.playerTitle);
        controlBar = findViewById(R.id.controlBar);
        timeCurrent = findViewById(R.id.timeCurrent);
        timeTotal = findViewById(R.id.timeTotal);
        seekBar = findViewById(R.id.seekBar);

        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        dPoster = findViewById(R.id.dPoster);
        dName = findViewById(R.id.dName);
        dMeta = findViewById(R.id.dMeta);
        dGenre = findViewById(R.id.dGenre);
        dCast = findViewById(R.id.dCast);
        dPlot = findViewById(R.id.dPlot);
        seriesId = getIntent().getStringExtra("series_id");
        listPoster = getIntent().getStringExtra("poster");
        // Both lookups depend on the layout's structure: playerView's direct parent, and the last
        // child of the LinearLayout that holds the control bar. Changing the nesting or the child
        // order changes which views these point to.
        videoBox = (View) playerView.getParent();
        filler = ((LinearLayout) controlBar.getParent())
                .getChildAt(((LinearLayout) controlBar.getParent()).getChildCount() - 1);

        // build URL list from intent
        urlList = getIntent().getStringArrayListExtra("urls");
        titles = getIntent().getStringArrayListExtra("titles");
        current = getIntent().getIntExtra("index", 0);
        if (urlList == null) {
            urlList = new ArrayList<>();
            String single = getIntent().getStringExtra("url");
            if (single != null) urlList.add(single);
            titles = new ArrayList<>();
            titles.add(getIntent().getStringExtra("title"));
            current = 0;
        }

        // controlled buffering from Settings
        int minMs = Prefs.bufferMs(this);
        com.google.android.exoplayer2.LoadControl loadControl =
                new com.google.android.exoplayer2.DefaultLoadControl.Builder()
                        .setBufferDurationsMs(minMs, Math.max(30000, minMs * 10),
                                minMs / 2, minMs)
                        .build();
        player = new ExoPlayer.Builder(this).setLoadControl(loadControl).build();
        playerView.setPlayer(player);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // The loading overlay follows the buffering state exactly, and reaching ready
                // clears the count of consecutive failures.
                setBuffering(state == Player.STATE_BUFFERING);
                if (state == Player.STATE_READY) errorCount = 0;
                // A finished item loses its resume entry. The next item starts only when auto-play
                // is on and a later item exists, so the last item simply stops and is not wrapped
                // to the first.
                if (state == Player.STATE_ENDED) {
                    clearResume();
                    // auto-next episode
                    if (Prefs.autoPlay(PlayerActivity.this) && urlList != null
                            && current + 1 < urlList.size()) {
                        Toast.makeText(PlayerActivity.this, "Next episode...",
                                Toast.LENGTH_SHORT).show();
                        playAt(current + 1);
                    }
                }
            }
            @Override
            public void onPlayerError(PlaybackException error) {
                // try switching to another server automatically
                if (serverTries < 3 && Api.switchServer(PlayerActivity.this)) {
                    serverTries++;
                    Toast.makeText(PlayerActivity.this, "Please wait...",
                            Toast.LENGTH_SHORT).show();
                    swapUrlsToNewServer();
                    playAt(current);
                    return;
                }
                // else skip to next track
                errorCount++;
                if (urlList != null && urlList.size() > 1 && errorCount <= 3) {
                    Toast.makeText(PlayerActivity.this, "Not available, skipping...",
                            Toast.LENGTH_SHORT).show();
                    playAt(current + 1);
                } else {
                    setBuffering(false);
                    Toast.makeText(PlayerActivity.this,
                            "This title could not be played", Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // btnPlayPause is assigned further down in onCreate, before the first playAt, so
                // it is set before playback can change this state.
                btnPlayPause.setImageResource(isPlaying
                        ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play);
            }
        });

        btnPlayPause = findViewById(R.id.btnPlayPause);
        ImageButton btnSeekBack = findViewById(R.id.btnSeekBack);
        ImageButton btnSeekFwd = findViewById(R.id.btnSeekFwd);
        ImageButton btnAudio = findViewById(R.id.btnAudio);
        ImageButton btnAspect = findViewById(R.id.btnAspect);
        ImageButton btnFull = findViewById(R.id.btnFull);

        // tap neutral area to show/hide
        View tapCatch = findViewById(R.id.tapCatch);
        // Not focusable, so remote focus moves only among the control buttons while taps here
        // still toggle the bar.
        tapCatch.setFocusable(false);
        tapCatch.setOnClickListener(v -> toggleControls());

        btnPlayPause.setOnClickListener(v -> {
            if (player.isPlaying()) player.pause(); else player.play();
            showControls();
        });
        // Returning false lets the click listener still fire. A short tap gives one 10 s seek
        // through onClick. Holding starts repeats after 500 ms and then every 400 ms until release
        // or cancel, and the release also delivers the click's single seek.
        btnSeekBack.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                startRepeatSeek(-10000);
            } else if (ev.getAction() == android.view.MotionEvent.ACTION_UP
                    || ev.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                stopRepeatSeek();
            }
            return false;
        });
        btnSeekBack.setOnClickListener(v -> { doSeek(-10000); showControls(); });
        btnSeekFwd.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == android.view.MotionEvent.ACTION_DOWN) {
                startRepeatSeek(10000);
            } else if (ev.getAction() == android.view.MotionEvent.ACTION_UP
                    || ev.getAction() == android.view.MotionEvent.ACTION_CANCEL) {
                stopRepeatSeek();
            }
            return false;
        });
        btnSeekFwd.setOnClickListener(v -> { doSeek(10000); showControls(); });
        btnAudio.setOnClickListener(v -> { switchAudio(); showControls(); });
        btnAspect.setOnClickListener(v -> { switchAspect(); showControls(); });
        btnFull.setOnClickListener(v -> { toggleFull(); showControls(); });

        TvFocus.button(btnPlayPause);
        TvFocus.button(btnSeekBack);
        TvFocus.button(btnSeekFwd);
        TvFocus.button(btnAudio);
        TvFocus.button(btnAspect);
        TvFocus.button(btnFull);
        // seekbar: no dpad focus; drag with touch
        seekBar.setFocusable(false);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                // The time text follows the drag at once, but the player seeks only once, on
                // release. The value is in milliseconds because updateProgress sets the bar's max
                // to the duration.
                if (fromUser) timeCurrent.setText(formatTime(progress));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) { userSeeking = true; }
            @Override public void onStopTrackingTouch(SeekBar sb) {
                userSeeking = false;
                player.seekTo(sb.getProgress());
                showControls();
            }
        });

        // initial state: saved aspect setting and current orientation
        resizeMode = Prefs.aspect(this);
        applyResize();
        applyOrientationLayout();

        // Playback starts, then the controls appear with their hide timer, and only then does the
        // progress loop begin.
        playAt(current);
        showControls();
        progressHandler.post(progressRun);
    }

    /**
     * Decides by URL shape which items are resumable. URLs containing "/live/" or ending in .ts or
     * .m3u8 are treated as live and never save or restore a position; for example
     * ".../movie/u/p/12.mp4" qualifies and ".../live/u/p/7.ts" does not. An index out of range
     * also gives false.
     */
    private boolean isVod(int idx) {
        if (urlList == null || idx < 0 || idx >= urlList.size()) return false;
        String u = urlList.get(idx);
        return u != null && !u.contains("/live/") && !u.endsWith(".ts")
                && !u.endsWith(".m3u8");
    }

    /**
     * The key follows the exact URL string, so a URL rewritten by swapUrlsToNewServer gets a
     * different key from the one saved before the switch.
     */
    private String resumeKey(String url) {
        return "r_" + url.hashCode();
    }

    /**
     * Called from the progress loop, from playAt before the index changes, and from onPause and
     * onStop. It does nothing until a positive duration is known. With a 2,400,000 ms duration, a
     * position of 20,000 removes the entry as too early, 2,350,000 is past 2,340,000 and removes
     * both the entry and the Watched record, and 600,000 is stored and passed to Watched.put.
     */
    private void saveResume() {
        if (player == null || !isVod(current)) return;
        long dur = player.getDuration();
        long pos = player.getCurrentPosition();
        if (dur <= 0) return;
        String url = urlList.get(current);
        String key = resumeKey(url);
        if (pos < RESUME_MIN_MS || pos > dur - RESUME_END_MS) {
            resumePrefs.edit().remove(key).apply();
            if (pos > dur - RESUME_END_MS) Watched.remove(this, url);
        } else {
            resumePrefs.edit().putLong(key, pos).apply();
            String t = (titles != null && current < titles.size()) ? titles.get(current) : "";
            Watched.put(this, t, url, listPoster, pos, dur);
        }
    }

    /**
     * Runs when an item plays to its end, so a finished VOD item leaves neither a resume position
     * nor a Watched record.
     */
    private void clearResume() {
        if (!isVod(current)) return;
        resumePrefs.edit().remove(resumeKey(urlList.get(current))).apply();
        Watched.remove(this, urlList.get(current));
    }

    /**
     * Returns 0 for live items and for items with nothing saved; playAt treats 0 as starting from
     * the default position.
     */
    private long getSavedPos(int idx) {
        if (!isVod(idx)) return 0;
        return resumePrefs.getLong(resumeKey(urlList.get(idx)), 0);
    }

    /**
     * Any earlier repeat is cancelled first, so only one repeat task exists at a time.
     */
    private void startRepeatSeek(final int deltaMs) {
        stopRepeatSeek();
        seekRunnable = new Runnable() {
            @Override public void run() {
                doSeek(deltaMs);
                seekHandler.postDelayed(this, 400);
            }
        };
        seekHandler.postDelayed(seekRunnable, 500);
    }

    private void stopRepeatSeek() {
        if (seekRunnable != null) seekHandler.removeCallbacks(seekRunnable);
        seekRunnable = null;
    }

    /**
     * Clamps the target below at 0, and above at the duration only when the duration is known. Ten
     * seconds back from 5 s lands on 0, and a stream with no known duration is clamped only at
     * zero.
     */
    private void doSeek(int deltaMs) {
        long pos = player.getCurrentPosition() + deltaMs;
        long dur = player.getDuration();
        if (pos < 0) pos = 0;
        if (dur > 0 && pos > dur) pos = dur;
        player.seekTo(pos);
    }

    /**
     * While the duration is unknown, the bar and labels keep their last values. During a drag
     * nothing is written, so the thumb stays where the finger puts it.
     */
    private void updateProgress() {
        if (player == null || userSeeking) return;
        long dur = player.getDuration();
        long pos = player.getCurrentPosition();
        if (dur > 0) {
            seekBar.setMax((int) dur);
            seekBar.setProgress((int) pos);
            timeTotal.setText(formatTime((int) dur));
            timeCurrent.setText(formatTime((int) pos));
        }
    }

    /**
     * 3,725,000 ms gives s = 3725, h = 1, m = 2 and sec = 5, shown as "1:02:05"; 65,000 ms gives
     * "01:05". Locale.ENGLISH keeps the digits ASCII whatever the device locale.
     */
    private String formatTime(int ms) {
        int s = ms / 1000;
        int h = s / 3600;
        int m = (s % 3600) / 60;
        int sec = s % 60;
        if (h > 0)
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", h, m, sec);
        return String.format(Locale.ENGLISH, "%02d:%02d", m, sec);
    }

    private void setBuffering(boolean on) {
        // Loading is hidden before the ripple is stopped. cancel() also calls onAnimationEnd, and
        // the checks there keep the loop from restarting.
        loading.setVisibility(on ? View.VISIBLE : View.GONE);
        if (on) startRipple(); else stopRipple();
    }

    /**
     * stopRipple runs first, so an earlier set is cancelled and its loops see a changed
     * generation. ring2 starts 700 ms late, half of the 1400 ms cycle, so the two rings alternate.
     */
    private void startRipple() {
        stopRipple();
        rippleSet = new AnimatorSet();
        AnimatorSet a = buildRipple(ring1, 0);
        AnimatorSet b = buildRipple(ring2, 700);
        rippleSet.playTogether(a, b);
        rippleSet.start();
    }

    /**
     * Each cycle grows the ring from 0.5 to 1.7 scale while fading it from 0.8 to 0 alpha over
     * 1400 ms. The follow-up cycle is built with no delay, so ring2's offset applies only to its
     * first cycle, and each new cycle captures rippleGen afresh.
     */
    private AnimatorSet buildRipple(final View ring, long delay) {
        final int gen = rippleGen;
        ObjectAnimator sx = ObjectAnimator.ofFloat(ring, "scaleX", 0.5f, 1.7f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(ring, "scaleY", 0.5f, 1.7f);
        ObjectAnimator al = ObjectAnimator.ofFloat(ring, "alpha", 0.8f, 0f);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(sx, sy, al);
        set.setDuration(1400);
        set.setStartDelay(delay);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                // The ring keeps looping only while the loading overlay is visible and no
                // stopRipple has come since it was built.
                if (loading.getVisibility() == View.VISIBLE && gen == rippleGen) {
                    buildRipple(ring, 0).start();
                }
            }
        });
        return set;
    }

    /**
     * The generation is raised before cancel, because cancel triggers onAnimationEnd and the check
     * there must already see the mismatch.
     */
    private void stopRipple() {
        rippleGen++;
        if (rippleSet != null) rippleSet.cancel();
    }

    private void toggleControls() {
        if (controlBar.getVisibility() == View.VISIBLE) hideControls();
        else showControls();
    }

    private void showControls() {
        // The title appears only in landscape; in portrait it stays hidden even while the controls
        // are shown.
        title.setVisibility(landscape ? View.VISIBLE : View.GONE);
        controlBar.setVisibility(View.VISIBLE);
        // only grab initial focus if focus isn't already inside the control bar
        // (otherwise dpad/ok presses keep resetting focus to play/pause)
        if (btnPlayPause != null && !controlBarHasFocus()) {
            btnPlayPause.requestFocus();
        }
        // Every interaction restarts the 4 s countdown instead of adding a second pending hide.
        hideHandler.removeCallbacks(hideRun);
        hideHandler.postDelayed(hideRun, 4000);
    }

    /**
     * Walks up from the focused view through its parents and reports true when the control bar is
     * that view or one of its ancestors; it gives false when nothing has focus.
     */
    private boolean controlBarHasFocus() {
        android.view.View v = getCurrentFocus();
        while (v != null) {
            if (v == controlBar) return true;
            if (v.getParent() instanceof android.view.View)
                v = (android.view.View) v.getParent();
            else break;
        }
        return false;
    }

    private void hideControls() {
        title.setVisibility(View.GONE);
        controlBar.setVisibility(View.GONE);
        // In landscape, hiding the controls also reapplies the fullscreen system UI flags.
        if (landscape) setSystemUi(true);
    }

    // ---------- orientation / fullscreen ----------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation is read from the new configuration, the layout is reapplied, and the
        // controls are shown with a fresh hide timer.
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        applyOrientationLayout();
        showControls();
    }

    /**
     * In landscape, height 0 with weight 1 lets the video take the space the filler would use. In
     * portrait the video gets a fixed 240 dp and the filler below it is shown. The title is
     * visible only when landscape and the controls are both true.
     */
    private void applyOrientationLayout() {
        landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        android.widget.LinearLayout.LayoutParams lp =
                (android.widget.LinearLayout.LayoutParams) videoBox.getLayoutParams();
        if (landscape) {
            // video occupies available space, filler hidden
            lp.height = 0;
            lp.weight = 1f;
            filler.setVisibility(View.GONE);
        } else {
            // portrait: fixed-height video, filler shown below
            lp.height = dp(240);
            lp.weight = 0f;
            filler.setVisibility(View.VISIBLE);
        }
        videoBox.setLayoutParams(lp);
        if (title != null)
            title.setVisibility(landscape && controlBar.getVisibility() == View.VISIBLE
                    ? View.VISIBLE : View.GONE);
        setSystemUi(landscape);
         applyResize();
    }

    /**
     * Fullscreen hides the status and navigation bars with sticky immersive mode and lays the
     * content out behind them; otherwise every flag is cleared.
     */
    private void setSystemUi(boolean fullscreen) {
        android.view.View decor = getWindow().getDecorView();
        if (fullscreen) {
            decor.setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else {
            decor.setSystemUiVisibility(android.view.View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 240 at a density of 2.0 gives 480 px, and the cast drops any fraction.
     */
    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    // ---------- playback ----------
    // rewrite all urls for the newly selected server
    private void swapUrlsToNewServer() {
        // Each entry is replaced in place through Api.onServer, so the list keeps its length and
        // the titles indices stay aligned.
        if (urlList == null) return;
        for (int i = 0; i < urlList.size(); i++) {
            urlList.set(i, Api.onServer(this, urlList.get(i)));
        }
    }

    /**
     * saveResume must run before current changes, so it records the outgoing item. Out-of-range
     * indices wrap: with four items, -1 becomes 3 and 4 becomes 0. A saved position is passed as
     * the start point, while C.TIME_UNSET leaves the start to the player.
     */
    private void playAt(int index) {
        if (urlList == null || urlList.isEmpty()) return;
        saveResume();
        if (index < 0) index = urlList.size() - 1;
        if (index >= urlList.size()) index = 0;
        current = index;
        if (titles != null && index < titles.size()) {
            title.setText(titles.get(index));
        }
        long resume = getSavedPos(current);
        player.setMediaItem(MediaItem.fromUri(Uri.parse(urlList.get(current))),
                resume > 0 ? resume : C.TIME_UNSET);
        player.prepare();
        player.setPlayWhenReady(true);
        if (resume > 0) {
            Toast.makeText(this, "Resuming from " + formatTime((int) resume), Toast.LENGTH_SHORT).show();
        }
        loadDetails();
    }

    /**
     * Details panel views, assigned in onCreate and filled by loadDetails.
     */
    private TextView dName, dMeta, dGenre, dCast, dPlot;
    private ImageView dPoster;
    /**
     * The poster from the launching list, shown at once in the panel and passed to Watched.put
     * with each saved position.
     */
    private String listPoster;

    /**
     * The query string is dropped before the path is parsed, and the panel is cleared so values
     * from the previous item never linger. URLs without "/movie/" or "/series/" keep only the
     * title and the list poster.
     */
    private void loadDetails() {
        String u = urlList.get(current);
        if (u.contains("?")) u = u.substring(0, u.indexOf('?'));
        String t = (titles != null && current < titles.size()) ? titles.get(current) : null;
        if (t != null) dName.setText(t);
        dMeta.setText(""); dGenre.setText(""); dCast.setText(""); dPlot.setText("");
        dPoster.setImageDrawable(null);
        // use the list item's own poster right away
        if (listPoster != null && listPoster.length() > 0) {
            try { com.bumptech.glide.Glide.with(this).load(listPoster).into(dPoster); }
            catch (Exception ignored) {}
        }

        boolean isMovie = u.contains("/movie/");
        boolean isSeries = u.contains("/series/");
        if (!isMovie && !isSeries) return;

        // The path after the first marker is read as user, password and id, so
        // ".../movie/u/p/123.mkv" gives "u", "p" and stream id "123". Fewer than three segments
        // stop here.
        String marker = isMovie ? "/movie/" : "/series/";
        int mi = u.indexOf(marker);
        String base = u.substring(0, mi);
        String rest = u.substring(mi + marker.length());
        String[] parts = rest.split("/");
        if (parts.length < 3) return;
        String username = parts[0], password = parts[1];
        String idExt = parts[2];
        String streamId = idExt.contains(".") ? idExt.substring(0, idExt.lastIndexOf('.')) : idExt;

        final String api;
        // Movies are looked up by the id taken from the path, while series use seriesId from the
        // intent; both requests end with Api.tail(this).
        if (isMovie) {
            api = base + "/player_api.php?username=" + Uri.encode(username)
                    + "&password=" + Uri.encode(password) + "&action=get_vod_info&vod_id=" + streamId + Api.tail(this);
        } else {
            if (seriesId == null || seriesId.length() == 0) return;
            api = base + "/player_api.php?username=" + Uri.encode(username)
                    + "&password=" + Uri.encode(password) + "&action=get_series_info&series_id=" + seriesId + Api.tail(this);
        }

        // The network call runs off the main thread. Any failure leaves the cleared fields and the
        // list poster in place. A reply for an item that is no longer playing is dropped.
        final int item = current;
        new Thread(new Runnable() {
            public void run() {
                try {
                    String body = httpGet(api);
                    JSONObject root = new JSONObject(body);
                    // Details are read from "info", or else from "movie_data". If the name found
                    // there is empty, the name inside "movie_data" is tried as well.
                    JSONObject info = root.optJSONObject("info");
                    if (info == null) info = root.optJSONObject("movie_data");
                    if (info == null) return;
                    String name = info.optString("name", "");
                    if (name.length() == 0) {
                        JSONObject md = root.optJSONObject("movie_data");
                        if (md != null) name = md.optString("name", "");
                    }
                    final String fName = name;
                    final String fPoster = firstOf(info, "movie_image", "cover_big", "cover");
                    final String fPlot = firstOf(info, "plot", "description");
                    final String fGenre = info.optString("genre", "");
                    final String rating = firstOf(info, "rating", "rating_5based");
                    final String year = firstOf(info, "releasedate", "releaseDate", "release_date");
                    final String duration = firstOf(info, "duration", "episode_run_time");
                    final String fCast = firstOf(info, "cast", "actors");
                    final String fDir = info.optString("director", "");
                    // Only the parts that are present are joined, with a separator between them:
                    // year "2020", no rating and duration "01:40:00" give "2020   •   01:40:00",
                    // while a rating alone gives "★ 7.1".
                    final String meta = (year.length() > 0 ? year : "")
                            + (rating.length() > 0 ? (year.length() > 0 ? "   •   " : "") + "★ " + rating : "")
                            + (duration.length() > 0 ? ((year.length() > 0 || rating.length() > 0) ? "   •   " : "") + duration : "");
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (item != current) return;
                            if (fName.length() > 0) dName.setText(fName);
                            dMeta.setText(meta);
                            dGenre.setText(fGenre.length() > 0 ? "Genre: " + fGenre : "");
                            // Director and cast share one text view, on separate lines when both
                            // are present.
                            String cb = "";
                            if (fDir.length() > 0) cb = "Director: " + fDir;
                            if (fCast.length() > 0)
                                cb = (cb.length() > 0 ? cb + "\n" : "") + "Cast: " + fCast;
                            dCast.setText(cb);
                            dPlot.setText(fPlot);
                            if (fPoster.length() > 0) {
                                try {
                                    com.bumptech.glide.Glide.with(PlayerActivity.this)
                                            .load(fPoster).into(dPoster);
                                } catch (Exception ignored) {}
                            }
                        }
                    });
                } catch (Exception ignored) { }
            }
        }).start();
    }

    // try keys in order, return first non-empty
    private String firstOf(JSONObject o, String... keys) {
        for (String k : keys) {
            String v = o.optString(k, "");
            if (v != null && v.length() > 0 && !v.equals("null")) return v;
        }
        return "";
    }

    /**
     * Called only from the details thread, never on the main thread.
     */
    private String httpGet(String urlStr) throws Exception {
        return Api.httpGet(urlStr, 10000, 10000);
    }

    /**
     * Requesting a fixed orientation locks the screen to it. onConfigurationChanged then
     * recomputes landscape from the real configuration.
     */
    private void toggleFull() {
        landscape = !landscape;
        setRequestedOrientation(landscape
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // actual layout applied in onConfigurationChanged
    }

    /**
     * The choice lasts only for this screen; onCreate reads its starting value from Prefs.aspect.
     */
    private void switchAspect() {
        resizeMode = (resizeMode + 1) % 3;
        applyResize();
        Toast.makeText(this, resizeName(), Toast.LENGTH_SHORT).show();
    }

    private void applyResize() {
        if (resizeMode == 1) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        else if (resizeMode == 2) playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        else playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    private String resizeName() {
        if (resizeMode == 1) return "Fill";
        if (resizeMode == 2) return "Zoom";
        return "Fit";
    }

    /**
     * One label is collected per audio track across all audio groups: the track's language, or
     * "audio N" numbered by position in the list. The chosen label is set as the preferred audio
     * language, and any exception shows the unavailable toast instead.
     */
    private void switchAudio() {
        try {
            com.google.android.exoplayer2.Tracks tracks = player.getCurrentTracks();
            ArrayList<String> names = new ArrayList<>();
            for (com.google.android.exoplayer2.Tracks.Group g : tracks.getGroups()) {
                if (g.getType() == C.TRACK_TYPE_AUDIO) {
                    for (int i = 0; i < g.length; i++) {
                        com.google.android.exoplayer2.Format f = g.getTrackFormat(i);
                        names.add(f.language != null ? f.language : "audio " + (names.size() + 1));
                    }
                }
            }
            // With zero or one audio tracks there is nothing to choose, so only a toast is shown.
            if (names.size() <= 1) {
                Toast.makeText(this, "Single audio track", Toast.LENGTH_SHORT).show();
                return;
            }
            // pick preferred audio language via dialog
            final String[] arr = names.toArray(new String[0]);
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("Audio")
                    .setItems(arr, (d, which) -> {
                        TrackSelectionParameters p = player.getTrackSelectionParameters();
                        player.setTrackSelectionParameters(
                                p.buildUpon().setPreferredAudioLanguage(arr[which]).build());
                    }).show();
        } catch (Exception e) {
            Toast.makeText(this, "Audio not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs before focused views get the key. Rewind and fast-forward always seek 10 s. Left and
     * right seek only while the bar is hidden, so with the controls visible the D-pad moves focus
     * among the buttons, and the first press on a hidden bar both shows it and seeks.
     */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        if (event.getAction() == android.view.KeyEvent.ACTION_DOWN) {
            int k = event.getKeyCode();
            boolean hidden = controlBar == null || controlBar.getVisibility() != View.VISIBLE;
            // media keys: always seek
            if (k == android.view.KeyEvent.KEYCODE_MEDIA_REWIND) {
                showControls(); doSeek(-10000);
                return true;
            }
            if (k == android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                showControls(); doSeek(10000);
                return true;
            }
            // bare L/R only when controls hidden
            if (hidden && k == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
                showControls(); doSeek(-10000); 
                return true;
            }
            if (hidden && k == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
                showControls(); doSeek(10000); 
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Play, pause and play-pause toggle playback. Every other key shows the controls and then goes
     * to the base class, so back and other system keys keep their normal handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // any remote key shows the controls
        switch (keyCode) {
            case android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case android.view.KeyEvent.KEYCODE_MEDIA_PLAY:
            case android.view.KeyEvent.KEYCODE_MEDIA_PAUSE:
                showControls();
                if (player != null) {
                    if (player.isPlaying()) player.pause(); else player.play();
                }
                return true;
            // media rewind / fast-forward -> 10s like the seek buttons
            case android.view.KeyEvent.KEYCODE_MEDIA_REWIND:
                showControls(); doSeek(-10000); return true;
            case android.view.KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                showControls(); doSeek(10000); return true;
            default:
                showControls();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Notices.start(this);
    }

    @Override
    protected void onPause() {
        // Saves the position as soon as the screen loses the foreground.
        super.onPause();
        Notices.stop();
        saveResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveResume();
        // Every posted loop and the ripple are stopped so nothing runs while the screen is not
        // visible.
        hideHandler.removeCallbacks(hideRun);
        progressHandler.removeCallbacks(progressRun);
        stopRepeatSeek();
        setBuffering(false);
        // The player is kept, paused, for a return to this screen; onDestroy releases it.
        if (player != null) player.pause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from onStop: the rings, the progress updates and the controls start again.
        setBuffering(player.getPlaybackState() == Player.STATE_BUFFERING);
        progressHandler.post(progressRun);
        showControls();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The save in onStop ran before this, while the player was live.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}

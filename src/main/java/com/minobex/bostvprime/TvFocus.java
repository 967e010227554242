/*
 * Gives views a D-pad focus look by installing OnFocusChangeListeners that swap backgrounds and
 * recolor child text or icons. button, zoomOnly, scaleOnly and apply each make a view focusable
 * but not focusable in touch mode. scaleOnly and apply walk the view tree through paintTiles or
 * paintText respectively. Those helpers store each TextView's original color under the TAG_COLOR
 * tag on its first focus and restore it when focus leaves. Because a view holds one focus
 * listener, each call replaces any listener installed before it.
 */
package com.minobex.bostvprime;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shared focus styling for D-pad (TV remote) navigation.
 */
public class TvFocus {

    // view tag key holding a TextView's original text color
    private static final int TAG_COLOR = 0x7F5F0001;

    /**
     * Builds a rounded fill whose corner radius is converted from dp to pixels; for example,
     * radius 8 at density 2 gives 16 px. focused adds a 2dp golden stroke, but apply passes false
     * for both of its states, so its backgrounds have no stroke.
     */
    private static GradientDrawable bg(int fill, float radiusDp, float density, boolean focused) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setCornerRadius(radiusDp * density);
        if (focused) d.setStroke((int) (2f * density), Color.parseColor("#FFD24A"));
        return d;
    }

    public static void button(View v) {
        if (v == null) return;
        float d = v.getResources().getDisplayMetrics().density;
        // The background present at call time is captured once and restored on every focus loss.
        Drawable original = v.getBackground();
        GradientDrawable focusBg = new GradientDrawable();
        focusBg.setShape(GradientDrawable.OVAL);
        focusBg.setColor(Color.parseColor("#FFD24A"));
        focusBg.setStroke((int) (3f * d), Color.parseColor("#FFFFFF"));
        v.setFocusable(true); v.setFocusableInTouchMode(false);
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                view.setBackground(hasFocus ? focusBg : original);
                // ImageViews also get a dark tint while focused, and the tint is cleared when
                // focus leaves.
                if (view instanceof ImageView) {
                    if (hasFocus)
                        ((ImageView) view).setColorFilter(Color.parseColor("#101426"));
                    else ((ImageView) view).clearColorFilter();
                }
            }
        });
    }

    /** Focusable and clickable, but with no visual change on focus. */
    public static void zoomOnly(View v) {
        // The empty listener still replaces any focus listener installed earlier on this view.
        v.setFocusable(true); v.setFocusableInTouchMode(false); v.setClickable(true);
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                // intentionally no visual change
            }
        });
    }

    /** Focused card gets a dark rounded background with a golden frame; its texts and icons turn golden. */
    public static void scaleOnly(View v) {
        final float density = v.getResources().getDisplayMetrics().density;
        // The background at call time is kept for restoring when focus leaves.
        final Drawable original = v.getBackground();
        final GradientDrawable focusBg = new GradientDrawable();
        focusBg.setColor(Color.parseColor("#0B0E1A"));
        focusBg.setCornerRadius(14f * density);
        focusBg.setStroke((int) (5f * density), Color.parseColor("#FFD24A"));

        v.setFocusable(true); v.setFocusableInTouchMode(false); v.setClickable(true);
        v.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override public void onFocusChange(View view, boolean hasFocus) {
                view.setBackground(hasFocus ? focusBg : original);
                paintTiles(view, hasFocus);
            }
        });
    }

    /**
     * Recurses through every descendant. A TextView's color is saved only while the tag is empty,
     * so repeated focus events keep the first, unfocused color rather than the golden one.
     */
    private static void paintTiles(View v, boolean focused) {
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) paintTiles(g.getChildAt(i), focused);
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (focused) {
                if (t.getTag(TAG_COLOR) == null) t.setTag(TAG_COLOR, t.getCurrentTextColor());
                t.setTextColor(Color.parseColor("#FFD24A"));
            } else {
                Object oldColor = t.getTag(TAG_COLOR);
                // Restores only when a color was saved, so text that was never focused is left
                // unchanged.
                if (oldColor instanceof Integer) t.setTextColor((Integer) oldColor);
            }
        } else if (v instanceof ImageView) {
            ImageView im = (ImageView) v;
            if (focused) im.setColorFilter(Color.parseColor("#FFD24A"));
            else im.clearColorFilter();
        }
    }

    /** Paint text on a focused card — images are left as they are */
    private static void paintText(View v, boolean focused) {
        // Walks the tree like paintTiles but uses dark text and leaves images alone. It shares
        // TAG_COLOR, so a view reached by both helpers keeps a single saved color.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) paintText(g.getChildAt(i), focused);
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (focused) {
                if (t.getTag(TAG_COLOR) == null) t.setTag(TAG_COLOR, t.getCurrentTextColor());
                t.setTextColor(Color.parseColor("#101426"));
            } else {
                Object oldColor = t.getTag(TAG_COLOR);
                if (oldColor instanceof Integer) t.setTextColor((Integer) oldColor);
            }
        }
    }

    /**
     * Unlike button and scaleOnly, this method replaces the view's background immediately with the
     * dark card, and the previous background is not kept. SettingsActivity calls it with an 8dp
     * radius.
     */
    public static void apply(View view, float radiusDp) {
        final float density = view.getResources().getDisplayMetrics().density;
        final int normalFill = Color.parseColor("#14172a"); // dark card
        final int focusFill = Color.parseColor("#FFD24A"); // GOLDEN fill when focused
        final GradientDrawable normalBg = bg(normalFill, radiusDp, density, false);
        final GradientDrawable focusBg = bg(focusFill, radiusDp, density, false);

        view.setFocusable(true);
        view.setFocusableInTouchMode(false);
        view.setClickable(true);
        view.setBackground(normalBg);
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackground(hasFocus ? focusBg : normalBg);
                TvFocus.paintText(v, hasFocus);
                // Dimming happens only inside the listener, so a row that has never gained focus
                // keeps its original alpha until its first focus change.
                v.setAlpha(hasFocus ? 1f : 0.45f);
            }
        });
    }
}

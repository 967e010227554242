/*
 * Draws four bars in a centred row, each with its own scale-Y animator that reverses without end.
 * replace swaps the equalizer into another view's slot. The attach and detach callbacks start and
 * cancel the animators, so they run only while the view is in a window.
 */
package com.minobex.bostvprime;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/** Loading indicator: a few gold bars that rise and fall like an equalizer. */
public class EqualizerView extends LinearLayout {

    private final List<ObjectAnimator> anims = new ArrayList<>();

    public EqualizerView(Context ctx) {
        super(ctx);
        float d = ctx.getResources().getDisplayMetrics().density;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < 4; i++) {
            View bar = new View(ctx);
            bar.setBackground(ChannelsActivity.roundedBg(Color.parseColor("#FFD24A"), 2, ctx));
            // Sizes are dp times density: at density 2 a bar is 12 by 64 px, with 6 px on each
            // side.
            LayoutParams lp = new LayoutParams((int) (6 * d), (int) (32 * d));
            lp.setMargins((int) (3 * d), 0, (int) (3 * d), 0);
            addView(bar, lp);
            ObjectAnimator a = ObjectAnimator.ofFloat(bar, "scaleY", 0.3f, 1f);
            // Durations are 400, 520, 640 and 760 ms, so the bars fall out of step with each
            // other.
            a.setDuration(400 + 120 * i);
            a.setRepeatCount(ValueAnimator.INFINITE);
            a.setRepeatMode(ValueAnimator.REVERSE);
            anims.add(a);
        }
    }

    /** Puts an equalizer where the given view stands (same parent, index, id, params, visibility). */
    public static View replace(View old) {
        EqualizerView eq = new EqualizerView(old.getContext());
        // old must be attached to a parent; for a view with no parent this cast gives null and the
        // next line throws.
        ViewGroup parent = (ViewGroup) old.getParent();
        int index = parent.indexOfChild(old);
        eq.setId(old.getId());
        eq.setVisibility(old.getVisibility());
        parent.removeView(old);
        parent.addView(eq, index, old.getLayoutParams());
        return eq;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (ObjectAnimator a : anims) a.start();
    }

    @Override protected void onDetachedFromWindow() {
        for (ObjectAnimator a : anims) a.cancel();
        super.onDetachedFromWindow();
    }
}

package com.minobex.bostvprime;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/** Parental lock: adult categories need the PIN (if one is set). */
public class Parental {

    private static final String[] ADULT_WORDS =
            new String[]{"adult", "xxx", "18+", "+18", "porn", "erotic", "sex"};

    /** True if a category name looks adult. */
    private static boolean isAdult(String categoryName) {
        // Null names are never locked.
        if (categoryName == null) return false;
        String n = categoryName.toLowerCase();
        for (String w : ADULT_WORDS) {
            // Case-insensitive substring match, so any name merely containing one of the words is
            // locked.
            if (n.contains(w)) return true;
        }
        return false;
    }

    /**
     * Call this before opening a category.
     * If parental lock is on and the category is adult, ask the PIN.
     * Otherwise open immediately.
     */
    public static void check(Context ctx, String categoryName, Runnable action) {
        // With no PIN set, or a category that is not adult, the action runs at once on the calling
        // thread.
        if (!Prefs.hasPin(ctx) || !isAdult(categoryName)) {
            action.run();   // no lock needed
            return;
        }
        EditText input = new EditText(ctx);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        input.setHint("____");
        new AlertDialog.Builder(ctx)
                .setTitle("Parental Lock")
                .setMessage("Enter PIN to open this category")
                .setView(input)
                .setPositiveButton("OK", (d, w) -> {
                    // Input is trimmed before comparing. A wrong PIN only shows a toast and the
                    // action does not run; Cancel drops it too.
                    if (input.getText().toString().trim().equals(Prefs.pin(ctx))) {
                        action.run();
                    } else {
                        Toast.makeText(ctx, "Wrong PIN", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}

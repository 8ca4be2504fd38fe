package com.meldefen.drama;

import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/** Lays the view out edge to edge, padding it by the system bar, cutout and keyboard insets. */
final class SystemBars {
    /**
     * Content is drawn behind the system bars, and the view is padded by bar, cutout and
     * keyboard insets instead.
     */
    static void fit(Window window, View content) {
        WindowCompat.setDecorFitsSystemWindows(window, false);
        int safeAreaTypes = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
        int layoutTypes = safeAreaTypes | WindowInsetsCompat.Type.ime();
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, insets) -> {
            Insets available = insets.getInsets(layoutTypes);
            view.setPadding(available.left, available.top, available.right, available.bottom);
            // The consumed insets are zeroed so children do not pad again. The ignoring-visibility
            // call takes only safe-area types because that builder method throws for ime().
            return new WindowInsetsCompat.Builder(insets)
                .setInsets(layoutTypes, Insets.NONE)
                .setInsetsIgnoringVisibility(safeAreaTypes, Insets.NONE)
                .build();
        });
    }
}

package com.galvevel.memorial;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Minimal page transformer that eliminates any transition artifacts.
 * Just keeps the fragment at normal position with no animations.
 */
public class MarginPageTransformer implements ViewPager2.PageTransformer {

    /**
     * Only translationX is reset. Alpha, scale and other properties are left as they are.
     */
    @Override
    public void transformPage(@NonNull View page, float position) {
        // Keep the fragment at normal position - no modifications
        page.setTranslationX(0f);
    }
}

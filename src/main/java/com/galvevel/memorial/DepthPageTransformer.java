/*
 * Styles each ViewPager2 page by its offset from the center, where 0 is centered, -1 is one page
 * to the left and 1 is one page to the right. Pages further than one page away are hidden. Within
 * one page, scale falls linearly from 1 to 0.85 and alpha from 1 to 0.5, while the page tilts up
 * to 15 degrees about Y. Incoming pages also shift left by up to half their width.
 */
package com.galvevel.memorial;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * 3D depth transform for swiping between pages.
 *
 * - Pages slightly scale up as they come to center
 * - Pages rotate in Y axis on swipe (perspective)
 * - Pages fade slightly on departure
 * - Adjacent pages create a "deck of cards" feel
 */
public class DepthPageTransformer implements ViewPager2.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        // Every branch sets all of alpha, scale, translation and rotation, because ViewPager2
        // reuses page views and a value left over from an earlier position would otherwise stick.
        if (position < -1f) {
            // Page is way off to the left — hide
            page.setAlpha(0f);
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
            page.setTranslationX(0);
            page.setRotationY(0);
        } else if (position <= 0f) {
            // Page is sliding out to the left
            // position goes from 0 to -1
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 + position);
            // At position -0.4, scale is 0.85 + 0.15 × 0.6 = 0.94, alpha is 0.5 + 0.5 × 0.6 = 0.8
            // and rotation is -6 degrees.
            float alphaFactor = MIN_ALPHA + (1 - MIN_ALPHA) * (1 + position);

            page.setAlpha(alphaFactor);
            page.setTranslationX(0);
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            page.setRotationY(position * 15f); // rotate away

            // The centered page is shown at full size, unrotated
            if (position == 0f) {
                page.setAlpha(1f);
                page.setScaleX(1f);
                page.setScaleY(1f);
                page.setTranslationX(0);
                page.setRotationY(0f);
            }
        } else if (position <= 1f) {
            // Page is sliding in from the right
            // position goes from 1 to 0
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            float alphaFactor = MIN_ALPHA + (1 - MIN_ALPHA) * (1 - position);

            page.setAlpha(alphaFactor);
            // At position 0.5 on a 1000 px page this is -250 px, pulling the page halfway back
            // toward the center.
            page.setTranslationX(-pageWidth * position * 0.5f); // parallax
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
            page.setRotationY(position * 15f); // rotate slightly
        } else {
            // Page is way off to the right — hide
            page.setAlpha(0f);
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
            page.setTranslationX(0);
            page.setRotationY(0);
        }
    }
}

/*
 * Shifts a chosen child of each ViewPager page against the swipe for a parallax effect and sets
 * the page's scale. Pages without that child, pages with zero width, and pages at position ≤ -1 or
 * ≥ 1 are skipped.
 */
package com.qualadex.vkontakte.ui;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ParallaxPageTransformer implements ViewPager.PageTransformer {
    private int pageMargin = 0;
    private float parallaxFactor = 0.3f;
    private int parallaxViewId;

    public ParallaxPageTransformer(int parallaxViewId) {
        this.parallaxViewId = parallaxViewId;
    }

    @Override
    public void transformPage(View page, float position) {
        View parallaxView = page.findViewById(parallaxViewId);
        if (parallaxView == null || page.getWidth() == 0 || !(position > -1 && position < 1)) return;

        // A 300px view at position 0.5 moves 300 × 0.5 × 0.3 = 45px left.
        parallaxView.setTranslationX(-(parallaxView.getWidth() * position * parallaxFactor));

        float scaleFactor = (page.getWidth() - pageMargin) / (float) page.getWidth();
        if(position == 0) {
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        }
    }
}

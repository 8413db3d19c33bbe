/*
 * Page transformer for ViewPager2 that shrinks and fades pages as they move away from the centre
 * position. Pages more than one page width away are hidden. Nearer pages are scaled to at least
 * MIN_SCALE, given an alpha in proportion to that scale, and shifted toward the centre.
 */
package com.alvoria.phone.view;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class ZoomOutPageTransformer implements ViewPager2.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();
        int pageHeight = page.getHeight();

        if (position < -1) {
            page.setAlpha(0f);
        } else if (position <= 1) {
            // For example, position 0.1 gives scale 0.9, and any offset of 0.15 or more is held at
            // 0.85.
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));

            float verticalMargin = pageHeight * (1 - scaleFactor) / 2;
            float horizontalMargin = pageWidth * (1 - scaleFactor) / 2;

            if (position < 0) {
                // Moves the shrunk page toward the centre to partly close the gap that scaling
                // leaves; the sign depends on which side of the centre the page is on.
                page.setTranslationX(horizontalMargin - verticalMargin / 2);
            } else {
                page.setTranslationX(-horizontalMargin + verticalMargin / 2);
            }
            // Scale the page down (between MIN_SCALE and 1)
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);

            // Fade the page relative to its size.
            float alphaFactor = ((scaleFactor - MIN_SCALE) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA) + MIN_ALPHA;
            page.setAlpha(alphaFactor);

        } else {
            page.setAlpha(0f);
        }
    }
}

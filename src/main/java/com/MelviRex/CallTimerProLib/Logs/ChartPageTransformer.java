package com.MelviRex.CallTimerProLib.Logs;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Fades a chart page as it slides out.
 */
public class ChartPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(Math.max(0f, 1f - Math.abs(position) / 2f));
    }
}

package com.MelviRex.CallTimerProLib.Charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A chart of bars: keeps the bars and their labels, scales them to the highest bar and leaves the
 * drawing of the columns to drawBars.
 */
public abstract class BaseChartView extends View {
    protected Paint paint;
    protected boolean showLabels = true;
    protected int labelColor = Color.DKGRAY;
    protected int startColor = 0xFFFF6F00;
    protected int endColor = 0xFF1565C0;
    private Bar[] bars = new Bar[0];
    private String[] labels = new String[0];

    public BaseChartView(Context context) {
        super(context);
        init(context);
    }

    public BaseChartView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context);
    }

    public BaseChartView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setBars(Bar[] bars, String[] labels) {
        this.bars = bars;
        this.labels = labels;
        invalidate();
    }

    public abstract void drawBars(Canvas canvas, Bar[] bars, float width, float height, float offsetY,
                                  double minBarValue, double maxBarValue, float offsetX, String[] labels);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bars.length == 0) {
            return;
        }
        double max = 0;
        for (Bar bar : bars) {
            max = Math.max(max, bar.value);
        }
        if (max == 0) {
            return;
        }
        // The labels above the bars need a line of room at the top.
        float labelRoom = showLabels ? paint.getTextSize() + 5 : 0;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom() - labelRoom;
        drawBars(canvas, bars, width, height, getPaddingTop() + labelRoom, 0, max, getPaddingLeft(), labels);
    }
}

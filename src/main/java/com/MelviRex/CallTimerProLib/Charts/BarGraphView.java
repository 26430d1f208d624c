/*
 * Draws a bar chart for BaseChartView: the width is split into equal columns, each narrowed by
 * columnPadding, and each bar's height is its value above minBarValue scaled by maxBarValue. Bars
 * are filled with one vertical gradient that is built on the first draw from the view's height at
 * that moment and reused afterwards, and a label can be drawn above each bar.
 */
package com.MelviRex.CallTimerProLib.Charts;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.gary.NoTePases.R;

public class BarGraphView extends BaseChartView
{
    private LinearGradient gradient;
    private float           columnPadding;

    public BarGraphView(Context context)
    {
        super(context);
        loadColumnPadding(context);
    }

    public BarGraphView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        loadColumnPadding(context);
    }

    public BarGraphView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
        loadColumnPadding(context);
    }

    private void loadColumnPadding(Context context)
    {
        Resources resources = context.getResources();
        // The dimension is in pixels; half of it is taken off each side of a column.
        columnPadding = resources.getDimension(R.dimen.columnPadding);
    }

    @Override
    public final void drawBars(Canvas canvas, Bar[] bars, float width, float height, float offsetY, double minBarValue, double maxBarValue, float offsetX, String[] labels)
    {
        if (gradient == null)
        {
            // Built only once, so later changes to the view's height keep the gradient from the
            // first draw.
            gradient = getLinearGradient();
        }

        // For example a width of 300 and 6 bars gives 50-pixel columns; with no bars the loop
        // below never runs.
        float columnWidth = width / bars.length;

        paint.setTextAlign(Paint.Align.CENTER);

        for (int i = 0; i < bars.length; i++)
        {

            // A bar whose value equals minBarValue is skipped entirely, label included.
            float value = (float) (bars[i].value - minBarValue);
            if (value != 0) {
                float x1 = offsetX + (i * columnWidth) + columnPadding / 2;
                // With columnPadding 10 and offsetX 0, column 1 of width 50 spans x1 = 55 to x2 =
                // 50 + 50 - 1 - 5 = 94.
                float x2 = offsetX + (i * columnWidth) + columnWidth - 1 - columnPadding / 2;

                // Y grows downward: with height 200, offsetY 10, value 50 and maxBarValue 100, y1
                // = 10 - 100 + 200 = 110, and a value equal to maxBarValue reaches offsetY.
                float y1 = offsetY - (float) (value / maxBarValue) * height + height;
                // The bottom edge sits 2 pixels above the baseline at offsetY + height.
                float y2 = offsetY + height - 2;

                // Draw bar
                paint.setShader(gradient);
                canvas.drawRect(x1, y1, x2, y2, paint);
                // The shader is cleared so the label text is painted in plain labelColor.
                paint.setShader(null);

                // Draw label
                if (showLabels)
                {
                    paint.setColor(labelColor);
                    // The label is centred over the bar, 5 pixels above its top; labels needs at
                    // least one entry per bar.
                    canvas.drawText(labels[i], x1 + (x2 - x1) / 2, y1 - 5, paint);
                }
            }
        }
    }

    private LinearGradient getLinearGradient()
    {
        int height = getHeight();

        return new LinearGradient(
                0,
                0,
                0,
                height,
                startColor,
                endColor,
                Shader.TileMode.MIRROR);
    }
}

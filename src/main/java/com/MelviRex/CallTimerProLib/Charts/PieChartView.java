/*
 * Draws a ring-shaped pie chart. onSizeChanged fixes the centre, outer radius and inner radius;
 * onDraw splits 360 degrees among the values in proportion, paints each slice with a radial
 * gradient from colorPairs, then covers the centre with a disc in the background colour. Before
 * setValues is given a non-empty array, one full ring is drawn in emptyColors. setValues only
 * stores the array and does not request a redraw itself.
 */
package com.MelviRex.CallTimerProLib.Charts;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.gary.NoTePases.R;

public class PieChartView extends View {  
  
    /**
     * Set in onSizeChanged, so they are zero until the first layout pass.
     */
    protected int centerX, centerY;  
    private float radius;  
    private float innerRadius;  
    private RectF arcBounds;
    private RectF innerBounds;
    private Paint paint;  
    private long[] values = null;  
    private int backgroundColor;  
    /**
     * In Canvas.drawArc, 0 degrees points to the right and angles grow clockwise, so 270 starts
     * the first slice at the top.
     */
    private int startAngle = 270;  
    /**
     * Each row holds four colours matched to gradientStops; slice i uses row i, so the table holds
     * colours for ten slices.
     */
    public static int[][] colorPairs = new int[][]  
                    {  
                            new int[] {-5039590, -56284, -56284, -5039590},  
                            new int[] {-3496673, -225, -225, -3496673},  
                            new int[] {-13061350, -11469020, -11469020, -13061350},  
                            new int[] {-15050829, -14385921, -14385921, -15050829},  
                            new int[] {-7032038, -2883804, -2883804, -7032038},  
                            new int[] {-10413645, -7658241, -7658241, -10413645},  
                            new int[] {-3378915, -29148, -29148, -3378915},  
                            new int[] {-5039499, -56152, -56152, -5039499},  
                            new int[] {-15027369, -14352516, -14352516, -15027369},  
                            new int[] {-13920321, -13122312, -13122312, -13920321}  
                    };
    private static int[] emptyColors = new int[] {-9211021, -4473925, -4473925, -9211021};
    /**
     * Stops are fractions of the outer radius; the first at one third lines up with innerRadius,
     * which is 0.333 of radius.
     */
    private final static float[] gradientStops = new float[] {0.33333334f, 0.4761905f, 0.85714287f, 1f};

    public PieChartView(Context context) {  
        super(context);
        setup(context, null);
    } 

    public PieChartView(Context context, AttributeSet attributeSet) {  
        super(context, attributeSet);
        setup(context, attributeSet);
    }

    public PieChartView(Context context, AttributeSet attributeSet, int i)
    {
        super(context, attributeSet, i);
        setup(context, attributeSet);
    }

    /**  
     * Basic initialization, called from the constructors.  
     *   
     * @param context  
     *            current {@link Context}  
     * @param attrs  
     *            {@link AttributeSet} passed into the constructor, may be null  
     */  
    private void setup(Context context, AttributeSet attrs) {

        // Forces the view to fill its parent in both directions, replacing any layout parameters
        // set earlier.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Read the background color from the attributes, white by default.  
        Resources resources = context.getResources();  

        // Load then recycle the attributes.  
        final TypedArray theme = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PieChart, 0, 0);  
        try  
        {  
            // Index 0 is the first attribute of the PieChart styleable; white is used when it is
            // not set.
            backgroundColor = theme.getColor(0, resources.getColor(android.R.color.white));  
            setBackgroundColor(backgroundColor);  
        }  
        finally  
        {  
            // Recycling in finally returns the TypedArray even when reading the colour throws.
            theme.recycle();  
        }  
  
        // Initialize the Paint.  
        paint = new Paint();  
        paint.setAntiAlias(true);  
        paint.setStyle(Paint.Style.FILL);

    }  
  
    @Override  
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {  
        super.onSizeChanged(width, height, oldWidth, oldHeight);  
        final int left = getPaddingLeft();  
        final int top = getPaddingTop();  
        final int right = getWidth() - getPaddingRight();  
        final int bottom = getHeight() - getPaddingBottom();  
  
        // For a padded area of 400 by 300, the smaller side gives 300, capped at 0.45 × 400 = 180,
        // so radius is 90 and innerRadius is about 30.
        float diameter = Math.min(Math.abs(right - left), Math.abs(bottom - top));
        if (diameter > 0.45 * (right - left)) {
            diameter = 0.45f * (right - left);
        }
        this.radius = diameter * .5f;
        this.innerRadius = radius * 0.333f;
        // centerX uses the full width, while centerY uses the middle of the padded area.
        centerX = getWidth()/2;
        centerY = (bottom + top) / 2;
        arcBounds = new RectF(
                centerX - this.radius,
                centerY - this.radius,
                centerX + this.radius,
                centerY + this.radius);
        innerBounds= new RectF(
                centerX - this.innerRadius,
                centerY - this.innerRadius,
                centerX + this.innerRadius,
                centerY + this.innerRadius);
    }

    /**  
     * The actions to be taken when the view has to be drawn  
     */  
    @Override  
    protected void onDraw(Canvas canvas) {  
        super.onDraw(canvas);
        // Until setValues is called, values is null and the empty disc is drawn.
        if (values != null && values.length > 0) {
            double sum = 0.0;
            for (int i = 0; i < values.length; i++) {
                sum = sum + values[i];
            }
            float startRadian;
            RadialGradient gradient;
            startRadian = startAngle;
            for (int i = 0; i < values.length; i++) {
                // Sweeps are proportional: values {1, 3} give 90 and 270 degrees, the first from
                // 270 to 360 and the second from 360 to 630.
                float extendedFloat = (float) ((float) values[i] / sum * 360.0);
                gradient = new RadialGradient(
                        centerX,
                        centerY,
                        radius,
                        colorPairs[i],
                        gradientStops,
                        Shader.TileMode.MIRROR);
                paint.setShader(gradient);
                // useCenter true closes each arc to the centre, so slices are drawn as wedges.
                canvas.drawArc(arcBounds, startRadian, extendedFloat, true, paint);
                startRadian += extendedFloat;
            }
        } else {
            RadialGradient gradient = new RadialGradient(
                    centerX,
                    centerY,
                    radius,
                    emptyColors,
                    gradientStops,
                    Shader.TileMode.MIRROR);
            paint.setShader(gradient);
            canvas.drawArc(arcBounds, startAngle, 360, true, paint);
        }
        // Clearing the shader lets the inner disc be drawn in solid backgroundColor, which cuts
        // the hole out of the pie.
        paint.setShader(null);
        paint.setColor(backgroundColor);
        canvas.drawArc(innerBounds, 0, 360, true, paint);
    }

    public void setValues(long[] values)
    {
        // Stores the caller's array reference; the new values appear only on the next onDraw.
        this.values = values;
    }
}

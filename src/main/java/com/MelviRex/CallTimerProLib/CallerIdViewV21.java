/*
 * CardView variant of CallerIdView: any touch that reaches it calls the registered remover's
 * remove before the normal touch handling. The remover is optional and can be replaced at any time
 * through setCallerIdRemover.
 */
package com.MelviRex.CallTimerProLib;

import android.content.Context;
import androidx.cardview.widget.CardView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CallerIdViewV21 extends CardView
    implements CallerIdRemover.CallerIdLayout {

    private CallerIdRemover remover;

    public CallerIdViewV21(Context context) {
        super(context);
    }

    public CallerIdViewV21(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallerIdViewV21(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (remover != null) {
            remover.remove();
        }

        // The event still goes on to CardView, so removal does not consume it.
        return super.onTouchEvent(event);
    }

    @Override
    public void setCallerIdRemover(CallerIdRemover remover) {
        this.remover = remover;
    }
}

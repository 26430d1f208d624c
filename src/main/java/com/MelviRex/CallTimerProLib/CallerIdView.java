/*
 * LinearLayout used as a caller-ID layout that asks its remover to take it away on any touch it
 * receives; until a remover is set, touches get only the normal handling.
 */
package com.MelviRex.CallTimerProLib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class CallerIdView extends LinearLayout
    implements CallerIdRemover.CallerIdLayout {

    private CallerIdRemover remover;

    public CallerIdView(Context context) {
        super(context);
    }

    public CallerIdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This runs for every event that reaches the view, so remove may be called several times
        // within one gesture.
        if (remover != null) {
            remover.remove();
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void setCallerIdRemover(CallerIdRemover remover) {
        this.remover = remover;
    }
}

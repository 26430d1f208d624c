package obvovio.calltimer;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * Vertical list divider drawn with the given drawable.
 */
public class DividerDecoration extends DividerItemDecoration {

    public DividerDecoration(Context context, int drawableRes) {
        super(context, VERTICAL);
        setDrawable(ContextCompat.getDrawable(context, drawableRes));
    }
}

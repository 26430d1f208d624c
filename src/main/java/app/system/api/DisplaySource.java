/*
 * Supplies the default Display; WindowDataProvider gives null without a WindowManager.
 */
package app.system.api;

import android.view.Display;

public interface DisplaySource {
    Display getDefaultDisplay();
}

/*
 * Looks up a Display by its numeric id.
 */
package app.system.api;

import android.view.Display;

public interface DisplayProvider {
    Display getDisplay(int displayId);
}

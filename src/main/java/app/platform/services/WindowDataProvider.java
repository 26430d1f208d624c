/*
 * Implements DisplaySource by fetching the WindowManager from the given context on first use and
 * caching it, returning null for the default display when the service is not available.
 */
package app.platform.services;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import app.system.api.DisplaySource;

public class WindowDataProvider implements DisplaySource {

    private Context context;
    private WindowManager windowManager;

    WindowDataProvider(Context context) {
        this.context = context;
    }

    private WindowManager getWindowManager() {
        if(windowManager == null) {
            // Uses the given context directly, and a null result is looked up again on the next
            // call.
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        }
        return windowManager;
    }

    @Override
    public Display getDefaultDisplay() {
        if(getWindowManager() != null) {
            return windowManager.getDefaultDisplay();
        } else {
            return null;
        }
    }
}

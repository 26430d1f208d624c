package app.platform.services;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import app.system.api.DisplayProvider;

/**
 * {@link DisplayProvider} on the platform's DisplayManager.
 */
class DisplayDataProvider implements DisplayProvider {

    private final DisplayManager displayManager;

    DisplayDataProvider(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    @Override
    public Display getDisplay(int displayId) {
        return displayManager.getDisplay(displayId);
    }
}

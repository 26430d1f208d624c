/*
 * Callback pair taking an Intent, one method for received and one for cleared.
 */
package app.event.monitor;

import android.content.Intent;

public interface IntentListener {
	void onIntentReceived(Intent intent);
	void onIntentCleared(Intent intent);
}

/*
 * Single-method listener receiving events as two integer codes plus a Bundle.
 */
package app.speedtest.engine;

import android.os.Bundle;

public interface TestEventListener {
	void onEvent(int code1, int code2, Bundle params);
}

/*
 * Widget provider whose level, the row limit in WidgetService, is 3.
 */
package com.MelviRex.CallTimerProLib.WidgetProvider;

public class WidgetProvider3 extends WidgetProviderBase {
	@Override
	final int getLevel() {
		return 3;
	}
}

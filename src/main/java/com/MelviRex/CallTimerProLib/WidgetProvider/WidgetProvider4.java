/*
 * Widget provider whose level, the row limit in WidgetService, is 4.
 */
package com.MelviRex.CallTimerProLib.WidgetProvider;

public class WidgetProvider4 extends WidgetProviderBase {
	@Override
	final int getLevel() {
		return 4;
	}
}

/*
 * Widget provider whose level, the row limit in WidgetService, is 2.
 */
package com.MelviRex.CallTimerProLib.WidgetProvider;

public class WidgetProvider2 extends WidgetProviderBase {
	@Override
	final int getLevel() {
		return 2;
	}
}

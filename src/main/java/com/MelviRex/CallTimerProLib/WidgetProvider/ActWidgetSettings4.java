/*
 * WidgetSettingsBase subclass that fixes level 4 and pairs itself with WidgetProvider4 as its
 * provider class.
 */
package com.MelviRex.CallTimerProLib.WidgetProvider;

public class ActWidgetSettings4 extends WidgetSettingsBase {
	@Override
	final int getLevel() {
		return 4;
	}

	@Override
	final Class<? extends WidgetProviderBase> getProviderClass() {
		return WidgetProvider4.class;
	}
}

/*
 * WidgetSettingsBase subclass that fixes level 3 and pairs itself with WidgetProvider3 as its
 * provider class.
 */
package com.MelviRex.CallTimerProLib.WidgetProvider;

public class ActWidgetSettings3 extends WidgetSettingsBase {
	@Override
	final int getLevel() {
		return 3;
	}

	@Override
	final Class<? extends WidgetProviderBase> getProviderClass() {
		return WidgetProvider3.class;
	}
}

/*
 * WidgetSettingsBase subclass that fixes level 1 and pairs itself with WidgetProvider1 as its
 * provider class.
 */
package com.MelviRex.CallTimerProLib.WidgetProvider;

public class ActWidgetSettings1 extends WidgetSettingsBase {
	@Override
	final int getLevel() {
		return 1;
	}

	@Override
	final Class<? extends WidgetProviderBase> getProviderClass() {
		return WidgetProvider1.class;
	}
}

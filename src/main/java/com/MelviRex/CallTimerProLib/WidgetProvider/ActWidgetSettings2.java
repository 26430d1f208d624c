/*
 * WidgetSettingsBase subclass that fixes level 2 and pairs itself with WidgetProvider2 as its
 * provider class.
 */
package com.MelviRex.CallTimerProLib.WidgetProvider;

public class ActWidgetSettings2 extends WidgetSettingsBase {
	@Override
	final int getLevel() {
		return 2;
	}

	@Override
	final Class<? extends WidgetProviderBase> getProviderClass() {
		return WidgetProvider2.class;
	}
}

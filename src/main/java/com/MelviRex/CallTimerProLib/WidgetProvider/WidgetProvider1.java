/*
 * Widget provider for level 1 that overrides the span to 2.
 */
package com.MelviRex.CallTimerProLib.WidgetProvider;

public class WidgetProvider1 extends WidgetProviderBase{

	@Override
	final int getLevel() {
		return 1;
	}

	@Override
	protected final int getSpan() {
		return 2;
	}
}

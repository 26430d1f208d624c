/*
 * Carries an event kind with its cached ordinal and an optional Bundle of extras, which stays null
 * with the one-argument constructor.
 */
package app.core;

import android.os.Bundle;

public class CallEvent {
	EventType type;
	int typeOrdinal;
	Bundle extras;
	
	public CallEvent(EventType pType){
		type = pType;
		typeOrdinal = type.ordinal();
		extras = null;
	}
	
	public CallEvent(EventType pType, Bundle pExtras){
		type = pType;
		typeOrdinal = type.ordinal();
		extras = pExtras;
	}
	
	public enum EventType {
		TIME_EVENT,
		REDIALING_EVENT
	}
}

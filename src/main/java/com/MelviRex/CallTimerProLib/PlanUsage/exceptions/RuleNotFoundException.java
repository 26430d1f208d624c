package com.MelviRex.CallTimerProLib.PlanUsage.exceptions;

/**
 * Thrown when the row of a rule or of one of its groups is not in the database.
 */
public class RuleNotFoundException extends Exception {

	public RuleNotFoundException(String message) {
		super(message);
	}
}

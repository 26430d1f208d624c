/*
 * Callback contract for usage-limit events: one call when a limit's warning threshold is crossed
 * and one when the limit itself is reached.
 */
package app.datalimit;

public interface LimitListener {

	// ----------------------------------------------------------------------
	// warnings
	// ----------------------------------------------------------------------

	void onWarning(UsageLimit limit);

	// ----------------------------------------------------------------------
	// limits
	// ----------------------------------------------------------------------

	void onLimitReached(UsageLimit limit);

}

/*
 * Wraps a GSM cell signal reading; the base constructor supplies asu and dbm, and the log details
 * show only the asu level.
 */
package app.signal;

import android.annotation.TargetApi;
import android.telephony.CellSignalStrengthGsm;

class GsmSignalInfo extends CellSignalInfo {

	@TargetApi(17)
	GsmSignalInfo(final CellSignalStrengthGsm signal) {
		super(signal);
		if (signal != null) {
			description = signal.toString();
		}
	}

	@Override
	void appendDetails(StringBuilder sb) {
		sb.append(CellSignalInfo.SignalLabel.GSM.getLabel()).append("{");
		sb.append(asuLevel);
		sb.append("}");
	}
}

/*
 * Holds a CDMA cell signal reading: the base constructor takes asu level and dbm, then the CDMA
 * and EVDO dbm values are copied for the log details.
 */
package app.signal;

import android.annotation.TargetApi;
import android.telephony.CellSignalStrengthCdma;

class CdmaSignalInfo extends CellSignalInfo {

	@TargetApi(17)
	CdmaSignalInfo(final CellSignalStrengthCdma signal) {
		super(signal);
		if (signal != null) {
			description = signal.toString();
			evdoDbm = signal.getEvdoDbm();
			signal.getEvdoEcio();
			signal.getEvdoSnr();
			cdmaDbm = signal.getCdmaDbm();
			signal.getCdmaEcio();
		}
	}

	@Override
	void appendDetails(StringBuilder sb) {
		sb.append(CellSignalInfo.SignalLabel.CDMA.getLabel()).append("{");
		// Both values stay -1 when the reading was null.
		sb.append(cdmaDbm).append("#").append(evdoDbm);
		sb.append("}");
	}
}

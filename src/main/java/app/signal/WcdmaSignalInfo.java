package app.signal;

import android.annotation.TargetApi;
import android.telephony.CellSignalStrengthWcdma;

/**
 * Cell signal information from WCDMA data
 */
public class WcdmaSignalInfo extends CellSignalInfo {

	/**
	 * @param wcdma
	 *            WCDMA signal strength, may be null
	 */
	@TargetApi(18)
	public WcdmaSignalInfo(final CellSignalStrengthWcdma wcdma) {
		// super sets asuLevel and dbm. fromCellInfo only builds this class on API 18 and above.
		super(wcdma);
		if (wcdma != null) {
			description = wcdma.toString();
		}
	}

	/**
	 * Append wcdma specific values
	 * 
	 * @param sb
	 *            builder
	 */
	@Override
	void appendDetails(StringBuilder sb) {
		sb.append(CellSignalInfo.SignalLabel.WCDMA.getLabel()).append("{");
		sb.append(asuLevel);
		sb.append("}");
	}

}

package app.signal;

import android.annotation.TargetApi;
import android.telephony.CellSignalStrengthLte;

/**
 * 
 * Signal strength reading from an LTE network
 * 
 */
class LteSignalInfo extends CellSignalInfo {

	@TargetApi(17)
	LteSignalInfo(final CellSignalStrengthLte signal) {
		super(signal);
		if (signal != null) {
			description = signal.toString();
			// dbm is replaced only when the parsed value is not 99 and its magnitude is 31..199.
			// Otherwise the getDbm value from super stays.
			final int rsrpInfo = parseLteMetric("rsrp");
			final int power = Math.abs(rsrpInfo);
			// The explicit 99 check is needed because 99 itself passes the magnitude test.
			if (rsrpInfo != UNAVAILABLE_VALUE && power > 30 && power < 200) {
				dbm = rsrpInfo;
			}
		}
	}

	/**
	 * Pull the RSRP signal value from the key=value pairs of the description.
	 * 
	 * @param key
	 *            rsrp
	 * @return value, negated if positive, or 99 if not found
	 */
	private int parseLteMetric(String key) {
		if (description == null || key == null) {
			return UNAVAILABLE_VALUE;
		}

		if (!description.contains(key)) {
			return UNAVAILABLE_VALUE;
		}
		// The first space-separated token containing the key and exactly one "=" decides.
		// "rsrp=-95" and "rsrp=95" both give -95. A non-numeric value throws NumberFormatException
		// out of the constructor.
		final String[] parts = description.split(" ");
		if (parts == null) {
			return UNAVAILABLE_VALUE;
		}
		for (final String member : parts) {
			if (member != null && member.contains(key)) {
				final String[] vals = member.split("=");
				if (vals != null && vals.length == 2) {
					int result = Integer.parseInt(vals[1]);
					if (result > 0)
						result *= -1;
					return result;
				}
			}
		}
		return UNAVAILABLE_VALUE;
	}

	@Override
	void appendDetails(StringBuilder sb) {
		sb.append(CellSignalInfo.SignalLabel.LTE.getLabel()).append("{");
		sb.append(description);
		sb.append("}");
	}
}

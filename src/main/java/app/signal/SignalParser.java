package app.signal;

/**
 * Parse LTE RSRP metadata
 * 
 */
class SignalParser {

	/**
	 * Index of the RSRP token, shared by every call because it is static; -1 means no index has
	 * been found yet.
	 */
	private static int _idx = -1;

	/**
	 * Retrieve RSRP value from metadata, defaulting to unavailable if
	 * unreadable.
	 * 
	 * @param data
	 *            CellSignal toString, delimited
	 * @return RSRP in dbm, 99 if unavailable
	 */
	static int parseIndex(String data) {
		int value = CellSignalInfo.UNAVAILABLE_VALUE;
		if (data != null && !data.isEmpty()) {
			// Commas and semicolons become spaces so that each value is its own token. Repeated
			// delimiters leave empty tokens, which fail to parse and are skipped.
			final String[] metadataElements = data.replace(',', ' ').replace(';', ' ').split(" ");
			// The cached index is trusted only if the value there is a valid RSRP. Otherwise the
			// whole array is rescanned and the index is replaced.
			if (_idx >= 0) {
				try {
					value = Integer.parseInt(metadataElements[_idx]);
					if (isRsrpValid(value)) {
						return value;
					}
				} catch (final Exception e) {
					value = CellSignalInfo.UNAVAILABLE_VALUE;
				}
			}
			// If no index is found this stores -1, and the lookup below throws and is caught, so
			// the result is 99. A value read after a rescan is not range-checked again.
			_idx = findIndex(metadataElements);
			try {
				value = Integer.parseInt(metadataElements[_idx]);
			} catch (final Exception e) {
				value = CellSignalInfo.UNAVAILABLE_VALUE;
			}
		}

		return value;
	}

	/**
	 * Retrieve the LTE RSRP index, brute force approach. Find 4 consecutive
	 * values, RSRP, Ec, Snr & Asu. The index found is stored by the caller and
	 * used in future retrievals.
	 * 
	 * @param metadataElements
	 *            delimited metadata values
	 * @return -1 for invalid
	 */
	static int findIndex(String[] metadataElements) {
		if (metadataElements == null) {
			return -1;
		}
		// Start at 3 and stop so that i + 3 is still a valid index. For 8 tokens, only i = 3 and i
		// = 4 are tried.
		for (int i = 3; i < metadataElements.length - 3; i++) {
			try {
				final int testRsrpVal = Integer.parseInt(metadataElements[i]);
				if (isRsrpValid(testRsrpVal) && isEcValid(Integer.parseInt(metadataElements[i + 1]))
						&& isSnrValid(Integer.parseInt(metadataElements[i + 2]))
						&& isAsuValid(Integer.parseInt(metadataElements[i + 3]))) {
					return i;
				}
			} catch (final Exception e) {
				// Do nothing
			}
		}
		return -1;
	}

	private static boolean isAsuValid(int value) {
		return (value >= 0 && value <= 15) || value == -1 || value == Integer.MAX_VALUE; // not
																							// available
																							// values
	}

	private static boolean isSnrValid(int value) {
		return (-200 <= value && value <= 300) || value == -1 || value == Integer.MAX_VALUE; // not
																								// available
																								// values
	}

	private static boolean isEcValid(int value) {
		return (-20 <= value && value <= -3) || value == Integer.MAX_VALUE;
	}

	private static boolean isRsrpValid(int value) {
		return -140 <= value && value <= -40;
	}

}

/*
 * Keeps the latest signal reading and passes each reading's dbm to one of two samplers. Readings
 * from updateSignal go to the primary sampler, and those from cell-info lists go to the secondary
 * one. Which source becomes the current signal depends on which sampler is enabled for the present
 * network generation.
 */
package app.signal;

import android.telephony.CellInfo;

import app.cell.CellRecord;
import app.net.NetworkTypes;
import app.net.info.Clock;

import java.util.List;

/**
 * Holds current signal strength and provides access to local filtered signal
 * strength
 * 
 */
public class SignalTracker {

	private NetworkClassSampler primaryFilter = new NetworkClassSampler(true, "SSC");
	private NetworkClassSampler secondaryFilter = new NetworkClassSampler(false, "CIC"); // cellsignal
																							// instantaneous
	private CellSignalInfo currentSignal = new CellSignalInfo();

	private void setCurrentSignal(final CellSignalInfo signal) {
		currentSignal = signal;
	}

	public CellSignalInfo getCurrentSignal() {
		return currentSignal;
	}

	/**
	 * All cell infos in one list share a single timestamp.
	 */
	public void updateFromCellInfos(final List<CellInfo> cellInfos) {
		if (cellInfos == null) {
			return;
		}

		final long time = Clock.now();

		for (final CellInfo info : cellInfos) {
			final CellRecord cellRecord = new CellRecord(time, info, CellRecord.RecordKind.SIGNAL_STRENGTH);
			updateFromSample(cellRecord);
		}
	}

	private void updateFromSample(CellRecord cellModel) {
		if (cellModel != null) {
			final CellSignalInfo signal = cellModel.getSignalStrength();
			final int networkType = NetworkTypes.getNetworkType();
			if (signal != null) {
				recordDbm(signal, secondaryFilter);
				final int classCode = NetworkTypes.getGeneration(networkType).ordinal();
				// A cell-info reading replaces the current signal only when the generation is
				// enabled in the secondary sampler but not in the primary.
				if (!primaryFilter.isEnabled(classCode) && secondaryFilter.isEnabled(classCode)) {
					setCurrentSignal(signal);
				}
			}
		}
	}

	/**
	 * Record current signal strength instance
	 * 
	 * @param signal
	 *            signal strength reading
	 */
	public void updateSignal(final CellSignalInfo signal) {
		recordDbm(signal, primaryFilter);
		final int networkClass = NetworkTypes.getGeneration(NetworkTypes.getNetworkType()).ordinal();

		if (primaryFilter.isEnabled(networkClass)) {
			setCurrentSignal(signal);

		} else if (!primaryFilter.isEnabled(networkClass) && !secondaryFilter.isEnabled(networkClass)) {
			setCurrentSignal(signal);// primary not used return instantaneous
		}

	}

	private void recordDbm(CellSignalInfo signal, NetworkClassSampler filter) {
		if (filter != null) {
			// signal must not be null here; its dbm, possibly 99, is passed on as is.
			filter.endSample(signal.getDbm());
		}
	}
}

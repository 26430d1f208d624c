/*
 * Collects, for the data connection only, how long each signal reading lasted per cell, and hands
 * each finished reading to the shared SignalStrengthTrace. The constructor listens only for
 * display changes; cell and data-connection listeners are added while the screen is on and removed
 * when it goes off. Every relevant event first closes the current SignalHistogramElement through
 * finishSample, which counts the serving cell and folds the duration into the per-cell histograms,
 * and then opens or replaces the element. Histograms and serving-cell counts are written as a tag
 * once more than 15 minutes have accumulated or a histogram reports a new period, and they are
 * cleared after each write.
 */
package app.signal;

import app.cell.CellLocationInfo;
import app.cell.CellRecord;
import app.core.CoreMediator;
import app.core.InfoProvider;
import app.event.monitor.DisplayStateListener;
import app.event.monitor.CellInfoListener;
import app.event.monitor.DataConnectionStateListener;
import app.event.monitor.DisplayStateObservable;
import app.event.monitor.TelephonyObservers;
import app.net.info.Clock;
import app.platform.services.DeviceInfo;

import com.tm.netperform.DateFormatter;
import com.tm.netperform.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The implementation of the "Signal strength" histogram info. It maintains statistics
 * about the signal strength, including always timestamp and cell, only for the data
 * connection.
 */
public class SignalStrengthHistogram implements InfoProvider, CellInfoListener,
		DataConnectionStateListener, DisplayStateListener {

	/**
	 * Static, but every constructor call stores the same SignalStrengthTrace singleton here.
	 */
	private static SignalStrengthTrace signalStrengthTrace;

	/**
	 * Seconds of accepted samples since the last persist, kept in milliseconds; persistIfReady
	 * sets it back to zero.
	 */
	private long aggregatedTimeMs = 0; // [milli second]
	/**
	 * The open sample whose end time is set when it is finished; it is also used as the key into
	 * histogramsByCell.
	 */
	private SignalHistogramElement currentHistogram = null;

	/**
	 * Guards histogramsByCell and servingCellCounts, which are read and written from event
	 * callbacks and from writeHistograms.
	 */
	private final Object lock = new Object();
	private final HashMap<SignalHistogramElement, SignalHistogram> histogramsByCell = 
			new HashMap<SignalHistogramElement, SignalHistogram>(10);
	private final HashMap<String, Integer> servingCellCounts = new HashMap<String, Integer>(10);

	public SignalStrengthHistogram() {
		final TelephonyObservers duc = CoreMediator.getInstance().getRequestCache();
		duc.addListener((DisplayStateListener) this);

		currentHistogram = new SignalHistogramElement();

		signalStrengthTrace = SignalStrengthTrace.getInstance();
	}

	private void unregisterListeners() {
		final TelephonyObservers duc = CoreMediator.getInstance().getRequestCache();
		duc.removeListener((DataConnectionStateListener) this);
		duc.removeListener((CellInfoListener) this);
	}

	private void finishSample() {
		countServingCell();
		aggregateSignalStrength();
	}

	private void aggregateSignalStrength() {
		Logger.log("RO.SignalStrengthHistogramTrace", "aggregateSignalStrengthHistogram");

		try {
			if (currentHistogram == null) {
				return;
			}

			// Stop recording the signal strength for the current signal strength statistics and store them.
			final long endTime = Clock.now();
			Logger.log("RO.SignalStrengthHistogramTrace", "timestamp aggregation has finished: " + DateFormatter.formatDate(endTime));
			currentHistogram.setEndTime(endTime);
			signalStrengthTrace.recordSample(currentHistogram);
			// For example, 42 s adds 42000 ms; durations of zero, negative or an hour and more are
			// still sent to the trace above but are not added here.
			final int timeDelta = currentHistogram.getDurationSeconds(); // [second]
			Logger.log("RO.SignalStrengthHistogramTrace", "time delta: " + timeDelta + " s");
			Logger.log("RO.SignalStrengthHistogramTrace", "signal level: " + currentHistogram.getSignal().getDbm() + " dBm");

			// Only durations under an hour are added; e.g. 42 s adds 42000 ms to aggregatedTimeMs.
			if (timeDelta > 0 && timeDelta < (60 * 60)) {
				aggregatedTimeMs += timeDelta * 1000;
				Logger.log("RO.SignalStrengthHistogramTrace", "time span aggregation: " + aggregatedTimeMs + " ms");
				// histogramFor records the element into its cell's histogram; if that histogram
				// reports a new period, the data is persisted right away whatever time has
				// accumulated.
				synchronized (lock) {
					SignalHistogram histogram = histogramFor(currentHistogram);
					if (histogram.hasPeriodChanged(endTime)) {
						persistIfReady(true);
					}
				}
			}
		} catch (Exception ex) {
			// Avoid crash by just logging the exception.
			CoreMediator.logException(ex);
		}
	}

	private void countServingCell() {
		// A cell is counted only when the element reports a change, so repeated samples on the
		// same cell do not raise its count.
		if ((currentHistogram == null) || (!currentHistogram.isChanged())) {
			return;
		}

		String serverCellKey = currentHistogram.getCellKey();

		synchronized (lock) {
			if (serverCellKey != null) {
				final Integer counter;
				if (servingCellCounts.containsKey(serverCellKey)) {
					counter = servingCellCounts.get(serverCellKey) + 1;
				} else {
					counter = 1;
				}
				servingCellCounts.put(serverCellKey, counter);
				Logger.log("RO.SignalStrengthHistogramTrace", "New serving cell: " + serverCellKey + " Count: " + counter);
			}
		}
	}
	
	private void resetHistogram() {
		synchronized (lock) {
			histogramsByCell.clear();
			servingCellCounts.clear();
			Logger.log("RO.SignalStrengthHistogramTrace", "Cleared Signal Strength Histogram");
		}
	}

	private void saveHistogram() {	    
	    persistIfReady(false);
	}
	
	/**
	 * True above 900000 ms, so exactly 15 minutes is not yet enough.
	 */
	private boolean hasEnoughAggregatedTime() {
		return aggregatedTimeMs > 15 * 60 * 1000; // [milli second]
	}
	
	public SignalStrengthTrace getSignalStrengthTrace() {
		return signalStrengthTrace;
	}

	// screen off/on

	@Override
	public void onDisplayStateOn(DisplayStateObservable.DisplayState state) {
		Logger.log("RO.SignalStrengthHistogramTrace", "onScreenOn");
		registerListeners();

		// A fresh element is started so the time the screen was off is not attributed to the
		// previous sample.
		currentHistogram = new SignalHistogramElement();
	}

	@Override
	public void onIdleModeChanged(CellLocationInfo cellLocation) {
		Logger.log("RO.SignalStrengthHistogramTrace", "onROCellLocationChanged");

		// Locations without the data service type are ignored; otherwise the running sample is
		// closed and the same element object is reopened on the new location.
		if (cellLocation.hasNetworkType(CellRecord.ServiceType.DATA)) {
			finishSample();

			if (currentHistogram != null) {
				currentHistogram.open(cellLocation);
			}
		}
	}

	private void registerListeners() {
		final TelephonyObservers duc = CoreMediator.getInstance().getRequestCache();
		duc.addListener((CellInfoListener) this);
		duc.addListener((DataConnectionStateListener) this);
	}

	@Override
	public String getAppName() {
		return "SIGNALHISTO";
	}

	@Override
	public String getAppVersion() {
		return "v{2}";
	}

	private void writeHistograms(StringBuilder builder) {
		// When there are no cell histograms nothing is written and nothing is reset, so
		// serving-cell counts wait for the next write.
		if (histogramsByCell.isEmpty()) {
			return;
		}

		synchronized (lock) {
			builder.append(getAppVersion());

			// Each cell is written as h{nw{network type}ch{cell key}details}, followed by one
			// cc{hash{key}cnt{count}} group per counted serving cell.
			for (Map.Entry<SignalHistogramElement, SignalHistogram> entry : histogramsByCell.entrySet()) {
				builder.append("h{");

				builder.append("nw{");
				builder.append(entry.getKey().getNetworkType());
				builder.append("}");

				builder.append("ch{");
				builder.append(entry.getKey().getCellKey());
				builder.append("}");
				entry.getValue().appendDetails(builder);

				builder.append("}");
			}

			for (Map.Entry<String, Integer> entry : servingCellCounts.entrySet()) {
				builder.append("cc{");

				builder.append("hash{");
				builder.append(entry.getKey());
				builder.append("}");

				builder.append("cnt{");
				builder.append(entry.getValue().intValue());
				builder.append("}");

				builder.append("}");
			}
		}
		// Both maps are cleared after every write, so each written state holds only data gathered
		// since the previous one.
		resetHistogram();
	}

	@Override
	public void onDisplayStateOn(CellSignalInfo signal) {		
		Logger.log("RO.SignalStrengthHistogramTrace", "onROSignalStrengthEvaluatedChanged");
		
		// Readings that do not support the data service type are ignored; a qualifying reading may
		// first fill in an unavailable level, then closes the sample and becomes the signal of a
		// new element.
		if (signal.supportsType(CellRecord.ServiceType.DATA)) {
			evaluateSignalLevel(signal);
			
			finishSample();
			currentHistogram = new SignalHistogramElement(signal);
		}
	}

	@Override
	public void	onDataConnectionStateChanged(int state, int networkType) {
		Logger.log("RO.SignalStrengthHistogramTrace", "onDataConnectionStateChanged");

		// While data is blocked, connection changes neither close nor reopen the sample.
		if (DeviceInfo.isDataBlocked()) {
			return;
		}

		finishSample();                

		if (currentHistogram != null) {
			// Reopens the current element without a cell location.
			currentHistogram.open((CellLocationInfo)null);
		}
	}

	@Override
	public void onDisplayStateOff(DisplayStateObservable.DisplayState state) {
		Logger.log("RO.SignalStrengthHistogramTrace", "onScreenOff");

		unregisterListeners();

		finishSample();
		// Persists only if more than 15 minutes have accumulated; otherwise the data stays in
		// memory for the next write.
		saveHistogram();
	}

	/**
	 * Returns the element's histogram, creating it on first use, and records the element into it
	 * on every call; callers hold lock.
	 */
	SignalHistogram histogramFor(SignalHistogramElement histoElement) {
		SignalHistogram histogram = histogramsByCell.get(histoElement);
		if (histogram == null) {
			histogram = new SignalHistogram();
			histogram.recordElement(histoElement);
			histogramsByCell.put(histoElement, histogram);
		} else {
			histogram.recordElement(histoElement);
		}
		return histogram;
	}

	private void evaluateSignalLevel(CellSignalInfo signal) {
		Logger.log("RO.SignalStrengthHistogramTrace", "evaluateSignalLevel");

		if ((signal == null) || (currentHistogram == null)) {
			return;
		}

		final CellSignalInfo lastSignalInfo = currentHistogram.getSignal();
		// Only an unavailable-to-available transition is handled: if the current element began
		// with no usable level and the new reading arrived within 30 s of the element's start,
		// that reading replaces the unknown level. For example, a 12000 ms gap is below 30000 and
		// the reading is used.
		if ((lastSignalInfo != null) && (lastSignalInfo.isUnavailable()) && (!signal.isUnavailable())) {
			final long videSignalTimestamp = signal.getTimestamp();
			final long currentHistogramStartTimestamp = currentHistogram.getStartTime();
			final long timeDiff = Math.abs(videSignalTimestamp - currentHistogramStartTimestamp);
			final int MAX_TIME_DIFF = 30 * 1000; // = 30 seconds [milli second]

			if (timeDiff < MAX_TIME_DIFF) {
				Logger.log("RO.SignalStrengthHistogramTrace", "use current signal level: " + signal.getDbm() + " dBm (instead of UNKNOWN)");
				currentHistogram.setSignal(signal);
			}
		}
	}

	@Override
	public void onCellInfoChanged(CellRecord cellRecord) {
	}

	@Override
	public InfoProvider.TextSink getReportWriter() {
		return null;
	}

	/**
	 * Produces SIGNALHISTO{...} with the histogram text between the braces; a null builder is left
	 * untouched.
	 */
	public void writeState(StringBuilder out) {
		if (out == null) {
			return;
		}

		out.append(getAppName());
		out.append("{");
		writeHistograms(out);
		out.append("}");
	}

	private void persistIfReady(boolean hasToBeStoredDirectly) {
		Logger.log("RO.SignalStrengthHistogramTrace", "toPersistentStorage()");

		// Forced writes come from a histogram period change; unforced ones need more than 15
		// minutes of aggregated time.
		if (hasEnoughAggregatedTime() || hasToBeStoredDirectly) {
			Logger.log("RO.SignalStrengthHistogramTrace", "toPersistentStorage() - can be stored!" +
					" (time span aggregation = " + aggregatedTimeMs + " ms" +
					", hasToBeStoredDirectly = " + hasToBeStoredDirectly + ")");
			aggregatedTimeMs = 0;
			StringBuilder state = new StringBuilder(1024);
			writeHistograms(state);
			// The written state, possibly just the version text or empty, is stored as a tag named
			// after the app name.
			CoreMediator.getInstance().setTag(getAppName(), state.toString());
		}
	}
}

/*
 * Static access point that sends speed test results to a shared Database for storage, lookup and
 * removal. Each method passes its argument straight to the matching Database call. The database
 * comes from CoreMediator.getState() on first use and is kept afterwards.
 */
package speedtest.history;

import app.core.CoreMediator;

import com.tm.netperform.Database;
import com.ixvoza.netperform.speedtest.history.SpeedTestHistory;

import java.util.List;

public class HistoryStore extends SpeedTestHistory {

	private static Database store;

	public static void addResult(SpeedTestResult result) {	
		getStore().addSpeedTestResult(result);
	}
	
	public static void insertResult(SpeedTestResult result) {
		getStore().insertSpeedTestResult(result);
	}
	
	public static void clearHistory() {
		getStore().clearSpeedTestResults();
	}

	private static Database getStore() {
		if(HistoryStore.store == null) {
			// Fetched lazily on the first call and cached in the static field for every later
			// call.
			HistoryStore.store = CoreMediator.getState();
		}
		return HistoryStore.store;
	}

	/**
	 * Passes the given speed test results to {@link Database#addSpeedTestResultsInTransaction(List)}.
	 * @param transferRows The list of speed test results to be inserted.
	 */
	public static void addResults(List<SpeedTestResult> transferRows) {
		getStore().addSpeedTestResultsInTransaction(transferRows);
	}

	public static void removeResults(List<SpeedTestResult> results) {
		getStore().deleteSpeedTestResults(results);
	}

	public static SpeedTestResult[] getResults(int resultCode) {
		return getStore().getSpeedTestResults(resultCode);
	}

}

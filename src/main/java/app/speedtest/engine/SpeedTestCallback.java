/*
 * Callback contract for a speed test run. It extends the library's SpeedTestListener with
 * notifications for start, server info, per-task progress with measured speeds, result and finish.
 */
package app.speedtest.engine;

import app.speedtest.engine.SpeedTestEngine.SpeedValues;

import com.tm.speedtest.server.ServerInfo;
import com.ixvoza.netperform.speedtest.SpeedTest;
import com.ixvoza.netperform.speedtest.SpeedTestListener;

public interface SpeedTestCallback extends SpeedTestListener {
	void onTestStarted();
	void onResult(NotificationSettings result);
	void onInfo(ServerInfo svrInfo);
	void onTaskProgress(SpeedTest.TaskType task, double activeRatio, SpeedValues speedValues);
	void onTestFinished();
}

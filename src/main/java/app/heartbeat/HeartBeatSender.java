/*
 * Uploads heartbeat reports and reacts to server replies. Each send method sets the report to the
 * current describe() text of the shared HeartBeatData and hands the same submission to
 * ResultUploader; the three differ only in their log line. Replies update and persist the shared
 * data and can downgrade activation. A trial code from config, or a reply without config while in
 * ACTIVE_MODE, stores inactive state and dispatches a deactivation event.
 */
package app.heartbeat;

import app.core.CoreMediator;
import app.encoding.ResultSubmission;
import app.encoding.ResultUploader;
import app.encoding.Transmission;
import app.encoding.TransmissionListener;
import app.net.info.Clock;

import com.tm.netperform.Logger;

public class HeartBeatSender implements TransmissionListener {

	private HeartBeatData state;
	private ResultSubmission client;

	/**
	 * One ResultSubmission is prepared once and reused by every send. Each send only overwrites
	 * its report.
	 */
	HeartBeatSender(HeartBeatData state) {
		this.state = state;
        ResultSubmission rs = new ResultSubmission(this);
		client = rs;
	}

	void sendHeartbeat() {
		Logger.log("RO.HeartBeat", "send heartbeat");
        ResultSubmission rs = this.client;
        rs.setReport(state.describe());
		ResultUploader.upload(client);
	}

	void sendInitialHeartbeat() {
		Logger.log("RO.HeartBeat", "send initial heartbeat");
        ResultSubmission rs = this.client;
        rs.setReport(state.describe());
		ResultUploader.upload(client);
	}

	void sendDeactivationHeartbeat() {
		Logger.log("RO.HeartBeat", "send deactivation heartbeat");
        ResultSubmission rs = this.client;
        rs.setReport(state.describe());
		ResultUploader.upload(client);
	}

	@Override
	public void onTransmissionStart(Transmission transmission) {
	}

	@Override
	public void onTransmissionFailed(Transmission transmission) {
	}

	@Override
	public void onServerTime(long time) {
	}

	@Override
	public void onConfigReceived(long l) {
		Logger.log("RO.HeartBeat", "HeartBeat: onConfigResponse - " + l);
		if (HeartBeatMonitor.isTrialCode(l)) {
			HeartBeatMonitor.storeActivation(false, l);
			CoreMediator.getEventDispatcher().onHeartBeatDeactivated();
		}
	}

	@Override
	public void onTransmissionResponse(Transmission transmission) {
		// Set before the response check, so even a reply without a body counts as a transmission
		// for the three-day rule.
		state.lastTransmissionTs = Clock.now();
		if (transmission.hasResponse()) {
			state.lastResponse = transmission.getResponse().toString();
		}
		HeartBeatPrefs.saveData(state);
		if (transmission.hasResponse()) {
			// Only ACTIVE_MODE is downgraded here; the stored code 0 then makes
			// HeartBeatMonitor.checkExpiry stop the heartbeat.
			if (!transmission.getResponse().has("config")) {
				if (state.state == HeartBeatMonitor.HeartBeatState.ACTIVE_MODE) {
					HeartBeatMonitor.storeActivation(false, 0);
					CoreMediator.getEventDispatcher().onHeartBeatDeactivated();
				}
			}
		}
	}

}

/*
 * Mutable record of heartbeat state shared by HeartBeatMonitor, HeartBeatSender and
 * HeartBeatPrefs; describe renders it as the report text uploaded with each heartbeat.
 */
package app.heartbeat;

import android.util.Base64;

class HeartBeatData {

	long activatedTs = 0;
	long deactivatedTs = 0;
	long lastTransmissionTs = 0;
	String lastResponse = "";
	HeartBeatMonitor.HeartBeatState state = HeartBeatMonitor.HeartBeatState.INACTIVE;

	String describe() {
		StringBuilder sb = new StringBuilder();
		sb.append("hb{");

		sb.append("v{");
		sb.append(1);
		sb.append("}");

		sb.append("state{");
		sb.append(state.ordinal());
		sb.append("}");

		sb.append("aTs{");
		sb.append(activatedTs);
		sb.append("}");

		sb.append("deATs{");
		sb.append(deactivatedTs);
		sb.append("}");

		sb.append("lTransTs{");
		sb.append(lastTransmissionTs);
		sb.append("}");

		sb.append("lTransResp{");
		// Base64 with NO_WRAP keeps the response free of braces and line breaks inside the
		// brace-delimited report.
		String str = Base64.encodeToString(lastResponse.getBytes(), Base64.NO_WRAP);
		sb.append(str);
		sb.append("}");

		sb.append("}");

		return sb.toString();
	}

}

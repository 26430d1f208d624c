/*
 * Picks the recorder by platform level: NetworkStatsTrafficRecorder from API 24 up,
 * LegacyTrafficRecorder below.
 */
package app.traffic.data;

import android.content.Context;

import app.core.CoreMediator;
import app.platform.services.DeviceInfo;

public class TrafficRecorderFactory {

    public static TrafficRecorder createRecorder(Context context) {
        if(DeviceInfo.getSdkVersion() >= 24) {
            return new NetworkStatsTrafficRecorder(context,CoreMediator.getState());
        } else {
            return new LegacyTrafficRecorder();
        }
    }
}

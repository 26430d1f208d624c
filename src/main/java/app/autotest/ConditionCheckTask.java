/*
 * Runs the pre-upload checks in a fixed order and stops at the first failure: connectivity,
 * battery, network family, subtype, exclusions, then the minimum delay since the last successful
 * send. onStart marks a failing task RUN_CONDITION_FAILED with the failing reason before notifying
 * the listener. A passing run gathers trace and sleep logs into one report and hands it to
 * ResultUploader, with this object as transmission listener. The time of each successful response
 * is saved in preferences, and checkTransDelay reads it on the next run.
 */
package app.autotest;

import android.os.BatteryManager;

import app.core.CoreMediator;
import app.core.RoMonitor;
import app.core.battery.BatteryStatus;
import app.encoding.ResultSubmission;
import app.encoding.ResultUploader;
import app.encoding.Transmission;
import app.encoding.TransmissionListener;
import app.net.NetworkTypes;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.prefs.AppPrefs;

/**
 * Checks the run preconditions of an automatic data task. If they all pass, it uploads trace data.
 * On failure the listener gets onTaskAborted; on a server response it gets onTaskFinished.
 */
public class ConditionCheckTask implements TaskWorkerCallback, TransmissionListener {
  private TaskListener listener;
  private AutoTask item;
  private DataConfig config;

  ConditionCheckTask(TaskListener listener, AutoTask item) {
    this.item = item;
    this.listener = listener;
    // Without both an item and a listener, config stays null, and the battery and network checks
    // then see their -1 or empty defaults and pass.
    if (this.item != null && this.listener != null) {
      config = this.item.dataConfig;
    }
  }

  private TaskResult checkConditions() {
    if (!NetworkHelper.isNetworkConnected()) {
      return TaskResult.FAILED_REASON_RADIO_OFF;
    }

    TaskResult result = null;

    result = checkBattery();
    if (result != TaskResult.PASSED) {
      return result;
    }

    result = checkNetworkTypeFamily();
    if (result != TaskResult.PASSED) {
      return result;
    }
    result=checkSubtype();
    if(result!=TaskResult.PASSED)
    {
        return result;
    }
    result=checkNetworkType();
    if(result!=TaskResult.PASSED)
    {
        return result;
    }
    result = checkTransDelay();
    if (result != TaskResult.PASSED) {
      return result;
    }
    return TaskResult.PASSED;
  }

  private TaskResult checkNetworkType() {
    int[] exclusions = new int[0];
    if (config != null) {
      exclusions = config.getRatExclusions();
    }

    // no exclusion, everything is allowed
    if (exclusions.length == 0) {
      return TaskResult.PASSED;
    }

    // only when mobile network connected
    boolean connected = NetworkHelper.isMobileNetworkConnected();
    // Exclusions apply only on a mobile connection, so when no mobile network is connected this
    // check passes.
    if (connected) {

      int type = NetworkTypes.getNetworkType();
      for (int excl : exclusions) {
        if (excl == type) {
          return TaskResult.FAILED_DATA_TRANS_NETWORK_TYPE;
        }
      }
    }

    return TaskResult.PASSED;
  }

  private TaskResult checkTransDelay() {
    long lastCall = AppPrefs.getAutoTestMsgTrans();
    long now = Clock.now();

    long delay = -1;
    if (config != null) {
      delay = config.getTransDelay();
    }

    // Passes once more time than the configured delay has gone by since the last successful send.
    // For example, last send 1000, now 5000 and delay 3000 gives 4000 > 3000. With the -1 default,
    // any now at or after lastCall passes.
    if (now - lastCall > delay) {
      return TaskResult.PASSED;
    }
    return TaskResult.FAILED_DATA_TRANS_DELAY;
  }

  private TaskResult checkNetworkTypeFamily() {
    int wantedFamily;
    if (config != null) {
      wantedFamily = config.getRatFamily();
    } else {
      wantedFamily = -1;
    }

    if (wantedFamily == -1) {
      return TaskResult.PASSED;
    }

    boolean connected = NetworkHelper.isMobileNetworkConnected();
    // Unlike the exclusion check, a required family fails when no mobile network is connected. The
    // generation enum's ordinal is compared with the configured number, so that enum's order
    // defines the family codes.
    if (connected) {
      int native_type = NetworkTypes.getNetworkType();
      if (NetworkTypes.getGeneration(native_type).ordinal() == wantedFamily) {
        return TaskResult.PASSED;
      }
    }

    return TaskResult.FAILED_DATA_TRANS_NETWORK_TYPE;
  }

  private TaskResult checkSubtype() {
    int subType;

    if (config != null) {
      subType = config.getRatSubtype();
    } else {
      subType = -1;
    }

    if (subType == -1) {
      return TaskResult.PASSED;
    }

    boolean connected = NetworkHelper.isMobileNetworkConnected();
    // Compares the raw network type code with the configured subtype, and again no mobile
    // connection means failure.
    if (connected) {
      int native_type = NetworkTypes.getNetworkType();
      if (native_type == subType) {
        return TaskResult.PASSED;
      }
    }

    return TaskResult.FAILED_DATA_TRANS_NETWORK_TYPE;
  }

  private TaskResult checkBattery() {
    int wanted_level;

    if (config != null) {
      wanted_level = config.getBatteryLimit();
    } else {
      wanted_level = -1;
    }

    if (wanted_level == -1) {
      return TaskResult.PASSED;
    }

    BatteryStatus stat = CoreMediator.getInstance().getPolicy();
    int plugged = stat.getPlugged();

    // The raw level is compared without using the scale. A low battery is tolerated while
    // charging: limit 20 and level 15 fails unplugged but passes on AC, USB or wireless power.
    if (stat.getLevel() < wanted_level) {
      if ((plugged == BatteryManager.BATTERY_PLUGGED_AC) || (plugged == BatteryManager.BATTERY_PLUGGED_USB)
          || (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS)) {
        return TaskResult.PASSED;
      }

      return TaskResult.FAILED_REASON_BATTERY_LEVEL;
    }

    return TaskResult.PASSED;
  }

  @Override
  public void onStart() {
    TaskResult result = checkConditions();
    if (result != TaskResult.PASSED) {
      if (item != null) {
        item.state = TaskStatus.RUN_CONDITION_FAILED;
        item.result = result;

        if (listener != null) {
          listener.onTaskAborted(item);
        }
      }
      return;
    }
    if (CoreMediator.getInstance() != null) {
      // Trace data and the sleep log are written into one presized buffer that becomes the report
      // body.
      StringBuilder dst = new StringBuilder(500000);
      RoMonitor core = CoreMediator.getCore();
      if (core != null) {

        if (listener != null) {
          // onTaskStarted fires only when the core exists; if the mediator or core is null,
          // nothing is sent and the listener gets no call.
          listener.onTaskStarted(item);
        }

        core.appendTraceData(dst);
        core.getSleepTracker().appendLog(dst);

        ResultSubmission sub = new ResultSubmission(this);
        sub.init();
        sub.setReport(dst.toString());

        if (config != null) {
          // Without config the submission keeps whatever timeout init set.
          sub.setTimeout(config.getTimeout());
        }

        ResultUploader.upload(sub);
      }
    }
  }

  @Override
  public void onTransmissionFailed(Transmission trans) {
    // A failed send leaves the stored send time unchanged, so the delay check does not restart.
    if (listener != null) {
      listener.onTaskAborted(item);
    }
  }

  @Override
  public void onTransmissionResponse(Transmission trans) {
    if (listener != null) {
      listener.onTaskFinished(item);
    }
    AppPrefs.setAutoTestMsgTrans(Clock.now());
  }

  @Override
  public void onTransmissionStart(Transmission trans) {
  }

  @Override
  public void onConfigReceived(long delay) {
  }

  @Override
  public void onStop() {
  }

  @Override
  public void onCancel() {

  }

  @Override
  public void onServerTime(long delay) {
  }

}

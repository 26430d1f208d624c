/*
 * Turns on NetPerform debug logging and logs SDK state to logcat. start sets the static sdkEnabled
 * flag from the config value and Clock.isEnabled. When the core is already initialized, start also
 * attaches a state-machine listener and a transmission listener, which report lifecycle changes
 * and message transmissions. Logger.log prints only while that flag is true, so start must run
 * before logInitialization or the listeners produce output. logInitialization writes a
 * configuration banner, any missing runtime permissions and the usage-access state.
 */
package com.tm.netperform;

import android.content.Context;
import android.util.Log;

import app.core.CoreMediator;
import app.core.StateMachine;
import app.encoding.ResultUploader;
import app.encoding.Transmission;
import app.encoding.TransmissionListener;
import app.net.info.Clock;

import com.ixvoza.netperform.NetPerformContext;

import java.util.List;

public class NetPerformBootstrap {

  /**
   * This is false until start runs, and it gates every Logger.log call.
   */
  private static boolean sdkEnabled = false;

  public static void start(Context context, boolean configEnabled) {
    sdkEnabled = configEnabled && Clock.isEnabled(context);
    if (sdkEnabled) {
      // The listeners are attached only if the core is initialized at the moment start runs. If it
      // is not, sdkEnabled can still be true but no lifecycle or transmission messages are
      // produced.
      if (CoreMediator.isInitialized()) {
        CoreMediator.getEventDispatcher().addListener(new LifecycleLogger());

        ResultUploader.addTransmissionListener(new TransmissionLogger());
      }
    }
  }

  public static boolean isEnabled() {
    return sdkEnabled;
  }

  public static void logInitialization() {
    Logger.log(Logger.LogCategory.CONFIGURATION,
      " \n" +
        "#############################################\n" +
        "## Initializing NetPerform SDK 5.1.0 ##\n" +
        "#############################################\n" +
        "## configuration file:   "
        + (CoreMediator.getAppSettings().isProduction() ? "production" : "pre-production") +
        "\n" +
        "## anonymized opt-in:    " + NetPerformContext.isOptedIn() +
        "\n" +
        "## personalized opt-in:  " + NetPerformContext.isPersonalized() + "\n" +
        "#############################################"
    );

		Logger.log(Logger.LogCategory.PERMISSIONS, "Checking required permissions");
		// The permission check runs before the missing-permission list is read, because that list
		// is what gets reported.
		CoreMediator.getConnectivity().checkPermissions();
		final List<String> missingPermissions = CoreMediator.getConnectivity().getMissingPermissions();
		final StringBuilder sb;
		// The header appears only when something is missing. With no missing permissions, an empty
		// message is logged.
		if(missingPermissions.isEmpty()){
			sb = new StringBuilder();
		} else {
			sb = new StringBuilder("Permissions required but not granted: \n");
		}

		for(String permission : missingPermissions){
			sb.append("   -> ")
				.append(permission)
				.append(" \n");
		}
		Logger.log(Logger.LogCategory.PERMISSIONS, sb.toString());

		Logger.log(Logger.LogCategory.PERMISSIONS, "Checking \"usage access\" permission");
		NetPerformContext.Permissions.UsageAccessState uaCheckResult =
				NetPerformContext.Permissions.getUsageAccessState();

		final String uaMessage;

		switch (uaCheckResult){
			case GRANTED:
				uaMessage = "\"Usage access\" is granted.";
				break;
			case MISSING_MANIFEST_DECLARATION:
				uaMessage = "\"Usage access\" not granted due to missing manifest declaration.";
				break;
			case PERMISSION_NOT_GRANTED:
				uaMessage = "\"Usage access\" not granted by the user.";
				break;
			// Any other usage-access state logs an empty message.
			default:
				uaMessage = "";
		}

		Logger.log(Logger.LogCategory.PERMISSIONS, uaMessage);

  }

  private static class LifecycleLogger implements StateMachine.StateListener {

    @Override
    public void onEnter(StateMachine.State state) {
			String stateDescription = "";
      // INACTIVE and HEARTBEAT are both reported as "inactive". Any state not listed leaves the
      // description empty, which logs "NetPerform is now ".
      switch (state) {
        case INACTIVE:
        case HEARTBEAT:
          stateDescription = "inactive";
          break;
        case ACTIVE:
					stateDescription = "active";
          break;
        case WAITING_FOR_PERMISSIONS:
					stateDescription = "waiting for permissions";
          break;
        case UNKNOWN:
					stateDescription = "unknown";
          break;
      }
      Logger.log(Logger.LogCategory.LIFECYCLE, "NetPerform is now " + stateDescription);
    }

    @Override
    public void onExit(StateMachine.State state) {
			/*Do nothing on exit*/
		}

    @Override
    public void onNoTransition() {}
  }

  private static class TransmissionLogger implements TransmissionListener {

    @Override
    public void onTransmissionStart(Transmission transmission) {
      Logger.log(Logger.LogCategory.TRANSMISSION, "Message transmission to: "
          + transmission.getDestination() + " started!");
    }

    @Override
    public void onTransmissionResponse(Transmission transmission) {
      Logger.log(Logger.LogCategory.TRANSMISSION, "Message transmission to: "
          + transmission.getDestination() + "  successful!");
    }

    @Override
    public void onTransmissionFailed(Transmission transmission) {
      Logger.log(Logger.LogCategory.TRANSMISSION, "Message transmission to: "
          + transmission.getDestination() + " failed!");
    }

    @Override
    public void onConfigReceived(long l) {
			/*Do nothing*/
		}

    @Override
    public void onServerTime(long l) {
			/*Do nothing*/
		}
  }

  public static class Logger {

    public static void log(LogCategory category, String message) {
      if (sdkEnabled) {
        // The category becomes part of the tag. For example, TRANSMISSION messages are logged
        // under "NetPerform.TRANSMISSION".
        Log.d("NetPerform." + category.name(), message);
      }
    }

    public enum LogCategory {
      LIFECYCLE,
      PERMISSIONS,
      CONFIGURATION,
      TRANSMISSION,
      SPEEDTEST
    }
  }

}

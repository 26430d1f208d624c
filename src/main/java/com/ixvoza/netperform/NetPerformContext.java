package com.ixvoza.netperform;

import android.app.Service;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.core.ConfigLoader;
import app.core.CoreConfig;
import app.core.CoreMediator;
import app.core.SessionCounters;
import app.core.StateMachine;
import app.core.UserIdListener;
import app.encoding.Transmission;
import app.encoding.TransmissionListener;
import app.flags.ActivationController;
import app.flags.ActivationRequest;
import app.flags.DefaultActivationRequest;
import app.flags.PermissionChecker;
import app.concurrent.Executors2;
import app.net.info.Clock;
import app.net.info.NetworkHelper;
import app.packages.PackageInfos;
import app.platform.services.DeviceInfo;
import app.prefs.AppPrefs;
import app.system.api.PackageProvider;

import com.tm.netperform.NetPerformBootstrap;
import com.tm.netperform.Logger;
import com.tm.netperform.OptInManager;
import com.tm.netperform.Preconditions;
import com.tm.y.log.ApiLogger;
import com.ixvoza.netperform.runtime.NetPerformJobService;
import com.ixvoza.netperform.runtime.NetPerformService;

import java.util.List;

/**
 * The NetPerform SDK is based on a context singleton that has to be instantiated prior to accessing other classes.
 */
public class NetPerformContext {

  // Tag for log output.
  public static final String TAG = "NetPerform";

  /**
   * Creates the singleton NetPerformContext object based on the given configuration file.
   *
   * @param context Context of your application.
   */
  public NetPerformContext(Context context, String logFile) throws Exception {
    long startTime = ApiLogger.now();
    try {
      Preconditions.requireNonNull(context, "context");
      Preconditions.requireNonNull(logFile, "configFile");

      CoreConfig appSettings = ConfigLoader.loadFromAsset(context, logFile);

      CoreMediator.create(context, appSettings);

    } finally {
      // Logging in finally records the call duration even when the constructor throws.
      ApiLogger.log("NetPerformContext", "NetPerformContext", startTime, ApiLogger.now());
    }
  }

  /**
   * Creates the singleton NetPerformContext object for the given environment.
   *
   * @param context     Context of your application.
   * @param environment The environment chosen when initializing NetPerform.
   */
  public NetPerformContext(Context context, NetPerformEnvironment environment) throws Exception {
    long startTime = ApiLogger.now();
    try {
      Preconditions.requireNonNull(context, "context");
      Preconditions.requireNonNull(environment, "environment");

      CoreConfig appSettings = null;
      // Settings are loaded only for the two known environments. Any other value leaves
      // appSettings null and ends in the generic message below.
      if (environment == NetPerformEnvironment.PRE_PRODUCTION || environment == NetPerformEnvironment.PRODUCTION) {
        appSettings = ConfigLoader.loadForEnvironment(context, environment);
      }

      // A null result from the loader is turned into an environment-specific exception, so the
      // singleton is never created without settings.
      if (appSettings == null) {
        switch (environment) {
          case PRE_PRODUCTION:
            throw new NetPerformException("Invalid NetPerform initialization for PRE_PRODUCTION environment, please verify that your app's package name and debug build settings are in line with the pre-prod initialization policies.");
          case PRODUCTION:
            throw new NetPerformException("Invalid NetPerform initialization for PRODUCTION environment, please set your app's PlayStore package name in your build environment.");
          default:
            throw new NetPerformException("Invalid NetPerform initialization, please choose a proper environment.");
        }
      }

      CoreMediator.create(context, appSettings);

    } finally {
      // Logging in finally records the call duration even when initialization throws.
      ApiLogger.log("NetPerformContext", "NetPerformContext", startTime, ApiLogger.now());
    }
  }

  private static void startPersonalizedNow(final NetPerformStateListener stateListener, final String phoneNumber) {
    ApiLogger.log("NetPerformContext", "startPersonalized", describeMsisdn(phoneNumber), ApiLogger.now());

    try {
      // Personalization needs the optional permissions as well as the required ones. If either set
      // is missing, the listener gets MISSING_PERMISSIONS and no request is made.
      if (!CoreMediator.getConnectivity().hasRequiredPermissions()
          || !CoreMediator.getConnectivity().hasOptionalPermissions()) {
        stateListener.onError(NetPerformStateListener.Error.MISSING_PERMISSIONS);
        return;
      }

      CoreMediator mediator = CoreMediator.getInstance();
      // Without a mediator instance the listener receives no callback.
      if (mediator != null) {
        ActivationController profileAction = mediator.getConnectionState();

        // An already personalized user gets onPersonalizedStarted directly, and no new activation
        // request is sent.
        if (isPersonalized()) {
          stateListener.onPersonalizedStarted();
        } else {
          ActivationRequest request = new DefaultActivationRequest();
          // A null phone number is sent as an empty string.
          request.msisdn = phoneNumber == null ? "" : phoneNumber;
          request.startNow = true;
          request.notifyListeners = true;
          request.personalized = true;
          request.mode = ActivationRequest.Mode.ON;

          profileAction.startActivation(request, stateListener);
        }
      }
    } catch (Exception e) {
      // Exceptions are only logged here. The listener is not told about them.
      CoreMediator.logException(e);
    }
  }

  /**
   * Returns the application context.
   *
   * @return The application context or null if an error occurred.
   */
  public static Context getApplicationContext() {
    try {
      return CoreMediator.getContext();
    } catch (Exception e) {
      CoreMediator.logException(e);
    }

    // Null is returned only when reading the context threw.
    return null;
  }

  /**
   * Returns the user ID, or null if NetPerform is disabled remotely.
   */
  public static String getUserID() {
    // The remote-disable check comes first, so no ID is read or created and no timing is logged in
    // that state.
    if (isDisabledRemotely()) {
      return null;
    }

    long startTime = ApiLogger.now();

    try {
      return AppPrefs.getOrCreateRandomId2();
    } catch (Exception e) {
      CoreMediator.logException(e);
      return null;
    } finally {
      ApiLogger.log("NetPerformContext", "getUserID", startTime, ApiLogger.now());
    }
  }

  /**
   * Indicates if measurements are currently collected
   */
  public static boolean isDataCollectionActive() {
    try {
      // Only the ACTIVE state counts as collecting. An exception is reported as not active.
      return CoreMediator.getEventDispatcher().getState() == StateMachine.State.ACTIVE;
    } catch (Exception e) {
      CoreMediator.logException(e);
    }

    return false;
  }

  /**
   * Indicates if NetPerform is disabled remotely
   */
  public static boolean isDisabledRemotely() {
    try {
      // The HEARTBEAT collection state is what this class treats as remotely disabled.
      return CoreMediator.getEventDispatcher().getState() == StateMachine.State.HEARTBEAT;
    } catch (Exception e) {
      CoreMediator.logException(e);
    }

    return false;
  }

  /**
   * Indicates if NetPerform is "opted in", meaning collection is possible.
   */
  public static boolean isOptedIn() {
    try {
      return OptInManager.isOptedIn();
    } catch (Exception e) {
      CoreMediator.logException(e);
    }

    return false;
  }

  /**
   * Indicates whether the SDK is in personalized mode for the currently logged in user
   */
  public static boolean isPersonalized() {
    // A remotely disabled SDK always reports not personalized, whatever the user-only mode says.
    if (isDisabledRemotely()) {
      return false;
    }

    long startTime = ApiLogger.now();

    try {
      return CoreMediator.isUserOnlyMode();
    } catch (Exception e) {
      CoreMediator.logException(e);
    } finally {
      ApiLogger.log("NetPerformContext", "isPersonalized", startTime, ApiLogger.now());
    }

    return false;
  }

  /**
   * Indicates if the production NetPerform configuration is used
   */
  public static boolean isUsingProductionConfig() {
    CoreConfig coreConfig = CoreMediator.getAppSettings();
    // Returns false until settings have been loaded.
    return coreConfig != null && coreConfig.isProduction();
  }

  /**
   * Reports an exception.
   *
   * @param exception The exception to report; ignored if null.
   */
  public static void onException(Exception exception) {
    if (exception != null) {
      CoreMediator.logException(exception);
    }
  }

  /**
   * Registers a new callback that is called as soon as the user ID was actually reset. The returned boolean indicates if the reset was triggered.
   *
   * @param listener Pass the listener implemented by the SDK implementer to receive the callback. Must not be null.
   */
  @Deprecated
  public static boolean resetUserID(ResetUserIDListener listener) throws IllegalArgumentException {
    if (isDisabledRemotely()) {
      return false;
    }

    long start = ApiLogger.now();

    if (listener == null) {
      ApiLogger.log("NetPerformContext", "resetUserID_deprecated", "listener is null", start);
      throw new NetPerformException("The listener listener must not be null!");
    }

    ApiLogger.log("NetPerformContext", "resetUserID_deprecated", start);

    try {
      // Returns false without calling the listener when collection is inactive or the user is
      // personalized.
      if (!isDataCollectionActive() || isPersonalized()) {
        return false;
      }

      CoreMediator mediator = CoreMediator.getInstance();
      if (mediator != null) {
        mediator.registerUserIdCallback(listener);
        return true;
      }

      // Reached only when no mediator exists. This is the one path that calls onResetFailed.
      if (listener != null) {
        listener.onResetFailed();
      }

      return false;
    } catch (Exception e) {
      CoreMediator.logException(e);
    }

    return false;
  }

  /**
   * Registers a new callback that is called as soon as the user ID was actually reset.
   *
   * <h2>Exceptions</h2>
   * If the listener paramater is null throws an NetPerformException.
   *
   * @param listener Pass the listener implemented by the SDK implementer to receive the callback. Must not be null.
   * @throws NetPerformException if the listener parameter is null.
   */
  public static void resetUserId(final UserIdChangeListener listener) throws NetPerformException {
    // With a null listener, the remote-disable case falls through to the null check below and
    // throws.
    if (isDisabledRemotely() && listener != null) {
      listener.onError(UserIdChangeListener.Error.DISABLED_REMOTELY);
      return;
    }

    long start = ApiLogger.now();

    if (listener == null) {
      ApiLogger.log("NetPerformContext", "resetUserID", "listener is null", start);
      throw new NetPerformException("The listener listener must not be null!");
    }

    ApiLogger.log("NetPerformContext", "resetUserID", start);

    try {
      // Personalization is checked before activity, so a personalized user gets PERSONALIZED even
      // when collection is inactive.
      if (isPersonalized()) {
        listener.onError(UserIdChangeListener.Error.PERSONALIZED);
        return;
      }

      if (!isDataCollectionActive()) {
        listener.onError(UserIdChangeListener.Error.INACTIVE);
        return;
      }

      CoreMediator mediator = CoreMediator.getInstance();
      if (mediator != null) {
        mediator.registerUserIdCallback(listener);
        return;
      }

      // A missing mediator is reported as INACTIVE.
      listener.onError(UserIdChangeListener.Error.INACTIVE);

    } catch (Exception e) {
      CoreMediator.logException(e);
    }
  }

  /**
   * Starts data collection for the anonymous user. <br/> <br/>
   * If NetPerform is already opted in, only the listener is notified. <br/> <br/>
   * <span color='red'><b>WARNING:</b> You should add a stateListener if you want to use this function at application startup.</span>
   *
   * @param stateListener Pass the listener implemented by the SDK implementer to receive the callback. Optional, might be null.
   */
  public static void start(NetPerformStateListener stateListener) {
    ApiLogger.log("NetPerformContext", "start", ApiLogger.now());

    // When already opted in but no listener is given, startMonitoring is still called.
    if (isOptedIn() && stateListener != null) {
      stateListener.onStarted();
    } else {
      CoreMediator.getInstance().startMonitoring(stateListener);
    }
  }

  /**
   * Starts personalized data collection for the currently logged in user. <br/> <br/>
   * Starts the data collection first if it is not active yet. <br/> <br/>
   * Does nothing if the user is already personalized.
   *
   * @param stateListener Pass the listener implemented by the SDK implementer to receive the callback.
   * @param phoneNumber   The phone number (MSISDN) to associate with the measurements, may be null.
   * @throws NetPerformException if the stateListener parameter is null.
   */
  public static void startPersonalized(final NetPerformStateListener stateListener, final String phoneNumber) throws NetPerformException {
    if (stateListener == null) {
      ApiLogger.log("NetPerformContext", "startPersonalized", "listener is null", ApiLogger.now());
      throw new NetPerformException("The NetPerformStateListener must not be null!");
    }

    if (isDisabledRemotely()) {
      stateListener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      return;
    }

    // Collection is started first and personalization is chained in onStarted. Only errors from
    // start are forwarded; its other callbacks are dropped.
    if (!isDataCollectionActive()) {
      start(new NetPerformStateListener() {
        @Override
        public void onStarted() {
          startPersonalizedNow(stateListener, phoneNumber);
        }

        @Override
        public void onPersonalizedStarted() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onPersonalizedStopped() {
        }

        @Override
        public void onPersonalizationUpdated() {
        }

        @Override
        public void onError(NetPerformStateListener.Error error) {
          stateListener.onError(error);
        }
      });
    } else {
      startPersonalizedNow(stateListener, phoneNumber);
    }
  }

  /**
   * Stops data collection.
   *
   * @param stateListener Pass the listener implemented by the SDK implementer to receive the callback. Optional, might be null.
   */
  public static void stop(NetPerformStateListener stateListener) {
    ApiLogger.log("NetPerformContext", "stop", ApiLogger.now());

    // When already opted out with a listener, the listener is notified and the mediator is not
    // called. With a null listener, stop is always delegated.
    if (!isOptedIn() && stateListener != null) {
      stateListener.onStopped();
      return;
    }

    CoreMediator.getInstance().stop(stateListener);
  }

  /**
   * Stops personalized data collection for the currently logged in user, keeping the user ID. <br/> <br/> Returns to the state described in
   * {@link #start(NetPerformStateListener)}. <br/> <br/> Does nothing, if the user was not personalized.
   *
   * <h2>Exceptions</h2>
   * If the stateListener parameter is null throws an NetPerformException.
   *
   * @param stateListener Pass the listener implemented by the SDK implementer to receive the callback.
   * @throws NetPerformException if the stateListener parameter is null.
   */
  public static void stopPersonalized(NetPerformStateListener stateListener) throws NetPerformException {
    stopPersonalized(stateListener, false);
  }

  /**
   * Stops personalized data collection for the currently logged in user. <br/> <br/> Returns to the state described in
   * {@link #start(NetPerformStateListener)}. <br/> <br/> Does nothing, if the user was not personalized.
   *
   * <h2>Exceptions</h2>
   * If the stateListener parameter is null throws an NetPerformException.
   *
   * @param stateListener Pass the listener implemented by the SDK implementer to receive the callback.
   * @param resetId       Whether a new user ID is used afterwards instead of keeping the current one.
   * @throws NetPerformException if the stateListener parameter is null.
   */
  public static void stopPersonalized(NetPerformStateListener stateListener, boolean resetId) throws NetPerformException {
    long start = ApiLogger.now();

    if (stateListener == null) {
      ApiLogger.log("NetPerformContext", "stopPersonalized", "listener is null", start);
      throw new NetPerformException("The NetPerformStateListener must not be null!");
    }

    // The log records whether the user ID is kept or replaced.
    ApiLogger.log("NetPerformContext", "stopPersonalized", resetId ? "new ID" : "keep ID", start, ApiLogger.now());

    if (isDisabledRemotely()) {
      stateListener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      return;
    }

    // A user who is not personalized gets onPersonalizedStopped immediately, without any request.
    if (!isPersonalized()) {
      stateListener.onPersonalizedStopped();
    } else {
      try {
        CoreMediator mediator = CoreMediator.getInstance();
        if (mediator != null) {

          ActivationController profileAction = mediator.getConnectionState();
          // The USER_ONLY scope limits stopping to personalized collection. resetId decides
          // whether the user ID is replaced.
          profileAction.stopActivation(ActivationRequest.Scope.USER_ONLY, resetId, stateListener);
        }

      } catch (Exception e) {
        CoreMediator.logException(e);
      }
    }
  }

  /**
   * Updates the current phone number used in the {@link #startPersonalized(NetPerformStateListener, String)} method.
   * Does nothing if the user is not personalized.
   *
   * @param stateListener Pass the listener implemented by the SDK implementer to receive the callback.
   * @param phoneNumber   The phone number (MSISDN) to associate with the measurements, may be null.
   */
  public static void updatePhoneNumber(NetPerformStateListener stateListener, String phoneNumber) {
    // With a null listener, the remote-disable case continues. isPersonalized then returns false,
    // so nothing further happens.
    if (isDisabledRemotely() && stateListener != null) {
      stateListener.onError(NetPerformStateListener.Error.DEACTIVATED_REMOTELY);
      return;
    }

    ApiLogger.log("NetPerformContext", "updatePhoneNumber", describeMsisdn(phoneNumber), ApiLogger.now());

    try {
      // Returns silently when not personalized, and the listener is not notified.
      if (!isPersonalized()) {
        return;
      }

      CoreMediator mediator = CoreMediator.getInstance();
      if (mediator != null) {

        ActivationController profileAction = mediator.getConnectionState();
        // The controller builds the user-only request, and only the phone number is overwritten.
        ActivationRequest request = profileAction.createRequest(ActivationRequest.Scope.USER_ONLY);
        request.msisdn = phoneNumber == null ? "" : phoneNumber;

        profileAction.updatePhone(request, stateListener);
      }

    } catch (Exception e) {
      CoreMediator.logException(e);
    }
  }

  /**
   * Use this method to force the upload of the currently stored measurements, if any.
   *
   * <h2>Frequency capping disclaimer!</h2>
   *
   * <p>
   * The measurements are only uploaded if at least 15 minutes have elapsed since the last recorded time; otherwise
   * onTransmissionSkipped() is called with the remaining waiting time in milliseconds.
   * </p>
   *
   * <h2>Exceptions</h2>
   * If the listener parameter is null throws an NetPerformException.
   *
   * @param listener onTransmissionSuccess is called if the results have been submitted,<BR/> onTransmissionFailed will be called if the measurements have not been uploaded.
   * @throws NetPerformException if the listener parameter is null.
   */
  public static void uploadMeasurements(final MessageTransmissionListener listener) throws NetPerformException {
    ApiLogger.log("NetPerformContext", "uploadMeasurements", ApiLogger.now());

    // This returns before the null check, so a null listener is accepted without error while
    // collection is inactive, and no callback is made.
    if (!isDataCollectionActive()) {
      return;
    }

    // A null listener is rejected only once collection is active.
    Preconditions.requireNonNull(listener, "listener");

    if (NetworkHelper.isNetworkConnected()) {
      SessionCounters counters = CoreMediator.getSettings();
      // When no counters are available, the listener receives no callback at all.
      if (counters != null) {
        // The counters' location time is used as the time of the last upload for the frequency
        // cap.
        long mLastUpload = counters.getLocationTime();
        // The gap is taken as an absolute value, so a last-upload time that lies in the future
        // (for example after the clock was set back) still yields a positive delay rather than a
        // negative one.
        long delay = Math.abs(Clock.now() - mLastUpload);
        // The minimum upload period is 15 * 60 * 1000 = 900000 ms. For example, a last upload 10
        // minutes ago gives a delay of 600000 and the upload is skipped.
        final long backendMinuploadperiodMs = 15 * 60 * 1000;

        if (delay >= backendMinuploadperiodMs) {
          TransmissionListener transmissionCallback = new TransmissionListener() {
            @Override
            public void onTransmissionStart(Transmission transmission) {
              // do nothing
            }

            @Override
            public void onConfigReceived(long delay) {
              // do nothing
            }

            @Override
            public void onTransmissionResponse(Transmission t) {
              if (listener != null) {
                // Success and failure are posted to the main executor, so the caller's listener
                // does not run on the thread that delivers the transmission result.
                Executors2.getMainExecutor().schedule(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                       listener.onTransmissionSuccess();
                                                     }
                                                   }
                );
              }
            }

            @Override
            public void onTransmissionFailed(final Transmission t) {
              if (listener != null) {
                Executors2.getMainExecutor().schedule(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                       // Every failed transmission is reported as
                                                       // SERVER_ERROR, together with the transmission's own
                                                       // error message.
                                                       listener.onTransmissionFailed(TransmissionFailedReason.SERVER_ERROR, t.getErrorMessage());
                                                     }
                                                   }
                );
              }
            }

            @Override
            public void onServerTime(long total) {
              // do nothing
            }
          };

          CoreMediator mediator = CoreMediator.getInstance();
          mediator.sendReportWithCallback(transmissionCallback);

        } else {
          // Here delay is below the period, so this is the remaining wait. For example, 900000 -
          // 600000 = 300000 ms, which is 5 minutes.
          listener.onTransmissionSkipped(Math.abs(backendMinuploadperiodMs - delay));
        }
      }
    } else {
      // Without a network connection the frequency cap is not consulted. The failure is reported
      // at once, on the caller's thread, with an empty message.
      listener.onTransmissionFailed(TransmissionFailedReason.NO_DATA_COVERAGE, "");
    }
  }

  /**
   * Configures the logs visibility for the NetPerform SDK
   *
   * @param enable If false, provides less logs.
   */
  public void enableDeveloperLogging(boolean enable) {
    // Restarts the bootstrap with the stored application context and the requested log level.
    NetPerformBootstrap.start(CoreMediator.getContext(), enable);
  }

  /**
   * Initializes NetPerform library functionality.
   *
   * @throws NetPerformException if NetPerform was not set up or required services or permissions are not declared in the manifest.
   */
  public void init() throws Exception {
    // The checks run from cheapest to most specific: the singleton exists, services are declared,
    // permissions are declared. Only then is the session started.
    CoreMediator mediator = CoreMediator.getInstance();
    if (mediator == null) {
      throw new NetPerformException("Invalid NetPerform initialization.");
    }
    if (!hasRequiredServices()) {
      ApiLogger.log("NetPerformContext", "init", "missing service", ApiLogger.now());
      throw new NetPerformException("Missing service declaration(s), Check if all required services are declared in your Manifest file.");
    }

    PermissionChecker checker = CoreMediator.getConnectivity();
    if (!checker.hasManifestDeclarations()) {
      ApiLogger.log("NetPerformContext", "init", "missing permission", ApiLogger.now());
      throw new NetPerformException("Missing permission declaration(s), Check if all required permissions are declared in your Manifest file.");
    }

    ApiLogger.log("NetPerformContext", "init", ApiLogger.now());

    // The mediator is initialized before the previous session is resumed.
    mediator.initialize();
    mediator.resumeSession();

    NetPerformBootstrap.logInitialization();
  }

  private static boolean hasRequiredServices() {
    String packName = CoreMediator.getContext().getPackageName();
    PackageProvider depot = DeviceInfo.getPackageProvider();

    PackageInfos.PackageData appRecord;
    // Any failure to read the package entry counts as services not being declared.
    try {
      appRecord = depot.getAppEntry(packName, PackageManager.GET_SERVICES);
    } catch (Exception e) {
      Logger.error(TAG, e);
      return false;
    }

    boolean result = isServiceDeclared(appRecord, NetPerformService.class);
    // The job service is only required from Lollipop on
    if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP) {
      return result && isServiceDeclared(appRecord, NetPerformJobService.class);
    }

    return result;
  }

  private static boolean isServiceDeclared(PackageInfos.PackageData appRecord, Class<? extends Service> clazz) {
    boolean result = false;

    String className = clazz.getName();

    // An empty service list yields false. The loop does not stop at the first match; the result is
    // true if any entry's name equals the class's fully qualified name.
    if (appRecord.services.length > 0) {
      for (PackageInfos.ServiceData info : appRecord.services) {
        if (info.name.equals(className)) {
          result = true;
        }
      }
    }

    return result;
  }

  /**
   * Only the presence of a number is logged, never the number itself.
   */
  private static String describeMsisdn(String msisdn) {
    return (msisdn != null && msisdn.length() > 0) ? "with MSISDN" : "no MSISDN";
  }

  /**
   * Collection of helper methods for identifying required application permissions for NetPerform.
   *
   * <h5>Services</h5>
   * <li><a title="com.ixvoza.netperform.runtime.NetPerformService" href="com/ixvoza/netperform/runtime/NetPerformService.html" class="field">NetPerformService</a></li>
   * <li><a title="com.ixvoza.netperform.runtime.NetPerformJobService" href="com/ixvoza/netperform/runtime/NetPerformJobService.html" class="field">NetPerformJobService</a></li>
   * <br/>
   */
  public static class Permissions {

    /**
     * Use this method to identify unmet required Android permissions for NetPerform.
     * <p/>
     * Based on the response you might want to prompt the user through a Dialog informing him about the missing permissions.
     *
     * @return Returns an array of required permissions not granted or null if an error occurred.<br/>
     */
    public static String[] getRequiredPermissionsNotGranted() {
      String[] result = null;

      long startTime = ApiLogger.now();

      try {
        PermissionChecker checker = CoreMediator.getConnectivity();
        List<String> permissions = checker.getMissingPermissions();
        // The result is an empty array when nothing is missing and null when an exception
        // occurred.
        result = permissions.toArray(new String[permissions.size()]);

      } catch (Exception e) {
        CoreMediator.logException(e);
      } finally {
        ApiLogger.log("NetPerform.Permissions", "getRequiredPermissionsNotGranted", startTime, ApiLogger.now());
      }

      return result;
    }

    /**
     * Use this method to check the state of usage access for (Personalized Measurements).
     *
     * @return One of the {@link UsageAccessState}.
     */
    public static UsageAccessState getUsageAccessState() {
      // When usage access is not required, GRANTED is returned even if access was never given.
      if (isUsageAccessPermissionRequired()) {
        PermissionChecker checker = CoreMediator.getConnectivity();
        // Manifest declarations are checked before the runtime grant, so a missing declaration
        // takes precedence over a missing grant.
        if (!checker.hasServiceDeclarations() || !checker.hasUsageAccessDeclaration()) {
          return UsageAccessState.MISSING_MANIFEST_DECLARATION;
        }
        if (!checker.isUsageAccessGranted()) {
          return UsageAccessState.PERMISSION_NOT_GRANTED;
        }
      }
      return UsageAccessState.GRANTED;
    }

    /**
     * Use this method to check whether all required measurement permissions are granted. If not, you might want to prompt the user through a Dialog
     * informing him about the missing permissions.
     *
     * @return Indicates whether all required measurement permissions granted by the user.
     */
    public static boolean hasRequiredPermissionsGranted() {
      boolean result = false;

      long startTime = ApiLogger.now();

      try {
        PermissionChecker checker = CoreMediator.getConnectivity();

        // Any exception leaves the result false.
        result = checker.hasRequiredPermissions();

      } catch (Exception e) {
        CoreMediator.logException(e);
      } finally {
        ApiLogger.log("NetPerform.Permissions", "hasRequiredPermissionsGranted", startTime, ApiLogger.now());
      }

      return result;
    }

    /**
     * Checks whether the PACKAGE_USAGE_STATS (usage access) permission still has to be granted by the user.
     *
     * @return Returns true when the USAGE STATISTICS permission is required.
     */
    public static boolean isUsageAccessPermissionRequired() {
      long startTime = ApiLogger.now();

      // Unlike the sibling methods, this one has no catch, so exceptions from the checker reach
      // the caller after the timing is logged.
      try {
        int sdkInt = DeviceInfo.getSdkVersion();
        // Below Android M, usage access is never required.
        if (sdkInt < Build.VERSION_CODES.M) {
          return false;
        }

        boolean usageAccessGranted = CoreMediator.getConnectivity().isUsageAccessGranted();
        // From Android N on, usage access is required whenever it is not granted. On M, it is
        // required only if needsUsageAccess(true) says so.
        if (sdkInt >= Build.VERSION_CODES.N && !usageAccessGranted) {
          return true;
        }

        return !usageAccessGranted && CoreMediator.getConnectivity().needsUsageAccess(true);

      } finally {
        ApiLogger.log("NetPerform.Permissions", "isUsageAccessPermissionRequired", startTime, ApiLogger.now());
      }
    }

    /**
     * Log all manifest related information for development.
     */
    @Deprecated
    public static void logManifestPermissionsForDevelop() {
      long startTime = ApiLogger.now();

      try {
        CoreMediator.getConnectivity().logManifestPermissions();
      } catch (Exception e) {
        CoreMediator.logException(e);
      } finally {
        ApiLogger.log("NetPerform.Permissions", "logManifestPermissionsForDevelop", startTime, ApiLogger.now());
      }
    }

    /**
     * The state of usage access for Personalized Measurements.
     */
    public enum UsageAccessState {
      /**
       * The USAGE_ACCESS permission is available.
       */
      GRANTED,
      /**
       * The USAGE_ACCESS permission flag was not declared in the manifest.
       */
      MISSING_MANIFEST_DECLARATION,
      /**
       * The usage access settings page has not been granted by the end user.
       */
      PERMISSION_NOT_GRANTED
    }
  }

  /**
   * uploadMeasurements delivers success and server failure through the main executor. Skipped and
   * no-coverage results are delivered synchronously on the calling thread.
   */
  public interface MessageTransmissionListener {
    /**
     * Called if the measurements have been uploaded successfully.
     */
    void onTransmissionSuccess();

    /**
     * Called if the upload failed.
     */
    void onTransmissionFailed(TransmissionFailedReason reason, String message);

    /**
     * Called if the upload was skipped due to the frequency capping, with the remaining waiting time.
     */
    void onTransmissionSkipped(long waitingTime);

  }

  /**
   * Reasons for the different kinds of TransmissionFailedReasons.
   */
  public enum TransmissionFailedReason {
    /**
     * The submission failed because there is no active network interface available. This value is used when the MobileApp calls uploadMeasurements().
     */
    NO_DATA_COVERAGE,

    /**
     * The submission failed because the cloud service was not able to process the request. The error message should provide more details about the type of error that occured.
     */
    SERVER_ERROR;

  }

  /**
   * Interface receiving an anonymous ID on reset.
   */
  @Deprecated
  public interface ResetUserIDListener extends UserIdListener {

    /**
     * Callback method of {@link #resetUserID(ResetUserIDListener)} call. This will be returned once the anonymous id was actually reset.
     *
     * @param userID The new user ID.
     */
    void onUserIDChanged(String userID);

    /**
     * If the reset was not possible, the onResetFailed() callback method will be called.
     */
    void onResetFailed();
  }

  /**
   * Interface receiving an anonymous ID on reset.
   */
  public interface UserIdChangeListener extends UserIdListener {

    /**
     * Error reasons passed to listener.
     */
    public enum Error {
      DISABLED_REMOTELY, PERSONALIZED, INACTIVE,
    }

    /**
     * Callback method of {@link #resetUserId(UserIdChangeListener)} call. This will be returned once the anonymous id was actually reset.
     *
     * @param userID The new user ID.
     */
    void onUserIDChanged(final String userID);

    /**
     * If the reset was not permitted, an error will be reported.
     */
    void onError(final Error error);
  }

  /**
   * Defines the environment chosen when initializing NetPerform.
   */
  public enum NetPerformEnvironment {

    /**
     * Pre-production environment.
     */
    PRE_PRODUCTION,

    /**
     * Production environment.
     */
    PRODUCTION
  }
}

/*
 * Routes app startup after a two-second splash screen. On first run the user must accept a policy
 * dialog that cannot be dismissed; accepting starts the data-collection SDK, records acceptance
 * and pushes a device record to Firebase Realtime Database, while cancelling finishes the
 * activity. When AdFreeChecker.isAdFree() is true, a version code cached for 24 hours is checked,
 * refetched from a web endpoint when stale, and DownloadActivity opens if it exceeds 371.
 * Otherwise launchNextScreen picks MainActivity or InitConfigActivity. All state lives in the
 * "sp_my_sh_pr_86" preferences, which onCreate loads before any helper reads them.
 */
package obvovio.calltimer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.transition.Fade;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.gary.NoTePases.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.FirebaseDatabase;
import com.raltatia.datacollection.e_2;
import com.raltatia.datacollection.exceptions.SdkNotInitialisedException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import obvovio.calltimer.AdFreeChecker;
import obvovio.calltimer.CallScreeningChecker;
import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.models.DeviceInfo;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    /**
     * Window for reusing a cached version result: a check stored at 10:00 is reused until 10:00
     * the next day, after which fetchLastVersion runs again.
     */
    private static final long SUCCESS_CHECK_PERIOD = 86400000L; // 24 HOURS
    /**
     * Assigned in onCreate; every helper below reads or writes it, so none of them may run before
     * onCreate.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        // Must be initialised before fetchLastVersion builds its request.
        AndroidNetworking.initialize(getApplicationContext());
        setContentView(R.layout.splash_screen);
        getWindow().setEnterTransition(new Fade());
        getWindow().setExitTransition(new Fade());
        // Waits 2000 ms so the splash layout stays visible; the Handler uses the looper of the
        // thread running onCreate, so the runnable and any dialog it shows run on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPolicyAccepted()) {
                    // Retries the Firebase upload on later launches if an earlier push never
                    // reported success; startup does not wait for it.
                    uploadUserIfNeeded();
                    continueStartup();
                } else {
                    showPolicyDialog();
                }
            }
        }, 2000);
    }

    /**
     * Shared continuation after the policy is accepted, used by both the delayed runnable and the
     * dialog's accept button.
     */
    private void continueStartup() {
        if (AdFreeChecker.isAdFree()) {
            checkCachedVersion();
        } else {
            launchNextScreen();
        }
    }

    private boolean isPolicyAccepted() {
        // Defaults to false, so a fresh install always sees the policy dialog.
        return prefs.getBoolean("sp_pol_acc", false);
    }

    private void uploadUserIfNeeded() {
        // Set only by the Firebase completion listener on success, so a failed or unfinished push
        // is retried on the next launch.
        boolean isUserUploaded = prefs.getBoolean("sp_pol_db", false);
        if (!isUserUploaded) {
            registerUserInDatabase();
        }
    }

    private void checkCachedVersion() {
        // Within the 24-hour window the stored code is used without a network call.
        if (isVersionCheckRecent()) {
            // Compare with last known version
            int lastVersion = prefs.getInt("sp_full_ver_chk", 0);
            // A missing value defaults to 0, which never exceeds 371, so that case falls through
            // to launchNextScreen.
            if (lastVersion > 371) {
                openDownloadActivity(lastVersion);
            } else {
                launchNextScreen();
            }
        } else {
            fetchLastVersion();
        }
    }

    private boolean isVersionCheckRecent() {
        long lastCheckTime = prefs.getLong("sp_full_updt_chk", 0);
        long now = Calendar.getInstance().getTimeInMillis();
        // A zero default makes the difference very large on first run and forces a fetch; a stored
        // time later than now gives a negative difference, which counts as recent.
        return now - lastCheckTime < SUCCESS_CHECK_PERIOD;
    }

    private void fetchLastVersion() {
        String BASE_URL = "https://www.app-vendor.example/fullversion/last_version.php";
        final String TAG_CHECK_LAST = "check_last";
        // The request is asynchronous; the splash stays on screen until one of the listener
        // methods routes onward.
        ANRequest.GetRequestBuilder request = AndroidNetworking.get(BASE_URL);
        request.setTag(TAG_CHECK_LAST);
        request.setPriority(Priority.LOW);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int versionCode = response.getInt("last_version");
                    // Read only as a check: a missing "date" key throws JSONException before
                    // anything is saved, even when last_version was present.
                    response.getString("date");
                    long now = Calendar.getInstance().getTimeInMillis();

                    // Save the version code and the check time
                    prefs.edit().putInt("sp_full_ver_chk", versionCode).apply();
                    prefs.edit().putLong("sp_full_updt_chk", now).apply();

                    // Compare with current version
                    if (371 < versionCode) {
                        openDownloadActivity(versionCode);
                    } else {
                        launchNextScreen();
                    }
                } catch (JSONException e) {
                    // A malformed body leaves the stored check time unchanged, so the next launch
                    // fetches again.
                    e.printStackTrace();
                    launchNextScreen();
                }
            }

            @Override
            public void onError(ANError anError) {
                // Launch the next screen normally
                long now = Calendar.getInstance().getTimeInMillis();
                // Stamping the time even on failure stops retries for 24 hours, while the
                // previously cached version code stays and checkCachedVersion reuses it within
                // that window.
                prefs.edit().putLong("sp_full_updt_chk", now).apply();
                String crashInfo = "Message: " + anError.getMessage() + " ErrorCode: " +
                        anError.getErrorCode() + " Response: " + anError.getErrorBody() + " Detail: "
                        + anError.getErrorDetail();

                FirebaseCrash.report(new Exception(crashInfo));
                launchNextScreen();
            }
        });
    }

    /**
     * MainActivity opens only when setup is complete ("sp_cfg_cpt" present) and this build's
     * permissions are held. Ad-free builds need the call screening role, overlay and notification.
     * Other builds need the phone permission and usage access that their setup asks for.
     * Otherwise InitConfigActivity opens. Both paths clear the task, so back does not return here.
     */
    private void launchNextScreen() {
        if (AdFreeChecker.isAdFree()) {
            if (prefs.contains("sp_cfg_cpt") && hasAllPermissions()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, InitConfigActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            if (prefs.contains("sp_cfg_cpt") && hasBasicPermissions()) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, InitConfigActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }

    /**
     * Uses a custom view whose link text is made clickable; setCancelable(false) forces a choice
     * between the two buttons.
     */
    private void showPolicyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View content = LayoutInflater.from(this).inflate(R.layout.activity_sdk, null, false);
        TextView privacyLink = (TextView) content.findViewById(R.id.content);
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());
        builder.setView(content);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.policy_dialog_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Order matters: the SDK starts first, then registerUserInDatabase stores the
                // acceptance flag before uploading, and startup continues without waiting for the
                // upload.
                initDataCollectionSdk();
                registerUserInDatabase();
                continueStartup();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    private void registerUserInDatabase() {
        // Accepted
        prefs.edit().putBoolean("sp_pol_acc", true).apply();
        prefs.edit().putBoolean("sp_dat_col_", true).apply();

        // Upload user info to firebase
        String deviceModel = Build.MODEL.replaceAll("[.#$\\[\\]]", "");
        // A new random UUID on every call, so a retried upload carries a different instance id.
        String instanceId = UUID.randomUUID().toString();
        String androidId = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        String collectionId = e_2.a(getApplicationContext());
        Date currentTime = Calendar.getInstance().getTime();
        // Uses the device's default locale, so the month abbreviation depends on the device
        // language.
        String dateStr = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.getDefault())
                .format(currentTime);
        DeviceInfo deviceInfo = new DeviceInfo(instanceId, androidId, collectionId, dateStr);
        // Records are grouped under users/<model>, with . # $ [ ] stripped from the model above
        // because Firebase keys reject those characters; push() adds a unique child key, so
        // repeated uploads from one device never overwrite each other.
        FirebaseDatabase mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseInstance.getReference()
                .child("users")
                .child(deviceModel)
                .push().setValue(deviceInfo).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Log.d(TAG, "onComplete: ");
                // Only a successful write sets sp_pol_db; on failure it stays false, so
                // uploadUserIfNeeded retries.
                if (task.isSuccessful()) {
                    prefs.edit().putBoolean("sp_pol_db", true).apply();
                }
            }
        });

    }

    private void initDataCollectionSdk() {
        try {
            // A SdkNotInitialisedException is only logged; acceptance and the upload go ahead
            // regardless.
            e_2.b(getApplicationContext());
        } catch (SdkNotInitialisedException e) {
            e.printStackTrace();
        }
    }

    private boolean hasAllPermissions() {
        // Short-circuits in order: role, then overlay, then notification; the first missing one
        // sends setup to InitConfigActivity.
        return CallScreeningChecker.hasCallScreeningRole(this) &&
                CallScreeningChecker.hasOverlayPermission(this) && CallScreeningChecker.hasNotificationPermission(this);
    }

    private boolean hasBasicPermissions() {
        return PermissionChecker.hasPhonePermission(this) && PermissionChecker.hasUsageAccess(this);
    }

    private void openDownloadActivity(int versionCode) {
        Intent intent = new Intent(this, DownloadActivity.class);
        intent.putExtra("last_ver", versionCode);
        // Clearing the task takes the splash off the back stack; the "last_ver" extra carries the
        // fetched or cached code.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}

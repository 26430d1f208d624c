/*
 * Hosts the main screen: a bottom navigation bar whose four items replace the fragment container,
 * an optional banner ad, and checks that run at start-up. onCreate picks the starting tab from the
 * "main_cust_pos" extra, requests the call permission, starts the float-indicator and
 * usage-notification services when usage access is granted, may trigger the plan updater's first
 * run, and decides whether to show the rate dialog. Each onResume prompts for usage access through
 * a dialog that opens system settings with request code 85. On return, onActivityResult sets a
 * flag that onPostResume consumes to show the usage tab and start the services. The
 * "sp_my_sh_pr_86" preferences hold the service switches, rate-dialog state and setup flags.
 */
package obvovio.calltimer.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.MelviRex.CallTimerProLib.PlanUpdater.PlanUpdaterService;
import com.gary.NoTePases.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import obvovio.calltimer.AdFreeChecker;
import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.dialogs.RateDialog;
import obvovio.calltimer.fragments.DownloadFragment;
import obvovio.calltimer.fragments.FreeNumbersFragment;
import obvovio.calltimer.fragments.SettingsFragment;
import obvovio.calltimer.fragments.ToolsFragment;
import obvovio.calltimer.fragments.UsageFragment;
import obvovio.calltimer.services.FloatIndicatorService;
import obvovio.calltimer.services.UsageNotificationService;

public class MainActivity extends AppCompatActivity  {

    /**
     * Holds the banner view; onDestroy sets it to null, and onResume re-initializes the ad only
     * when no reference is held.
     */
    private MoPubView bannerView;

    /**
     * Maps each menu id to a container position; returning true marks the item as selected, while
     * an unknown id returns false and leaves the selection as it was.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            int id = item.getItemId();
            switch (id){
                case R.id.navigation_usage:
                    showFragment(0);
                    return true;
                case R.id.navigation_freenum:
                    showFragment(1);
                    return true;
                case R.id.navigation_tools:
                    showFragment(2);
                    return true;
                case R.id.navigation_settings:
                    showFragment(3);
                    return true;
            }

            return false;
        }
    };

    /**
     * Each call replaces the container with a new fragment instance, so a tab's fragment state is
     * not kept between switches.
     */
    private void showFragment(int position){
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        switch (position){
            case 0:{
                fragmentTransaction.replace(R.id.fragment_container, UsageFragment.newInstance(), "frag_main_tag_0");
            }break;
            case 1:{
                // Non-premium users get the download fragment under the free-numbers tab, and it
                // uses the same tag as the premium fragment.
                if(!AdFreeChecker.isPremium()){
                    fragmentTransaction.replace(R.id.fragment_container, DownloadFragment.newInstance(), "frag_freenum_tag_1");
                }else{
                    fragmentTransaction.replace(R.id.fragment_container, FreeNumbersFragment.newInstance(), "frag_freenum_tag_1");
                }
            }break;
            case 2:{
                fragmentTransaction.replace(R.id.fragment_container, ToolsFragment.newInstance(), "frag_tools_tag_2");
            }break;
            case 3:{
                fragmentTransaction.replace(R.id.fragment_container, SettingsFragment.newInstance(), "frag_settings_tag_3");
            }break;
            default:
                break;
        }
        // Allowing state loss lets this run from onPostResume or from navigation after state has
        // been saved without throwing, though the change may be lost if the activity is then
        // restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void requestCallPermission(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},99);
        }
    }

    /**
     * Kept so checkUsageAccess does not stack a second dialog and so onStop can dismiss it.
     */
    private AlertDialog usageDialog;

    /**
     * Stored state 0 means a new user and 1 means re-rate; any other value shows nothing here.
     */
    private void checkRateDialog(){
        final int state = prefs.getInt("sp_rt_stt",0);

        switch (state){
            case 0:{//new user
                long installTime;
                try {
                    // The package manager's first-install time is preferred; the fallback stores
                    // the first-seen time once, so the week is counted from the first run that
                    // reached this code.
                    installTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();

                    installTime = prefs.getLong("sp_fst_tm_ins", 0);

                    if(installTime == 0){
                        installTime = Calendar.getInstance().getTimeInMillis();

                        prefs.edit().putLong("sp_fst_tm_ins", installTime).apply();
                    }
                }

                // For example, an install 8 days ago gives a difference above 7 days, and the
                // dialog is shown.
                if(isInstalledOverAWeek(installTime)){
                    //show rate dialog
                    showRateDialog();
                }
            }break;
            case 1:{ //re-rate state
                if(shouldShowRate())
                    showRateDialog();
            }break;
        }
    }

    /**
     * In the re-rate state, the first call only records the current time and returns false; later
     * calls return true once more than 28 days have passed, for example on day 29 after the stamp.
     * The code here never rewrites a non-zero stamp.
     */
    private boolean shouldShowRate(){

        long lastRateTimeStamp = prefs.getLong("sp_rt_ltr_tsp",0);

        long currentTime = Calendar.getInstance().getTimeInMillis();

        long oneMonthMilli = TimeUnit.DAYS.toMillis(28);

        long timeDifference = currentTime - lastRateTimeStamp;

        if(lastRateTimeStamp == 0){
            prefs.edit().putLong("sp_rt_ltr_tsp",currentTime).apply();

            return false;
        }else if(timeDifference > oneMonthMilli){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The comparison is strict: exactly 7 days returns false, and a clock set back makes the
     * difference negative, which also returns false.
     */
    private boolean isInstalledOverAWeek(long timeInMilli){

        long currentTime = Calendar.getInstance().getTimeInMillis();

        long oneWeekMilli = TimeUnit.DAYS.toMillis(7);

        long timeDifference = currentTime - timeInMilli;

            if(timeDifference > oneWeekMilli){
                return true;
            }else{
                return false;
            }
    }
    private void showUsageAccessDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.dialog_usage_access_title);
        builder.setMessage(R.string.dialog_usage_access_message);

        builder.setNegativeButton(R.string.dialog_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();

                // The explicit settings component is tried first, and the public usage-access
                // action is the fallback when that activity is missing; both use code 85, so
                // onActivityResult handles either the same way.
                intent.setComponent(new ComponentName("com.android.settings","com.android.settings.Settings$UsageAccessSettingsActivity"));

                try {
                    startActivityForResult(intent, 85);
                } catch (ActivityNotFoundException e) {
                    startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 85);
                }
            }
        });

        // show() returns the created dialog; this reference is what checkUsageAccess and onStop
        // inspect.
        usageDialog = builder.show();
    }

    private void checkUsageAccess(){
        // Skips the dialog while one is already showing, because this runs on every onResume.
        if(!PermissionChecker.hasUsageAccess(this) && (usageDialog == null || !usageDialog.isShowing())){
            showUsageAccessDialog();
        }
    }

    private void startFloatIndicator(){
        SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        // The float indicator is off by default, while the usage notification below defaults to
        // on.
        if(prefs.getBoolean("sp_fnactive", false)){
                startService(new Intent(this,FloatIndicatorService.class));
        }
    }

    private void startUsageNotification(){
        SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        if(prefs.getBoolean("sp_tool_not_act", true)){
            // ContextCompat uses startForegroundService on API 26 and later and startService on
            // earlier versions.
            ContextCompat.startForegroundService(this, new Intent(this, UsageNotificationService.class));
        }
    }

    /**
     * Set in onActivityResult and cleared in onPostResume, so the return from usage-access
     * settings is handled once, after the activity and its fragments have resumed.
     */
    private boolean usageAccessReturned;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // super is not called and the result code is not checked, so any return from the code-85
        // settings screen sets the flag.
        if(requestCode == 85){
            usageAccessReturned = true;
        }
    }

    private void showHomeAndStartServices(){
        //start draw overlay and usage notification service

        showFragment(0);
        ((BottomNavigationView) findViewById(R.id.navigation)).getMenu().findItem(R.id.navigation_usage).setChecked(true);
        // Unlike onCreate, this path starts the services without checking usage access again.
        startFloatIndicator();
        startUsageNotification();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_neo_main);

        // The ad-free path still keeps a reference to the hidden banner view, so the null check in
        // onResume does not start ads for it.
        if(!AdFreeChecker.isAdFree()){
            initBannerAd();
        }else{
            bannerView = (MoPubView) findViewById(R.id.banner);
            bannerView.setVisibility(View.GONE);
        }

        prefs = getSharedPreferences("sp_my_sh_pr_86",MODE_PRIVATE);

        // Position 0 (usage) is the default; getNavigationId also maps any out-of-range value to
        // the usage tab.
        int fragment = 0;
        Intent intent = getIntent();
        if(intent != null)
            fragment = intent.getIntExtra("main_cust_pos",0);

        requestCallPermission();

        BottomNavigationView navigationView = (BottomNavigationView) findViewById(R.id.navigation);
        navigationView.setOnNavigationItemSelectedListener(navListener);

        // setSelectedItemId invokes navListener, which is what shows the first fragment.
        navigationView.setSelectedItemId(getNavigationId(fragment));

        // Without usage access the services are not started here; they start after the user
        // returns from the settings screen.
        if(PermissionChecker.hasUsageAccess(this)){
            startFloatIndicator();
            startUsageNotification();
        }
        // The plan updater's first run, once setup has set the plan and the call log can be read:
        // the period's earlier calls, SMS and data, and the daily maintenance. A start before that
        // leaves it for a later start.
        if (!prefs.getBoolean("sp_first_update_sent", false) && prefs.getBoolean("sp_cfg_cpt", false)
                && PermissionChecker.hasCallLogPermission(this)) {
            // The flag is written before the service starts, so a later onCreate cannot request
            // the first run again.
            prefs.edit().putBoolean("sp_first_update_sent", true).apply();
            startService(new Intent("action_update_first_time", null, this, PlanUpdaterService.class));
        }
        checkRateDialog();
    }

    @Override
    protected void onDestroy() {
        if(bannerView != null){
            // Releases the banner, and clearing the field stops the SDK-init callback from loading
            // an ad into a destroyed view.
            bannerView.destroy();
            bannerView = null;
        }
        super.onDestroy();
    }

    /**
     * Inverse of navListener's mapping; unknown indices select the usage tab.
     */
    private int getNavigationId(int fragmentIndex){
        switch (fragmentIndex){
            case 0: return R.id.navigation_usage;
            case 1: return R.id.navigation_freenum;
            case 2: return R.id.navigation_tools;
            case 3: return R.id.navigation_settings;
            default: return R.id.navigation_usage;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d("MainActivity", "onPostResume: RESUME");

        if(usageAccessReturned){
            showHomeAndStartServices();

            // Cleared so that later resumes do not replace the current tab with the usage tab
            // again.
            usageAccessReturned = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While access stays denied, the dialog reappears each time the activity comes back to the
        // foreground.
        checkUsageAccess();

        if(bannerView == null){
            if(!AdFreeChecker.isAdFree()){
                initBannerAd();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The dialog is dismissed when the activity stops; onResume shows a new one if access is
        // still missing.
        if(usageDialog != null){
            usageDialog.dismiss();
        }
    }

    private void initBannerAd(){

        Log.d("MainActivity", "initMoPubAd: ");

        bannerView = (MoPubView) findViewById(R.id.banner);

        bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        // The banner stays hidden until onBannerLoaded makes it visible, and a failed load hides
        // it again.
        bannerView.setVisibility(View.GONE);
        bannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
            @Override
            public void onBannerLoaded(MoPubView banner) {
                Log.d("MainActivity", "onBannerLoaded: ");

                bannerView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
                Log.d("MainActivity", "onBannerFailed: code: " + errorCode);

                bannerView.setVisibility(View.GONE);
            }
            @Override
            public void onBannerClicked(MoPubView banner) {

            }
            @Override
            public void onBannerExpanded(MoPubView banner) {

            }
            @Override
            public void onBannerCollapsed(MoPubView banner) {

            }
        });

        SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_BANNER_AD_UNIT_ID").build();
        MoPub.initializeSdk(this, sdkConfiguration, new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                Log.d("MainActivity", "MOPUB INITIALIZED");

                // Initialization completes asynchronously, and onDestroy may already have cleared
                // bannerView by then.
                if(bannerView != null)
                    bannerView.loadAd();
            }
        });
    }

    /**
     * Assigned in onCreate before checkRateDialog, which, like shouldShowRate, reads it.
     */
    private SharedPreferences prefs;
    private void showRateDialog(){
        Log.d("MainActivity", "showRateDialog: ");

        RateDialog rateDialog = new RateDialog();

        rateDialog.show(getSupportFragmentManager(), "RateDialog");
    }
}

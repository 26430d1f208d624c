/*
 * Shows a monthly usage summary built entirely from the launching intent's extras. These are a
 * date range, the top contact and top app with their amounts, and two three-element arrays of plan
 * limits and usages. A limit of -1 means unlimited. Such limits are left out of the progress bar
 * and shown as the Unlimited text. The top contact and app names are also saved to preferences.
 * Tapping either square opens the call or data log, and the summary button opens the main screen;
 * all three close this screen. A banner loads in onCreate, and an interstitial loads in onResume
 * and is released in onStop once it has been shown.
 */
package com.MelviRex.CallTimerProLib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Utils.AdLoader;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.CircleDrawable;
import com.MelviRex.CallTimerProLib.Utils.ContactResolver;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

import java.util.Locale;

/**
 * Shows the monthly usage summary.
 */
public class ActMonthlyNotification extends androidx.appcompat.app.AppCompatActivity {
    private SharedPreferences prefs;
    /**
     * Limits and usages copied from the intent arrays; -1 in a limit marks that category as
     * unlimited.
     */
    private long minLimit = 0;
    private long dataLimit = 0;
    private long smsLimit = 0;
    private long minUsage = 0;
    private long dataUsage = 0;
    private long smsUsage = 0;
    private ContactResolver contactResolver;
    /**
     * Interstitial handle; while non-null, onResume does not load another.
     */
    private AdLoader.AdHandle interstitial;

    @Override
    protected void onStop() {
        super.onStop();
        // A shown interstitial is released so the next onResume loads a fresh one. One not yet
        // shown is kept for reuse.
        if (interstitial != null && interstitial.wasShown()) interstitial = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_monthly_notification);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        contactResolver = new ContactResolver(this);

        View topContactSq = findViewById(R.id.orange_square);
        View topAppSq = findViewById(R.id.white_square);
        View planUsage = findViewById(R.id.planUsage);

        // Get info from intent extras
        Intent intent = getIntent();

        // Show the range of days this monthly summary is for
        setTitle(String.format(Locale.US, getString(R.string.ActMonthlyNotificationTitle), intent.getStringExtra("k_daterange")));

        String lastTopContact = intent.getStringExtra("k_last_top_contact");
        String lastTopApp = intent.getStringExtra("k_last_top_app");
        long lastTopContactAmount = intent.getLongExtra("k_last_top_contact_amount", 0);
        long lastTopAppAmount = intent.getLongExtra("k_last_top_app_amount", 0);
        // Both arrays are read by index 0 for minutes, 1 for SMS and 2 for data, so each must be
        // present with at least three entries.
        long[] plan = intent.getLongArrayExtra("k_limits");
        long[] usages = intent.getLongArrayExtra("k_usages");
        minLimit = plan[0];
        smsLimit = plan[1];
        dataLimit = plan[2];
        minUsage = usages[0];
        smsUsage = usages[1];
        dataUsage = usages[2];

        // Top contact
        if (lastTopContact != null) {
            ImageView ivContactPhoto = (ImageView) topContactSq.findViewById(R.id.ivContactPhoto);
            TextView tvContactName = (TextView) topContactSq.findViewById(R.id.tvContactName);
            TextView tvContactUsage = (TextView) topContactSq.findViewById(R.id.tvContactUsage);
            // Opens the log on the CALL category with chart 0, rule_id 1 and e_pp 98, then closes
            // this summary.
            topContactSq.findViewById(R.id.ivContactSquare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Call log
                    Intent intent = new Intent(ActMonthlyNotification.this, com.MelviRex.CallTimerProLib.Logs.ActLog.class);
                    intent.putExtra("e_pcat", UsageType.CALL.ordinal());
                    intent.putExtra("e_chart", 0);
                    intent.putExtra("rule_id", 1);
                    intent.putExtra("e_pp", 98);
                    startActivity(intent);
                    finish();
                }
            });
            ContactResolver.ContactInfo contactInfo = contactResolver.resolve(lastTopContact);
            // Stores the contact under the same key the intent used.
            prefs.edit().putString("k_last_top_contact", lastTopContact).apply(); // Save for next start
            Bitmap def = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
            Bitmap photo = contactInfo.getPhoto(def);
            ivContactPhoto.setImageDrawable(new CircleDrawable(photo));
            // Shortened to 10 characters. A 12-character name keeps its first 7 characters plus
            // "...".
            tvContactName.setText(shortenText(contactInfo.name, 10));
            // The contact amount is shown as minutes through formatMinutes.
            tvContactUsage.setText(String.valueOf(formatMinutes(lastTopContactAmount)));
        } else topContactSq.setClickable(false);

        // Top app
        if (lastTopApp != null) {
            ImageView ivAppPhoto = (ImageView) topAppSq.findViewById(R.id.ivAppPhoto);
            TextView tvAppName = (TextView) topAppSq.findViewById(R.id.tvAppName);
            TextView tvAppUsage = (TextView) topAppSq.findViewById(R.id.tvAppUsage);
            PackageManager pm = getPackageManager();
            // Same as the contact square, but opens the DATA category with rule_id 3.
            topAppSq.findViewById(R.id.ivApp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Data log
                    Intent intent = new Intent(ActMonthlyNotification.this, com.MelviRex.CallTimerProLib.Logs.ActLog.class);
                    intent.putExtra("e_pcat", UsageType.DATA.ordinal());
                    intent.putExtra("e_chart", 0);
                    intent.putExtra("rule_id", 3);
                    intent.putExtra("e_pp", 98);
                    startActivity(intent);
                    finish();
                }
            });
            prefs.edit().putString("k_last_top_app", lastTopApp).apply(); // Save for next start
            ivAppPhoto.setImageDrawable(CallUtils.getAppIcon(this, pm, lastTopApp));
            // App labels get a longer cap of 18 characters, so at most 15 label characters show
            // before "...".
            tvAppName.setText(shortenText(CallUtils.getAppLabel(this, pm, lastTopApp), 18));
            tvAppUsage.setText(formatData(lastTopAppAmount));
        } else topAppSq.setClickable(false);

        // Plan
        TextView tvPlanName = (TextView) planUsage.findViewById(R.id.tvPlanName);
        TextView tvMinUsage = (TextView) planUsage.findViewById(R.id.tvMinUsage);
        TextView tvDataUsage = (TextView) planUsage.findViewById(R.id.tvDataUsage);
        TextView tvSmsUsage = (TextView) planUsage.findViewById(R.id.tvSmsUsage);
        TextView tvMinPlan = (TextView) planUsage.findViewById(R.id.tvMinPlan);
        TextView tvDataPlan = (TextView) planUsage.findViewById(R.id.tvDataPlan);
        TextView tvSmsPlan = (TextView) planUsage.findViewById(R.id.tvSmsPlan);
        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
        // Progress bar max can only be an int
        float progressMax = 0;
        float progress = 0;
        // Sum usages and limits, skipping unlimited ones
        if (minLimit != -1 && smsLimit != -1 && dataLimit != -1) {
            progress += minUsage + smsUsage + dataUsage;
            progressMax += minLimit + smsLimit + dataLimit;
        } else {
            if (minLimit != -1) {
                progress += minUsage;
                progressMax += minLimit;
            }
            if (smsLimit != -1) {
                progress += smsUsage;
                progressMax += smsLimit;
            }
            if (dataLimit != -1) {
                progress += dataUsage;
                progressMax += dataLimit;
            }
        }
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        pb.setMax((int) progressMax);
        // Any limited category over its limit marks the plan as exceeded and fills the bar. For
        // example, 600 minutes used against a 500-minute limit does this even if the other
        // categories are low.
        if ((minUsage > minLimit && minLimit != -1) || smsUsage > smsLimit && smsLimit != -1 || dataUsage > dataLimit && dataLimit != -1) {
            tvTitle.setText(getString(R.string.ActMonthlyNotificationPlanExceeded));
            pb.setProgress((int) progressMax);    // Plan exceeded, show it full
        } else {
            tvTitle.setText(getString(R.string.ActMonthlyNotificationPlanNotExceeded));
            pb.setProgress((int) progress);    // Set real progress
        }
        // Plan name from k_plan_nombre, or a default string when it is unset.
        tvPlanName.setText(prefs.getString("k_plan_nombre", getString(R.string.ActMonthlyNotificationPlanDefaultName)));
        tvMinUsage.setText(formatMinutes(minUsage));
        tvDataUsage.setText(formatData(dataUsage));
        tvSmsUsage.setText(formatSms(smsUsage));
        tvMinPlan.setText(formatMinutes(minLimit));
        tvDataPlan.setText(formatData(dataLimit));
        tvSmsPlan.setText(formatSms(smsLimit));

        // Listener to go to summary
        Button btnSummary = (Button) findViewById(R.id.btnSummary);
        btnSummary.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens the main screen on tab 1 with pager position 98. This screen finishes
                // before the start call.
                Intent intent = new Intent(ActMonthlyNotification.this, obvovio.calltimer.activities.MainActivity.class);
                intent.putExtra("ext_tab", 1);
                intent.putExtra("e_pager_position", 98);
                finish();
                startActivity(intent);
            }
        });

        // Banner ad
        if (CallUtils.areAdsEnabled(getApplicationContext()))
            CallUtils.loadBanner(this, R.id.ActMonthlyNotification, findViewById(R.id.ActMonthlyNotificationLinear), R.string.BannerMonthlyNotification);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Interstitial
        if (interstitial == null) interstitial = AdLoader.loadInterstitial(this, R.string.InterstitalMonthlySummary);
    }

    private String formatData(long bytes) {
        // A value of -1 gives the Unlimited text. Any other value is the DATA amount with 0
        // decimals and the unit label chosen for that byte count.
        return bytes == -1 ? getString(R.string.Unlimited) : UsageType.DATA.formatAmount(bytes, 0) + " " + UsageType.DATA.getUnitLabel(this, bytes);
    }

    private String formatSms(long sms) {
        // Locale.US keeps the digits in Western form whatever the device locale.
        return sms == -1 ? getString(R.string.Unlimited) : String.format(Locale.US, "%d %s", sms, "SMS");
    }

    private String formatMinutes(long minutes) {
        // Minutes use the same pattern as SMS, with "min" as the suffix.
        return minutes == -1 ? getString(R.string.Unlimited) : String.format(Locale.US, "%d %s", minutes, "min");
    }

    private static String shortenText(String input, int maxChars) {
        // Keeps maxChars - 3 characters plus "...", so a cut result is exactly maxChars long. A
        // shorter input comes back unchanged. The input must be non-null.
        return input.length() > maxChars ? String.format(Locale.US, "%s...", input.substring(0, maxChars - 3)) : input;
    }
}

/*
 * Shows a floating post-call summary window and, in the free version, a native ad after it. It
 * starts from the extras the receiver passes on, and first checks three things: overlay
 * permission, the caller-identifier preference and the free version. If any is missing, it
 * releases the wake lock and stops. Otherwise it works out call usage for the current plan period,
 * looks up the contact id, photo, name and caller-id details, and fills a layout. It then posts to
 * the main thread to show that layout as a system-alert dialog. The dialog and ad fields live as
 * long as the service instance, so a later start reuses them until the cancel listener calls
 * stopSelf.
 */
package com.MelviRex.CallTimerProLib.hangupdialog;

import android.app.Dialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import androidx.cardview.widget.CardView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.PlanConfig.PlanSettings;
import com.MelviRex.CallTimerProLib.Utils.TimeUtils;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.lookup.NumberLookup.LookupException;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.callerid.CallerIdManager;
import com.MelviRex.CallTimerProLib.callerid.CallerIdLookup;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.CallTimerProLib.usage.UsageCalculator;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.activities.MainActivity;

public class HangUpDialogService extends Service {

    private SharedPreferences prefs;

    /**
     * Passed to AdapterHelper as its position and repeat-interval arguments when the loaded ad is
     * rendered.
     */
    static int minAdPosition = 0;
    static int adRepeatInterval = 2;
    /**
     * Created on the first start that passes the checks, then reused by later starts while the
     * service lives.
     */
    Dialog hangUpDialog;
    /**
     * Its content is set only once an ad has loaded, and it is shown from the hang-up dialog's
     * cancel listener only when nativeAd is also set.
     */
    Dialog adDialog;
    Context appContext;
    MoPubNative moPubNative;
    NativeAd nativeAd;
    ViewBinder adViewBinder;
    private AppHelper appHelper;

    /**
     * Runs on the main thread, so the contact queries and the caller-id lookup below run there
     * too. All dialog work is posted and runs after this method returns. Every path returns
     * START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(final Intent mIntent, int flags, int id) {
        appHelper = AppHelper.getInstance(getApplicationContext());

        appContext = this.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        final boolean isCallIdentifierEnabled = prefs.getBoolean("k_call_identifier", false);
        final boolean hasDrawPermission = PermissionChecker.canDrawOverlays(appContext);
        final boolean isFreeVersion = CallUtils.isFreeVersion(appContext);

        // Any one false condition ends the start here. Completing the wakeful intent releases the
        // receiver's wake lock, because no dialog will be shown to do it later.
        if (!hasDrawPermission || !isCallIdentifierEnabled || !isFreeVersion) {
            new StringBuilder("No available")
                    .append(" - Draw permission: ").append(hasDrawPermission)
                    .append(" CallerId: ").append(isCallIdentifierEnabled)
                    .append(" Free: ").append(isFreeVersion);

            HangUpDialogReceiver.completeWakefulIntent(mIntent);
            return START_NOT_STICKY;
        }

        final Intent finalIntent = mIntent;
        Bundle b = finalIntent.getExtras();
        // The displayed duration comes from the dial duration in durationMilli, not from this
        // answer duration.
        long timeInMilliseconds = b.getLong("durationAnswerMs");
        long durationMilli = b.getLong("durationDialMs");
        String phoneNumber = b.getString("phoneNumber");
        b.getInt("direction");
        String duration;

        Calendar startCalendar = Calendar.getInstance();
        long startTime;
        long finalTime;

        PlanSettings planSettings = PlanSettings.fromPreferences(PlanSettings.getStore(this));
        // Reset type 2 measures from a stored reset start time up to now. Any other type uses a
        // monthly reset day, where 0 falls back to the default day. That window runs from the
        // start of the current period to the start of the next, both taken as element 0 of the
        // returned arrays.
        if (planSettings.getResetType() == 2) {
            startTime = planSettings.getResetStartTime();
            finalTime = System.currentTimeMillis();
        } else {
            int intervalResetMonth = planSettings.getResetDay(UsageType.CALL);
            if (intervalResetMonth == 0)
                intervalResetMonth = TimeUtils.getDefaultResetDay();
            startTime = TimeUtils.getCurrentPeriod(startCalendar, intervalResetMonth)[0];
            finalTime = TimeUtils.getNextPeriod(startCalendar, intervalResetMonth)[0];
        }

        UsageCalculator usageCalculator = new UsageCalculator(this);
        int minutesLimit = 0;
        // Adds two usage totals over the same window; a sum of exactly -1 is shown as the
        // Unlimited string instead of an amount.
        long minutesSpent = usageCalculator.getUsage(1, UsageType.CALL.ordinal(),
                startTime, finalTime)
                + usageCalculator.getUsage(4, UsageType.CALL.ordinal(),
                startTime, finalTime);

        String minUsed = minutesSpent == -1 ? getString(R.string.Unlimited) :
                UsageType.CALL.formatAmount(minutesSpent, minutesLimit) + " "
                        + UsageType.CALL.getUnitLabel(this, minutesSpent);

        if (timeInMilliseconds / 1000 != 0)
            Math.ceil(durationMilli / 1000.0);

        // The id is 0 when the number is null or empty or has no match. For 0, loadContactPhoto
        // returns null, and the display-name query looks for id 0; if it finds no row, the phone
        // number is shown instead.
        long contactId = lookupContactId(appContext, phoneNumber);

        Bitmap thumbnail = loadContactPhoto(contactId);

        String displayName = lookupDisplayName(appContext, contactId);

        // Always two entries that may each be null; a null entry leaves that TextView with its
        // text from the layout.
        String[] callerInfo = lookupCallerInfo(phoneNumber);

        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the view becomes the content of whichever dialog the posted
        // runnable uses.
        final View view = inflater.inflate(R.layout.hang_up_dialog_view, null);

        Button hangUpdialogCloseButton = (Button) view.findViewById(R.id.hang_up_dialog_close);
        ImageView thumbnailIV = (ImageView) view.findViewById(R.id.hang_up_dialog_view_thumbnail);
        TextView callerNameTV = (TextView) view.findViewById(R.id.hang_up_dialog_view_contact_name);
        TextView durationTV = (TextView) view.findViewById(R.id.hang_up_dialog_view_duration);
        TextView callerInfoTV = (TextView) view.findViewById(R.id.hang_up_dialog_view_company_name);
        TextView callerAreaTV = (TextView) view.findViewById(R.id.hang_up_dialog_view_company_place);
        TextView minUsageTV = (TextView) view.findViewById(R.id.hang_up_dialog_view_min_usage);
        View actionButton = view.findViewById(R.id.hang_up_dialog_button);

        if (thumbnail != null) {
            thumbnailIV.setImageBitmap(thumbnail);
        }
        if (displayName != null) {
            callerNameTV.setText(displayName);
        } else {
            callerNameTV.setText(phoneNumber);
        }

        // A dial duration of 0 shows the not-answered text. Otherwise the time is shown as
        // HH:MM:SS with minutes and seconds wrapped at 60. For example, 3,725,000 ms gives 1 h, 62
        // % 60 = 2 min and 3725 % 60 = 5 s, shown as "01:02:05". Hours are not wrapped, so
        // 90,000,000 ms shows "25:00:00".
        if (durationMilli == 0) {
            durationTV.setText(R.string.hang_up_dialog_no_answered);
        } else {
            duration = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(durationMilli),
                    TimeUnit.MILLISECONDS.toMinutes(durationMilli) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(durationMilli) % TimeUnit.MINUTES.toSeconds(1));
            durationTV.setText(duration);
        }

        if (callerInfo[0] != null) {
            callerInfoTV.setText(callerInfo[0]);
        }

        if (callerInfo[1] != null) {
            callerAreaTV.setText(callerInfo[1]);
        }

        minUsageTV.setText(minUsed);

        // Base size is 70% of screen width and 50% of height. The runnable later adds 5% and 20%
        // to these. For example, a 1000x2000 screen gives 700x1000, and then a 735x1200 window.
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final int dialogWindowWidth = (int) (metrics.widthPixels * 0.7);
        final int dialogWindowHeight = (int) (metrics.heightPixels * 0.5);

        // cancel() fires the dialog's OnCancelListener, which completes the intent and may show
        // the ad.
        hangUpdialogCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                hangUpDialog.cancel();
            }
        });
        // dismiss() does not fire the cancel listener, so this path completes the intent and stops
        // the service itself, and no ad is shown.
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                hangUpDialog.dismiss();
                HangUpDialogReceiver.completeWakefulIntent(finalIntent);
                stopSelf();
            }
        });

        // Dialog fields are read and written only in this runnable and in listeners, which all run
        // on the main thread.
        Handler uiHandler = new Handler(getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {

                // A dialog left from an earlier start is reused, its content replaced and shown
                // again. No new ad is requested, and its cancel listener still completes the
                // intent from the start that created it; this start's intent is completed here.
                if (hangUpDialog != null) {
                    hangUpDialog.setContentView(view);
                    hangUpDialog.onContentChanged();
                    hangUpDialog.show();
                    HangUpDialogReceiver.completeWakefulIntent(finalIntent);
                } else {
                    int dialogWidth = (int) (dialogWindowWidth + dialogWindowWidth * 0.05);
                    int dialogHeight = (int) (dialogWindowHeight + dialogWindowHeight * 0.20);

                    // Uses the application context and a TYPE_SYSTEM_ALERT window so it can draw
                    // over other apps, which depends on the overlay permission checked earlier.
                    // The window type is set before show().
                    hangUpDialog = new Dialog(getApplicationContext());
                    hangUpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    hangUpDialog.setContentView(view);
                    hangUpDialog.getWindow().setType(
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    hangUpDialog.getWindow().setLayout(dialogWidth, dialogHeight);
                    hangUpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    // Completes the intent captured by the start that created this dialog. If the
                    // app is no longer the free version, it stops without an ad. Otherwise the ad
                    // dialog is shown only when an ad loaded and its dialog exists. Every branch
                    // ends in stopSelf, which drops both dialogs with the service.
                    hangUpDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            HangUpDialogReceiver.completeWakefulIntent(finalIntent);
                            if (!CallUtils.isFreeVersion(getApplicationContext())) {
                                stopSelf();
                                return;
                            }
                            if (nativeAd != null && adDialog != null) {
                                adDialog.show();
                            }
                            stopSelf();
                        }
                    });
                    // The hang-up dialog is shown before the ad request starts, so the ad loads
                    // while the user reads the summary.
                    hangUpDialog.show();

                    // Start already returned for the paid version, so this only matters if the
                    // free status changed in between; then no ad dialog is built.
                    if (!CallUtils.isFreeVersion(appContext)) {
                        return;
                    }
                    final Context context = HangUpDialogService.this.getApplicationContext();

                    adDialog = new Dialog(getApplicationContext());
                    adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    adDialog.getWindow().setType(
                            WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                    adDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                    // Maps the ad's image, icon, title, text, button and privacy icon to views in
                    // the container layout. The same binder is used by the renderer and by
                    // AdapterHelper.
                    adViewBinder = new ViewBinder.Builder(R.layout.twitter_ad_container)
                            .mainImageId(R.id.twitter_ad_main_image)
                            .iconImageId(R.id.twitter_ad_icon_image)
                            .titleId(R.id.twitter_ad_title)
                            .textId(R.id.twitter_ad_text)
                            .callToActionId(R.id.twitter_ad_button)
                            .privacyInformationIconImageId(R.id.twitter_ad_privacy_icon)
                            .build();

                    MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(adViewBinder);

                    // The listener runs when the request finishes. onNativeLoad stores the ad in
                    // the field that the cancel listener checks before showing adDialog.
                    moPubNative = new MoPubNative(context, "YOUR_MOPUB_AD_UNIT_ID",
                            new MoPubNative.MoPubNativeNetworkListener() {
                                @Override
                                public void onNativeLoad(NativeAd nativeAd) {
                                    HangUpDialogService.this.nativeAd = nativeAd;
                                    nativeAd.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                                        @Override
                                        public final void onImpression(View view) {
                                        }

                                        @Override
                                        public final void onClick(View view) {
                                            // Clicking the ad closes the ad dialog but leaves the
                                            // service running until the hang-up dialog's listener
                                            // stops it.
                                            if (adDialog != null)
                                                adDialog.dismiss();
                                        }
                                    });

                                    final View adView = inflater.inflate(R.layout.twitter_ad, null);

                                    final CardView cardView = (CardView) adView.findViewById(R.id.twitter_dialog_ad_cardview);

                                    // Renders the loaded ad into a view through the binder. Adding
                                    // it at index 0 places it first among the card's children.
                                    AdapterHelper adapterHelper = new AdapterHelper(context, minAdPosition, adRepeatInterval);
                                    View adAdView = adapterHelper.getAdView(null, null, nativeAd, adViewBinder);
                                    cardView.addView(adAdView, 0);

                                    ImageView closeAdImageView = (ImageView) adView.findViewById(R.id.twitter_dialog_ad_close);

                                    closeAdImageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (adDialog != null)
                                                adDialog.dismiss();
                                        }
                                    });

                                    // The ad dialog gets its content and the same size as the
                                    // hang-up dialog. If the user already cancelled before the ad
                                    // loaded, the cancel listener has run and will not show it.
                                    if (hangUpDialog != null) {
                                        adDialog.setContentView(adView);
                                        adDialog.getWindow().setLayout(dialogWidth, dialogHeight);
                                    }
                                }

                                @Override
                                public void onNativeFail(NativeErrorCode errorCode) {
                                    // A failed request leaves nativeAd null, so the cancel
                                    // listener skips the ad dialog.
                                    new StringBuilder().append("Twitter: onNativeFail ").append(errorCode.toString());
                                }

                            });
                    // The renderer is registered before the request so that a loaded ad has a
                    // renderer for its format.
                    moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);
                    moPubNative.makeRequest();

                }
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Matches the number through the PhoneLookup filter URI and returns the first row with a
     * non-null id. It returns 0 for a null or empty number, a null cursor, no rows, or rows with
     * only null ids. The finally block closes the cursor on the early return as well.
     */
    private static long lookupContactId(Context context, String mCaller) {
        long recentlyCachedContactId = 0L;

        if (mCaller == null || mCaller.length() <= 0)
            return recentlyCachedContactId;

        ContentResolver resolver = context.getContentResolver();
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(mCaller));

        Cursor c = resolver.query(lookupUri, new String[]{ContactsContract.PhoneLookup._ID},
                null, null, null);

        if (c == null)
            return recentlyCachedContactId;

        try {
            // The first row with a non-null id wins
            while (c.moveToNext()) {
                String contactId = c.getString(c.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                if (contactId != null) {
                    return Long.parseLong(contactId);
                }
            }
        } finally {
            c.close();
        }
        return recentlyCachedContactId;
    }

    /**
     * Reads the first row of the contact's photo subdirectory and decodes its blob into a bitmap.
     * It returns null for id 0, a null cursor, no row or a null blob, and BitmapFactory also
     * returns null for bytes it cannot decode.
     */
    private Bitmap loadContactPhoto(long contactId) {
        if (contactId == 0L) {
            return null;
        }

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        Cursor cursor = getContentResolver().query(photoUri,
                new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);

        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                byte[] thumbnailBytes = cursor.getBlob(0);
                if (thumbnailBytes != null) {
                    ByteArrayInputStream is = new ByteArrayInputStream(thumbnailBytes);
                    return BitmapFactory.decodeStream(is);
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Selects the contact whose _ID equals the given id and reads DISPLAY_NAME from the first row.
     * It returns null when the cursor is null, has no row, or the name is null.
     */
    private static String lookupDisplayName(Context context, long contactId) {
        Cursor cursor = context.getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(contactId)}, null);

        String displayName = null;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    if (name != null) {
                        displayName = name;
                    }

                }
            } finally {
                cursor.close();
            }
        }
        return displayName;
    }

    /**
     * Returns {type or company/type, "state, city"} from the caller-id lookup. Both entries stay
     * null when the preference is off, the caller-id manager is disabled or the lookup returns
     * null.
     */
    private String[] lookupCallerInfo(String number) {
        final SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
        String[] callInfo = new String[2];
        if (!sharedPreference.getBoolean("k_call_identifier", false)) {
            return callInfo;
        }

        if (!CallerIdManager.getInstance(this).isEnabled()) {
            return callInfo;
        }

        CallerIdLookup callerIdLookupTask = null;
        CallLogDatabase callLogDatabase = null;
        try {
            callerIdLookupTask = CallerIdLookup.open(this);
            callLogDatabase = CallLogDatabase.open(this);

            // As used here, the result holds the numeric number type at 0, city at 1, state at 2
            // and company at 3.
            String[] result = callerIdLookupTask.lookup(number, callLogDatabase);

            if (result != null) {
                int typeInt = Integer.parseInt(result[0]);
                String numberType = CallUtils.getNumberTypeName(this, typeInt);
                String company = result[3];
                // An empty company leaves just the type name, for example "Mobile". Otherwise the
                // company comes first, as "X/Mobile".
                if (TextUtils.isEmpty(company))
                    callInfo[0] = numberType;
                else
                    callInfo[0] = company + "/" + numberType;
                String city = result[1];
                String state = result[2];
                // The place is filled only when both city and state are non-empty. It puts state
                // first, so "Springfield" and "IL" give "IL, Springfield".
                if (TextUtils.isEmpty(city) || TextUtils.isEmpty(state))
                    return callInfo;
                else {
                    if (state == null)
                        state = "";
                    if (city == null)
                        city = "";
                    callInfo[1] = String.format("%s, %s", state, city);
                }
            }
        } catch (DatabaseException | LookupException e) {
            AppHelper.logException(e);
        } finally {
            // Each handle is closed only if its open call succeeded, so a failure on the second
            // open still closes the first.
            if (callerIdLookupTask != null)
                callerIdLookupTask.close();
            if (callLogDatabase != null)
                callLogDatabase.close();
        }
        return callInfo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}

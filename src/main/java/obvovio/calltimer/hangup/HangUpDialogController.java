/*
 * Builds and shows a post-call overlay summarizing the call just ended, then may queue a native ad
 * to appear after it. The constructor runs checkAndShow, which gates everything on permissions,
 * the ad-free state, a saved preference and call screening. showFinishedCallDialog looks up the
 * contact, duration, number info and plan text, and posts a task that shows the main dialog and
 * starts MoPub. When the SDK finishes initializing, loadAd fills adDialog, and cancelling the main
 * dialog reveals it. The fields dialog, adDialog and nativeAd are shared state across these
 * callbacks, and null checks on them decide which steps still run.
 */
package obvovio.calltimer.hangup;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.gary.NoTePases.R;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.nativeads.AdapterHelper;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.ViewBinder;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import obvovio.calltimer.AdFreeChecker;
import obvovio.calltimer.AreaCodeValidator;
import obvovio.calltimer.CallScreeningChecker;
import obvovio.calltimer.PermissionChecker;

public class HangUpDialogController {
    private Dialog dialog;
    private Dialog adDialog;
    private Context context;
    private SharedPreferences prefs;
    /**
     * Milliseconds: formatDuration reads it as milliseconds and checkAndShow compares it with
     * maxCallMillis; 0 is treated as an unanswered call.
     */
    private long callDuration;
    private String phoneNumber;
    /**
     * Passed to showDialog as dialogType; only answeredDialogType arms the 5-second auto-cancel
     * there.
     */
    private static int answeredDialogType = 0;
    private static int defaultDialogType = 1;
    /**
     * Handed to AdapterHelper in loadAd as its start position and interval.
     */
    private static int adRangeEnd = 2;
    private static int adRangeStart = 0;
    /**
     * 720000 ms; calls at or above this length get defaultDialogType and so stay on screen until
     * closed.
     */
    private static int maxCallMillis = 12 * 60 * 1000; // 12 minutes


    private ViewBinder adBinder;
    private NativeAd nativeAd;

    /**
     * Creates a fresh PlanUsageTracker on each call, so the text reflects its state at the moment
     * the dialog is built.
     */
    private String getPlanInfo() {
        PlanUsageTracker planUsageTracker = new PlanUsageTracker(context);
        return planUsageTracker.getPlanStatusText();
    }


    /**
     * A dialog built from an application context has no activity window token, so it needs an
     * overlay window type to be shown; API 26 and later require TYPE_APPLICATION_OVERLAY in place
     * of TYPE_PHONE.
     */
    private int getWindowType() {
        int windowType;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        return windowType;
    }

    /**
     * Keeps only the application context, which is why the dialogs need an overlay window type.
     * Building the object is enough to trigger the whole check-and-show flow.
     */
    public HangUpDialogController(Context context, long callDuration, String phoneNumber) {
        this.context = context.getApplicationContext();
        this.callDuration = callDuration;
        this.phoneNumber = phoneNumber;
        checkAndShow();
    }



    /**
     * All four conditions must hold or nothing is shown. Example: a 90000 ms call gives
     * answeredDialogType; a 0 ms or a 720000 ms call gives defaultDialogType.
     */
    private void checkAndShow() {
        Log.d("HangUpDialogController", "onCreate: ");

        prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        boolean isGranted = PermissionChecker.isGranted(context);
        boolean isAdFree = AdFreeChecker.isAdFree();
        boolean isHangUpOpenEnabled = prefs.getBoolean("sp_hang_up_dialog_2", false);
        boolean isCallScreeningEnabled = CallScreeningChecker.isEnabled(context);

        if (isGranted && !isAdFree && isHangUpOpenEnabled && isCallScreeningEnabled) {
            showFinishedCallDialog(callDuration >0 && callDuration< maxCallMillis
                    ? answeredDialogType
                    : defaultDialogType);
        }
    }


    /**
     * loadAd runs only from the initialization callback, so the ad request waits for the SDK, and
     * the dialog size chosen in showFinishedCallDialog is carried through to it.
     */
    private void initMoPubSdk(final LayoutInflater inflater, final int width, final int height) {
        SdkConfiguration.Builder builder = new SdkConfiguration.Builder("YOUR_MOPUB_AD_UNIT_ID");
        SdkConfiguration sdkConfiguration = builder.build();
        SdkInitializationListener initListener = new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                /* MoPub SDK initialized: request the ad. */
                Log.d("HangUpDialogController", "MOPUB INITIALIZED");
                loadAd(inflater, width, height);
            }
        };
        MoPub.initializeSdk(context, sdkConfiguration, initListener);
    }





    /**
     * Id 0 is the "not found" value from getContactIdByNumber, so no query is made for it. A null
     * cursor, an empty result or a null blob each yield null, and the cursor is closed on every
     * path after a successful query.
     */
    private Bitmap loadContactPhoto(Context context, long contactId) {
        if (contactId != 0) {
            Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            Cursor cursor = context.getContentResolver().query(photoUri, new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                if (cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        return BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }



    /**
     * Builds the whole view before anything is shown, so the contact and number lookups run
     * synchronously here. Unknown contacts fall back to the raw phone number and the layout's
     * default picture.
     */
    private void showFinishedCallDialog(int dialogType) {
        Log.d("HangUpDialogController", "showFinishedCallDialog: ");
        final Calendar calendar = Calendar.getInstance();
        long contactId = getContactIdByNumber(context, phoneNumber);
        Bitmap contactPhoto = loadContactPhoto(context, contactId);
        String contactName = getContactName(context, contactId);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.hang_up_dialog_view, null);
        Button buttonClose = (Button) dialogView.findViewById(R.id.hang_up_dialog_close);
        ImageView imageViewThumbnail = (ImageView) dialogView.findViewById(R.id.hang_up_dialog_view_thumbnail);
        TextView textViewContactName = (TextView) dialogView.findViewById(R.id.hang_up_dialog_view_contact_name);
        TextView textViewDuration = (TextView) dialogView.findViewById(R.id.hang_up_dialog_view_duration);
        TextView textViewCompanyName = (TextView) dialogView.findViewById(R.id.hang_up_dialog_view_company_name);
        TextView textViewCompanyPlace = (TextView) dialogView.findViewById(R.id.hang_up_dialog_view_company_place);
        TextView textViewPlanInfo = (TextView) dialogView.findViewById(R.id.hang_up_dialog_plan_info);

        final ImageButton hangUpDialogButton = (ImageButton) dialogView.findViewById(R.id.hang_up_dialog_button);



        if (contactPhoto != null) {
            imageViewThumbnail.setImageBitmap(contactPhoto);
        }

        if (contactName != null) {
            textViewContactName.setText(contactName);
        } else {
            textViewContactName.setText(phoneNumber);
        }
        // A zero duration shows the unanswered message in place of a 00:00:00 time.
        if (callDuration == 0) {
            textViewDuration.setText(R.string.hang_up_dialog_no_answered);
        } else {
            String duration = formatDuration(callDuration);
            textViewDuration.setText(duration);
        }

        // Index 0 is shown as the company name and index 1 as the place; a null entry leaves that
        // view's layout text unchanged.
        String[] serverResult = AreaCodeValidator.lookupNumberInfo(context, phoneNumber);
        if (serverResult[0] != null) {
            textViewCompanyName.setText(serverResult[0]);
        }
        if (serverResult[1] != null) {
            textViewCompanyPlace.setText(serverResult[1]);
        }
        String planText = getPlanInfo();
        textViewPlanInfo.setText(planText);


        // Example: on a 1080x1920 screen this gives 756x960, which the posted task enlarges to
        // 793x1152 for both dialogs.
        final int dialogWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.70);
        final int dialogHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.50);

        // Uses cancel rather than dismiss so that the OnCancelListener from showDialog runs and
        // can bring up the ad dialog.
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // Without CALL_PHONE the tap does nothing. The dialog is dismissed, not cancelled, so no
        // ad follows a redial; dialog is also nulled, so a later onNativeLoad skips setting the ad
        // content. FLAG_ACTIVITY_NEW_TASK is needed because the context is not an activity.
        hangUpDialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
            }
        });


        // Defers the show to a later message-loop turn. A non-null dialog means one is already on
        // screen, so it is refilled with the new view rather than a second one being opened.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                if (dialog != null) {
                    updateDialog(dialogView);
                } else {
                    Log.d("HangUpDialogController", "mDialog is null");
                    // Adds 5% to the width and 20% to the height; initMoPubSdk receives the same
                    // enlarged size so the ad dialog matches.
                    showDialog(dialogView, (int) (dialogWidth + dialogWidth * 0.05), (int) (dialogHeight + dialogHeight * 0.2), dialogType);

                    if (!AdFreeChecker.isAdFree()) {
                        initMoPubSdk(inflater, (int) (dialogWidth + dialogWidth * 0.05), (int) (dialogHeight + dialogHeight * 0.2));
                    }

                }
            }
        });

    }


    /**
     * Creates the dialog and stores it in the shared dialog field, which the click handlers, the
     * timer and loadAd all check.
     */
    private void showDialog(final View dialogView, final int dialogWidth, final int dialogHeight, final int dialogType) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.getWindow().setType(getWindowType());
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The ad dialog appears only after a cancel (close button or auto-timeout), and only if an
        // ad has loaded and been placed in adDialog by then.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (!AdFreeChecker.isAdFree()) {
                    if(nativeAd != null && adDialog != null){
                        Log.d("mDialog", "onCancel()");
                        adDialog.show();
                    }
                }
            }
        });
        dialog.show();

        // Answered calls close themselves after 5000 ms. The check skips the cancel if the user
        // already closed or redialed, and cancelling here also triggers the ad listener.
        if (dialogType == answeredDialogType) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.cancel();
                    }
                }
            }, 5000);
        }

    }

    /**
     * adDialog is created at once but stays empty and hidden until an ad arrives. adBinder is
     * assigned below before makeRequest, so it is set by the time onNativeLoad uses it.
     */
    private void loadAd(final LayoutInflater inflater, final int width, final int height) {
        adDialog = new Dialog(context);

        adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        adDialog.getWindow().setType(getWindowType());

        adDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        MoPubNative.MoPubNativeNetworkListener moPubNativeNetworkListener = new MoPubNative.MoPubNativeNetworkListener() {
            @Override
            public void onNativeLoad(final NativeAd ad) {
                // Storing the ad is what allows the main dialog's cancel listener to show
                // adDialog.
                nativeAd = ad;


                // A click on the ad hides the ad dialog so it does not stay over the screen that
                // opens.
                ad.setMoPubNativeEventListener(new NativeAd.MoPubNativeEventListener() {
                    @Override
                    public void onClick(View view) {

                        Log.d("HangUpDialogController", "MoPubOnClick");
                        if (adDialog != null) {
                            adDialog.dismiss();
                        }


                    }

                    @Override
                    public void onImpression(View view) {
                        Log.d("HangUpDialogController", "onImpression");
                    }
                });


                View twitterAdView = inflater.inflate(R.layout.twitter_ad, null);

                CardView cardView = (CardView) twitterAdView.findViewById(R.id.twitter_dialog_ad_cardview);
                AdapterHelper helper = new AdapterHelper(context, adRangeStart, adRangeEnd);
                // Renders the ad with the same adBinder that was registered on the renderer, then
                // puts it first in the card.
                View adView = helper.getAdView(null, null, ad, adBinder);
                cardView.addView(adView, 0);

                ImageView imageViewAdClose = (ImageView) twitterAdView.findViewById(R.id.twitter_dialog_ad_close);
                imageViewAdClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (adDialog != null) {
                            Log.d("HangUpDialogController", "AdCloseClick");
                            adDialog.dismiss();
                        }
                    }
                });

                // Content and size are set only while the main dialog still exists; after a redial
                // nulls it, adDialog stays empty.
                if (dialog != null) {
                    adDialog.setContentView(twitterAdView);
                    int adDialogWidth = width;
                    int adDialogHeight = height;
                    adDialog.getWindow().setLayout(adDialogWidth, adDialogHeight);
                }


            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                /* Nothing is shown when no ad loads. */
            }
        };

        MoPubNative moPubNative = new MoPubNative(context, "YOUR_MOPUB_AD_UNIT_ID", moPubNativeNetworkListener);
        // Maps the ad's title, text, images, button and privacy icon onto views in
        // twitter_ad_container; the same binder renders the view in onNativeLoad.
        adBinder = new ViewBinder.Builder(R.layout.twitter_ad_container)
                .mainImageId(R.id.twitter_ad_main_image)
                .iconImageId(R.id.twitter_ad_icon_image)
                .titleId(R.id.twitter_ad_title)
                .textId(R.id.twitter_ad_text)
                .callToActionId(R.id.twitter_ad_button)
                .privacyInformationIconImageId(R.id.twitter_ad_privacy_icon)
                .build();
        MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(adBinder);
        moPubNative.registerAdRenderer(adRenderer);
        moPubNative.makeRequest();

    }

    /**
     * Swaps the freshly built view into the open dialog, so its contents are replaced without
     * another dialog being created.
     */
    private void updateDialog(View dialogView) {
        Log.d("HangUpDialogController", "updateDialog: ");
        dialog.setContentView(dialogView);
        dialog.onContentChanged();
    }

    /**
     * Returns 0 for a null or empty number, a null cursor, or no matching row; callers treat 0 as
     * "no contact".
     */
    private long getContactIdByNumber(Context context, String number) {

        if (number != null && number.length() > 0) {
            final Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            final String[] projection = new String[] {
                    ContactsContract.PhoneLookup._ID,
            };
            Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);

            if (cursor != null) {
                try {
                    // Takes the first row with a non-null id, so if a number matches several
                    // contacts only that first one is used.
                    while (cursor.moveToNext()) {
                        String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
                        if (contactId != null) {
                            return Long.parseLong(contactId);
                        }
                    }
                } finally {
                    cursor.close();
                }

            }
        }

        return 0;
    }

    /**
     * Looks the contact up by id; a null cursor or no matching row returns null, which makes the
     * dialog show the number instead.
     */
    private String getContactName(Context context, long existingContactId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] {ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts._ID + " = ?",
                new String[] {String.valueOf(existingContactId)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Example: 3725000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, printed as
     * 01:02:05. Hours are not wrapped.
     */
    private String formatDuration(long callDuration) {
        String duration = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(callDuration),
                TimeUnit.MILLISECONDS.toMinutes(callDuration) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(callDuration) % TimeUnit.MINUTES.toSeconds(1));
        return duration;

    }
}

/*
 * Asks the user to rate the app with three buttons from a custom layout and records the answer in
 * a private preferences file. After recording, the neutral button opens an email composer, the
 * positive button opens the app's store page, and the negative button only closes the dialog. Each
 * button handler writes the current time in milliseconds and a state code under two fixed keys,
 * applies the edit, runs its follow-up action and dismisses. onCancel writes the same pair as the
 * negative button, and the context captured in onCreate is the one every later step uses.
 */
package obvovio.calltimer.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.gary.NoTePases.R;

import java.util.Calendar;

public class RateDialog extends DialogFragment
{

    /**
     * Activity taken in onCreate; onCreateDialog, onCancel and both intent helpers depend on it
     * being set first.
     */
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_rate_layout,null);

        Button buttonNeutral = (Button)view.findViewById(R.id.button_neutral);
        Button buttonNegative = (Button)view.findViewById(R.id.button_negative);
        Button buttonPositive = (Button)view.findViewById(R.id.button_positive);

        // HotspotUsage opens the same preferences file name, so a change here must be made there
        // too.
        final SharedPreferences preferences = context.getSharedPreferences("sp_my_sh_pr_86",Context.MODE_PRIVATE);

        buttonNeutral.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // State code 1 is written by the neutral and negative buttons and by onCancel;
                // only the positive button writes 2.
                long timestamp = Calendar.getInstance().getTimeInMillis();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("sp_rt_ltr_tsp",timestamp);
                editor.putInt("sp_rt_stt",1);
                editor.apply();
                // The edit is applied before the mail app is looked up, so the answer is recorded
                // even when no mail app exists.
                sendFeedback();
                dismiss();
            }
        });

        buttonNegative.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                long timestamp = Calendar.getInstance().getTimeInMillis();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("sp_rt_ltr_tsp",timestamp);
                editor.putInt("sp_rt_stt",1);
                editor.apply();
                dismiss();
            }
        });

        buttonPositive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                long timestamp = Calendar.getInstance().getTimeInMillis();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong("sp_rt_ltr_tsp",timestamp);
                editor.putInt("sp_rt_stt",2);
                editor.apply();
                openStore();
                dismiss();
            }
        });

        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        // A dialog cancelled without a button, for example by the back key, ends up here and
        // stores the same timestamp and state 1 as the negative button.
        SharedPreferences sharedPreferences = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        long currentTimestamp = Calendar.getInstance().getTimeInMillis();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("sp_rt_ltr_tsp", currentTimestamp);
        editor.putInt("sp_rt_stt", 1);
        editor.apply();
    }

    private void openStore()
    {
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the store screen out of the back stack once it is left, while
        // MULTIPLE_TASK with NEW_DOCUMENT opens it as a separate task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try
        {
            startActivity(intent);
        } catch (ActivityNotFoundException e)
        {
            // Reached when no installed app handles the market scheme; the web details page for
            // the same package is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }

    }

    private void sendFeedback()
    {
        // SENDTO with a bare mailto URI limits the choice to email apps, and the recipient and
        // subject travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");

        // A null result means no app can take the intent, so nothing is launched and no error is
        // shown.
        if (intent.resolveActivity(context.getPackageManager()) != null)
        {
            context.startActivity(intent);
        }
    }

}

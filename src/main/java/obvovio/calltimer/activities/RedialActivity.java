/*
 * Shows a dialog that cannot be dismissed by Back or an outside touch for five seconds, then
 * places a call to the "redialNumber" extra unless Cancel was pressed, and finishes in either
 * case. Static fields hold the cancel flag and number, and onCreate resets them on each launch.
 */
package obvovio.calltimer.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.gary.NoTePases.R;

public class RedialActivity extends AppCompatActivity {

    private Dialog redialDialog;
    /**
     * Static, so it is shared across instances; onCreate resets it so a previous cancel does not
     * carry over.
     */
    private static boolean cancelled;
    private static String phoneNumber;

    private void placeCallAndFinish(){
        // Cancel may already have closed the dialog, hence the check before dismissing.
        if(redialDialog.isShowing()) redialDialog.dismiss();

        if(!cancelled){
            // ACTION_CALL dials immediately without showing the dialer and needs the CALL_PHONE
            // permission that MainActivity requests.
            Uri uri = Uri.parse("tel:" + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_CALL, uri);

            startActivity(intent);
        }

        finish();
    }

    private void showRedialDialog(){

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_redial,null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);

        builder.setView(dialogView);

        // Only the Cancel button can close the dialog.
        builder.setCancelable(false);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only sets the flag; the activity stays open until the delayed
                // runnable finishes it.
                cancelled = true;
                dialog.cancel();
            }
        });

        redialDialog =  builder.create();

        redialDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cancelled = false;
        phoneNumber = getIntent().getStringExtra("redialNumber");

        showRedialDialog();

        Handler handler = new Handler();
        // After 5000 ms the runnable either calls or skips the call, and it is the one place where
        // the activity finishes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                placeCallAndFinish();
            }
        }, 5000);
    }
}

/*
 * Update prompt built on the shared simple dialog layout, with its content area hidden so only the
 * title and two actions remain. Accept opens the store listing or the website and finishes, and
 * cancel just finishes. Back does nothing, so those two buttons are the only ways out.
 */
package com.MelviRex.CallTimerProLib.DialogAct;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gary.NoTePases.R;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;

/** Dialog shown when an update is available **/
public class AvailableUpdatesAct extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_simple);

        Resources r = getResources();

        // Title
        ((TextView) findViewById(R.id.tvDialogTitle)).setText(R.string.UpdateAvailable);

        // Update action
        TextView tvAccept = (TextView) findViewById(R.id.tvAccept);
        tvAccept.setText(r.getString(R.string.Update));
        tvAccept.setOnClickListener(this);

        // Close action
        TextView tvCancel = (TextView) findViewById(R.id.tvCancel);
        // The cancel label keeps the text the layout defines; only the accept text is set here.
        tvCancel.setOnClickListener(this);

        // Hide content
        findViewById(R.id.svDialogContent).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Dialog not cancellable
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tvAccept) {
            String updateUrl;
            // Play builds open the store listing. Other builds open the website, using the Spanish
            // page when CallUtils.isSpanish is true.
            if (CallUtils.isGooglePlayVersion(this))
                updateUrl = "market://details?id=" + getPackageName();
            else
                if (CallUtils.isSpanish(this))
                    updateUrl = "http://www.app-site.example/descargar";
                else
                    updateUrl = "http://www.app-site.example";
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(updateUrl));
            startActivity(intent);
            finish();
        }
        else
            if (id == R.id.tvCancel) {
                finish();
            }
    }
}

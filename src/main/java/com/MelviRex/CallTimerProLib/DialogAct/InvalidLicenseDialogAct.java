/*
 * Shows a license-validation dialog whose message depends on the country code from
 * CallTimerProApp. Buy opens a web page: a fixed site for "mx" and, for other countries, a store
 * address built by CallUtils. Both buttons finish the activity, back is ignored, and onStart sends
 * an analytics event.
 */
package com.MelviRex.CallTimerProLib.DialogAct;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.CallTimerProApp;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.gary.NoTePases.R;

import java.util.Locale;

public class InvalidLicenseDialogAct extends Activity implements View.OnClickListener
{
    private String country;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_simple);

        // get resources
        Resources resources = getResources();

        // init ui
        TextView tv = (TextView) findViewById(R.id.tvDialogTitle);
        tv.setText(R.string.LicenseValidation);

        // init ui
        tv = (TextView) findViewById(R.id.tvDialogContent);

        CallTimerProApp app = (CallTimerProApp) getApplicationContext();
        // Read once here; onClick reuses the same value to choose the page to open.
        country = app.getCountryIso(false);

        // set message according to the country
        if (country.equals("mx"))
        {
            tv.setText(R.string.LicenseErrorMsgMx);
        }
        else
        {
            tv.setText(R.string.LicenseErrorMsgWorld);
        }

        tv = (TextView) findViewById(R.id.tvAccept);
        tv.setText(resources.getString(R.string.Buy));
        tv.setOnClickListener(this);

        tv = (TextView) findViewById(R.id.tvCancel);
        tv.setOnClickListener(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Sent from onStart, so it is sent again each time the activity is started.
        CallUtils.sendAnalyticsEvent("Licencia inválida", (Intent) null);
    }
    @Override
    public void onBackPressed()
    {
        // disable back button
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.tvAccept)
        {
            String webSite;
            if (country.contentEquals("mx"))
            {
                webSite = "http://www.vendor-site.example";
            }
            else
            {
                // The URL is built from two package names and the tag "invalid_license"; Locale.US
                // keeps the formatting the same on every device locale.
                webSite = String.format(Locale.US, CallUtils.buildStoreUrlTemplate("com.MelviRex.CallTimerPro", getPackageName(), "invalid_license"));
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(webSite));
            // ACTION_VIEW lets the system choose an app to open the page; the dialog then
            // finishes.
            startActivity(intent);
            finish();
        }
        else if (id == R.id.tvCancel)
        {
            finish();
        }
    }
}

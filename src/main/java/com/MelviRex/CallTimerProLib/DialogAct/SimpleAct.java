/*
 * Shows a one-button message dialog. The title and message come from intent extras; the message is
 * shown as HTML when "dialog_message_html" is true, and links in it are detected. The accept
 * button first sends the launching intent's action, if it has one, as a local broadcast, then
 * finishes. Back is ignored.
 */
package com.MelviRex.CallTimerProLib.DialogAct;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.gary.NoTePases.R;

public class SimpleAct extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_simple);

        // get intent
        final Intent intent = getIntent();
        String title = intent.getStringExtra("dialog_title");
        String message = intent.getStringExtra("dialog_message");

        // init ui
        TextView tv = (TextView) findViewById(R.id.tvDialogTitle);
        tv.setText(title);
        tv = (TextView) findViewById(R.id.tvDialogContent);
        // Set before setText, so web, email, phone and map addresses in the message become
        // clickable.
        tv.setAutoLinkMask(Linkify.ALL);
        boolean htmlMessage = intent.getBooleanExtra("dialog_message_html", false);
        if (htmlMessage)
        {
            tv.setText(Html.fromHtml(message));
        }
        else
        {
            tv.setText(message);
        }
        // With Cancel hidden and back ignored, the accept button is the only way to close the
        // dialog.
        findViewById(R.id.tvCancel).setVisibility(View.GONE);

        tv = (TextView) findViewById(R.id.tvAccept);
        tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // check if intent includes an action to send an broadcast after execute button
                String action = intent.getAction();
                // Only the action is sent on; the launching intent's extras are not copied to the
                // broadcast.
                if (action != null)
                {
                    Intent i = new Intent(action);
                    LocalBroadcastManager.getInstance(SimpleAct.this).sendBroadcast(i);
                }
                finish();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // disable back button
    }
}

/*
 * Offers a download of a full build of the app and a way to skip it. The download button hands a
 * request to the system DownloadManager, titled with the version passed in the "last_ver" extra,
 * and leaves this screen open. The later button starts a new task at either MainActivity or
 * InitConfigActivity, depending on stored setup state.
 */
package obvovio.calltimer.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.gary.NoTePases.R;

import obvovio.calltimer.CallScreeningChecker;

public class DownloadActivity extends AppCompatActivity {

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);

        // Version number shown in the download title
        final int lastVersion = getIntent().getIntExtra("last_ver", 371);

        // Download the full version, or continue without it
        Button downloadButton = findViewById(R.id.button_download);
        Button laterButton = findViewById(R.id.button_later);

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                Uri Download_Uri = Uri.parse("https://downloads.example/fullversion/app_free_full.apk");
                DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
                // Allows Wi-Fi or mobile data, lists the file in the Downloads app and keeps a
                // notification once it completes; the system tracks progress, not this activity.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                        .setTitle("Call Timer Full v" + lastVersion)
                        .setVisibleInDownloadsUi(true)
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                downloadManager.enqueue(request);
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // MainActivity is chosen only when the "sp_cfg_cpt" key exists, whatever its
                // value, and CallScreeningChecker.isReady also returns true; otherwise setup
                // starts over in InitConfigActivity.
                if (prefs.contains("sp_cfg_cpt") && CallScreeningChecker.isReady(DownloadActivity.this)) {
                    Intent intent = new Intent(DownloadActivity.this, MainActivity.class);
                    // Clearing the task removes this screen from the back stack, so pressing back
                    // on the next screen does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else {
                    Intent intent = new Intent(DownloadActivity.this, InitConfigActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }
}

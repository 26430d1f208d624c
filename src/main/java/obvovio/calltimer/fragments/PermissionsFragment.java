/*
 * Walks the user through two grants, READ_PHONE_STATE and usage access, with a status icon for
 * each and a single Next button. updateStatusIcons turns the current grants into step 0, 1 or 2.
 * The button acts on that step: it requests the phone permission, opens the usage access settings,
 * or calls the host activity's ActionCallback.onAllowed. The step is recomputed in onResume, so
 * coming back from a settings screen moves it forward. permissionRequested and permissionDenied
 * send a repeat request after a denial to the app details page.
 */
package obvovio.calltimer.fragments;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.listeners.ActionCallback;

public class PermissionsFragment extends Fragment {
    /**
     * The host activity is cast to ActionCallback in onCreate. A host that does not implement it
     * throws ClassCastException there.
     */
    private ActionCallback listener;
    private ImageView phoneStatusIcon;
    private ImageView usageStatusIcon;
    private Context context;
    /**
     * 0 means the phone permission is missing, 1 means the phone permission is granted but usage
     * access is missing, and 2 means both are granted. Only updateStatusIcons writes it.
     */
    private int step = 0;
    private boolean permissionRequested;
    private boolean permissionDenied;

    /**
     * When a rationale is due, the prompt is shown again. A recorded denial opens the app details
     * settings. Otherwise a first plain request is made and permissionRequested is set.
     */
    private void requestPhonePermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
            String[] permissions = {Manifest.permission.READ_PHONE_STATE};
            requestPermissions(permissions, 86);
        } else {
            if (permissionDenied) {
                // Request permission from app info page
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else {
                // Request permission normally
                String[] permissions = {Manifest.permission.READ_PHONE_STATE};
                requestPermissions(permissions, 86);
                permissionRequested = true;
            }
        }

    }

    private void openUsageAccessSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The class does not override onActivityResult. A grant made in that screen is picked up
        // when onResume calls updateStatusIcons.
        startActivityForResult(intent, 0);
    }

    private void updateStatusIcons() {
        boolean isPhonePermissionGranted = hasPhonePermission();

        // Step 1 is phone permission, step 2 is usage permission
        if (isPhonePermissionGranted && PermissionChecker.hasUsageAccess(context)) {
            phoneStatusIcon.setImageResource(R.drawable.ic_check);
            usageStatusIcon.setImageResource(R.drawable.ic_check);
            step = 2;
        } else if (hasPhonePermission()) {
            phoneStatusIcon.setImageResource(R.drawable.ic_check);
            usageStatusIcon.setImageResource(R.drawable.ic_close);
            step = 1;
        } else {
            step = 0;
            phoneStatusIcon.setImageResource(hasPhonePermission() ? R.drawable.ic_check : R.drawable.ic_close);
            usageStatusIcon.setImageResource(!PermissionChecker.hasUsageAccess(context) ? R.drawable.ic_close : R.drawable.ic_check);
        }
    }

    private boolean hasPhonePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public static PermissionsFragment newInstance() {
        Bundle bundle = new Bundle();
        PermissionsFragment fragment = new PermissionsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateStatusIcons();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions, container, false);

        Button nextButton = (Button) view.findViewById(R.id.button_next);

        // Phone state permission status
        phoneStatusIcon = (ImageView) view.findViewById(R.id.phone_permission_status);
        usageStatusIcon = (ImageView) view.findViewById(R.id.usage_permission_status);
        // The icons are set as soon as their views exist; onResume sets them again afterwards.
        updateStatusIcons();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (step == 0) {
                    // Request phone state permission
                    requestPhonePermission();
                } else if (step == 1) {
                    // Open settings
                    openUsageAccessSettings();
                } else {
                    // Done
                    listener.onAllowed();
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields come from the host activity and must be set before onCreateView's listeners
        // and the permission helpers use them.
        listener = (ActionCallback) getActivity();
        context = getActivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 86:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    updateStatusIcons();

                } else {
                    if (permissionRequested) {
                        permissionDenied = true;
                        updateStatusIcons();
                    }
                }
                break;
        }
    }
}

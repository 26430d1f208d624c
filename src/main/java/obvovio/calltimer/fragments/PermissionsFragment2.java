package obvovio.calltimer.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

import obvovio.calltimer.CallScreeningChecker;
import obvovio.calltimer.listeners.ActionCallback;

/**
 * The paid edition's setup page: default phone app, display over other apps, then contacts, one
 * per tap of next. The host activity must implement ActionCallback, which is told once all three
 * are held.
 */
public class PermissionsFragment2 extends Fragment {
    private ActionCallback listener;
    private Context context;
    private ImageView dialerStatusIcon;
    private ImageView overlayStatusIcon;
    private ImageView contactsStatusIcon;

    public static PermissionsFragment2 newInstance() {
        PermissionsFragment2 fragment = new PermissionsFragment2();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = (ActionCallback) getActivity();
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permissions2, container, false);
        dialerStatusIcon = (ImageView) view.findViewById(R.id.dialer_permission_status);
        overlayStatusIcon = (ImageView) view.findViewById(R.id.overlay_permission_status);
        contactsStatusIcon = (ImageView) view.findViewById(R.id.contacts_permission_status);
        updateStatusIcons();

        view.findViewById(R.id.button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CallScreeningChecker.isDefaultDialer(context)) {
                    Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                    intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.getPackageName());
                    startActivity(intent);
                } else if (!CallScreeningChecker.hasOverlayPermission(context)) {
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + context.getPackageName())));
                } else if (!CallScreeningChecker.hasContactsPermission(context)) {
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 86);
                } else {
                    listener.onAllowed();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the icons after returning from the system screens.
        updateStatusIcons();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        updateStatusIcons();
    }

    private void updateStatusIcons() {
        setStatus(dialerStatusIcon, CallScreeningChecker.isDefaultDialer(context));
        setStatus(overlayStatusIcon, CallScreeningChecker.hasOverlayPermission(context));
        setStatus(contactsStatusIcon, CallScreeningChecker.hasContactsPermission(context));
    }

    private void setStatus(ImageView icon, boolean granted) {
        icon.setImageResource(granted ? R.drawable.ic_check : R.drawable.ic_close);
    }
}

/*
 * Shows the list of free numbers from FreeNumbersAdapter and controls access to the screens for
 * adding numbers and for alerts. The add button checks call screening and call permissions. When
 * either is missing, it shows a dialog whose OK button runs requestCallLogPermission.
 * onRequestPermissionsResult then opens FreeNumbersActivity once every permission is granted and
 * screening is enabled. permissionRequested and permissionDenied carry state from one request to
 * its result, so a later attempt can go to the app's system settings page instead of the runtime
 * prompt. An adapter observer keeps the empty-list text in step with item inserts and removals.
 */
package obvovio.calltimer.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gary.NoTePases.R;

import obvovio.calltimer.AdFreeChecker;
import obvovio.calltimer.CallScreeningChecker;
import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.activities.FreeNumAlertsActivity;
import obvovio.calltimer.activities.FreeNumbersActivity;
import obvovio.calltimer.adapters.FreeNumbersAdapter;

public class FreeNumbersFragment extends Fragment {
    /**
     * Registered on the adapter in onCreateView. Only its insert and remove callbacks refresh the
     * empty view, so other adapter change notifications leave the empty text as it was.
     */
    private RecyclerView.AdapterDataObserver adapterObserver;

    /**
     * Assigned from getActivity() in onCreateView, before any listener that reads it can fire.
     */
    private Context context;

    private TextView noContactsView;

    private FreeNumbersAdapter adapter;

    /**
     * Set only by the plain runtime request path. onRequestPermissionsResult uses it to tell a
     * denial of that request from a denial after the rationale path.
     */
    private boolean permissionRequested;
    /**
     * Once true, the next request with no rationale to show opens the app details settings page
     * instead of prompting.
     */
    private boolean permissionDenied;

    /**
     * If Android reports that a rationale should be shown for either permission, the prompt is
     * raised again with PermissionChecker's permission list. Otherwise, a recorded denial leads to
     * the settings page and a first attempt uses the plain request. Both request paths use code
     * 86, which onRequestPermissionsResult matches.
     */
    private void requestCallLogPermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CALL_LOG) || shouldShowRequestPermissionRationale(Manifest.permission.PROCESS_OUTGOING_CALLS)) {
            String[] permissions = PermissionChecker.getCallPermissions();
            requestPermissions(permissions, 86);
        } else {
            // No rationale after a recorded denial usually means the system will not show the
            // prompt again, so the app details screen is where the user can grant the permissions.
            if (permissionDenied) {
                // Request permission from app info page
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The package URI tells the settings screen which app's details page to open.
                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            } else {
                // Request permission normally
                String[] permissions = {Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS};
                requestPermissions(permissions, 86);
                permissionRequested = true;
            }
        }
    }

    /**
     * The text is visible when the adapter has no items. Otherwise it is set to INVISIBLE, which
     * hides it but keeps its layout space.
     */
    private void updateEmptyView() {
        if (isListEmpty()) {
            noContactsView.setVisibility(View.VISIBLE);
        } else {
            noContactsView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isListEmpty() {
        return adapter.getItemCount() == 0;
    }

    /**
     * Attaches an empty arguments bundle; nothing in this class reads it.
     */
    public static FreeNumbersFragment newInstance() {
        Bundle bundle = new Bundle();
        FreeNumbersFragment fragment = new FreeNumbersFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void openFreeNumbers() {
        Intent intent = new Intent(context, FreeNumbersActivity.class);
        context.startActivity(intent);
    }

    private void openFreeNumAlerts() {
        Intent intent = new Intent(context, FreeNumAlertsActivity.class);
        context.startActivity(intent);
    }

    /**
     * The dialog is cancelable. OK starts the permission flow, while Cancel or a tap outside only
     * closes it.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.free_num_permission_dialog_title));
        builder.setMessage(R.string.free_num_permission_dialog_message);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestCallLogPermission();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_free_num, container, false);

        // The menu is inflated onto the layout's own toolbar. The alerts item opens
        // FreeNumAlertsActivity only when AdFreeChecker.isAdFree() returns true, but the click is
        // reported as handled either way.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_free_numbers_alert);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_free_numbers_alerts) {
                    if (AdFreeChecker.isAdFree()) {
                        openFreeNumAlerts();
                    }
                    return true;
                }
                return false;
            }
        });

        context = getActivity();

        Button addButton = (Button) view.findViewById(R.id.add_free_num_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call screening and call permissions must both be in place. If either is missing,
                // the tap goes through the dialog instead of opening the add screen.
                if (!CallScreeningChecker.isEnabled(context) || !PermissionChecker.hasCallPermissions(context)) {
                    showPermissionDialog();
                } else {
                    openFreeNumbers();
                }

            }
        });

        // Add empty view
        noContactsView = (TextView) view.findViewById(R.id.free_numbers_no_contacts);

        // Register observer
        adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateEmptyView();
            }
        };

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Set a LinearLayoutManager with default vertical orientation
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new FreeNumbersAdapter(context);
        // The observer is registered before setAdapter and before the first updateEmptyView. As a
        // result, both the initial state and later insert or remove changes set the empty text.
        adapter.registerAdapterDataObserver(adapterObserver);

        recyclerView.setAdapter(adapter);

        updateEmptyView();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_free_numbers_alerts) {
            openFreeNumAlerts();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_free_numbers_alert, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 86:
                if (allGranted(grantResults)) {
                    if (CallScreeningChecker.isEnabled(context)) {
                        openFreeNumbers();
                    }
                } else {
                    if (permissionRequested) {
                        permissionDenied = true;
                    }
                }
                break;
        }
    }

    /**
     * An empty results array counts as not granted; Android delivers one when a request is
     * interrupted. For example, {GRANTED, DENIED} returns false at the second entry.
     */
    private boolean allGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}

/*
 * Guides the user through granting fine location and then usage access, showing a check or a cross
 * icon for each. refreshPermissionStatus runs on every resume and sets permissionLevel to 0
 * without location, 1 with location but no usage access, and 2 with both. The configure button
 * acts on that level: at 0 it requests location or opens app settings, at 1 it opens the system
 * usage access screen, and at 2 it finishes with RESULT_OK. onRequestPermissionsResult refreshes
 * on a grant. After a denial that can no longer be asked, it opens app settings once and records
 * that in permanentlyDenied.
 */
package com.MelviRex.CallTimerProLib;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import obvovio.calltimer.PermissionChecker;
import com.gary.NoTePases.R;

public class WizardPermissionsActivity extends AppCompatActivity {

    private ImageView locationStatusIcon;
    private ImageView usageStatusIcon;
    /**
     * Set once a location denial is seen as permanent; after that, the configure button opens app
     * settings instead of requesting again.
     */
    private boolean permanentlyDenied;
    /**
     * Set only when the request comes from the branch without a rationale, so only those requests
     * are checked for a permanent denial.
     */
    private boolean locationRequested;
    private Button closeButton;
    private Button configureButton;

    /** Nivel de permisos: 0-Ninguno, 1-Localizacion, 2-Localizacion y acceso de uso */
    private int permissionLevel = 0;

    /**
     * Final with a constant initializer, so it can serve as the case label in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 86;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_permissions);

        // Obtener controles del layout
        closeButton = (Button) findViewById(R.id.close_button);
        configureButton = (Button) findViewById(R.id.configure_button);
        locationStatusIcon = (ImageView) findViewById(R.id.location_permission_status);
        usageStatusIcon = (ImageView) findViewById(R.id.usage_permission_status);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
                Intent resultIntent = new Intent();
                // Reports success only when both permissions are granted; otherwise the caller
                // gets RESULT_CANCELED.
                setResult(permissionLevel == 2 ? RESULT_OK : RESULT_CANCELED, resultIntent);
                finish();
            }
        });
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {

                // Level 0 is reached only on M and later, since below M location counts as
                // granted.
                if (permissionLevel == 0) {
                    // Comprobar si hay que usar el método nuevo
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // Verificar si se debe mostrar una explicación.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                            // No explicar, simplemente solicitar el permiso.
                            requestPermissions(
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    permissionRequestCode
                            );
                        } else {

                            // Comprobar si el usuario marcó el "no preguntar más"
                            if (permanentlyDenied) {

                                // Ir a ajustes del dispositivo, permitir acceso.
                                Intent intent = new Intent();
                                // Once the system stops showing the prompt, the app details
                                // settings page is the only place the user can grant location.
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts(
                                        "package", getPackageName(), null)
                                );
                                startActivity(intent);
                            } else {

                                // Preguntar por el permiso
                                requestPermissions(
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        permissionRequestCode
                                );
                                locationRequested = true;
                            }
                        }
                    }
                } else if (permissionLevel == 1) {
                    Intent intent = new Intent();
                    // Opens the usage access screen of the system settings app by explicit class
                    // name; the new state is read again in onResume when the user comes back.
                    intent.setComponent(new ComponentName("com.android.settings",
                            "com.android.settings.Settings$UsageAccessSettingsActivity")
                    );
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivityForResult(intent, 0);
                } else {
                    Intent resultIntent = new Intent();
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPermissionStatus();
    }

    /**
     * Comprobar los valores de los permisos y actualizar las etiquetas.
     */
    private void refreshPermissionStatus() {
        // Comprobar si el usuario ha concedido el permiso de uso
        if (PermissionChecker.hasUsageAccess(this)) {
            usageStatusIcon.setImageResource(R.drawable.ic_check);
            // Usage access alone sets 2 here, but the location check below can lower it: missing
            // location always ends at 0, while granted location keeps 2 or leaves 1.
            permissionLevel = 2;
        } else {
            usageStatusIcon.setImageResource(R.drawable.ic_close);
            permissionLevel = 1;
        }

        // Comprobar si el usuario ha concedido el permiso de localización
        boolean fineIsGranted = true;
        // Runtime location permission exists only from M on, so older versions treat it as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                fineIsGranted = true;
            } else {
                fineIsGranted = false;
            }
        }
        if (fineIsGranted) {
            locationStatusIcon.setImageResource(R.drawable.ic_check);
            if (permissionLevel != 2) {
                permissionLevel = 1;
            }
        } else {
            locationStatusIcon.setImageResource(R.drawable.ic_close);
            permissionLevel = 0;
        }
    }

    @Override
    @RequiresApi
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        switch (requestCode) {
            case permissionRequestCode: {
                // An empty grantResults, as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {// Permiso concedido

                    // Comprobar los permisos de nuevo
                    refreshPermissionStatus();
                } else {// Permiso denegado
                    // Comprobar si es temporal o permanente
                    if (locationRequested) {
                        // Right after a denial with the do-not-ask-again option, the rationale
                        // check returns false; after a plain first denial it returns true and
                        // nothing more happens. Settings open only on the first permanent denial.
                        if (!shouldShowRequestPermissionRationale(
                                Manifest.permission.ACCESS_FINE_LOCATION)) {

                            // Permiso denegado permanentemente.
                            if (!permanentlyDenied) {
                                // Llevar a ajustes
                                Intent intent = new Intent();
                                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts(
                                        "package", getPackageName(), null)
                                );
                                startActivity(intent);
                            }
                            permanentlyDenied = true;
                        }
                    }
                }
                return;
            }
        }
    }
}

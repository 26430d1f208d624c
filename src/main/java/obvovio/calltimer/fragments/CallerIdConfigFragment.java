package obvovio.calltimer.fragments;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

import obvovio.calltimer.Numbering.NumberingFactory;
import obvovio.calltimer.PermissionChecker;
import obvovio.calltimer.activities.ToolCallerIdActivity;

/**
 * The caller-ID setup, one step at a time: the phone-state permission, then the user's own area
 * code ("sp_tl_cl_id_cd") where the numbering is area-code based, then call screening. After each
 * step the host shows the fragment for its new mode.
 */
public class CallerIdConfigFragment extends Fragment {

    public static CallerIdConfigFragment newInstance() {
        return new CallerIdConfigFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_caller_id_config, container, false);
        final Context context = getActivity();
        final SharedPreferences prefs = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        NumberingFactory.BaseNumbering numbering = NumberingFactory.createNumbering(context);
        TextView text = (TextView) view.findViewById(R.id.caller_id_config_text);
        final EditText areaCode = (EditText) view.findViewById(R.id.caller_id_area_code);
        Button button = (Button) view.findViewById(R.id.caller_id_config_button);

        if (!PermissionChecker.hasPhoneStatePermission(context)) {
            text.setText(R.string.caller_id_permission_text);
            areaCode.setVisibility(View.GONE);
            button.setText(R.string.caller_id_allow);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 86);
                }
            });
        } else if (numbering.isEnabled() && numbering.isAreaCodeBased() && prefs.getInt("sp_tl_cl_id_cd", -1) == -1) {
            text.setText(R.string.caller_id_area_code_text);
            areaCode.setHint(numbering.getExampleResId());
            button.setText(R.string.caller_id_save);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = areaCode.getText().toString();
                    if (!TextUtils.isEmpty(code)) {
                        prefs.edit().putInt("sp_tl_cl_id_cd", Integer.parseInt(code)).apply();
                        showNextStep();
                    }
                }
            });
        } else {
            text.setText(R.string.caller_id_screening_text);
            areaCode.setVisibility(View.GONE);
            button.setText(R.string.caller_id_allow);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        intent = context.getSystemService(RoleManager.class).createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
                    } else {
                        intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
                        intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, context.getPackageName());
                    }
                    startActivityForResult(intent, 87);
                }
            });
        }
        return view;
    }

    private void showNextStep() {
        ((ToolCallerIdActivity) getActivity()).showFragment();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        showNextStep();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        showNextStep();
    }
}

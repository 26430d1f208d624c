package obvovio.calltimer.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

import obvovio.calltimer.activities.FloatIntroActivity;
import obvovio.calltimer.activities.FloatMainActivity;
import obvovio.calltimer.activities.ToolCallerIdActivity;
import obvovio.calltimer.activities.ToolCoverageActivity;
import obvovio.calltimer.activities.ToolHangUpActivity;
import obvovio.calltimer.activities.ToolNotificationActivity;

/**
 * The tools tab: each row opens its tool. The float indicator opens its intro until the intro has
 * been finished once ("sp_fifirst" false), then its main screen.
 */
public class ToolsFragment extends Fragment {

    public static ToolsFragment newInstance() {
        return new ToolsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tools, container, false);
        open(view, R.id.tool_caller_id, ToolCallerIdActivity.class);
        open(view, R.id.tool_coverage, ToolCoverageActivity.class);
        open(view, R.id.tool_hang_up, ToolHangUpActivity.class);
        open(view, R.id.tool_notification, ToolNotificationActivity.class);
        view.findViewById(R.id.tool_float).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean firstTime = getActivity().getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE)
                        .getBoolean("sp_fifirst", true);
                startActivity(new Intent(getActivity(), firstTime ? FloatIntroActivity.class : FloatMainActivity.class));
            }
        });
        return view;
    }

    private void open(View view, int rowId, final Class<?> screen) {
        view.findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), screen));
            }
        });
    }
}

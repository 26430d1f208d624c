package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

/**
 * A page of the plan configuration ({@link ActPlanConfig}): setting rows (a title and the current
 * value) in the engine's preferences. The dialogs a row opens answer the activity, which hands the
 * answer to the page.
 */
abstract class PlanPage extends Fragment {
    SharedPreferences prefs;
    ActPlanConfig activity;
    private LinearLayout rows;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (getActivity() instanceof ActPlanConfig) activity = (ActPlanConfig) getActivity();
    }

    int getLayout() {
        return R.layout.frag_plan_page;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        rows = (LinearLayout) view.findViewById(R.id.llPage);
        addRows();
        updateViews();
        return view;
    }

    abstract void addRows();

    /** Shows the stored values in the rows. */
    abstract void updateViews();

    /** Adds a row; its second line shows the value. */
    final TextView addRow(int title, View.OnClickListener onClick) {
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.row_complex_light_divider_no, rows, false);
        ((TextView) row.findViewById(R.id.tvText1)).setText(title);
        row.setOnClickListener(onClick);
        rows.addView(row);
        return (TextView) row.findViewById(R.id.tvText2);
    }

    /** The value typed in an input dialog, or -1 when it is empty. */
    static int parse(String text) {
        return text.length() > 0 ? Integer.parseInt(text) : -1;
    }
}

package obvovio.calltimer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

import obvovio.calltimer.Numbering.NumberingFactory;

/**
 * Caller ID is set up: tells whether the user's country has a numbering and its number data.
 */
public class CallerIdMainFragment extends Fragment {

    public static CallerIdMainFragment newInstance() {
        return new CallerIdMainFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_caller_id_main, container, false);
        NumberingFactory.BaseNumbering numbering = NumberingFactory.createNumbering(getActivity());
        if (!numbering.isEnabled()) {
            view.setText(R.string.caller_id_no_country);
        } else if (numbering.isInDatabase()) {
            view.setText(R.string.caller_id_active);
        } else {
            view.setText(R.string.caller_id_no_data);
        }
        return view;
    }
}

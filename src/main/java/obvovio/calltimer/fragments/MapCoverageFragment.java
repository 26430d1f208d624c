package obvovio.calltimer.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gary.NoTePases.R;

import java.util.Locale;

/**
 * The coverage page for a country, given by its ISO code ("" when unknown).
 */
public class MapCoverageFragment extends Fragment {

    public static MapCoverageFragment newInstance(String iso) {
        Bundle args = new Bundle();
        args.putString("iso", iso);
        MapCoverageFragment fragment = new MapCoverageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = (TextView) inflater.inflate(R.layout.fragment_map_coverage, container, false);
        String iso = getArguments().getString("iso");
        if (TextUtils.isEmpty(iso)) {
            view.setText(R.string.coverage_no_country);
        } else {
            view.setText(getString(R.string.coverage_country, new Locale("", iso).getDisplayCountry()));
        }
        return view;
    }
}

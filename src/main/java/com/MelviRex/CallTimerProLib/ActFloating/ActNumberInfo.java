package com.MelviRex.CallTimerProLib.ActFloating;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gary.NoTePases.R;

public class ActNumberInfo extends FloatingActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_number_info);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Below API 14 the window is centred horizontally. From API 14 on it sits at the top
        // right.
        if (Build.VERSION.SDK_INT < 14) {
           window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            } else {
           window.setGravity(Gravity.TOP | Gravity.RIGHT);
        }

        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(
                R.id.llNumberInfo).getLayoutParams();
		params.setMargins(0, getResources().getDimensionPixelSize(R.dimen.act_number_info_padding_top), 0, 0);

		Intent intent = getIntent();
		String[] numberInfo = intent.getStringArrayExtra("e_ni");

		if (numberInfo != null) {

			// Index 0 holds the category: "1" means Domestic, anything else means Mobile. A
			// non-numeric value throws NumberFormatException. Index 3 is shown before the
			// category.
			String category = getString(Integer.parseInt(numberInfo[0]) == 1 ? R.string.Domestic
					: R.string.Mobile);
			String phoneNumberContactTypeLocation = numberInfo[3] + "/" + category;
			((TextView) findViewById(R.id.tv1)).setText(phoneNumberContactTypeLocation);

			TextView tvSres = ((TextView) findViewById(R.id.tv2));
			final String place = numberInfo[1];
			final String contactName = numberInfo[2];
			// The line is hidden only when both values are empty. If just one is empty the
			// separator still shows, so an empty name gives ", Lima".
			if (TextUtils.isEmpty(place) && TextUtils.isEmpty(contactName)) {
				tvSres.setVisibility(View.GONE);
			} else {
				tvSres.setText(String.format("%s, %s", numberInfo[2], numberInfo[1]));
			}
		}

		// Dismiss automatically after five seconds
		if (intent.getIntExtra("e_d", 2) == 2) {
			new Handler().postDelayed(new DismissRunnable(this), 5000);
		}
	}
}

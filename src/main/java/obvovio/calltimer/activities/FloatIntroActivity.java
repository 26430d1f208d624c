/*
 * Two-page introduction for the floating indicator that also lets the user choose which apps it
 * covers. A ViewPager shows the intro layouts while a background task lists launchable apps,
 * pre-checks those in DefaultApps.DEFAULT_CHECKED_APPS and fills the RecyclerView. Pressing the
 * button on the last page stores the checked packages under "sp_fialist", marks the intro as seen
 * by setting "sp_fifirst" to false, and opens FloatMainActivity.
 */
package obvovio.calltimer.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import obvovio.calltimer.DefaultApps;
import obvovio.calltimer.adapters.AppToggleAdapter;
import obvovio.calltimer.models.AppItem;

public class FloatIntroActivity extends AppCompatActivity {

	private Button nextButton;

	private ViewPager indicatorPager;

	private PackageManager packageManager;

	/**
	 * Created empty in the loader and handed to AppToggleAdapter; saveSelectedApps does not read
	 * it but takes the checked flag from each AppItem.
	 */
	private HashSet<String> checkedPackages;

	private AppToggleAdapter appAdapter;

	private RecyclerView appRecyclerView;

	private IntroPagerAdapter pagerAdapter;

	private int[] introLayouts;

	/**
	 * Stays null until the loader's onPostExecute assigns its list on the main thread.
	 */
	private ArrayList<AppItem> apps;
	
	private HashSet<String> defaultCheckedPackages;

	private void saveSelectedApps() {
		// Save checked apps
		HashSet<String> selectedPackages = new HashSet<String>();
		// If Done is pressed before the apps finish loading, an empty set is stored, and
		// FloatMainActivity treats an empty stored set as no saved selection.
		if (apps == null) {
			apps = new ArrayList<AppItem>();
		}
		for (AppItem app : apps) {
			if (app.isChecked()) {
				// Check if Package is in the checked package list
				selectedPackages.add(app.getPackageName());
			}
		}
		SharedPreferences storage = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = storage.edit();
		// FloatMainActivity's loader reads this same key to restore the checked apps.
		editor.putStringSet("sp_fialist", selectedPackages);
		editor.apply();
	}

	private void finishIntro() {
		SharedPreferences prefs = getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
		// Marks the intro as seen. FloatMainActivity is then started and this activity finished,
		// so pressing back there does not return to the intro.
		prefs.edit().putBoolean("sp_fifirst", false).apply();
		startActivity(new Intent(this, FloatMainActivity.class));
		this.finish();
	}

	@Override
	public void onBackPressed() {
		// Back on the second page returns to the first page instead of leaving; only on the first
		// page does it close the activity.
		if (indicatorPager.getCurrentItem() == 0) {
			super.onBackPressed();
		} else {
			indicatorPager.setCurrentItem(0);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_float_intro);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		final LinearLayout progressBar = findViewById(R.id.app_selection_progressbar);

		indicatorPager = findViewById(R.id.intro_indicators_view_pager);

		nextButton = findViewById(R.id.intro_indicators_next_button);

		appRecyclerView = findViewById(R.id.intro_recycler_view);

		pagerAdapter = new IntroPagerAdapter();

		introLayouts = new int[] {R.layout.intro_indicators_1, R.layout.intro_indicators_2};

		indicatorPager.setAdapter(pagerAdapter);

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (indicatorPager.getCurrentItem() == 0) {
					// Switch to second intro page
					indicatorPager.setCurrentItem(1);
				} else {

					// Saving runs before finishIntro so the selection is stored before
					// FloatMainActivity's loader reads "sp_fialist".
					saveSelectedApps();

					finishIntro();
				}
			}
		});

		indicatorPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
				// With two layouts, position 1 is the last page and shows the done label, while
				// position 0 shows next.
				if (pos == introLayouts.length - 1) {
					nextButton.setText(getString(R.string.done));
				} else {
					nextButton.setText(getString(R.string.next));
				}
			}

			@Override
			public void onPageScrollStateChanged(int pos) {
			}
		});

		// Load Apps
		new AppLoadTask().execute(progressBar);

	}

	private class IntroPagerAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater layoutInflater = (LayoutInflater) FloatIntroActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View view = layoutInflater.inflate(introLayouts[position], container, false);
			container.addView(view);

			return view;
		}

		@Override
		public int getCount() {
			return introLayouts.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// destroying view
			View view = (View) object;
			container.removeView(view);
		}
	}

	private class AppLoadTask extends AsyncTask<LinearLayout, Void, Void> {

		private LinearLayout progressView;

		private ArrayList<AppItem> loadedApps;

		@Override
		protected Void doInBackground(LinearLayout... params) {
			progressView = params[0];

			// The field is assigned here, before the loop, because isNonLaunchable depends on it.
			packageManager = getPackageManager();

			// Get all Apps
			List<ApplicationInfo> systemApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

			// Apps checked by default
			defaultCheckedPackages = new HashSet<String>(DefaultApps.DEFAULT_CHECKED_APPS);
			loadedApps = new ArrayList<AppItem>();

			checkedPackages = new HashSet<String>();

			for (ApplicationInfo ai : systemApps) {
				// Packages that have no launch intent are left out of the list.
				if (isNonLaunchable(ai)) {
					continue;
				}

				AppItem app = new AppItem();
				app.setAppName(ai.loadLabel(packageManager).toString());
				app.setPackageName(ai.packageName);
				app.setIcon(ai.loadIcon(packageManager));

				app.setChecked(defaultCheckedPackages.contains(app.getPackageName()));

				loadedApps.add(app);
			}

			// Sort checked apps first, then by name
			Collections.sort(loadedApps, new Comparator<AppItem>() {
				@Override
				public int compare(AppItem lhs, AppItem rhs) {
					if(lhs.isChecked() == rhs.isChecked()) {
						return lhs.getAppName().compareTo(rhs.getAppName());
					} else {
						return lhs.isChecked() ? -1 : 1;
					}
				}
			});

			// The adapter is built on the background thread but attached to the RecyclerView only
			// in onPostExecute on the main thread.
			appAdapter = new AppToggleAdapter(FloatIntroActivity.this, loadedApps, checkedPackages);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Hide loader
			progressView.setVisibility(View.GONE);

			apps = loadedApps;

			appRecyclerView.setAdapter(appAdapter);
			appRecyclerView.setLayoutManager(new LinearLayoutManager(FloatIntroActivity.this));
		}

	}

	private boolean isNonLaunchable(ApplicationInfo info) {
		return packageManager.getLaunchIntentForPackage(info.packageName) == null;
	}

}

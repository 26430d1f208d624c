/*
 * Shows the plan limits of one usage category, with the category, title and action-bar icon read
 * from the launching intent. onCreate opens the database and binds a WizardLimitsAdapter to the
 * list, then loadLimits hands a LoadLimitsTask to BackgroundExecutor. The onChanged and onReload
 * callbacks set resultChanged and reload the list. Back, or the Up button, reports RESULT_OK only
 * if that flag was set. The flag is kept across recreation through the saved instance state.
 */
package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.MelviRex.CallTimerProLib.Utils.ViewHelper;
import com.MelviRex.CallTimerProLib.Wizard.RefreshLimitsTask;
import com.MelviRex.CallTimerProLib.Wizard.WizardLimitsAdapter;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.listeners.OnActionListener;
import com.MelviRex.CallTimerProLib.listeners.OnChangedListener;
import com.MelviRex.CallTimerProLib.listeners.OnReloadListener;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;
import com.MelviRex.concurrent.BackgroundExecutor;

public class ActPlanLimits extends androidx.appcompat.app.AppCompatActivity implements OnActionListener,
		OnChangedListener, OnReloadListener {

	UsageType category;
	CallLogDatabase database;
	WizardLimitsAdapter limitsAdapter;

	/**
	 * Read by onBackPressed to choose the result code, and saved under "result_changed" so a
	 * recreated activity still reports earlier changes.
	 */
	private boolean resultChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before anything else so that changes made before a rotation are not lost.
		if (savedInstanceState != null)
			resultChanged = savedInstanceState.getBoolean("result_changed", false);
		setContentView(R.layout.listview_linearlayout);

		Intent intent = getIntent();
		final int categoryTag = intent.getIntExtra("rule_categoria",
				UsageType.CALL.ordinal());

		// The extra is used as an index into UsageType.values(), so an out-of-range value
		// throws. A missing extra defaults to CALL.
		category = UsageType.values()[categoryTag];

		final int title = intent.getIntExtra("k_a_title", R.string.Calls);

		final int icon = intent.getIntExtra("k_a_icon",
				R.drawable.ic_ab_config_calls);

		// Establecer el título de la Activity
		setTitle(title);

		// Insertar el botón de 'Up' en la action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(icon);

		// If the database cannot be opened the activity finishes and returns at once, so no
		// adapter or list is set up.
		try {
			database = CallLogDatabase.getInstance(this);
		} catch (DatabaseException e) {
			finish();
			return;
		}
		// Starts with no cursor, so the list stays empty until the task started by loadLimits
		// runs.
		limitsAdapter = new WizardLimitsAdapter(this, this, null);
		ListView listview = (ListView) findViewById(android.R.id.list);
		listview.setDivider(null);
		listview.setDividerHeight(0);
		ViewHelper.loadAd(this, R.id.llListView);
		listview.setAdapter(limitsAdapter);
		loadLimits();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The cursor is detached and the database closed only when the activity is really ending;
		// an ordinary pause keeps both open.
		if (this.isFinishing()) {
			limitsAdapter.changeCursor(null);
			if (database != null && database.isOpen())
				database.close();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("result_changed", resultChanged);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			onBackPressed();
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
	}

	@Override
	public void onBackPressed() {
		// RESULT_OK means at least one onChanged or onReload happened during this screen's life.
		setResult(resultChanged ? RESULT_OK : RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * Actualiza la lista de reglas
	 */
	final void loadLimits() {
		// Loading runs through BackgroundExecutor rather than directly in the caller.
		BackgroundExecutor.getInstance().execute(new LoadLimitsTask(this));
	}

	@Override
	public void onActionSelected(final int action) {
		// Other actions are ignored; setting a limit posts a RefreshLimitsTask to the UI thread.
		if (action == R.id.action_set_limit) {
			runOnUiThread(new RefreshLimitsTask(this));
		}
	}

	@Override
	public void onReload() {
		// onReload and onChanged behave the same: they mark the result as changed and reload.
		resultChanged = true;
		loadLimits();
	}

	@Override
	public void onChanged() {
		resultChanged = true;
		loadLimits();
	}
}

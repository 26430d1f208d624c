/*
 * The activity edits one group's list of free apps. It opens the call log database and shows one
 * merged list with two sections: a "free apps" section built from the group's rows in grupo_valor,
 * and an "all apps" section that a background task loads while a progress dialog shows.
 * addGroupValue inserts a row and swaps in a fresh cursor. rulesChanged records any edit, survives
 * recreation through the saved state, and goes back to the caller on back, which also shows an
 * interstitial when it is set.
 */
package com.MelviRex.CallTimerProLib.PlanConfig;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.MelviRex.CallTimerProLib.Utils.AdLoader;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

public class ActFreeAppsGroup extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Set by addGroupValue and markRulesChanged and never cleared here; onCreate restores it from
	 * the "egvc" key.
	 */
	boolean rulesChanged;
	/**
	 * Taken from the "egpoid" extra, and 0 if the extra is absent; queryGroupValues filters on it.
	 */
	long groupId;

	private AdLoader.AdHandle interstitial;

	CallLogDatabase appDatabase;
	CursorAdapter freeAppsAdapter;
	AllAppsAdapter allAppsAdapter;

	/**
	 * Inserts a value into this group and refreshes the free apps list.
	 */
	static void addGroupValue(ActFreeAppsGroup group, String value, String data) {
		// The insert uses its own connection, separate from appDatabase, and the finally block
		// closes it whether or not the insert throws.
		CallLogDatabase db = null;
		try {
			db = CallLogDatabase.open(group);
			ContentValues values = new ContentValues();
			values.put("gval_grupo_id", Long.valueOf(group.groupId));
			values.put("gval_valor", value);
			values.put("gval_data_1", data);
			db.insert("grupo_valor", values);
			// queryGroupValues reads through appDatabase, so this needs the connection that
			// onCreate opened; CursorAdapter.changeCursor closes the cursor it replaces.
			group.freeAppsAdapter.changeCursor(group.queryGroupValues());
			group.rulesChanged = true;
		} catch (DatabaseException e) {
			// On failure the error is only logged, so the list and rulesChanged stay as they were.
			AppHelper.init(group);
			AppHelper.logException(e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Sets the flag and returns true unconditionally.
	 */
	static boolean markRulesChanged(ActFreeAppsGroup group) {
		group.rulesChanged = true;
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			appDatabase = CallLogDatabase.open(this);
		} catch (DatabaseException e) {
			AppHelper.init(this);
			AppHelper.logException(e);
			// The activity ends here, before any adapter exists, so releaseResources finds every
			// field null.
			finish();
			return;
		}

		setContentView(R.layout.listview_linearlayout);

		if (savedInstanceState != null) {
			rulesChanged = savedInstanceState.getBoolean("egvc");

		}
		Intent mIntent = getIntent();
		groupId = mIntent.getLongExtra("egpoid", 0);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView listView = (ListView) findViewById(android.R.id.list);

		listView.setDivider(null);
		listView.setDividerHeight(0);

		String FreeAppsTitle = getString(R.string.FreeApps);
		ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.PleaseWait), true);

		// Create the ArrayAdapter that will return a header View for each section
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.textview_header, R.id.tvHeader);

		com.lists.adapters.MergeAdapter mergeAdapter = new com.lists.adapters.MergeAdapter(arrayAdapter);

		freeAppsAdapter = new FreeAppsAdapter(this, this);

		allAppsAdapter = new AllAppsAdapter(this);

		mergeAdapter.addSection(FreeAppsTitle, freeAppsAdapter);
		mergeAdapter.addSection(getString(R.string.AllApps), allAppsAdapter);

		// The all-apps load runs on the executor and is given the progress dialog; the merged
		// adapter is attached right after the task is queued.
		BackgroundExecutor.getInstance().execute(new LoadAppsCallback(this, progressDialog));

		listView.setAdapter(mergeAdapter);

		CallUtils.showBanner(this, R.id.llListView, R.string.BannerAppsGroup);

		this.interstitial = AdLoader.loadInterstitial(this, R.string.InterstitalShowFreeAppsGroup);

	}

	@Override
	public void onStart() {
		super.onStart();
		CallUtils.sendAnalyticsEvent("Configuración grupo apps gratis", null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Here cursors and the database are released only when the activity is finishing, since a
		// plain pause may be followed by a resume; otherwise onDestroy releases them. Adapters let
		// go of their data before the database closes.
		if (isFinishing()) {
			releaseResources();
		}
	}

	@Override
	protected void onDestroy() {
		// When finishing, onPause has already released everything.
		if (!isFinishing()) {
			releaseResources();
		}
		super.onDestroy();
	}

	private void releaseResources() {
		if (freeAppsAdapter != null) {
			freeAppsAdapter.changeCursor(null);
		}
		if (allAppsAdapter != null) {
			allAppsAdapter.setData(null);
		}

		if (appDatabase != null) {
			appDatabase.close();
		}
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		returnIntent.putExtra("a_pln_rls_changed", rulesChanged);
		setResult(RESULT_OK, returnIntent);
		

		super.onBackPressed();

		// The interstitial shows only after at least one change.
		if (this.rulesChanged) {
			this.interstitial.show();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// State
		outState.putBoolean("egvc", this.rulesChanged);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean superValue;
		switch (item.getItemId()) {
		case android.R.id.home:
			this.onBackPressed();
			superValue = true;
			break;
		default:
			superValue = super.onOptionsItemSelected(item);
			break;
		}

		return superValue;
	}

	final Cursor queryGroupValues() {
		String[] selectionArgs = { String.valueOf(groupId) };
		// CursorAdapter needs an _id column, so the group id is aliased to it, and every row
		// therefore carries the same _id; rows come back ordered by gval_data_1.
		String[] columns = { "gval_grupo_id as _id", "gval_valor", "gval_data_1" };
		return appDatabase.query("grupo_valor", columns, "gval_grupo_id=?", selectionArgs, null, "gval_data_1 asc",
				null);
	}
}

/*
 * Wizard screen that lists every rule flagged rule_mostrar_consumo=1 through a
 * WizardLimitsAdapter, with a one-button footer below the list. loadLimits queries the rule table
 * directly on the calling thread and swaps the adapter's cursor. onReload and the set-limit action
 * both lead to a refresh. Any click finishes the screen, but only tvAccept sets RESULT_OK. When
 * finishing, onPause detaches the cursor and closes the database.
 */
package com.MelviRex.CallTimerProLib.Wizard;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cursoradapter.widget.CursorAdapter;

import com.gary.NoTePases.R;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.listeners.OnActionListener;
import com.MelviRex.CallTimerProLib.listeners.OnReloadListener;

public class ActPlanLimits extends AppCompatActivity implements View.OnClickListener, OnActionListener, OnReloadListener {

	private CursorAdapter cursorAdapter;
	private CallLogDatabase database;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_linearlayout);

		LinearLayout llParent = (LinearLayout) findViewById(R.id.llListView);
		LayoutInflater inflater = getLayoutInflater();
		View footer = inflater.inflate(R.layout.dialog_footer_one_button, llParent, false);
		// Index 1 puts the footer right after the first child of llListView.
		llParent.addView(footer, 1);

		try {
			database = CallLogDatabase.getInstance(this);
		} catch (DatabaseException e) {
			finish();
			return;
		}

		cursorAdapter = new WizardLimitsAdapter(this, this, null);

		ListView listview = (ListView) findViewById(android.R.id.list);
		listview.setAdapter(cursorAdapter);

		loadLimits();

		findViewById(R.id.tvAccept).setOnClickListener(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.isFinishing()) {
			cursorAdapter.changeCursor((Cursor) null);
			database.close();
		}
	}

	/**
	 * Actualiza la lista de reglas
	 */
	private void loadLimits() {
		final String[] selectionArgs = {"1"};
		// Rows are returned in order of ascending category and, within each category, descending
		// rule_prioridad.
		final String wher = "rule_mostrar_consumo=?";
		final String[] columns = new String[]{
				"rule_id as _id",
				"rule_nombre",
				"rule_categoria",
				"rule_limite",
				"rule_ilimitado"
		};

		String orderBy = String.format("%s asc, %s desc", "rule_categoria", "rule_prioridad");
		final Cursor rules = database.query("rule", columns, wher, selectionArgs, null, orderBy, null);
		// changeCursor closes the previous cursor, so repeated reloads do not leave cursors open.
		cursorAdapter.changeCursor(rules);
	}

	@Override
	public void onClick(View v) {
		// Any other view closes the screen without setting a result, so the caller gets
		// RESULT_CANCELED.
		if (v.getId() == R.id.tvAccept) {
			this.setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void onReload() {
		loadLimits();
	}

	@Override
	public void onActionSelected(int action) {
		if (action == R.id.action_set_limit) {
			runOnUiThread(new RefreshLimitsTask(this));
		}
	}
}

package com.MelviRex.CallTimerProLib.WidgetProvider;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The configuration screen of a placed widget: the user picks up to getLevel() rows (the days left
 * of the period, id 1000, and the rules), which are stored in table "c" (b widget id, c rule id,
 * d time of the choice) in the order picked; then the widget is drawn.
 */
public abstract class WidgetSettingsBase extends AppCompatActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	private final List<Long> ruleIds = new ArrayList<Long>();
	private final List<Long> picked = new ArrayList<Long>();
	private ListView list;
	private int widgetId;

	abstract int getLevel();

	abstract Class<? extends WidgetProviderBase> getProviderClass();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Leaving with back removes the widget again.
		setResult(RESULT_CANCELED);
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		if (savedInstanceState != null) {
			final long[] saved = savedInstanceState.getLongArray("picked");
			if (saved != null)
				for (long ruleId : saved)
					picked.add(ruleId);
		}
		setContentView(R.layout.act_widget_settings);
		setTitle(getString(R.string.WidgetSettingsTitle, getLevel()));
		final List<String> labels = new ArrayList<String>();
		ruleIds.add(1000L);
		labels.add(getString(R.string.WidgetDaysLeft));
		CallLogDatabase db = null;
		try {
			db = CallLogDatabase.getInstance(this);
			final Cursor rules = db.query("rule", new String[]{"rule_id", "rule_nombre"}, null, null, null, "rule_id asc", null);
			try {
				while (rules.moveToNext()) {
					ruleIds.add(rules.getLong(0));
					labels.add(rules.getString(1));
				}
			} finally {
				rules.close();
			}
		} catch (DatabaseException e) {
			CallUtils.log(AppHelper.describe(e));
		} finally {
			if (db != null)
				db.close();
		}
		list = (ListView) findViewById(R.id.lvWidgetRules);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
		list.setOnItemClickListener(this);
		findViewById(R.id.btnWidgetAccept).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final long[] ids = new long[picked.size()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = picked.get(i);
		outState.putLongArray("picked", ids);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Long ruleId = ruleIds.get(position);
		if (!list.isItemChecked(position)) {
			picked.remove(ruleId);
		} else if (picked.size() < getLevel()) {
			picked.add(ruleId);
		} else {
			list.setItemChecked(position, false);
			Toast.makeText(this, getString(R.string.WidgetPickRows, getLevel()), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		if (picked.isEmpty()) {
			Toast.makeText(this, getString(R.string.WidgetPickRows, getLevel()), Toast.LENGTH_SHORT).show();
			return;
		}
		CallLogDatabase db = null;
		try {
			db = CallLogDatabase.getInstance(this);
			db.delete("c", "b=?", new String[]{String.valueOf(widgetId)});
			final long now = System.currentTimeMillis();
			for (Long ruleId : picked) {
				final ContentValues values = new ContentValues();
				values.put("a", picked.indexOf(ruleId));
				values.put("b", widgetId);
				values.put("c", ruleId);
				values.put("d", now);
				db.insert("c", values);
			}
		} catch (DatabaseException e) {
			CallUtils.log(AppHelper.describe(e));
		} finally {
			if (db != null)
				db.close();
		}
		WidgetProviderBase.startUpdate(this, getProviderClass(), new int[]{widgetId});
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		finish();
	}
}

/*
 * Shows the rules of one usage category (calls, SMS or data) from the database and lets the user
 * add, open or delete them. Rules are queried on a background executor, and the resulting cursor
 * is swapped into the adapter on the UI thread. Adding a rule writes the rule row, two group links
 * in table "t" and two alerts, then opens the rule screen. The rulesChanged flag is set after each
 * edit, kept across recreation through saved state, and returned to the caller when the user goes
 * back.
 */
package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.dialogs.ComplexEditTextDialog;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.CallTimerProLib.PlanUsage.PhoneNumberGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.PlanGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.RegexGroup;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.Locale;

public class ActRules extends androidx.appcompat.app.AppCompatActivity implements ComplexEditTextDialog.ComplexEditTextDialogListener
{
	private CallLogDatabase	database;
	private RulesAdapter	adapter;
	/**
	 * Set to true after a rule is created or deleted here, or when the rule screen reports a
	 * change; it is sent back to the caller in onBackPressed.
	 */
	private boolean			rulesChanged	= false;
	/**
	 * UsageType ordinal taken from the intent; it filters the rule query and chooses the title and
	 * the direction written into new rules.
	 */
	private int				ruleCategory;
	private AppHelper		errorHandler	= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		errorHandler = AppHelper.getInstance(this);
		try
		{
			database = CallLogDatabase.getInstance(this);
		}
		catch (DatabaseException e1)
		{
			AppHelper.logError(e1);
			finish();
			return;
		}

		setContentView(R.layout.listview_fastscroll_disabled_linearlayout);

		// Restores the flag so that a rotation does not lose an edit made before it.
		if (savedInstanceState != null)
		{
			rulesChanged = savedInstanceState.getBoolean("a_pln_rls_changed");
		}

		final Intent intent = getIntent();
		// Falls back to CALL when the caller passes no category.
		ruleCategory = intent.getIntExtra("rule_categoria", UsageType.CALL.ordinal());
		final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		// Any value other than CALL or SMS gets the data title.
		if (ruleCategory == UsageType.CALL.ordinal())
		{
			actionBar.setTitle(R.string.CallsAdvanced);
		}
		else if (ruleCategory == UsageType.SMS.ordinal())
		{
			actionBar.setTitle(R.string.SmsAdvanced);
		}
		else
		{
			actionBar.setTitle(R.string.DataAdvanced);
		}

		adapter = new RulesAdapter(this);
		((ListView) findViewById(android.R.id.list)).setAdapter(adapter);

		// The adapter starts with a null cursor, so the list stays empty until the background
		// query delivers its cursor.
		reloadRules();

		CallUtils.showBanner(this, R.id.llListView, R.string.BannerRules);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Cursor and database are released only when the activity is really finishing, not when it
		// is merely paused or recreated.
		if (isFinishing())
		{
			adapter.changeCursor(null);
			database.close();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		CallUtils.sendAnalyticsEvent("Reglas", null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("a_pln_rls_changed", rulesChanged);
	}

	@Override
	public void onBackPressed()
	{
		// The result is always RESULT_OK; the caller learns about edits only from the boolean
		// extra.
		final Intent resultIntent = new Intent();
		resultIntent.putExtra("a_pln_rls_changed", rulesChanged);
		setResult(RESULT_OK, resultIntent);
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.add_menu, menu);
		menu.findItem(R.id.menu_add).setTitle(R.string.NewLimit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean _return = false;
		final int itemId = item.getItemId();
		if (itemId == R.id.menu_add)
		{
			// Create a new limit
			ComplexEditTextDialog.newInstance(R.string.NewLimit, R.string.Name, R.string.WidgetName, 20, 10, 0, 0,
					R.id.action_show_create_new_rule_dialog).show(getSupportFragmentManager(), "ComplexEditTextDialog");
			// The dialog reports back through onComplexEditTextDialogResult with
			// action_show_create_new_rule_dialog as its id.
			_return = true;
		}
		else if (itemId == android.R.id.home)
		{
			onBackPressed();
			_return = true;
		}
		else
		{
			_return = super.onOptionsItemSelected(item);
		}

		return _return;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// Request code 1 is the one openRule uses; a reload happens only when the rule screen
			// says it changed something.
			if (requestCode == 1 && data != null && data.getBooleanExtra("a_pln_rls_changed", false))
			{
				rulesChanged = true;
				reloadRules();
			}
		}
	}

	/**
	 * Per-row cache of views; checkBox stays null on header rows, and ruleId is what a row click
	 * opens.
	 */
	private final class RuleViewHolder
	{
		TextView	text1;
		TextView	text2;
		View		checkBox;
		long		ruleId;
	}

	private void reloadRules()
	{
		BackgroundExecutor.getInstance().execute(new Runnable()
		{

			@Override
			public void run()
			{
				// The id is aliased to _id because CursorAdapter needs that column; only rules of
				// the current category are returned.
				final Cursor cursor = database.query("rule", new String[]
				{ "rule_id as _id", "rule_nombre", "rule_mostrar_consumo", "rule_owner" }, String.format(Locale.US,
						"%s=?", "rule_categoria"), new String[]
				{ String.valueOf(ruleCategory) }, null, CallUtils.getRuleOrderBy(), null);
				// CursorAdapter.changeCursor closes the previous cursor, so each reload replaces
				// and frees the last result.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						adapter.changeCursor(cursor);
					}
				});
			}

		});

	}

	private final class RulesAdapter extends CursorAdapter implements OnClickListener
	{
		/**
		 * Column positions are looked up once, which holds because every cursor comes from the
		 * same projection.
		 */
		private final class RuleColumnIndexes
		{
			int	ruleNameIndex;
			int	consumptionIndex;
			int	ownerIndex;

			public RuleColumnIndexes(final Cursor cursor)
			{
				ruleNameIndex = cursor.getColumnIndexOrThrow("rule_nombre");
				consumptionIndex = cursor.getColumnIndexOrThrow("rule_mostrar_consumo");
				ownerIndex = cursor.getColumnIndexOrThrow("rule_owner");
			}
		};

		private RuleColumnIndexes columnIndexes;
		/**
		 * getItemViewType returns rule_owner as is, and with a view type count of 2 that column
		 * must hold 0 or 1; new rules are written with 1.
		 */
		private final int headerViewType = 0;
		private final int rowViewType = 2;

		public RulesAdapter(final Context context)
		{
			super(context, null);
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getItemViewType(int position)
		{
			// getItem moves the adapter's cursor to the position before the owner is read.
			final Cursor item = (Cursor) getItem(position);
			return item.getInt(columnIndexes.ownerIndex);
		}

		@Override
		public View newView(final Context context, final Cursor cursor, final ViewGroup parent)
		{
			View view;
			final RuleViewHolder holder = new RuleViewHolder();
			// Owner 0 rows get the divider layout with no checkbox; other rows get a checkbox
			// whose click deletes the rule.
			if (getItemViewType(cursor.getPosition()) == headerViewType)
			{
				view = getLayoutInflater().inflate(R.layout.row_complex_light_divider_no, parent, false);
				holder.text1 = (TextView) view.findViewById(R.id.tvText1);
				holder.text2 = (TextView) view.findViewById(R.id.tvText2);
			}
			else
			{
				view = getLayoutInflater().inflate(R.layout.row_complex_light_v, parent, false);
				view.setBackgroundResource(R.drawable.background_states);

				holder.text1 = (TextView) view.findViewById(R.id.tvText1);
				holder.text2 = (TextView) view.findViewById(R.id.tvText2);
				holder.checkBox = view.findViewById(R.id.cb);
				holder.checkBox.setOnClickListener(this);

			}
			view.setTag(holder);
			view.setOnClickListener(this);
			return view;
		}

		@Override
		public void bindView(final View view, final Context context, final Cursor cursor)
		{
			final RuleViewHolder holder = (RuleViewHolder) view.getTag();
			holder.text1.setText(cursor.getString(columnIndexes.ruleNameIndex));
			boolean showConsumption = cursor.getInt(columnIndexes.consumptionIndex) > 0;
			holder.text2.setText(showConsumption ? R.string.Show : R.string.DontShow);
			// The checkbox tag holds the id as a boxed Long, which onClick casts back before
			// deleting.
			holder.ruleId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			if (holder.checkBox != null)
			{
				holder.checkBox.setTag(holder.ruleId);
			}
		}

		@Override
		public void changeCursor(Cursor cursor)
		{
			// Indexes are built only from the first non-null cursor; a null cursor (as in onPause)
			// just clears the adapter.
			if (columnIndexes == null && cursor != null)
			{
				columnIndexes = new RuleColumnIndexes(cursor);
			}
			super.changeCursor(cursor);
		}

		@Override
		public void onClick(View v)
		{
			final int id = v.getId();
			// Only a view whose id is rlRow opens the rule; the checkbox branch handles deletion.
			if (id == R.id.rlRow)
			{
				final RuleViewHolder holder = (RuleViewHolder) v.getTag();
				openRule(holder.ruleId);
			}
			else if (id == R.id.cb)
			{
				// Deletion order: the rule, its alerts, the values of each group linked in "t"
				// with t_b 1, and last the "t" links themselves, because the group ids are read
				// from those links.
				CallLogDatabase database = null;
				try
				{
					final Long ruleId = (Long) v.getTag();
					final String[] args =
					{ String.valueOf(ruleId) };
					database = CallLogDatabase.getInstance(ActRules.this);
					database.delete("rule", "rule_id=?", args);
					database.delete("alerta", "alt_rule_id=?", new String[]
					{ String.valueOf(ruleId) });
					final String selection = String.format(Locale.US, "%s=? and %s=?", "t_b", "t_c");
					final String[] groupSelectionArgs =
					{ "1", String.valueOf(ruleId) };
					final Cursor cursor = database.query("t", new String[]
					{ "t_a" }, selection, groupSelectionArgs, null, null, null);
					if (cursor != null)
					{
						try
						{
							// Remove the values of every group linked to this rule
							if (cursor.moveToFirst())
							{
								int groupIdIndex = cursor.getColumnIndexOrThrow("t_a");
								do
								{
									String groupId = String.valueOf(cursor.getInt(groupIdIndex));
									database.delete("grupo_valor", "gval_grupo_id=?", new String[]
									{ groupId });
								}
								while (cursor.moveToNext());
							}
						}
						finally
						{
							cursor.close();
						}
					}
					// Same selection as the query above, so exactly the links whose values were
					// just removed are dropped.
					database.delete("t", selection, groupSelectionArgs);

					rulesChanged = true;
					reloadRules();
				}
				catch (DatabaseException e)
				{
					AppHelper.logError(e);
				}
				finally
				{
					// The instance opened for this deletion is closed here whether or not a step
					// failed.
					if (database != null)
					{
						database.close();
					}
				}
			}
		}
	}

	/**
	 * Returns one above the highest priority under 1000 in this category, or 100 when the
	 * category has only its catch-all rules. For example, priorities 5, 120 and 1000 give 121.
	 */
	private Integer findNextPriority(CallLogDatabase database)
	{
		// Stays null only when the query gives no cursor, and the caller then creates nothing.
		Integer _return = null;
		Cursor cursor = database.query("rule", new String[]
		{ "rule_prioridad" }, String.format(Locale.US, "%s=? and %s<?", "rule_categoria", "rule_prioridad"),
				new String[]
				{ String.valueOf(ruleCategory), String.valueOf(1000) }, null, "rule_prioridad desc", "1");
		if (cursor != null)
		{
			try
			{
				_return = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("rule_prioridad")) + 1 : 100;
			}
			finally
			{
				cursor.close();
			}
		}
		return _return;
	}

	/**
	 * Links a group class, stored by its class name, to the rule; t_b 1 is the value the delete
	 * code selects on.
	 */
	private static void addGroup(CallLogDatabase database, long ruleId, Class<? extends PlanGroup> group)
	{
		ContentValues values = new ContentValues();
		values.put("t_b", 1);
		values.put("t_c", ruleId);
		values.put("t_d", group.getName());
		database.insert("t", values);
	}

	/**
	 * One alert row per threshold value for the rule.
	 */
	private static void addAlert(CallLogDatabase database, long ruleId, int alertValue)
	{
		ContentValues values = new ContentValues();
		values.put("alt_rule_id", ruleId);
		values.put("alt_valor", alertValue);
		database.insert("alerta", values);
	}

	private void openRule(long ruleId)
	{
		final Intent intent = new Intent(ActRules.this, ActRuleConfig.class);
		intent.putExtra("rule_id", ruleId);
		// Request code 1 is what onActivityResult checks.
		startActivityForResult(intent, 1);
	}

	@Override
	public void onComplexEditTextDialogResult(int dialogId, String text1, String text2, ComplexEditTextDialog dialog)
	{
		if (dialogId == R.id.action_show_create_new_rule_dialog)
		{
			// The dialog is closed before the database work starts.
			dialog.dismiss(false);
			CallLogDatabase database = null;
			try
			{
				database = CallLogDatabase.getInstance(this);
				final Integer nextPriority = findNextPriority(database);
				if (nextPriority != null)
				{
					// Data rules get direction 3, calls and SMS get 2.
					final int direction = ruleCategory == UsageType.DATA.ordinal() ? 3 : 2;
					// Keeps priorities at 100 or above: if the highest priority under 1000 is 50,
					// findNextPriority gives 51 and the rule gets 100; if it is 120, the rule gets
					// 121.
					final Integer priority = Math.max(100, nextPriority);
					// The new id is one above the highest existing rule id, at least 100: highest
					// 7 gives 100, highest 150 gives 151. If the table is empty, moveToFirst fails
					// and no rule is created.
					Cursor cursor = database.query("rule", new String[]
					{ "rule_id" }, null, null, null, "rule_id desc", "1");
					if (cursor != null)
					{
						try
						{
							if (cursor.moveToFirst())
							{
								int ruleId = Math.max(100, cursor.getInt(0) + 1);
								ContentValues values = new ContentValues();
								values.put("rule_id", ruleId);
								values.put("rule_nombre", text1);
								values.put("rule_categoria", ruleCategory);
								values.put("rule_prioridad", priority);
								values.put("rule_direccion", direction);
								values.put("rule_limite", 0);
								values.put("rule_ilimitado", 0);
								values.put("rule_mostrar_consumo", 1);
								values.put("rule_widget_nombre", text2);
								values.put("rule_owner", 1);
								long returnId = database.insert("rule", values);
								// When the insert returns -1, no groups or alerts are added and
								// the screen is not opened.
								if (returnId != -1)
								{
									// A new rule starts with a phone number group, a regex group
									// and alerts at 100 and 85, and then opens in ActRuleConfig
									// for editing.
									addGroup(database, returnId, PhoneNumberGroup.class);
									addGroup(database, returnId, RegexGroup.class);
									addAlert(database, returnId, 100);
									addAlert(database, returnId, 85);

									rulesChanged = true;
									reloadRules();
									openRule(returnId);
								}
							}

						}
						finally
						{
							cursor.close();
						}
					}

				}
			}
			catch (DatabaseException e)
			{
				AppHelper.logError(e);
			}
			finally
			{
				if (database != null)
				{
					database.close();
				}
			}
			// Logged for every result of this dialog, including when no rule was created.
			CallUtils.logEvent("Configuración", "Crear regla", String.valueOf(ruleCategory));
		}
	}
}

package com.MelviRex.CallTimerProLib;

import com.gary.NoTePases.R;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.MelviRex.CallTimerProLib.PlanUsage.CompanyGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.FreeAppsGroup;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.Utils.ViewHelper;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.MelviRex.util.AppHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Lists what is excluded from the plan. The list shown depends on the category in "k_plan_cat":
 * calls, SMS, or excluded apps.
 */
public class ActExcludeFromPlan extends androidx.appcompat.app.AppCompatActivity {

	UsageType planCategory;
	boolean infoChanged = false;

	LayoutInflater inflater;
	CallLogDatabase dbHelper;

	FreeNumbersAdapter freeNumbersAdapter;
	AllNumbersAdapter allNumbersAdapter;
	private OperatorAdapter operatorAdapter;
	private boolean resourcesReleased = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_linearlayout);
		inflater = getLayoutInflater();
		try {
			dbHelper = CallLogDatabase.getInstance(this);
		} catch (DatabaseException e) {
			AppHelper.logException(e);
			finish();
			return;
		}

		// Se pone el divider en 0 ya que se va a usar el divider de
		// cada sección
		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setDivider(null);
		lv.setDividerHeight(0);

		final Intent intent = getIntent();
		setTitle(intent.getIntExtra("k_title", R.string.excludeFromPlan));

		// The extra holds a UsageType ordinal. When it is missing, the first constant is used.
		// An out-of-range value throws ArrayIndexOutOfBoundsException.
		planCategory = UsageType.values()[intent.getIntExtra("k_plan_cat", 0)];

		final android.widget.ListAdapter adapter;
		if (planCategory == UsageType.CALL) {
			adapter = createCallAdapter();
		} else if (planCategory == UsageType.SMS) {
			adapter = createSmsAdapter();
		} else { // excluded apps
			final RuleGroup ruleGroup = loadRuleGroup(FreeAppsGroup.class.getName());
			adapter = new RuleGroupAdapter(this, this, ruleGroup);
		}

		// We enable home button on the title bar for up navigation
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(intent.getIntExtra("k_a_icon", R.drawable.ic_ab_exclude_calls));

		ViewHelper.loadAd(this, R.id.llListView);
		lv.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();

		CallUtils.sendAnalyticsEvent("Excluir del plan " + planCategory.getLabel(this), null);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:

				onBackPressed();

				return true;

			default:

				return super.onOptionsItemSelected(item);

		}
	}

	/**
	 * Looks up the rule matching this plan category and group name, then collects that group's
	 * values. Only the first matching rule row is used. With no match the id stays "0" and the set
	 * stays empty. Duplicate values collapse into one entry.
	 */
	private RuleGroup loadRuleGroup(final String groupeName) {

		final Set<String> values = new HashSet<String>();
		String ruleGroupId = "0";

		// Cargar reglas
		final String selectionF = String.format(Locale.US, "%s=? and %s=?",
				"rule_categoria", "t_d");
		final String[] selectionArgsF = new String[] { String.valueOf(planCategory.ordinal()),
				groupeName };
		Cursor rules = dbHelper.query("rule join t on t_c = rule_id", new String[] { "t_a as gpo_id" }, selectionF,
				selectionArgsF, null, "rule_prioridad", null);
		if (rules != null) {
			try {
				if (rules.moveToFirst()) {
					int idColumnIndex = rules.getColumnIndexOrThrow("gpo_id");
					ruleGroupId = rules.getString(idColumnIndex);

					String selection = "gval_grupo_id=?";
					String[] selectionArgs = new String[] { ruleGroupId };
					String[] projection = new String[] { "gval_valor" };
					Cursor values2 = dbHelper.query("grupo_valor", projection, selection,
							selectionArgs, null, null, null);
					try {
						// The value cursor may be null, so it is checked before it is read and
						// before it is closed.
						if (values2 != null && values2.moveToFirst()) {
							do {
								String operator = values2.getString(0);
								values.add(operator);
							} while (values2.moveToNext());
						}
					} finally {
						if (values2 != null)
							values2.close();
					}
				} else{
	                AppHelper.logWarning("Utils: NO SE ENCONTRO REGLA");
	            }

			} finally {
				// The rules cursor is closed on every path, including when loading the group
				// values throws.
				rules.close();

			}
		}

		return new RuleGroup(this, ruleGroupId, values);
	}

	private android.widget.ListAdapter createSmsAdapter() {
		// The adapter starts with no cursor; its rows are supplied later.
		allNumbersAdapter = new AllNumbersAdapter(this, this, null, dbHelper);

        BackgroundExecutor.getInstance().execute(new AllNumbersRefreshListener(this));

		return allNumbersAdapter;
	}

	private android.widget.ListAdapter createCallAdapter() {
		com.lists.adapters.MergeAdapter adapter;

		ArrayAdapter<String> headerAdapter = new ArrayAdapter<String>(this,
				R.layout.textview_header, R.id.tvHeader);

		adapter = new com.lists.adapters.MergeAdapter(headerAdapter);

		freeNumbersAdapter = new FreeNumbersAdapter(this, this, null, dbHelper);
		allNumbersAdapter = new AllNumbersAdapter(this, this, null, dbHelper);
		final RuleGroup operatorGroup = loadRuleGroup(CompanyGroup.class.getName());
		// The operator section, with its header, is added only when the group has at least one
		// value.
		if (operatorGroup.values.size() > 0) {
			// The list order follows HashSet iteration, so it is not guaranteed to be the same
			// between runs.
			List<String> values = new ArrayList<String>();
			values.addAll(operatorGroup.values);
			operatorAdapter = new OperatorAdapter(this, this, R.layout.row_complex_light_iv_cb,
					values);

			adapter.addSection(getString(R.string.Operator), operatorAdapter);
		}

		adapter.addSection(getString(R.string.freeNumbers), freeNumbersAdapter);
		adapter.addSection(getString(R.string.allNumbers), allNumbersAdapter);

		BackgroundExecutor.getInstance().execute(new AllNumbersRefreshListener(this));

		return adapter;
	}

	/**
	 * Method executes a query on the contact phones table and returns a cursor
	 */
	final Cursor queryContactPhones() {

		// Ordered by contact name. The caller owns the returned cursor and must close it.
		String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID };

		Cursor contactPhonesCursor = getContentResolver().query(Phone.CONTENT_URI, projection, null,
				null, Phone.DISPLAY_NAME);

		return contactPhonesCursor;
	}

	/**
	 * Returns the numbers stored for the given type. The set is empty when the query returns no
	 * cursor.
	 */
	private Set<String> loadExcludedNumbers(final int type) {

		String selection = "type=?";
		String[] selectionArguments = new String[] { String.valueOf(type) };
		String[] projection = new String[] { "number" };
		Cursor numberCursor = dbHelper.query("exclude_numbers", projection, selection,
				selectionArguments, null, null, null);
		Set<String> excludedNumbers = new HashSet<String>();
		if (numberCursor != null) {
			try {
				ViewHelper.fillSet(numberCursor, excludedNumbers);
			} finally {
				numberCursor.close();
			}
		}

		return excludedNumbers;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cursors and the database are released here when the activity is finishing, otherwise at
		// destroy. A pause that keeps the activity alive keeps them open.
		if (isFinishing())
			releaseResources();
	}

	@Override
	protected void onDestroy() {
		if (!resourcesReleased && dbHelper != null)
			releaseResources();
		super.onDestroy();
	}

	private void releaseResources() {
		if (freeNumbersAdapter != null)
			freeNumbersAdapter.changeCursor(null);
		if (allNumbersAdapter != null)
			allNumbersAdapter.changeCursor(null);

		dbHelper.release();
		resourcesReleased = true;
	}

	@Override
	public void onBackPressed() {
		Intent i = new Intent();
		// The result is always RESULT_OK. The caller learns whether anything changed through this
		// flag.
		i.putExtra("e_info_changed", infoChanged);
		setResult(RESULT_OK, i);
		finish();
	}
}

package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.CallTimerProApp;
import com.MelviRex.CallTimerProLib.PlanUsage.FreeAppsGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.exceptions.RuleNotFoundException;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.dialogs.LimitDialog;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;
import java.util.Locale;

/**
 * Presenta la lista de reglas principales en modo de cuadro de configuración de plan manual.<br>
 * Cuando el usuario selecciona una regla se abre un diálogo para modificar su límite.
 */
public class ActManualPlanConfig extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener, LimitDialog.LimitDialogListener {
	/** El adaptador de lista */
	private RuleCursorAdapter adapter;
	/** Para acceder a la base de datos */
	private CallLogDatabase database;

	private AppHelper diagnostics;

	/** El texto con la cantidad de aplicaciones gratis en el celular*/
	private TextView freeAppsText;
	/** Indica si el usuario cambió y guardó alguna regla */
	private boolean rulesChanged;


	/**
	 * If the database cannot be opened, the activity finishes before any layout is set. The
	 * rulesChanged flag comes back from saved state so that a recreated activity still sends its
	 * broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		diagnostics = AppHelper.getInstance(this);
		try {
			database = CallLogDatabase.getInstance(this);
		} catch (DatabaseException de) {
			AppHelper.logException(de);
			finish();
			return;
		}

		setContentView(R.layout.listview_fastscroll_disabled_linearlayout);
		if (savedInstanceState != null) {
			// The same key serves as the saved-state key, the result extra and the broadcast
			// action.
			rulesChanged = savedInstanceState.getBoolean("a_pln_rls_changed");
		}

		LinearLayout llListView = (LinearLayout) findViewById(R.id.llListView);
		View listFooter = getLayoutInflater().inflate(R.layout.dialog_footer_one_button, llListView, false);
		// Index 1 places the footer right after the layout's first child and ahead of the banner,
		// which is appended at the end.
		llListView.addView(listFooter, 1);

		adapter = new RuleCursorAdapter(this);

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(adapter);

		loadRules();

		//Establecer las acciones a los botones de reglas especiales
		RelativeLayout freeAppsGroupLayout = (RelativeLayout) llListView.findViewById(R.id.freeGroup);
		((TextView)freeAppsGroupLayout.findViewById(R.id.tvText1)).setText(getString(R.string.FreeApps));

		freeAppsGroupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try { //Empaquetar la información necesaria y lanzar el ActFreeAppsGroup
					Long egpoId = findFreeAppsGroupId();
					Intent intent = new Intent(ActManualPlanConfig.this, ActFreeAppsGroup.class);
					intent.putExtra("egpoid", egpoId);
					// Request code 1 must match the case in onActivityResult that only refreshes
					// the count.
					startActivityForResult(intent, 1);
				} catch (RuleNotFoundException rnfe) {
					AppHelper.logException(rnfe);
				}
			}
		});


		freeAppsText = (TextView) freeAppsGroupLayout.findViewById(R.id.tvText2);
		//Obtener el texto de ejemplares de aplicaciones libres
		updateFreeAppsCount();

		//Asignar acción al botón de aceptar
		findViewById(R.id.tvAccept).setOnClickListener(this);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		//Mostrar el banner solo si corresponde
		if (CallUtils.isFreeVersion(getApplicationContext())) {
			com.google.android.gms.ads.AdView nativePlanConfigBanner = new com.google.android.gms.ads.AdView(this);
			nativePlanConfigBanner.setAdUnitId(getString(R.string.NativePlanConfig));
			nativePlanConfigBanner.setAdSize(new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, 132));
			nativePlanConfigBanner.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
			llListView.addView(nativePlanConfigBanner);
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		CallUtils.sendAnalyticsEvent("Configuración manual de plan", null);
	}

	@Override
	public void onPause() {
		super.onPause();
		// A pause for a configuration change or for another activity on top leaves the cursor and
		// database open.
		if (isFinishing()) {
			//Cerrar cursor y base de datos para evitar fugas de memorias y conexiones
			adapter.changeCursor(null);
			database.close();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The flag is never cleared, so every later stop sends the broadcast again.
		if (rulesChanged) {
			//Avisar que las reglas del plan cambiaron
			androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("a_pln_rls_changed"));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("a_pln_rls_changed", rulesChanged);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manual_plan_config_menu, menu);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		//Navegar a las diferentes sub reglas
		if (id == R.id.menu_calls_advanced) {
			Intent callsAdvancedIntent = new Intent(ActManualPlanConfig.this, ActRules.class);
			callsAdvancedIntent.putExtra("rule_categoria", UsageType.CALL.ordinal());
			startActivityForResult(callsAdvancedIntent, 0);
		} else if (id == R.id.menu_sms_advanced) {
			Intent smsAdvancedIntent = new Intent(ActManualPlanConfig.this, ActRules.class);
			smsAdvancedIntent.putExtra("rule_categoria", UsageType.SMS.ordinal());
			startActivityForResult(smsAdvancedIntent, 0);
		} else if (id == R.id.menu_data_advanced) {
			Intent smsAdvancedIntent = new Intent(ActManualPlanConfig.this, ActRules.class);
			smsAdvancedIntent.putExtra("rule_categoria", UsageType.DATA.ordinal());
			startActivityForResult(smsAdvancedIntent, 0);
		} else if (id == android.R.id.home) {
			onBackPressed();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 comes from ActRules and reloads the list. Request 1 comes from
		// ActFreeAppsGroup and reloads nothing. Both refresh the free-app count when the extra is
		// true, and any other request code is ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 0:
					if (data != null && data.getBooleanExtra("a_pln_rls_changed", false)) {
						loadRules();
					}
					break;
				case 1:
					break;
				default:
					return;
			}
			if (data != null && data.getBooleanExtra("a_pln_rls_changed", false)) {
				updateFreeAppsCount();
			}
		}
	}


	/**
	 * Cargar la información de las reglas en un thread separado.
	 */
	private void loadRules() {
		BackgroundExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Obtener la información de las reglas para la lista de los grupos y crear un cursor
				String[] whereArgs = {"1"}; // solo las reglas que muestran consumo
				String[] projection = {
						"rule_id as " + BaseColumns._ID,
						"rule_nombre", "rule_categoria",
						"rule_limite", "rule_ilimitado"
				};
				// Ordenar primero por categoría y luego por prioridad
				String sortOrder = String.format("%s asc, %s desc", "rule_categoria", "rule_prioridad");
				String whereClause = "rule_mostrar_consumo" + "=?";
				// The query runs on the background thread. The new cursor is handed to the adapter
				// only on the UI thread.
				final Cursor c = database.query("rule", projection, whereClause, whereArgs, null, sortOrder, null);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.changeCursor(c);
					}
				});

			}
		});
	}

	@Override
	public void onClick(View view) {
		//Cuando se acepta llenar el result con OK y hacer finish()
		if (view.getId() == R.id.tvAccept) {
			// Any other view finishes without setting a result, so the caller receives
			// RESULT_CANCELED.
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public final void onLimitChanged() {
		// Setting the flag triggers the broadcast in onStop and is kept across recreation.
		rulesChanged = true;
		loadRules();
	}



	/**
	 * Returns t_a of the first group row with t_b=1, t_c=3 and t_d equal to the FreeAppsGroup
	 * class name. A missing row, a null cursor or a DatabaseException makes it collect a report,
	 * send it through reportError and throw with the same text. It runs on the calling thread,
	 * which is the UI thread when called from the click handler.
	 */
	final long findFreeAppsGroupId() throws RuleNotFoundException {
		//Obtener la información de la regla por medio del registro
		String selection = String.format(Locale.US, "%s=? and %s=? and %s=?", "t_b", "t_c", "t_d");
		String[] selectionArgs = new String[]{"1", "3", FreeAppsGroup.class.getName()};
		//Buscar el grupo
		CallLogDatabase callLogDatabase = null;
		Cursor grupoCursor;
		StringBuilder sb = new StringBuilder("No se encontró regla\n");
		try {
			callLogDatabase = CallLogDatabase.getInstance(this);
			grupoCursor = callLogDatabase.query("t", null, selection, selectionArgs, null, null, null);
			if (grupoCursor != null) {
				try {
					if (grupoCursor.moveToFirst()) {
						// Returning here still runs both finally blocks, so the cursor and the
						// database are closed.
						return grupoCursor.getLong(grupoCursor.getColumnIndexOrThrow("t_a"));//ENCONTRE EL GRUPO
					} else {//NO ENCONTRE RESULTADOS: reunir información para el reporte
						CallTimerProApp application = (CallTimerProApp) getApplication();
						sb.append("país: ").append(application.getCountryIso(false)).append(" operador: ").append(application.getSimOperator(false)).append("\n");
						sb.append("selection: ").append(selection).append("\n");
						sb.append("selectionArgs: ").append(Arrays.toString(selectionArgs)).append("\n");

						// These queries only add dumps of every rule id and every group row to the
						// report.
						Cursor rules = callLogDatabase.query("rule", new String[]{"rule_id"}, null, null, null, null, null);
						sb.append("rules:\n").append(AppHelper.cursorToString(rules));
						rules.close();

						Cursor gruposss = callLogDatabase.query("t", null, null, null, null, null, null);
						sb.append("grupos:\n").append(AppHelper.cursorToString(gruposss));
						gruposss.close();
					}
				} finally {
					grupoCursor.close();
				}
			} else {
				sb.append("grupoCursor es null");
			}
		} catch (DatabaseException de) {
			sb.append(AppHelper.logException(de));
		} finally {
			if (callLogDatabase != null) {
				callLogDatabase.close();
			}
		}
		CallUtils.logError(sb.toString());
		throw new RuleNotFoundException(sb.toString());
	}

	/**
	 * The count is the number of rows returned by queryGroupApps. It stays 0 when the cursor is
	 * null or the query throws, and nothing is shown once the activity is finishing.
	 */
	private void updateFreeAppsCount() {
		if (this == null || isFinishing()) return;
		int freeAppsCount = 0;
		//Obtener la información de la regla por medio del registro
		String selection = String.format(Locale.US, "%s=? and %s=? and %s=?", "t_b", "t_c", "t_d");
		String[] selectionArgs = new String[]{"1", "3", FreeAppsGroup.class.getName()};
		//Buscar el grupo
		CallLogDatabase callLogDatabase = null;
		Cursor grupoCursor;
		try {
			callLogDatabase = CallLogDatabase.getInstance(this);
			grupoCursor = callLogDatabase.queryGroupValues(selection, selectionArgs);
			if (grupoCursor != null) {
				try { //obtener la cantidad de aplicaciones del grupo
					freeAppsCount = grupoCursor.getCount();
				} finally {
					grupoCursor.close();
				}
			}
		} catch (DatabaseException de) {
			AppHelper.logException(de);
		} finally {
			if (callLogDatabase != null) {
				callLogDatabase.close();
			}
		}

		freeAppsText.setText(getString(R.string.apps, freeAppsCount));
	}



	/**
	 * Adaptador para convertir la info de un cursor en una vista.
	 */
	private final class RuleCursorAdapter extends androidx.cursoradapter.widget.CursorAdapter implements View.OnClickListener {

		/**
		 * Los índices de las columnas del cursor, sirve para no tener que perder tiempo volviendo a buscar los índices.
		 */
		private ColumnIndexes columnIndexes;

		public RuleCursorAdapter(Context context) {
			super(context, null, 0);
		}

		private final class ColumnIndexes {
			int idColumn;
			/** El índice de la columna donde se encuentra el nombre de la regla. */
			int nameColumn;
			int limitColumn;
			int unlimitedColumn;
			int categoryColumn;

			private ColumnIndexes(Cursor c) {
				idColumn = c.getColumnIndexOrThrow(BaseColumns._ID);
				nameColumn = c.getColumnIndexOrThrow("rule_nombre");
				limitColumn = c.getColumnIndexOrThrow("rule_limite");
				unlimitedColumn = c.getColumnIndexOrThrow("rule_ilimitado");
				categoryColumn = c.getColumnIndexOrThrow("rule_categoria");
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = getLayoutInflater().inflate(R.layout.row_complex_light_divider_no,
					parent, false);
			RowHolder rowHolder = new RowHolder();
			rowHolder.titleView = (TextView) v.findViewById(R.id.tvText1);
			rowHolder.subtitleView = (TextView) v.findViewById(R.id.tvText2);
			v.setTag(rowHolder);
			v.setOnClickListener(this);
			return v;
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			// Obtener los índices de las columnas una sola vez
			if (columnIndexes == null) {
				columnIndexes = new ColumnIndexes(cursor);
			}
			// The category column holds a UsageType ordinal, so reordering the enum constants
			// would remap every stored rule.
			UsageType usageType = UsageType.values()[cursor.getInt(columnIndexes.categoryColumn)];

			//Setear el texto del título y el subtítulo
			RowHolder rowHolder = (RowHolder) v.getTag();
			rowHolder.titleView.setText(usageType.getLabel(context));

			// obtener solo el nombre
			StringBuilder sb = new StringBuilder(cursor.getString(columnIndexes.nameColumn)).append(" ");
			// A positive unlimited flag overrides whatever limit is stored.
			if (cursor.getInt(columnIndexes.unlimitedColumn) > 0) {
				sb.append(context.getString(R.string.Unlimited));
			} else {
				long limit = cursor.getLong(columnIndexes.limitColumn);
				sb.append(usageType.formatAmount(limit, 0)).append(" ").append(usageType.getUnitLabel(ActManualPlanConfig.this, limit));
			}
			rowHolder.subtitleView.setText(sb.toString());
			//Guardar la posición para el click
			rowHolder.position = cursor.getPosition();
		}

		@Override
		public void onClick(View view) {
			RowHolder rowHolder = (RowHolder) view.getTag();
			// The item is the adapter's cursor, placed at the saved row.
			Cursor cursor = (Cursor) getItem(rowHolder.position);
			UsageType usageType = UsageType.values()[cursor.getInt(columnIndexes.categoryColumn)];

			int ruleId = cursor.getInt(columnIndexes.idColumn);
			long limit = cursor.getLong(columnIndexes.limitColumn);
			boolean unlimited = cursor.getInt(columnIndexes.unlimitedColumn) > 0;
			// Saving the dialog calls onLimitChanged, which marks the rules as changed and reloads
			// the list.
			LimitDialog.newInstance(usageType.getLabel(ActManualPlanConfig.this), ruleId, usageType.ordinal(),
					limit, unlimited).show(ActManualPlanConfig.this.getSupportFragmentManager(), "PlanLimitDialog");
		}

		private final class RowHolder {
			int position;
			TextView titleView;
			TextView subtitleView;
		}
	}
}

/*
 * Lists the plan rules of one usage category (calls, SMS or data) that are flagged for consumption
 * display, showing each rule's limit and alert state and letting the user edit both. onCreate
 * opens the database, reads the category from the Intent and calls loadRules, which queries on a
 * background executor and swaps the new cursor into the adapter on the UI thread. While binding
 * each row, the adapter starts separate background lookups for the rule name and its alert
 * percentages; each result is applied only if a view tag still holds the same rule id, because
 * list rows are recycled. Dialog callbacks and results from the advanced rules screen set
 * rulesChanged and reload, and onStop then sends a local broadcast announcing the change.
 */
package com.MelviRex.CallTimerProLib.PlanConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.dialogs.LimitDialog;
import com.MelviRex.CallTimerProLib.dialogs.PlanAlertDialog;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.Locale;

public class ActRuleLimits extends androidx.appcompat.app.AppCompatActivity implements PlanAlertDialog.PlanAlertListener, LimitDialog.LimitDialogListener {
    /**
     * Shared by the UI thread and the background tasks of loadRules, bindView and onClick; closed
     * in onPause only once the activity is finishing.
     */
    CallLogDatabase database;
    private RuleLimitAdapter adapter; //Control de rules
    private UsageType ruleCategory; //Configuración: call, sms o data
    /**
     * Never reset to false, so once any edit happens every later onStop broadcasts again.
     */
    private boolean rulesChanged = false; //Indica si hubo cambios en las reglas

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // If opening fails, the error is logged and the activity finishes at once; the return
            // skips setContentView and leaves the other fields unset.
            database = CallLogDatabase.open(this); //Base de datos
        } catch (DatabaseException e) {
            AppHelper.init(this);
            AppHelper.logException(e);
            finish();
            return;
        }
        setContentView(R.layout.listview_fastscroll_disabled_linearlayout);

        //Categoría recibida en el Intent
        int rule_categoria = getIntent().getIntExtra("rule_categoria", UsageType.CALL.ordinal());
        // A missing extra falls back to CALL's ordinal; the int indexes values() directly, so a
        // number outside the enum's range throws ArrayIndexOutOfBoundsException.
        ruleCategory = UsageType.values()[rule_categoria];

        //Botón de actionbar
        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        //Título del actionbar
        if (ruleCategory == UsageType.CALL)
            ab.setTitle(R.string.Calls);
        else if (ruleCategory == UsageType.SMS)
            ab.setTitle(R.string.Sms);
        else
            ab.setTitle(R.string.Data);

        //Adapter para mostrar resultados
        adapter = new RuleLimitAdapter(this);

        //Listview que contiene las rules
        ListView lv = (ListView) findViewById(android.R.id.list);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        CallUtils.showBanner(this, R.id.llListView, R.string.BannerRuleLimits);
        lv.setAdapter(adapter);

        loadRules();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closing only when finishing keeps the database open while the activity is merely paused,
        // for example behind the ActRules screen; changeCursor(null) closes the adapter's current
        // cursor before the database goes.
        if (isFinishing()) {
            //Close the database
            adapter.changeCursor(null);
            database.close();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        CallUtils.sendAnalyticsEvent("Límites reglas", null);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Sent on every stop after a change, so listeners reload plan rules once the user leaves
        // rather than on each individual edit.
        if (rulesChanged)
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("a_pln_rls_changed"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflamos menú
        getMenuInflater().inflate(R.menu.rule_limits_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_advanced) {
            //Reglas personalizadas
            Intent rules = new Intent(ActRuleLimits.this, ActRules.class);
            // The same category ordinal is passed on, so the advanced screen opens on the rules
            // this screen lists.
            rules.putExtra("rule_categoria", ruleCategory.ordinal());
            // Request code 0 is the only one onActivityResult reacts to.
            startActivityForResult(rules, 0);
        } else
            return super.onOptionsItemSelected(item);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 0) {
            //Vuelve de reglas personalizadas

            if (data == null)
                return;

            // Rules are reloaded only when the child screen reports changes through this boolean
            // extra; a plain OK result without it does nothing.
            if (data.getBooleanExtra("a_pln_rls_changed", false)) {
                rulesChanged = true;
                loadRules(); //Reload data
            }
        }
    }

    /**
     * Cargar rules en el Adapter
     */
    private void loadRules() {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // rule_id is aliased to _id because CursorAdapter needs a column of that name.
                String[] projection = {"rule_id as _id", "rule_direccion", "rule_limite", "rule_ilimitado"};
                String where = String.format(Locale.US, "%s=? and %s=?", "rule_categoria", "rule_mostrar_consumo");
                // Only rules of this category with rule_mostrar_consumo equal to 1 are listed.
                String[] args = {String.valueOf(ruleCategory.ordinal()), "1"};
                String sortOrder = CallUtils.getRuleOrderBy();

                // The query runs on the executor thread; only the cursor swap is posted to the UI
                // thread.
                final Cursor cur = database.query("rule", projection, where, args, null, sortOrder, null);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // changeCursor also closes the previous cursor, so repeated reloads do not
                        // leave cursors open.
                        adapter.changeCursor(cur);
                    }
                });
            }
        });
    }

    @Override
    public final void onAlertChanged() {
        // Both dialog callbacks mark the change for onStop and refresh the list so new limits and
        // alerts show at once.
        rulesChanged = true;
        loadRules();
    }

    @Override
    public final void onLimitChanged() {
        rulesChanged = true;
        loadRules();
    }

    /**
     * Este adapter soporta 2 entradas para una misma rule_: las alarmas y los límites del plan
     */
    final class RuleLimitAdapter extends CursorAdapter implements View.OnClickListener {
        /**
         * Cached at the first bind; every cursor from loadRules has the same projection, so the
         * indexes stay valid across reloads.
         */
        private ColumnIndexes columns;

        public RuleLimitAdapter(Context context) {
            super(context, null);
        }

        @Override
        public final View newView(Context context, Cursor cur, ViewGroup viewGroup) {
            // Runs once per new row view; text that does not depend on the rule, such as the
            // category label and the alert caption, is set here instead of in bindView.
            View v = getLayoutInflater().inflate(R.layout.plan_limit_rule, viewGroup, false);

            RowViewHolder vh = new RowViewHolder();
            vh.header = (TextView) v.findViewById(R.id.tvHeader);
            vh.limitRow = v.findViewById(R.id.rlRuleLimit);
            // Both rows share this adapter as click listener; onClick tells them apart by view id.
            vh.limitRow.setOnClickListener(this);
            ((TextView) vh.limitRow.findViewById(R.id.tvText1)).setText(ruleCategory.getLabel(context));
            vh.limitText = (TextView) vh.limitRow.findViewById(R.id.tvText2);
            vh.alertRow = v.findViewById(R.id.rlRuleAlerts);
            vh.alertRow.setOnClickListener(this);
            ((TextView) vh.alertRow.findViewById(R.id.tvText1)).setText(R.string.Alert);
            vh.alertText = (TextView) vh.alertRow.findViewById(R.id.tvText2);
            vh.alertCheck = (CompoundButton) vh.alertRow.findViewById(R.id.cb);

            v.setTag(vh);
            return v;
        }

        @Override
        public final void bindView(final View v, final Context context, final Cursor cur) {
            final RowViewHolder vh = (RowViewHolder) v.getTag();
            if (columns == null) {
                columns = new ColumnIndexes(cur);
            }
            final long ruleId = cur.getInt(columns.idColumn);
            // Boxed as Long so it can be stored as a view tag and cast back in onClick.
            final Long limite = cur.getLong(columns.limitColumn);
            final boolean ilimitacio = cur.getInt(columns.unlimitedColumn) > 0;
            // Unlimited takes precedence over any stored limit; a limit of 0 counts as not
            // configured; otherwise the amount is formatted by the category and followed by its
            // unit label.
            if (ilimitacio) {
                vh.limitText.setText(R.string.Unlimited);
            } else {
                if (limite == 0) {
                    vh.limitText.setText(R.string.NoConfigurado);
                } else {
                    String val = ruleCategory.formatAmount(limite, 4);
                    String unidad = ruleCategory.getUnitLabel(v.getContext(), limite);
                    vh.limitText.setText(val + " " + unidad);
                }
            }
            // The tags let onClick recover the rule's id, limit and unlimited flag without the
            // cursor, whose position will have moved by then.
            vh.limitRow.setTag(R.id.k_plan_rule_id, ruleId);
            vh.limitRow.setTag(R.id.k_plan_rule_limite, limite);
            vh.limitRow.setTag(R.id.k_plan_rule_ilimitado, ilimitacio);
            vh.alertRow.setTag(R.id.k_plan_rule_id, ruleId);
            // loadAlertState compares this tag with its rule id before writing into the text view.
            vh.alertText.setTag(R.id.k_plan_rule_id, ruleId);

            // Set header
            final TextView header = vh.header;
            // The header is tagged with the rule id so the name lookup below can detect that the
            // row was recycled for another rule before it finished.
            header.setTag(ruleId);
            BackgroundExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    String[] cols = new String[]{"rule_nombre"};
                    String[] args = new String[]{String.valueOf(ruleId)};
                    Cursor cursor = database.query("rule", cols, "rule_id=?", args, null, null, null);
                    try {
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                final String name = cursor.getString(0);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The tag was boxed from the same long, so equals matches
                                        // only while the row still shows this rule; a stale name
                                        // is dropped.
                                        if (!Long.valueOf(ruleId).equals(header.getTag()))
                                            return;
                                        // An empty name hides the header instead of showing a
                                        // blank line.
                                        if (name.length() > 0) {
                                            header.setText(name);
                                            header.setVisibility(View.VISIBLE);
                                        } else
                                            header.setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                // A rule id with no matching row throws on the executor thread;
                                // the finally block still closes the cursor.
                                throw new RuntimeException("No se encontró nombre para -> " + ruleId);
                            }
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
            });

            // The alert state is loaded through the static helper, which opens and closes its own
            // database handle.
            loadAlertState(ActRuleLimits.this, ruleId, vh.alertText, vh.alertCheck);
        }

        /**
         * Maneja los clics en las filas de límite y de alerta
         */
        @Override
        public final void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rlRuleLimit) {
                // These casts rely on bindView having stored a Long, a Long and a Boolean under
                // these keys.
                Long ruleId = (Long) v.getTag(R.id.k_plan_rule_id);
                Long limite = (Long) v.getTag(R.id.k_plan_rule_limite);
                Boolean ilimitado = (Boolean) v.getTag(R.id.k_plan_rule_ilimitado);

                // The dialog receives the rule's current limit and unlimited flag so it can open
                // with the stored values.
                LimitDialog pld = LimitDialog.newInstance(ruleCategory.getLabel(ActRuleLimits.this), ruleId, ruleCategory.ordinal(), limite, ilimitado);
                pld.show(getSupportFragmentManager(), "PlanLimitDialog");
            } else if (id == R.id.rlRuleAlerts) {
                final Long ruleId = (Long) v.getTag(R.id.k_plan_rule_id);

                CompoundButton cb = (CompoundButton) v.findViewById(R.id.cb);
                // The checkbox acts as a toggle: when checked, a click removes the rule's alerts;
                // when unchecked, it opens the dialog to add one.
                if (cb.isChecked()) {
                    //Eliminar alarma
                    TextView tvAlerta = (TextView) v.findViewById(R.id.tvText2);
                    // The text switches to Disabled at once, before the delete on the executor has
                    // run.
                    tvAlerta.setText(R.string.Disabled);
                    BackgroundExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            String[] args = new String[]{String.valueOf(ruleId)};
                            // Removes every alert row of the rule, not only the first.
                            database.delete("alerta", "alt_rule_id=?", args);
                            // The reload rebinds the rows, which reruns loadAlertState and clears
                            // the checkbox once the delete is done.
                            loadRules();
                        }
                    });
                } else {
                    //Dialog añadiendo la alarma
                    PlanAlertDialog ald = PlanAlertDialog.newInstance(ruleId);
                    ald.show(getSupportFragmentManager(), "PlanAlertDialog");
                }
            }
        }

        /**
         * Guardando los indices de las columnas
         */
        private final class ColumnIndexes {
            /**
             * getColumnIndex returns -1 for a column missing from the cursor.
             */
            int idColumn, limitColumn, unlimitedColumn;

            private ColumnIndexes(Cursor cur) {
                idColumn = cur.getColumnIndex("_id");
                limitColumn = cur.getColumnIndex("rule_limite");
                unlimitedColumn = cur.getColumnIndex("rule_ilimitado");
            }
        }

        private final class RowViewHolder {
            TextView header; //Nombre regla
            View limitRow; //Fila de límite
            TextView limitText; //Información límites
            View alertRow; //Alert row
            TextView alertText; //Información alarmas
            CompoundButton alertCheck; //Alarmas activadas o no?
        }
    }

    /**
     * Información de las alarmas activas para una rule_
     *
     * @param activity Activity para abrir la base de datos y actualizar la UI
     * @param ruleId   Id de la regla
     * @param text     TextView de las alarmas
     * @param check    CheckBox de las alarmas
     */
    static void loadAlertState(final Activity activity, final long ruleId, final TextView text, final CompoundButton check) {
        // Opens a separate database handle inside the task, so this works from any activity
        // without relying on the caller's field.
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                CallLogDatabase db = null;
                try {
                    String[] columns = new String[]{"alt_valor"};
                    String selection = String.format(Locale.US, "%s=?", "alt_rule_id");
                    String[] selectionArgs = new String[]{String.valueOf(ruleId)};
                    db = CallLogDatabase.open(activity);
                    Cursor cursor = db.query("alerta", columns, selection, selectionArgs, null, null, null);
                    if (cursor != null) {
                        try {
                            final StringBuilder builder = new StringBuilder();
                            // True when the rule has at least one alert; this value also sets the
                            // checkbox.
                            final boolean activo = cursor.moveToFirst();
                            if (activo) {
                                int idx = cursor.getColumnIndex("alt_valor");
                                // Builds a joined list, for example values 50 and 80 give "50% and
                                // 80%" using the localized conjunction; the isLast check stops a
                                // trailing joiner after the final value.
                                do {
                                    int valor = cursor.getInt(idx);
                                    builder.append(valor).append('%');
                                    if (!cursor.isLast()) {
                                        builder.append(" ").append(activity.getString(R.string.and)).append(" ");
                                    }
                                } while (cursor.moveToNext());
                            } else {
                                // With no alert rows the text shows Disabled and the checkbox is
                                // later unchecked.
                                builder.append(activity.getString(R.string.Disabled));
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Object tag = text.getTag(R.id.k_plan_rule_id);
                                    // A null tag skips the check, so views that were never tagged
                                    // are always updated; a different rule id means the row was
                                    // recycled and this result is discarded.
                                    if (tag != null && !tag.equals(ruleId))
                                        return;
                                    text.setText(builder.toString());
                                    check.setChecked(activo);
                                }
                            });
                        } finally {
                            cursor.close();
                        }
                    }
                } catch (DatabaseException e) {
                    AppHelper.init(activity);
                    AppHelper.logException(e);
                } finally {
                    // The cursor is already closed by the inner finally block before the handle is
                    // closed here.
                    if (db != null)
                        db.close();
                }
            }
        });
    }
}

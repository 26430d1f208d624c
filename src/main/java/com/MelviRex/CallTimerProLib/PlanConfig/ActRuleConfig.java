/*
 * Shows and edits one row of the "rule" table, picked by the "rule_id" intent extra, as a list of
 * setting rows: limit, alerts, direction, roaming, usage display, name and linked phone-number or
 * search-pattern groups. loadRule queries the row, rebuilds the RuleUsage kept in usage and fills
 * every row from it. Most edits either open a dialog whose callback comes back to this activity or
 * write columns through saveRule, which updates the row on a background executor and then calls
 * loadRule again. The rulesChanged flag records that an edit happened, survives recreation through
 * saved state and goes back to the caller in the result intent. Child group screens started with
 * request code 1 report their changes the same way, which causes a reload here.
 */
package com.MelviRex.CallTimerProLib.PlanConfig;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.MelviRex.CallTimerProLib.PlanUsage.PhoneNumberGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.PlanGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.RegexGroup;
import com.MelviRex.CallTimerProLib.PlanUsage.RuleUsage;
import com.MelviRex.CallTimerProLib.Utils.CallUtils;
import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.dialogs.ComplexEditTextDialog;
import com.MelviRex.CallTimerProLib.dialogs.DirectionDialog;
import com.MelviRex.CallTimerProLib.dialogs.LimitDialog;
import com.MelviRex.CallTimerProLib.dialogs.ListDialog;
import com.MelviRex.CallTimerProLib.dialogs.PlanAlertDialog;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.MelviRex.concurrent.BackgroundExecutor;
import com.MelviRex.util.AppHelper;
import com.gary.NoTePases.R;

import java.util.ArrayList;
import java.util.Locale;

public class ActRuleConfig extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener,
        ComplexEditTextDialog.ComplexEditTextDialogListener, ListDialog.ListDialogListener, PlanAlertDialog.PlanAlertListener, LimitDialog.LimitDialogListener {
    /**
     * Built from the queried row by loadRule, which closes the previous instance before replacing
     * it; stays null if no row matched, and is closed in onStop once the activity is finishing.
     */
    private RuleUsage usage;
    /**
     * Read once from the intent, with -1 when the extra is absent; it is the where argument of
     * every query, update and delete here.
     */
    private long ruleId;
    /**
     * Only ever set to true or restored, so once an edit is recorded it stays recorded until the
     * result is sent back.
     */
    private boolean rulesChanged;
    private AppHelper errorLogger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rule_config);
        errorLogger = AppHelper.getInstance(this);

        // Restored before loadRule so that a recreated activity still reports edits made before
        // recreation.
        if (savedInstanceState != null)
            rulesChanged = savedInstanceState.getBoolean("a_pln_rls_changed");

        ruleId = getIntent().getLongExtra("rule_id", -1);
        // If no row matches ruleId, loadRule leaves the views unfilled and usage null.
        loadRule();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        CallUtils.showBanner(this, R.id.llRuleConfig, R.string.BannerRuleConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        CallUtils.sendAnalyticsEvent("Configuración reglas", null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closing only when finishing keeps usage open while a child group screen is in front,
        // since its result triggers a reload that still relies on this activity.
        if (isFinishing() && usage != null)
            usage.close();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("a_pln_rls_changed", rulesChanged);
    }

    @Override
    public void onBackPressed() {
        // The home button also routes here, so both ways out return the flag to the caller.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("a_pln_rls_changed", rulesChanged);
        setResult(RESULT_OK, resultIntent);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rule_config_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_edit_rule_name) {
            // The entered name and widget name come back through onComplexEditTextDialogResult
            // tagged with action_show_edit_rule_name_dialog.
            ComplexEditTextDialog.newInstance(R.string.NewLimit,
                    R.string.Name, R.string.WidgetName,
                    20, 10, 0,
                    0, R.id.action_show_edit_rule_name_dialog).show(getSupportFragmentManager(), "ComplexEditTextDialog");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 1 is used for both group screens; a reload happens only when the child
            // reports a change, and the flag is then passed further up on back.
            if (requestCode == 1)
                if (data != null && data.getBooleanExtra("a_pln_rls_changed", false)) {
                    rulesChanged = true;
                    loadRule();
                }
        }
    }

    private void loadRule(){
        // runOnUiThread runs at once when already on the UI thread and otherwise posts, so calls
        // from saveRule's background thread still query and touch views on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CallLogDatabase db = null;
                try {
                    db = CallLogDatabase.getInstance(ActRuleConfig.this);
                    String whereClause = String.format(Locale.US, "%s=?", "rule_id");
                    String[] whereArgs = {String.valueOf(ruleId)};

                    Cursor cursor = db.query("rule", null,
                            whereClause, whereArgs, null, null, null);
                    try {
                        // An empty result skips all view updates and keeps the previous usage.
                        if (cursor != null && cursor.moveToFirst()) {
                            // Closed before replacement so that each reload leaves only one
                            // RuleUsage open.
                            if (usage != null) usage.close();
                            usage = new RuleUsage(ActRuleConfig.this, cursor);

                            getSupportActionBar().setTitle(usage.planId);

                            RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlRuleLimit);
                            rl.setOnClickListener(ActRuleConfig.this);
                            ((TextView) rl.findViewById(R.id.tvText1)).setText(usage.type.getLabel(ActRuleConfig.this));
                            TextView tvText2 = ((TextView) rl.findViewById(R.id.tvText2));
                            // Unlimited wins over the stored amount; a limit of 0 reads as not
                            // configured, and any other value is formatted by the usage type with
                            // a unit label chosen from the same limit.
                            if (usage.unlimited)
                                tvText2.setText(R.string.Unlimited);
                            else {
                                if (usage.limit == 0) {
                                    tvText2.setText(R.string.NoConfigurado);
                                } else
                                    tvText2.setText(usage.type.formatAmount(usage.limit, 4) +
                                            " " + usage.type.getUnitLabel(ActRuleConfig.this, usage.limit));
                            }

                            rl = (RelativeLayout) findViewById(R.id.rlRuleAlerts);
                            rl.setOnClickListener(ActRuleConfig.this);
                            ((TextView) rl.findViewById(R.id.tvText1)).setText(R.string.Alert);
                            TextView tv = ((TextView) rl.findViewById(R.id.tvText2));
                            CompoundButton cb = ((CompoundButton) rl.findViewById(R.id.cb));
                            // Alert text and checkbox come from ActRuleLimits.loadAlertState, the
                            // same call refreshAlerts uses after alert changes.
                            ActRuleLimits.loadAlertState(ActRuleConfig.this, ruleId, tv, cb);

                            ((TextView) findViewById(R.id.rulesAdvancedCategory)).setText(R.string.Advanced);
                            // These rule ids and every DATA rule hide all four advanced rows, so
                            // their click handlers are never attached.
                            if (ruleId == 1L ||
                                    ruleId == 11L ||
                                    ruleId == 2L ||
                                    ruleId == 12L ||
                                    ruleId == 13L ||
                                    ruleId == 14L ||
                                    ruleId == 15L ||
                                    ruleId == 16L ||
                                    usage.type.equals(UsageType.DATA)) {
                                findViewById(R.id.rlRuleDirection).setVisibility(View.GONE);
                                findViewById(R.id.rlRuleRoaming).setVisibility(View.GONE);
                                findViewById(R.id.rlRegexGroup).setVisibility(View.GONE);
                                findViewById(R.id.rlPhoneNumberGroup).setVisibility(View.GONE);
                            } else {
                                rl = (RelativeLayout) findViewById(R.id.rlRuleDirection);
                                rl.setOnClickListener(ActRuleConfig.this);
                                ((TextView) rl.findViewById(R.id.tvText1)).setText(R.string.Direction);
                                int resId;
                                // 1 shows input and 2 shows output. Every other value, including
                                // the 3 that onListDialogItemClick stores, shows both directions.
                                switch (usage.direction) {
                                    case 1:
                                        resId = R.string.Input;
                                        break;

                                    case 2:
                                        resId = R.string.Output;
                                        break;

                                    default:
                                        resId = R.string.InputOutput;
                                }
                                ((TextView) rl.findViewById(R.id.tvText2)).setText(resId);

                                rl = (RelativeLayout) findViewById(R.id.rlRuleRoaming);
                                rl.setOnClickListener(ActRuleConfig.this);
                                ((TextView) rl.findViewById(R.id.tvText1)).setText(R.string.Roaming);
                                ((TextView) rl.findViewById(R.id.tvText2)).setText(usage.roaming == 2 ?
                                        R.string.DisabledMasculine : R.string.EnabledMasculine);
                                ((CompoundButton) rl.findViewById(R.id.cb)).setChecked(usage.roaming == 1);

                                rl = (RelativeLayout) findViewById(R.id.rlPhoneNumberGroup);
                                rl.setOnClickListener(ActRuleConfig.this);
                                ((TextView) rl.findViewById(R.id.tvText1)).setText(R.string.AddPhoneNumbers);
                                TextView tvText2TelephoneNumberGroup = (TextView) rl.findViewById(R.id.tvText2);
                                // The first group whose class is exactly PhoneNumberGroup supplies
                                // the count and the tag; subclasses do not match
                                // getClass().equals, and with no match the row is hidden.
                                boolean found = false;
                                for (PlanGroup group : usage.groups) {
                                    if (group.getClass().equals(PhoneNumberGroup.class)) {
                                        tvText2TelephoneNumberGroup.setText(getString(R.string.numbers, group.getItems().size()));
                                        // onClick reads this tag back as a Long and passes it to
                                        // the child screen as the group id.
                                        rl.setTag(group.groupId);
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                    rl.setVisibility(View.GONE);

                                rl = (RelativeLayout) findViewById(R.id.rlRegexGroup);
                                rl.setOnClickListener(ActRuleConfig.this);
                                ((TextView) rl.findViewById(R.id.tvText1)).setText(R.string.AddSerachPattern);
                                TextView tvText2RegexGroup = (TextView) rl.findViewById(R.id.tvText2);
                                found = false;
                                // Same search as above, for an exact RegexGroup; its id goes into
                                // the row tag for the pattern screen.
                                for (PlanGroup group : usage.groups) {
                                    if (group.getClass().equals(RegexGroup.class)) {
                                        tvText2RegexGroup.setText(getString(R.string.SearchPatternCount, group.getItems().size()));
                                        rl.setTag(group.groupId);
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found)
                                    rl.setVisibility(View.GONE);
                            }

                            rl = (RelativeLayout) findViewById(R.id.rlRuleShowUsage);
                            rl.setOnClickListener(ActRuleConfig.this);
                            ((TextView) rl.findViewById(R.id.tvText1)).setText(R.string.ShowUsage);
                            ((TextView) rl.findViewById(R.id.tvText2)).setText(usage.showUsage ? R.string.Show : R.string.DontShow);
                            ((CompoundButton) rl.findViewById(R.id.cb)).setChecked(usage.showUsage);
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if building RuleUsage
                        // or filling views throws.
                        if (cursor != null)
                            cursor.close();
                    }
                } catch (DatabaseException e) {
                    AppHelper.reportError(e);
                } finally {
                    // A fresh instance is fetched and closed on every load; saveRule and the alert
                    // delete do the same.
                    if (db != null)
                        db.close();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.rlRuleLimit) {
            // Passes the usage type's ordinal with the current limit and unlimited flag; the
            // dialog answers through onLimitChanged.
            LimitDialog.newInstance(usage.type.getLabel(this), ruleId,
                    usage.type.ordinal(), usage.limit, usage.unlimited)
                    .show(getSupportFragmentManager(), "PlanLimitDialog");
        } else if (id == R.id.rlRuleAlerts) {

            CompoundButton cb = (CompoundButton) v.findViewById(R.id.cb);
            // The checkbox decides the action: when checked, alerts are switched off by deleting
            // every alerta row for this rule; when unchecked, PlanAlertDialog opens to create one
            // and answers through onAlertChanged.
            if (cb.isChecked()) {
                ((TextView) v.findViewById(R.id.tvText2)).setText(R.string.Disabled);
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        CallLogDatabase db = null;
                        try {
                            String[] whereArgs = {String.valueOf(ruleId)};
                            db = CallLogDatabase.getInstance(ActRuleConfig.this);
                            db.delete("alerta", "alt_rule_id=?", whereArgs);
                            // After the delete, the alert row is read back from the table so its
                            // text and checkbox match what is stored.
                            refreshAlerts();
                        } catch (DatabaseException e) {
                            AppHelper.reportError(e);
                        } finally {
                            if (db != null)
                                db.close();
                        }
                    }
                });
            } else {
                PlanAlertDialog.newInstance(ruleId).show(getSupportFragmentManager(), "PlanAlertDialog");
            }
        } else if (id == R.id.rlRuleDirection) {
            ArrayList<String> options = new ArrayList<String>();
            options.add(getString(R.string.Input));
            options.add(getString(R.string.Output));
            options.add(getString(R.string.InputOutput));

            int checkedItem;
            // Maps the stored direction to a list position, the reverse of onListDialogItemClick. For
            // example, 2 selects position 1 and 3 selects position 2.
            switch (usage.direction) {
                case 1:
                    checkedItem = 0;
                    break;
                case 2:
                    checkedItem = 1;
                    break;
                default:
                    checkedItem = 2;
            }

            // The "a_id" entry is what routes the chosen position to the direction branch of
            // onListDialogItemClick.
            Bundle args = new Bundle();
            args.putStringArrayList("pList", options);
            args.putInt("position", checkedItem);
            args.putInt("a_id", R.id.action_show_direction_dialog);
            DirectionDialog dialog = DirectionDialog.newInstance(checkedItem, options);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "DirectionDialog");
        } else if (id == R.id.rlRuleRoaming) {
            rulesChanged = true;
            // Toggles between the two stored states: 2 becomes 1 and any other value, such as 0,
            // becomes 2.
            int roaming = usage.roaming == 2 ? 1 : 2;
            ContentValues args = new ContentValues();
            args.put("rule_roaming", roaming);
            saveRule(args);
        } else if (id == R.id.rlRuleShowUsage) {
            rulesChanged = true;
            ContentValues args = new ContentValues();
            // Stores the negation of the currently loaded value; the reload after saving flips the
            // row's text and checkbox.
            args.put("rule_mostrar_consumo", !usage.showUsage);
            saveRule(args);
        } else if (id == R.id.rlRegexGroup) {
            Intent intent = new Intent(this, ActRegexGroup.class);
            // Request code 1 makes onActivityResult reload this rule when the group screen reports
            // changes.
            intent.putExtra("egpoid", (Long) v.getTag());
            startActivityForResult(intent, 1);
        } else if (id == R.id.rlPhoneNumberGroup) {
            Intent intent = new Intent(this, ActPhoneNumberGroup.class);
            intent.putExtra("egpoid", (Long) v.getTag());
            // The phone-number screen also receives the rule's plan id.
            intent.putExtra("egpon", usage.planId);
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onLimitChanged() {
        // Reloads the whole rule from the table so the limit row shows the stored amount.
        rulesChanged = true;
        loadRule();
    }

    @Override
    public void onAlertChanged() {
        rulesChanged = true;
        // Only the alert row is refreshed; the rest of the screen is unchanged.
        refreshAlerts();
    }

    @Override
    public void onListDialogItemClick(int id, int position) {
        if (id == R.id.action_show_direction_dialog) {
            rulesChanged = true;
            int direction;
            // Position 0 stores 1 (input), 1 stores 2 (output), and any other position stores 3,
            // shown as both directions.
            switch (position) {
                case 0:
                    direction = 1;
                    break;

                case 1:
                    direction = 2;
                    break;

                default:
                    direction = 3;
            }

            ContentValues args = new ContentValues();
            args.put("rule_direccion", direction);
            saveRule(args);
        }
    }

    @Override
    public void onComplexEditTextDialogResult(int id, String name, String widgetName, ComplexEditTextDialog dialog) {
        if (id == R.id.action_show_edit_rule_name_dialog) {
            // The title changes right away instead of waiting for the background save.
            getSupportActionBar().setTitle(name);

            ContentValues args = new ContentValues();
            args.put("rule_nombre", name);
            args.put("rule_widget_nombre", widgetName);
            // Both names are written in one update.
            saveRule(args);

            rulesChanged = true;
            dialog.dismiss(false);
        }
    }

    /**
     * Reads the alert state for ruleId into the alert row's text and checkbox, without reloading
     * the rest of the rule.
     */
    private void refreshAlerts() {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlRuleAlerts);
        TextView tv = (TextView) rl.findViewById(R.id.tvText2);
        CompoundButton cb = (CompoundButton) rl.findViewById(R.id.cb);
        ActRuleLimits.loadAlertState(this, ruleId, tv, cb);
    }

    /**
     * Each key in args is a column of the "rule" row for ruleId. The update runs on the background
     * executor and then loadRule posts a full reload to the UI thread. If the update throws, the
     * error is reported and no reload happens.
     */
    private void saveRule(final ContentValues args) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                CallLogDatabase db = null;
                try {
                    String[] whereArgs = {String.valueOf(ruleId)};
                    db = CallLogDatabase.getInstance(ActRuleConfig.this);
                    db.update("rule", args, "rule_id=?", whereArgs);
                    loadRule();
                } catch (DatabaseException e) {
                    AppHelper.reportError(e);
                } finally {
                    if (db != null)
                        db.close();
                }
            }
        });
    }
}

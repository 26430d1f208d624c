package com.MelviRex.CallTimerProLib.Wizard;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;

import com.MelviRex.CallTimerProLib.database.CallLogDatabase;
import com.MelviRex.CallTimerProLib.database.DatabaseException;
import com.MelviRex.CallTimerProLib.listeners.OnActionListener;
import com.MelviRex.CallTimerProLib.usage.UsageType;
import com.gary.NoTePases.R;

/**
 * The wizard's rules with their limits (rule_id as _id, name, category, limit, unlimited). A tap
 * asks for the rule's limit in its unit (minutes, messages, MB; empty is unlimited), stores it and
 * tells the listener {@code action_set_limit}.
 */
public class WizardLimitsAdapter extends CursorAdapter {
    private final OnActionListener listener;

    public WizardLimitsAdapter(Context context, OnActionListener listener, Cursor cursor) {
        super(context, cursor, 0);
        this.listener = listener;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_complex_light_divider_no, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final long ruleId = cursor.getLong(0);
        final String name = cursor.getString(1);
        final UsageType type = UsageType.values()[cursor.getInt(2)];
        long limit = cursor.getLong(3);
        ((TextView) view.findViewById(R.id.tvText1)).setText(name);
        ((TextView) view.findViewById(R.id.tvText2)).setText(cursor.getInt(4) == 1
                ? context.getString(R.string.Unlimited)
                : type.formatAmount(limit, 0) + " " + type.getUnitLabel(context, limit));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askLimit(context, ruleId, name, type);
            }
        });
    }

    private void askLimit(final Context context, final long ruleId, String name, final UsageType type) {
        final EditText input = new EditText(context);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(type == UsageType.DATA ? "MB" : type.getUnitLabel(context, 0));
        new AlertDialog.Builder(context).setTitle(name).setView(input)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        String text = input.getText().toString();
                        ContentValues values = new ContentValues();
                        values.put("rule_ilimitado", text.isEmpty() ? 1 : 0);
                        long limit;
                        try {
                            limit = text.isEmpty() ? 0 : Long.parseLong(text);
                        } catch (NumberFormatException e) {
                            return;
                        }
                        values.put("rule_limite", type == UsageType.DATA ? limit * 1000000L : limit);
                        try {
                            CallLogDatabase.getInstance(context).update("rule", values, "rule_id=?",
                                    new String[]{String.valueOf(ruleId)});
                        } catch (DatabaseException e) {
                            return;
                        }
                        listener.onActionSelected(R.id.action_set_limit);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}

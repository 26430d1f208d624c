package com.MelviRex.CallTimerProLib;

import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads, off the main thread, the numbers excluded from the plan for the screen's category and
 * the contacts' numbers, and hands them to the screen's lists.
 */
final class AllNumbersRefreshListener implements Runnable {
    private final ActExcludeFromPlan screen;

    AllNumbersRefreshListener(ActExcludeFromPlan screen) {
        this.screen = screen;
    }

    /** exclude_numbers' type: 1 calls, 2 SMS (as FreeNumberGroup reads them). */
    static String type(ActExcludeFromPlan screen) {
        return screen.planCategory == com.MelviRex.CallTimerProLib.usage.UsageType.SMS ? "2" : "1";
    }

    @Override
    public void run() {
        final Cursor excluded = screen.dbHelper.query("exclude_numbers", new String[]{"_id", "number"}, "type=?",
                new String[]{type(screen)}, null, "number", null);
        final Set<String> numbers = new HashSet<String>();
        while (excluded.moveToNext()) {
            numbers.add(excluded.getString(1));
        }
        final Cursor contacts = screen.queryContactPhones();
        screen.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (screen.isFinishing()) {
                    excluded.close();
                    contacts.close();
                    return;
                }
                if (screen.freeNumbersAdapter != null) {
                    screen.freeNumbersAdapter.changeCursor(excluded);
                } else {
                    excluded.close();
                }
                screen.allNumbersAdapter.excluded = numbers;
                screen.allNumbersAdapter.changeCursor(contacts);
            }
        });
    }
}

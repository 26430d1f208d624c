package obvovio.calltimer;

import android.content.Context;

import obvovio.calltimer.Numbering.DbNotOpenedException;
import obvovio.calltimer.Numbering.NumberDatabase;
import obvovio.calltimer.Numbering.NumberingFactory;

public class AreaCodeValidator {

    /**
     * Keeps the digits and '+' of a dialled number; null gives "". For example "+52 (55) 1234-5678"
     * becomes "+525512345678".
     */
    public static String cleanNumber(String number) {
        return number == null ? "" : number.replaceAll("[^0-9+]", "");
    }

    /**
     * {company, place} of a number from the number plan of the user's country. Both stay null when
     * the country has no numbering, the number is not valid there, or the plan data cannot be read.
     */
    public static String[] lookupNumberInfo(Context context, String number) {
        NumberingFactory.BaseNumbering numbering = NumberingFactory.createNumbering(context);
        if (!numbering.isEnabled()) {
            return new String[2];
        }
        String normalized = numbering.normalize(number);
        if (normalized == null || !numbering.isInDatabase()) {
            return new String[2];
        }
        NumberDatabase db = null;
        try {
            db = NumberDatabase.getInstance(context);
            return db.lookup(numbering, normalized);
        } catch (DbNotOpenedException e) {
            return new String[2];
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}

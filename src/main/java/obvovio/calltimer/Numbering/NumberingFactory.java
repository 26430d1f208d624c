/*
 * Picks the phone-number rules for the user's country and defines the base type they share. The
 * country ISO code comes from a debug key in preferences, then a saved value, then the SIM.
 * createNumbering maps mx, co, in and br to their classes and maps anything else, including an
 * empty code, to NullNumbering. Each BaseNumbering normalizes raw numbers, splits them into
 * arguments that match its getSelection, and checks its raw resource in NumberDatabase.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

public class NumberingFactory {

    public static String getCountryIso(Context context) {
        SharedPreferences sp = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE);
        String iso = sp.getString("sp_cou_iso", "");
        // The debug key wins even over a saved value, and its value is returned untrimmed even
        // when it is empty.
        if (sp.contains("debug_cou_iso")) {
            iso = sp.getString("debug_cou_iso", "");
            Log.d("NumberingFactory", "getCountryIso: contains: " + iso);
            return iso;
        }

        // Only an empty saved value falls back to the SIM; the SIM value is trimmed but not
        // written back to preferences.
        if (TextUtils.isEmpty(iso)) {
            TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String simIso = tMgr.getSimCountryIso();
            iso = "";
            if (!TextUtils.isEmpty(simIso)) {
                iso = simIso.trim();
            }
        }
        return iso;
    }

    public static BaseNumbering createNumbering(Context context) {
        String countryIso;
        {
            countryIso = getCountryIso(context);
            // Matching is case-sensitive, so an upper-case 'MX' falls through to NullNumbering.
            switch (countryIso) {
                case "mx": {
                    return new MexicoNumbering(context);
                }
                case "co": {
                    return new ColombiaNumbering(context);
                }
                case "in": {
                    return new IndiaNumbering(context);
                }
                case "br": {
                    return new BrazilNumbering(context);
                }
            }
        }

        if (countryIso.length() == 0) {
            Log.d("NumberingFactory", "getInstance: countryIso is empty");
        }
        return new NullNumbering(context);
    }

    public static abstract class BaseNumbering {
        Context context;
        /**
         * 0 means not yet loaded, and a stored 0 looks the same, so getClientIdCode reads
         * preferences again on every call until a non-zero code is saved.
         */
        int cachedClientId = 0;

        BaseNumbering(Context context) {
            this.context = context;
        }

        public abstract String[] splitNumber(String number);

        public abstract String getSelection();

        public abstract String getOrderBy();

        public abstract String normalize(String number);

        abstract int getRawResId();

        public boolean isEnabled() {
            return true;
        }

        public abstract boolean isAreaCodeBased();

        public abstract int getExampleResId();

        public int getClientIdCode() {
            if (cachedClientId == 0) {
                cachedClientId = context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).getInt("sp_tl_cl_id_cd", 0);
            }
            return cachedClientId;
        }

        /**
         * Opens the shared NumberDatabase, asks whether this country's raw resource has been
         * loaded, and closes it afterwards; a failure to open it or an I/O error counts as not
         * present.
         */
        public boolean isInDatabase() {
            NumberDatabase db = null;
            try {
                db = NumberDatabase.getInstance(context);
                return db.hasData(getRawResId());
            } catch (DbNotOpenedException | IOException e) {
                return false;
            } finally {
                // db stays null if getInstance threw, so only an instance that was actually
                // obtained gets closed.
                if (db != null) {
                    db.close();
                }
            }
        }
    }
}

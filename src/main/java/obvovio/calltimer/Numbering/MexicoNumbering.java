/*
 * Normalizes Mexican numbers to 10 digits, returning null otherwise, and splits them into an area
 * part and the rest for a two-argument lookup. Numbers of 7 or 8 digits receive the stored client
 * code when one is set. Longer numbers lose a +52, +521, 044 or 01 prefix.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

import com.gary.NoTePases.R;

import obvovio.calltimer.AreaCodeValidator;

import java.util.Locale;
import java.util.regex.Pattern;

class MexicoNumbering extends NumberingFactory.BaseNumbering {
    private static Pattern prefixPattern = Pattern.compile("^(\\+521?|044|01)");

    MexicoNumbering(Context context) {
        super(context);
    }

    @Override
    public String normalize(String number) {
        String result = AreaCodeValidator.cleanNumber(number);
        int n = result.length();
        // Fewer than 7 digits are left unchanged and will fail isValid.
        if (n < 7) {
            // nothing
        } else if (n < 9) {
            int raceCode = getClientIdCode();
            // A stored code of 0 means none is set, so the number stays short and fails isValid;
            // code 81 and '12345678' give '8112345678'.
            if (raceCode > 0) {
                result = raceCode + result;
            }
        } else if (n != 9 && n > 10) {
            result = prefixPattern.matcher(result).replaceFirst("");
        }

        if (!isValid(result)) {
            return null;
        }

        return result;
    }

    @Override
    public String[] splitNumber(String number) {
        // Codes 55, 81 and 33 are two digits and all others three, so '5512345678' splits into
        // '55' and '12345678'.
        int n = number.matches("(55|81|33)" + ".*$") ? 2 : 3;
        return new String[]{number.substring(0, n), number.substring(n)};
    }

    boolean isValid(String number) {
        return number.length() == 10 && number.matches("\\d+");
    }

    @Override
    public String getSelection() {
        return String.format(Locale.US, "%s=? and %s<=?",
                "h_a", "h_b"
        );
    }

    @Override
    public int getExampleResId() {
        return R.string.AreaCodeExampleMx;
    }

    @Override
    int getRawResId() {
        return R.raw.pnn1;
    }

    @Override
    public String getOrderBy() {
        return "h_b desc";
    }

    @Override
    public boolean isAreaCodeBased() {
        return true;
    }
}

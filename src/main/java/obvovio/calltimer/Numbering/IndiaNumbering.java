/*
 * Normalizes Indian numbers to 10 digits and looks them up by trying four prefix lengths in one
 * query. normalize adds the stored client code to short numbers, strips +91 or 0 prefixes from
 * long ones, and returns null unless 10 digits remain. splitNumber produces twelve arguments whose
 * order must match the twelve placeholders in getSelection.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

import com.gary.NoTePases.R;

import obvovio.calltimer.AreaCodeValidator;

import java.util.Locale;
import java.util.regex.Pattern;

public class IndiaNumbering extends NumberingFactory.BaseNumbering {
    /**
     * Matches +91, 0, 00, or +91 followed by 0 or 00; the * also allows +91 to repeat.
     */
    private static Pattern prefixPattern = Pattern.compile("^((\\+91)*(00|0)|\\+91)");

    public IndiaNumbering(Context context) {
        super(context);
    }

    @Override
    public String normalize(String number) {
        String result = AreaCodeValidator.cleanNumber(number);
        int n = result.length();
        // Numbers of up to 8 digits get the stored code in front, so code 11 and '23456789' give
        // '1123456789'.
        if (n <= 8) {
            result = getClientIdCode() + result;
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
        // Each of the four rounds uses a prefix of 2, 3, 4 or 5 digits and adds prefix, remainder
        // and remainder again, one for each placeholder in a group. For example, '9876543210'
        // starts with '98', '76543210', '76543210', then '987', and so on.
        String[] splitted = new String[12];
        int an1 = 2;
        int n = 0;
        for (int j = 0; j < 4; j++) {
            splitted[n++] = number.substring(0, an1);
            splitted[n++] = number.substring(an1);
            splitted[n++] = number.substring(an1++);
        }
        return splitted;
    }

    boolean isValid(String number) {
        return number.length() == 10 && number.matches("\\d+");
    }

    @Override
    public String getSelection() {
        // Each group matches prefix h_a with a remainder between h_b and h_b+h_c; the cast makes
        // the upper bound compare as a number.
        return String.format(Locale.US,
                "( (%s=? and %s<=? and (%s+%s)>=cast(? as INTEGER)) or (%s=? and %s<=? and (%s+%s)>=cast(? as INTEGER)) or (%s=? and %s<=? and (%s+%s)>=cast(? as INTEGER)) or (%s=? and %s<=? and (%s+%s)>=cast(? as INTEGER)) )",
                "h_a", "h_b", "h_b", "h_c",
                "h_a", "h_b", "h_b", "h_c",
                "h_a", "h_b", "h_b", "h_c",
                "h_a", "h_b", "h_b", "h_c"
        );
    }

    @Override
    public int getExampleResId() {
        return R.string.AreaCodeExampleIn;
    }

    @Override
    int getRawResId() {
        return R.raw.pnn4;
    }

    @Override
    public String getOrderBy() {
        // Rows are ordered by the prefix column h_a, highest first.
        return "h_a desc";
    }

    @Override
    public boolean isAreaCodeBased() {
        return true;
    }
}

/*
 * Normalizes Brazilian numbers to 10 or 11 digits and supplies the query pieces for looking them
 * up. normalize cleans the input, strips a +55 or 0055 prefix, puts the stored client code before
 * 8-digit numbers, and drops a leading zero group from some longer forms. It returns null unless
 * isValid accepts the result. splitNumber expects that normalized form.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

import com.gary.NoTePases.R;

import obvovio.calltimer.AreaCodeValidator;

import java.util.Locale;
import java.util.regex.Pattern;

class BrazilNumbering extends NumberingFactory.BaseNumbering {
    private static Pattern countryPattern = Pattern.compile("^(\\+55|0055)");

    BrazilNumbering(Context context) {
        super(context);
    }

    @Override
    public String normalize(String number) {
        String result = AreaCodeValidator.cleanNumber(number);
        result = countryPattern.matcher(result).replaceFirst("");
        int n = result.length();
        // For example, '33334444' with a stored code of 11 becomes '1133334444'; with a stored
        // code of 0 it becomes '033334444', which has 9 digits and fails isValid.
        if (n == 8) {
            result = getClientIdCode() + result;
        } else {
            // Lengths 10 and 11 without a leading zero are taken as already normalized.
            if (n != 10 && (n != 11 || result.charAt(0) == '0')) {
                // After a 0 and a non-zero digit, 11 digits drop the 0 ('01133334444' to
                // '1133334444') and 13 drop three digits ('0411133334444' to '1133334444').
                // Lengths 12 and 14 drop the same amounts only when a 9 follows the two digits
                // that come next, as in '011987654321' to '11987654321'.
                if (n > 10 && n < 15 && result.charAt(0) == '0' && result.charAt(1) != '0') {
                    switch (n) {
                        case 11:
                            result = result.substring(1);
                            break;
                        case 12:
                            if (result.charAt(0) == '0' && result.charAt(3) == '9')
                                result = result.substring(1);
                            break;
                        case 13:
                            result = result.substring(3);
                            break;
                        case 14:
                            if (result.charAt(0) == '0' && result.charAt(5) == '9')
                                result = result.substring(3);
                            break;
                    }
                } else if ((n <= 13 || result.charAt(0) != '+') && n > 14) {
                    result.startsWith("00");
                }
            }
        }

        if (!isValid(result)) {
            return null;
        }

        return result;
    }

    @Override
    public String[] splitNumber(String number) {
        // The first two digits form the lookup key h_a and the rest the value compared with h_b.
        return new String[]{number.substring(0, 2), number.substring(2)};
    }

    boolean isValid(String number) {
        int l = number.length();
        return (l == 10 || l == 11) && number.matches("\\d+");
    }

    @Override
    public String getSelection() {
        // Two placeholders, so callers pass exactly two selection arguments, the parts from
        // splitNumber.
        return String.format(Locale.US, "%s=? and %s<=?",
                "h_a", "h_b"
        );
    }

    @Override
    public int getExampleResId() {
        return R.string.AreaCodeExampleBr;
    }

    @Override
    int getRawResId() {
        return R.raw.pnn3;
    }

    @Override
    public String getOrderBy() {
        // Combined with h_b<=?, descending order puts the largest h_b not above the argument
        // first.
        return "h_b desc";
    }

    @Override
    public boolean isAreaCodeBased() {
        return true;
    }
}

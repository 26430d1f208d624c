/*
 * Normalizes Colombian numbers to exactly 10 digits, returning null otherwise, and supplies a
 * two-argument lookup query. It is not area-code based and has no example resource.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

import com.gary.NoTePases.R;

import obvovio.calltimer.AreaCodeValidator;

import java.util.Locale;

class ColombiaNumbering extends NumberingFactory.BaseNumbering {
    ColombiaNumbering(Context context) {
        super(context);
    }

    @Override
    public String normalize(String number) {
        String result = AreaCodeValidator.cleanNumber(number);
        int n = result.length();
        // Longer numbers keep their last 10 digits, so '573001234567' becomes '3001234567'.
        // Numbers starting with one of the listed prefixes stay long and then fail isValid.
        if (n > 10 && !result.matches("(005|007|009|00414|00468|00456|00444)" + ".*$")) {
            result = result.substring(n - 10);
        }

        if (!isValid(result)) {
            return null;
        }

        return result;
    }

    @Override
    public int getExampleResId() {
        // Throws, so callers must not ask this numbering for an example.
        throw new UnsupportedOperationException();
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
    public String[] splitNumber(String number) {
        // Splits 3 + 7 and strips a leading '03' from the first part, so '0312345678' gives '1'
        // and '2345678'.
        return new String[]{number.substring(0, 3).replaceAll("^03", ""), number.substring(3)};
    }

    @Override
    int getRawResId() {
        return R.raw.pnn2;
    }

    @Override
    public String getOrderBy() {
        return "h_b desc";
    }

    @Override
    public boolean isAreaCodeBased() {
        return false;
    }
}

/*
 * Used for any country without numbering rules. It reports itself as disabled and absent from the
 * database, and every other operation throws UnsupportedOperationException, so callers must check
 * isEnabled before using it.
 */
package obvovio.calltimer.Numbering;

import android.content.Context;

class NullNumbering extends NumberingFactory.BaseNumbering {
    NullNumbering(Context context) {
        super(context);
    }

    @Override
    public int getExampleResId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String normalize(String number) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String[] splitNumber(String number) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getSelection() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getOrderBy() {
        throw new UnsupportedOperationException();
    }

    @Override
    int getRawResId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isAreaCodeBased() {
        throw new UnsupportedOperationException();
    }

    /**
     * Overrides the base check, which would call getRawResId and throw.
     */
    @Override
    public boolean isInDatabase() {
        return false;
    }

}

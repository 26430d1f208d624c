package obvovio.calltimer.Numbering;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obvovio.calltimer.AreaCodeValidator;

@RunWith(RobolectricTestRunner.class)
public class NumberingTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private NumberingFactory.BaseNumbering numberingFor(String simIso) {
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso(simIso);
        return NumberingFactory.createNumbering(context);
    }

    private void storeAreaCode(int code) {
        context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putInt("sp_tl_cl_id_cd", code).commit();
    }

    @Test
    public void cleanNumberKeepsDigitsAndPlus() {
        assertEquals("+525512345678", AreaCodeValidator.cleanNumber("+52 (55) 1234-5678"));
        assertEquals("", AreaCodeValidator.cleanNumber(null));
    }

    @Test
    public void mexicoStripsPrefixesAndAddsTheStoredAreaCode() {
        NumberingFactory.BaseNumbering mx = numberingFor("mx");
        assertEquals("5512345678", mx.normalize("+52 1 55 1234 5678"));
        assertNull(mx.normalize("12345"));
        storeAreaCode(33);
        assertEquals("3312345678", mx.normalize("1234-5678"));
        assertArrayEquals(new String[]{"55", "12345678"}, mx.splitNumber("5512345678"));
        assertArrayEquals(new String[]{"222", "1234567"}, mx.splitNumber("2221234567"));
    }

    @Test
    public void brazilDropsCountryAndTrunkDigits() {
        NumberingFactory.BaseNumbering br = numberingFor("br");
        assertEquals("11987654321", br.normalize("+55 11 98765-4321"));
        assertEquals("11987654321", br.normalize("011 98765 4321"));
        // 8 digits with no stored area code become "0" + 8 digits, which is not valid.
        assertNull(br.normalize("8765-4321"));
    }

    @Test
    public void colombiaKeepsTheLastTenDigits() {
        NumberingFactory.BaseNumbering co = numberingFor("co");
        assertEquals("3001234567", co.normalize("+57 300 123 4567"));
        assertArrayEquals(new String[]{"1", "2345678"}, co.splitNumber("0312345678"));
        assertFalse(co.isAreaCodeBased());
    }

    @Test
    public void indiaSplitsIntoFourPrefixTriples() {
        NumberingFactory.BaseNumbering in = numberingFor("in");
        assertEquals("1123456789", in.normalize("011 2345 6789"));
        storeAreaCode(11);
        assertEquals("1123456789", in.normalize("2345 6789"));
        String[] split = in.splitNumber("1123456789");
        assertEquals(12, split.length);
        assertArrayEquals(new String[]{"11", "23456789", "23456789", "112", "3456789", "3456789"},
                java.util.Arrays.copyOf(split, 6));
    }

    @Test
    public void indiaDropsTheCountryCodeWithoutATrunkZero() {
        assertEquals("9876543210", numberingFor("in").normalize("+91 98765 43210"));
    }

    @Test
    public void storedCountryWinsOverSimAndOthersGetNoNumbering() {
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        assertFalse(NumberingFactory.createNumbering(context).isEnabled());
        context.getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE).edit().putString("sp_cou_iso", "in").commit();
        assertEquals("in", NumberingFactory.getCountryIso(context));
    }

    @Test
    public void lookupWithoutThePlanDataGivesNoInfo() {
        // The plan data and its key are hidden: the lookup stops at the database open.
        numberingFor("mx");
        assertArrayEquals(new String[2], AreaCodeValidator.lookupNumberInfo(context, "5512345678"));
        assertFalse(NumberingFactory.createNumbering(context).isInDatabase());
        numberingFor("de");
        assertArrayEquals(new String[2], AreaCodeValidator.lookupNumberInfo(context, "5512345678"));
    }
}

package phone.number.classifier;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.number.classifier.PhoneNumberClassifier.LineType;
import phone.number.classifier.PhoneNumberClassifier.NumberScope;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberClassifierTest {

    private final PhoneNumberClassifier classifier = new PhoneNumberClassifier();

    private void assertClassified(String number, String region, NumberScope scope, LineType type, String prefix) {
        ClassificationResult result = classifier.classify(number, region);
        assertEquals(number + " in " + region, scope, result.getScope());
        assertEquals(number + " in " + region, type, result.getLineType());
        assertEquals(number + " in " + region, prefix, result.getNumber());
    }

    @Test
    public void numbersOfTwoRegionsAreNationalOrInternationalFixedOrMobile() {
        // seen from Germany: a Berlin line with and without the country code, a mobile, a US number
        assertClassified("+49 30 1234567", "DE", NumberScope.NATIONAL, LineType.FIXED_LINE, "+49-30");
        assertClassified("030 1234567", "DE", NumberScope.NATIONAL, LineType.FIXED_LINE, "+49-30");
        assertClassified("0151 12345678", "DE", NumberScope.NATIONAL, LineType.MOBILE, "+49-1511");
        assertClassified("+1 650-253-0000", "DE", NumberScope.INTERNATIONAL, LineType.FIXED_LINE_OR_MOBILE, "+1-650");
        // seen from the US: a US number and a British mobile dialled with 00
        assertClassified("(650) 253-0000", "US", NumberScope.NATIONAL, LineType.FIXED_LINE_OR_MOBILE, "+1-650");
        assertClassified("0044 7400 123456", "US", NumberScope.INTERNATIONAL, LineType.MOBILE, "+44-7400");
        // too short or not a number
        assertClassified("1", "DE", NumberScope.UNKNOWN, LineType.UNKNOWN, "");
        assertClassified("12", "DE", NumberScope.UNKNOWN, LineType.UNKNOWN, "");
    }

    @Test
    public void maskingReplacesTheLastTwoToFourCharacters() {
        assertEquals("", PhoneNumberClassifier.maskNumber(null));
        assertEquals("123", PhoneNumberClassifier.maskNumber("123"));
        assertEquals("1223", PhoneNumberClassifier.maskNumber("1299"));
        assertEquals("123234", PhoneNumberClassifier.maskNumber("123999"));
        assertEquals("+49302345", PhoneNumberClassifier.maskNumber("+49309999"));
    }
}

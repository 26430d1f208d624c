package phone.number.classifier;

import android.util.Pair;

import app.core.CoreMediator;

import com.tm.netperform.Logger;

import java.util.ArrayList;
import java.util.List;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberClassifier {

    private static final String TAG = "RO.PHONE_NUMBER_CLASSIFIER";

    public enum LineType {

        UNKNOWN(-1),
        FIXED_LINE(0),
        MOBILE(1),
        FIXED_LINE_OR_MOBILE(2);

        private final int value;

        LineType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum NumberScope {

        UNKNOWN(-1),
        INTERNATIONAL(0),
        NATIONAL(1);

        private final int value;

        NumberScope(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Utility method to mask the input number.
     * 
     * @param n
     *            A number to be masked.
     * @return An empty string for null, the number itself if it is shorter than 4 characters,
     *         otherwise the number with its last 2 to 4 characters replaced by "23", "234" or
     *         "2345".
     */
    public static String maskNumber(String n) {
        if (n == null) {
            return "";
        }
        int length = n.length();
        if (length < 4) {
            return n;
        }
        if (length < 6) {
            return n.substring(0, length - 2) + "23";
        }
        if (length < 8) {
            return n.substring(0, length - 3) + "234";
        }
        return n.substring(0, length - 4) + "2345";
    }

    /**
     * Parses country code from the dialed number.
     * 
     * @param number
     *            Phone number to be parsed.
     * @param defaultRegion
     *            Region where user is located.
     * @return A pair with detected country code and the rest of the number after it. Note: If a
     *         country code couldn't be detected from the proposed number then in order to receive
     *         a potentially valid number the country code is taken from user's location.
     */
    private Pair<Integer, String> parseCountryCode(String number, String defaultRegion) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Integer countryCode = null;
        String intlNumber = "";
        int start = -1;

        if (number.charAt(0) == '0' && number.charAt(1) == '0' || number.charAt(0) == '+') {
            for (int i = 0; i < number.length(); i++) {
                if (start == -1) {
                    if (number.charAt(i) != '0' && number.charAt(i) != '+') {
                        start = i;
                    }
                } else {
                    // we check for calling codes of up to three digits
                    if (i - start <= 3) {
                        countryCode = Long.valueOf(Long.parseLong(number.substring(start, i)))
                                .intValue();
                        String region = phoneUtil.getRegionCodeForCountryCode(countryCode);
                        if (region != null && !region.equals("ZZ")) {
                            intlNumber = number.substring(i);
                            break;
                        }
                    }
                }
            }
        }

        if (countryCode == null) {
            // for prefixless, local numbers take the country code from user's location
            countryCode = Integer.valueOf(phoneUtil.getCountryCodeForRegion(defaultRegion));
        }

        return new Pair<Integer, String>(countryCode, intlNumber);
    }

    /**
     * Classifies the provided dialed number.
     * 
     * @param number
     *            Dialed number as received.
     * @param defaultRegion
     *            Region where user is located.
     * @return Classification of the number.
     */
    private ClassificationResult classifyNumber(String number, String defaultRegion) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Pair<Integer, String> cc = parseCountryCode(number, defaultRegion);
        if (cc.first == null) {
            return new ClassificationResult();
        }
        int countryCode = cc.first;

        List<String> regionCodes = getCandidateRegions(countryCode, defaultRegion);

        for (String sCC : regionCodes) {
            Logger.log(TAG, "parseNumber - sCC: " + sCC);

            try {
                Phonenumber.PhoneNumber phone;
                // first we parse the whole provided number
                phone = phoneUtil.parse(number, sCC);

                if (!isMatchingNumber(phone, sCC)) {
                    // now we parse the part after the country code
                    phone = phoneUtil.parse(cc.second, sCC);
                    // now checking again after separation number and cc
                    if (!isMatchingNumber(phone, sCC)) {
                        continue;
                    }
                }

                return buildResult(defaultRegion, countryCode, sCC, phone);
            } catch (Exception e) {
                CoreMediator.logException(e);
            }
        }

        // couldn't find a matching region for the parsed number
        return new ClassificationResult();
    }

    public ClassificationResult classify(String phoneNumber, String defaultRegion) {
        String number = normalizeDigits(phoneNumber);
        if (number == null || number.length() < 2) {
            return new ClassificationResult();
        }

        return classifyNumber(number, defaultRegion);
    }

    private List<String> getCandidateRegions(int countryCode, String defaultRegion) {
        List<String> caCodes = new ArrayList<String>();

        caCodes.add(defaultRegion);

        // check all the possible regions for given country code
        List<String> rcs = PhoneNumberUtil.getInstance().getRegionCodesForCountryCode(countryCode);

        // put the user's region on the top of the list
        if (rcs.contains(defaultRegion)) {
            caCodes.addAll(rcs);
            rcs = caCodes;
        }

        return rcs;
    }

    private String normalizeDigits(String number) {
        if (number == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(number.length());
        char[] charArray = number.toCharArray();

        for (int i = 0, length = charArray.length; i < length; ++i) {
            char c = charArray[i];
            // Convert the character to a radix 10 digit; a leading '+' becomes "00", all other
            // characters are dropped.
            int radix10digit = Character.digit(c, 10);
            if (radix10digit != -1) {
                sb.append(radix10digit);
            } else if (i == 0 && c == '+') {
                sb.append("00");
            }
        }

        return sb.toString();
    }

    private ClassificationResult buildResult(String defaultRegion, int countryCode, String sCC,
            Phonenumber.PhoneNumber number) {
        ClassificationResult result = new ClassificationResult();

        result.setNumber(buildCallPrefix(number, countryCode));
        PhoneNumberUtil.PhoneNumberType nt = PhoneNumberUtil.getInstance().getNumberType(number);
        result.setLineType(toLineType(nt));

        if (defaultRegion.equals(sCC)) {
            result.setScope(NumberScope.NATIONAL);
        } else {
            result.setScope(NumberScope.INTERNATIONAL);
        }

        return result;
    }

    private String buildCallPrefix(Phonenumber.PhoneNumber number, int countryCode) {
        String nsn = PhoneNumberUtil.getInstance().getNationalSignificantNumber(number);
        int ncLength = PhoneNumberUtil.getInstance().getLengthOfNationalDestinationCode(number);
        return ncLength > 0 ? "+" + countryCode + "-" + nsn.substring(0, ncLength) : "";
    }

    private boolean isMatchingNumber(Phonenumber.PhoneNumber number, String defaultRegion) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        if (!phoneUtil.isValidNumber(number)) {
            return false;
        }

        // we validate parsed number against the desired region
        if (!phoneUtil.isValidNumberForRegion(number, defaultRegion)) {
            return false;
        }

        return true;
    }

    private LineType toLineType(PhoneNumberUtil.PhoneNumberType nt) {
        LineType type;
        switch (nt) {
        case FIXED_LINE:
            type = LineType.FIXED_LINE;
            break;
        case MOBILE:
            type = LineType.MOBILE;
            break;
        case FIXED_LINE_OR_MOBILE:
            type = LineType.FIXED_LINE_OR_MOBILE;
            break;
        default:
            type = LineType.UNKNOWN;
        }

        return type;
    }
}

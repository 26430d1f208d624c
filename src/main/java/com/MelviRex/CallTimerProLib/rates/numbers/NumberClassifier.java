package com.MelviRex.CallTimerProLib.rates.numbers;

/**
 * Tells the carriers apart by the SIM's operator code (MCC + MNC). Mexico's MCC is 334: its own
 * networks (Telcel 020, Movistar 030, AT&T 050 and 090) and the other carriers on them.
 */
public final class NumberClassifier {

    private static final String[] MEXICAN_NETWORKS = {"334020", "334030", "334050", "334090"};

    private NumberClassifier() {
    }

    public static boolean isMexicanCarrier(String simOperator) {
        for (String network : MEXICAN_NETWORKS) {
            if (network.equals(simOperator)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isOtherMexicanCarrier(String simOperator) {
        return simOperator != null && simOperator.startsWith("334") && !isMexicanCarrier(simOperator);
    }
}

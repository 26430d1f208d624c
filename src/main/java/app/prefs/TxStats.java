/*
 * Holds the four transfer counters that AppPrefs loads and stores.
 */
package app.prefs;

public class TxStats {

    public int number = 0;
    public int failed = 0;
    public int success = 0;
    public int dropped = 0;

    TxStats() {
    }
}

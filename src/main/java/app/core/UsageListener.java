/*
 * Callbacks that receive received byte counts, optionally with sent counts.
 */
package app.core;

public interface UsageListener {
    void onUsageUpdate(int byteRx);

    void onUsageUpdate(int byteRx, int byteTx);
}

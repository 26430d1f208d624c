/*
 * Holds one uid's importance and its received and sent byte counters from one snapshot.
 */
package app.net.usage;

class UidSnapshot {
    int uid;
    int importance;
    long rxBytes;
    long txBytes;

    UidSnapshot(long timestamp, int uid, int importance, long rxBytes, long txBytes) {
        this.uid = uid;
        this.importance = importance;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }
}

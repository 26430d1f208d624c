/*
 * Keeps a ring of up to 100 service-state samples, each a time and a state code, and serializes
 * them as v{1} followed by one ss{hexTime|state} per entry.
 */
package app.qos;

import com.tm.netperform.ByteUtils;

import java.util.ArrayList;
import java.util.List;

/*
 *
 * Buffers changes in ServiceState with a minimum interval.
 *
 */
public class ServiceStateLog {

    /**
     * The list grows to 100 slots; after that, add overwrites in place at index, so it never holds
     * more than 100 entries.
     */
    protected List<Entry> entries = new ArrayList<Entry>(100);
    private int index = 0;

    private class Entry {
        private long time;
        private int state;

        public Entry(long time, int state) {
            this.time = time;
            this.state = state;
        }

        public long getTime() {
            return time;
        }

        public int getState() {
            return state;
        }
    }

    public void add(long time, int state) {
        if (entries != null) {
            // Only the slot just before index is compared, so when index is 0, on the first add or
            // right after wrapping, any time is accepted. Example: times 0, 500 and 1200 keep 0
            // and 1200.
            if (index > 0) {
                long diff = time - entries.get(index - 1).getTime();
                if (diff < 1000) {
                    return;
                }
            }
            Entry entry = new Entry(time, state);
            if (index < entries.size()) {
                entries.set(index, entry);
            } else {
                entries.add(index, entry);
            }
            index++;
            // After 100 entries index returns to 0 and later entries overwrite the oldest.
            if (index == 100) {
                index = 0;
            }
        }
    }

    public String serialize() {
        StringBuilder result = new StringBuilder();
        result.append("v{1}");
        // Entries come out in slot order, so once the ring has wrapped, the overwritten newer
        // entries come before the older ones.
        for (Entry ent : entries) {
            appendEntry(result, ent);
        }
        return result.toString();
    }

    private void appendEntry(StringBuilder result, Entry ent) {
        result.append("ss{");
        result.append(ByteUtils.toHexString(ent.getTime(), false));
        result.append("|");
        result.append(ent.getState());
        result.append("}");
    }
}

/*
 * Buckets items into lists keyed by the CellKey that a Classifier returns, keeping arrival order
 * within each list. Callers feed items through add or addAll, then read the map from getGroups,
 * which hands back the internal map itself, so changes to it alter the grouper.
 */
package com.tm.y.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemGrouper<T> {
    private final HashMap<CellKey, List<T>> groups = new HashMap<>();
    private final ItemGrouper.Classifier<T> classifier;

    public ItemGrouper(ItemGrouper.Classifier<T> classifier) {
        this.classifier = classifier;
    }

    public Classifier<T> getClassifier() {
        return this.classifier;
    }

    void add(T item) {
        // Null items are dropped before the classifier sees them.
        if (item == null) {
            return;
        }

        CellKey cellKey = this.classifier.classify(item);
        List<T> list;

        // Items whose keys are equal share one list, so the key's equals and hashCode decide the
        // grouping.
        if (this.groups.containsKey(cellKey)) {
            list = this.groups.get(cellKey);
        } else {
            list = new ArrayList<>();
        }
        list.add(item);
        this.groups.put(cellKey, list);
    }

    public HashMap<CellKey, List<T>> getGroups() {
        return this.groups;
    }

    public interface Classifier<T> {
        CellKey classify(T itel);

        GroupType groupType();
    }

    /**
     * Items are added in list order; a null list throws NullPointerException at the loop.
     */
    public void addAll(List<T> history) {
        for (T item : history) {
            this.add(item);
        }
    }
}

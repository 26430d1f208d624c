package com.MelviRex.names;

/**
 * The name of a carrier as the number plan labels it (the plan's company table, k_b).
 */
public class NameResolver {

    public String resolve(String label) {
        return label == null ? "" : label.trim();
    }
}

/*
 * Pure helpers that limit rotation intervals to allowed values, test selection membership and
 * compute which image index is current.
 */
package com.normedor.widget;

import java.util.Set;

/** Small pure rules shared by Android UI and providers. */
final class SelectionRules {
    static final int[] MINUTES = {1, 2, 5, 10, 15, 30, 60};

    /** Returns a safe rotation interval instead of trusting arbitrary input. */
    static int minutes(int value) {
        for (int option : MINUTES) if (option == value) return value;
        // Any value outside MINUTES, including zero or a negative, falls back to 15.
        return 15;
    }

    /** True when the child itself or its parent is selected. */
    static boolean includes(String child, String parent, Set<String> children, Set<String> parents) {
        return children.contains(child) || parents.contains(parent);
    }

    /** Advances images after entire rotation intervals. */
    static int position(long nowMillis, long startMillis, int intervalMinutes, int count) {
        if (count < 1) return 0;
        // Counts whole elapsed intervals modulo count. With a 5-minute interval, 12 minutes
        // elapsed and 3 images, 720000 / 300000 = 2, so the index is 2. A start time in the future
        // counts as zero elapsed.
        return (int) ((Math.max(0, nowMillis - startMillis) / (minutes(intervalMinutes) * 60_000L)) % count);
    }
}

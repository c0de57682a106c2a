/*
 * Stand-in for the Assert helper of the Volleyer request builder (com.navercorp.volleyextensions),
 * which is not to be used here. Written from its callers in this project.
 */
package com.navercorp.volleyextensions.volleyer.util;

public final class Assert {

    private Assert() {
    }

    /** Throws IllegalArgumentException naming the value when it is null. */
    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null.");
        }
    }
}

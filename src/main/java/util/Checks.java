/*
 * Static argument checks in a class that cannot be instantiated, since its only constructor is
 * private.
 */
package util;

/**
 * Argument checks.
 */
public final class Checks {
    private Checks() {
    }

    /** Returns the reference, or throws NullPointerException when it is null. */
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}

/*
 * checkNotNull returns its argument unchanged, or throws NullPointerException when it is null.
 */
package util;

import java.util.Objects;

public final class Checks {

    public static <T> T checkNotNull(T value) {
        return Objects.requireNonNull(value);
    }
}

package util;

import org.junit.Test;

/**
 * util: a caller checks a value and tests it with a Predicate.
 */
public class UtilExample {

    @Test
    public void run() {
        String name = Checks.checkNotNull("liveness");
        System.out.println("util: checkNotNull(\"liveness\") -> " + name);
        try {
            Checks.checkNotNull(null);
        } catch (NullPointerException e) {
            System.out.println("util: checkNotNull(null) -> NullPointerException");
        }
        Predicate<String> notEmpty = value -> !value.isEmpty();
        System.out.println("util: notEmpty.test(\"liveness\") -> " + notEmpty.test(name));
    }
}

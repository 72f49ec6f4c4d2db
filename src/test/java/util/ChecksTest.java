/*
 * Checks that Checks.checkNotNull returns the very object it is given and throws
 * NullPointerException on null.
 */
package util;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ChecksTest {

    @Test
    public void checkNotNullReturnsTheSameObject() {
        Object value = new Object();
        assertSame(value, Checks.checkNotNull(value));
    }

    @Test(expected = NullPointerException.class)
    public void checkNotNullThrowsOnNull() {
        Checks.checkNotNull(null);
    }
}

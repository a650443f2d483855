/*
 * Offers one static check that throws an unchecked exception when a condition is false.
 */
package org.tordelor.lib;

public class Assert {

    /** Throws IllegalStateException with the message when the condition does not hold. */
    public static void isValid(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}

/*
 * Draws random ints from one Random shared by all callers.
 */
package fenteza.transport.app.helpers;

import java.util.Random;

public class NumbersHelper {
    private static final Random random = new Random();

    /**
     * A random whole number from min to max, both included.
     */
    public static int randomBetween(int min, int max) {
        // nextInt takes the count of values, so randomBetween(3, 5) draws 0 to 2 and adds 3.
        return min + random.nextInt(max - min + 1);
    }
}

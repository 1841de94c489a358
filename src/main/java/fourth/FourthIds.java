/*
 * Exposes one static int constant for other code to read.
 */
package fourth;

public final class FourthIds {

    /**
     * A compile-time constant, so callers hold its value, not a field reference.
     */
    public static final int resourceId = 0x7f0800e7;
}

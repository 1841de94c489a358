/*
 * Exposes one static int constant for other code to read.
 */
package first;

public final class FirstIds {

    /**
     * A compile-time constant, so javac copies its value into callers.
     */
    public static final int resourceId = 0x7f070096;
}

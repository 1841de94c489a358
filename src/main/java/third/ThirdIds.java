/*
 * Exposes one static int constant for other code to read.
 */
package third;

public final class ThirdIds {

    /**
     * A compile-time constant, so changing it needs callers recompiled.
     */
    public static final int resourceId = 0x7f0800e4;
}

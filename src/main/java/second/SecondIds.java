/*
 * Groups three static int constants for other code to read.
 */
package second;

public final class SecondIds {

    /**
     * Compile-time constants, so javac copies their values into callers.
     */
    public static final int firstResourceId = 0x7f080058;
    public static final int secondResourceId = 0x7f0800b6;
    public static final int thirdResourceId = 0x7f0800e8;
}

/*
 * Holds three constant nine-byte tables, each written as three rows of three. patternC is built by
 * a static helper when the interface initialises, and computeReady always sets the ready flag to
 * true.
 */
package unnamed;

public interface PatternTable
{

    final byte[] patternA =
            {
                100, 100, 100,
                0, 100, 100,
                100, 100, 100
            };

    final byte[] patternB =
            {
                0, 0, 0,
                1, 0, 0,
                0, 0, 0
            };

    final byte[] patternC = createPatternC();

    static byte[] createPatternC()
    {
        byte[] patternC =
        {
            100, 100, 100,
            2, 100, 100,
            100, 100, 100
        };
        return patternC;
    }

    public static final boolean ready = computeReady();

    static boolean computeReady()
    {
        return true;
    }

}

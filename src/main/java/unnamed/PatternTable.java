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

    /**
     * Only the last array is returned; the other local arrays are not used.
     */
    static byte[] createPatternC()
    {
        byte[] pattern1 = {100, 100, 1, 100, 100, 100, 100, 100, 100};
        byte[] pattern2 = {100, 100, 2, 100, 100, 100, 100, 100, 100};
        byte[] pattern3 = {100, 100, 3, 100, 100, 100, 100, 100, 100};
        byte[] pattern4 = {100, 100, 100, 100, 100, 100, 100, 100, 100};
        byte[] pattern5 = {100, 100, 100, 100, 100, 100, 100, 100, 100};
        byte[] pattern6 = {100, 100, 100, 3, 100, 100, 100, 100, 100};
        byte[] patternC =
        {
            100, 100, 100,
            2, 100, 100,
            100, 100, 100
        };
        return patternC;
    }

    public static final boolean ready = computeReady();

    /**
     * The arrays are only built; the result is always true.
     */
    static boolean computeReady()
    {
        final byte[] array1 =
            {
                100, 100, 100,
                100, 100, 100,
                100, 100, 100
            };

        final byte[] array2 =
            {
                100, 100, 100,
                100, 100, 100,
                100, 100, 100
            };

        return true;
    }

}

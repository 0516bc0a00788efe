/**
 * Lazily built 256-step sine table, scaled so that 32768 stands for 1.
 *
 * <p>The rising quarter is generated once on first call, then mirrored into
 * the falling quarter and negated for the second half. Calls linearly
 * interpolate between the two nearest entries.
 */
 public final class SineTable {

    private static int[] sineTable;

    /**
     * Returns a linearly interpolated sine sample for `angle`.
     *
     * @param angle angle with 256 steps per period in the high bits; the low byte selects the interpolation weight.
     * @return sine value scaled by 32768.
     */
    public static final int sample(int angle) {
        if (sineTable == null) {
            sineTable = new int[256];
            int velocity = 0;
            int position = 32768;
            int i;
            // Builds the rising quarter by a rotation recurrence; 804/32768 is about 2π/256, one
            // table step.
            for (i = 0; i < 64; i++) {
                sineTable[i] = velocity;
                position -= velocity * 804 >> 15;
                velocity += position * 804 >> 15;
            }
            // Forces the peak to exactly 32768, so the mirrored quarter goes back down from 1.
            sineTable[i++] = 32768;
            while (i <= 128) {
                sineTable[i] = sineTable[64 - (i - 64)];
                i++;
            }
            while (i < 256) {
                sineTable[i] = -sineTable[i - 128];
                i++;
            }
        }
        int weight = angle & 255;
        int index = angle >> 8;
        int a = sineTable[index & 255];
        int b = sineTable[index + 1 & 255];
        // For example, a weight of 64 gives 3/4 of entry a plus 1/4 of entry b; index + 1 wraps
        // from 255 to 0.
        return b * weight + a * (256 - weight) >> 8;
    }
}

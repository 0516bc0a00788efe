/** Animation helpers: the load hook and track interpolation. */
final class Engine {

    private Engine() {
    }

    /** Runs before a set that is not deferred opens its stream; nothing needs preparing here. */
    static void prepareLoad() {
    }

    /** a at t = 0 to b at t = span, linear; a when span is not positive. */
    static int interpolate(int a, int b, int t, int span) {
        if (span <= 0) {
            return a;
        }
        // The product goes through 64 bits. A t outside 0..span extrapolates. interpolate(0, 100,
        // 250, 1000) is 25.
        return a + (int) ((long) (b - a) * t / span);
    }

    /** interpolate on each of the four 8-bit ARGB channels. */
    static int interpolateColor(int c1, int c2, int t, int span) {
        int color = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            // Each channel is masked before and after, so a result outside 0..255 cannot spill
            // into its neighbour.
            color |= (interpolate(c1 >>> shift & 255, c2 >>> shift & 255, t, span) & 255) << shift;
        }
        return color;
    }
}

/** Animation helpers: the load hook and track interpolation. */
final class Engine {

    private Engine() {
    }

    static void prepareLoad() {
    }

    static int interpolate(int a, int b, int t, int span) {
        return a;
    }

    static int interpolateColor(int c1, int c2, int t, int span) {
        return c1;
    }
}

/** 20.12 fixed point. */
final class FixedMath {

    private FixedMath() {
    }

    static int mul(int a, int b) {
        return 0;
    }

    static int div(int a, int b) {
        return 0;
    }

    static int fraction(int n, int d) {
        return 0;
    }
}

/** 20.12 fixed point. */
final class FixedMath {

    private FixedMath() {
    }

    static int mul(int a, int b) {
        // mul(6144, 8192) = 12288: 1.5 times 2.0 is 3.0.
        return (int) ((long) a * b >> 12);
    }

    // The shift goes through 64 bits: 4480 << 12 shifted again by 12 no longer fits in an int.
    static int div(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /** n / d of two plain ints, as a fixed-point value: fraction(3, 2) is 1.5. */
    static int fraction(int n, int d) {
        // n << 12 stays an int, so an n of 524288 or more in size overflows.
        return (n << 12) / d;
    }
}

/** A 20.12 fixed-point vector. */
final class Point {
    /**
     * Components are raw 20.12 values, so 4096 stands for 1.0.
     */
    int x;
    int y;

    Point() {
    }

    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Copies the values, not the reference. */
    void set(Point p) {
        this.x = p.x;
        this.y = p.y;
    }

    void add(Point p) {
        this.x += p.x;
        this.y += p.y;
    }

    void sub(Point p) {
        this.x -= p.x;
        this.y -= p.y;
    }

    void translate(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    int length() {
        // The squares are summed as long so large components do not overflow int. The root of raw
        // squares stays in 20.12 units: (12288, 16384), which is (3.0, 4.0), gives 20480, which is
        // 5.0, truncated toward zero.
        return (int) Math.sqrt((double) ((long) this.x * this.x + (long) this.y * this.y));
    }

    /** Scales to length 4096 (1.0); a zero vector stays zero. */
    void normalize() {
        int length = this.length();
        if (length != 0) {
            this.x = FixedMath.div(this.x, length);
            this.y = FixedMath.div(this.y, length);
        }
    }

    void scale(int f) {
        this.x = FixedMath.mul(this.x, f);
        this.y = FixedMath.mul(this.y, f);
    }

    int dot(Point p) {
        return FixedMath.mul(this.x, p.x) + FixedMath.mul(this.y, p.y);
    }

    void setLength(int length) {
        // normalize leaves a zero vector as it is, so the scale that follows works on the
        // unchanged zero vector.
        this.normalize();
        this.scale(length);
    }
}

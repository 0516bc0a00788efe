/** A 20.12 fixed-point vector. */
final class Point {
    int x;
    int y;

    Point() {
    }

    Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void set(int x, int y) {
    }

    void set(Point p) {
    }

    void add(Point p) {
    }

    void sub(Point p) {
    }

    void translate(int dx, int dy) {
    }

    int length() {
        return 0;
    }

    void normalize() {
    }

    void scale(int f) {
    }

    int dot(Point p) {
        return 0;
    }

    void setLength(int length) {
    }
}

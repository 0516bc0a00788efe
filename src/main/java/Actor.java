/** A moving body: ball, paddle, brick, switch or formation slot. */
final class Actor {
    Point pos;
    Point vel;
    Point size;
    Point lastPos;
    Point normal;
    int radius;
    int state;
    boolean active;

    Actor() {
    }

    Actor(Point pos, Point vel, Point size) {
    }

    void init(int x, int y, int vx, int vy, int radius) {
    }

    void move(int ms) {
    }

    boolean intersects(Actor box) {
        return false;
    }

    void reflect() {
    }

    boolean bounceOff(Actor paddle) {
        return false;
    }

    int checkBounds(int minX, int maxX, int maxY) {
        return 0;
    }

    void reset() {
    }
}

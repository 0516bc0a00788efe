/**
 * Steers a velocity relative to a target point, using 12-bit fixed-point values. With direction 0
 * the push points from the target to position, away from it; any other direction points toward the
 * target. When the target is within range, step adds an acceleration that grows as the distance
 * shrinks, renormalises the result and scales it to speed. It also spends cooldown by the elapsed
 * milliseconds. Once cooldown runs out, step returns prevVelocity unchanged for 1000 ms and then
 * refills cooldown.
 */
public final class Scroller {
    private int range;
    private int maxAccel;
    public int direction;
    private int cooldown;
    private int pauseTime;
    private Point velocity;
    private Point delta;
    public Point position;

    Scroller() {
        position = new Point(0, 0);
        range = 0x1000;
        maxAccel = 0x1000;
        direction = 0;
        cooldown = 0x7d0;
        pauseTime = 0;
        velocity = new Point();
        delta = new Point();
    }

    Scroller(Point pos, int range, int accel, int dir) {
        position = pos;
        range = range;
        maxAccel = accel;
        direction = dir;
        cooldown = 0x7d0;
        pauseTime = 0;
        velocity = new Point();
        delta = new Point();
    }

    public final void init(Point pos, int range, int accel, int dir) {
        position = pos;
        range = range;
        maxAccel = accel;
        direction = dir;
        cooldown = 0x7d0;
        pauseTime = 0;
        velocity.set(0, 0);
        delta.set(0, 0);
    }

    /**
     * Returns the shared velocity field, so the next call overwrites the returned Point.
     */
    public final Point step(Point target, Point prevVelocity, int speed, int elapsed) {
        int dist;
        int boosted;
        int accelStep;
        velocity.set(prevVelocity);
        if (pauseTime <= 0) {
            delta.set(direction == 0 ? position : target);
            delta.sub(direction == 0 ? target : position);
            if ((dist = delta.length()) != 0) {
                // The boost is maxAccel scaled by (range - dist) / range: full at distance 0 and
                // nothing at range.
                if (dist < range) {
                    // Fixed-point (12 bits) acceleration scaled by elapsed milliseconds
                    boosted = FixedMath.mul(FixedMath.div(range - dist, range), maxAccel);
                    // Scales by elapsed over 1000, so 500 ms gives half the boost.
                    accelStep = FixedMath.mul(FixedMath.div(elapsed << 12, 1000 << 12), boosted);
                    delta.normalize();
                    delta.scale(accelStep);
                    velocity.add(delta);
                    velocity.normalize();
                    velocity.scale(speed);
                    cooldown -= elapsed;
                    if (cooldown <= 0) {
                        pauseTime = 1000;
                    }
                } else {
                    if (cooldown < 0x7d0) {
                        cooldown += elapsed;
                    }
                }
            }
        } else {
            pauseTime -= elapsed;
            if (pauseTime <= 0) {
                cooldown = 0x7d0;
            }
        }
        return velocity;
    }
}

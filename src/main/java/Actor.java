/**
 * A moving body: ball, paddle, brick, switch or formation slot. Values are 20.12 fixed point and
 * velocities are per second. The ball and paddle have pos at their centre; bricks, switches and
 * formation slots have it at their top-left corner, with size as their box.
 */
final class Actor {
    Point pos;
    Point vel;
    Point size;
    Point lastPos;
    Point normal;
    /** The ball's radius; on the paddle, the largest bounce angle in 1/256 turns (53 << 12). */
    int radius;
    int state;
    boolean active;

    Actor() {
        this.pos = new Point();
        this.vel = new Point();
        this.size = new Point();
        this.lastPos = new Point();
        this.normal = new Point();
    }

    /** Keeps the references: actors given one velocity object move as one body. */
    Actor(Point pos, Point vel, Point size) {
        this.pos = pos;
        this.vel = vel;
        this.size = size;
        this.lastPos = new Point();
        this.normal = new Point();
    }

    void init(int x, int y, int vx, int vy, int radius) {
        this.pos.set(x, y);
        this.vel.set(vx, vy);
        this.radius = radius;
    }

    /**
     * lastPos keeps the position from before the step, for bounceOff's crossing test. The product
     * goes through 64 bits because a 20.12 velocity times ms can pass the int range.
     */
    void move(int ms) {
        this.lastPos.set(this.pos);
        this.pos.x += (int) ((long) this.vel.x * ms / 1000);
        this.pos.y += (int) ((long) this.vel.y * ms / 1000);
    }

    /**
     * This actor is a circle round pos; box is the rectangle from box.pos to box.pos + box.size.
     * On a hit, normal is set to the unit vector from the nearest point of the box towards the
     * centre, or out through the nearest side when the centre is inside the box.
     */
    boolean intersects(Actor box) {
        // Per axis, the centre is clamped into the box; dx, dy run from that nearest point to the
        // centre and are both 0 when the centre is inside.
        int dx = this.pos.x - Math.max(box.pos.x, Math.min(this.pos.x, box.pos.x + box.size.x));
        int dy = this.pos.y - Math.max(box.pos.y, Math.min(this.pos.y, box.pos.y + box.size.y));
        // Squares go through 64 bits, since a squared 20.12 distance overflows an int. Touching at
        // exactly the radius is no hit.
        if ((long) dx * dx + (long) dy * dy >= (long) this.radius * this.radius) {
            return false;
        }
        // The centre is inside the box. Ties pick left, then right, then top, then bottom.
        if (dx == 0 && dy == 0) {
            int left = this.pos.x - box.pos.x;
            int right = box.pos.x + box.size.x - this.pos.x;
            int top = this.pos.y - box.pos.y;
            int bottom = box.pos.y + box.size.y - this.pos.y;
            int nearest = Math.min(Math.min(left, right), Math.min(top, bottom));
            if (nearest == left) {
                dx = -1;
            } else if (nearest == right) {
                dx = 1;
            } else if (nearest == top) {
                dy = -1;
            } else {
                dy = 1;
            }
        }
        this.normal.set(dx, dy);
        this.normal.normalize();
        return true;
    }

    /** Mirrors the velocity on the surface with the unit normal; a body already leaving it keeps going. */
    void reflect() {
        // d < 0 means the body moves into the surface; v - 2(v.n)n mirrors it.
        int d = this.vel.dot(this.normal);
        if (d < 0) {
            this.vel.x -= FixedMath.mul(d << 1, this.normal.x);
            this.vel.y -= FixedMath.mul(d << 1, this.normal.y);
        }
    }

    /**
     * When the ball crosses the paddle's top edge from above within its width, it leaves at an
     * angle from the vertical set by where it hits: the paddle's radius at either end (towards
     * that end), straight up at the centre. The speed is kept.
     */
    boolean bounceOff(Actor paddle) {
        int top = paddle.pos.y - (paddle.size.y >> 1);
        int half = paddle.size.x >> 1;
        int offset = paddle.pos.x - this.pos.x;
        // Lower edge at or above the top on the last step and at or below it now: only the
        // crossing step bounces, so a ball already below the top is not turned again.
        if (this.vel.y > 0 && this.lastPos.y + this.radius <= top && this.pos.y + this.radius >= top
                && offset >= -half && offset <= half) {
            // Taken before vel is overwritten.
            int speed = this.vel.length();
            // offset / half * radius in 1/256 turns, then 65536 to a turn
            int angle = FixedMath.mul(FixedMath.div(offset, half), paddle.radius) >> 12 << 8;
            // offset is positive when the ball is left of the paddle's centre, so -sin sends it
            // left. At an end offset is +-half: div gives +-4096, times 53 << 12 then >> 12 gives
            // +-53, << 8 gives +-13568 of 65536.
            this.vel.set(-FixedMath.mul(ImageCache.sin(angle), speed),
                    -FixedMath.mul(ImageCache.cos(angle), speed));
            return true;
        }
        return false;
    }

    /**
     * Returns 4 once the body's lower edge is past maxY. Otherwise the velocity is turned inwards
     * off the left (1), right (2) and top (3, at 0) walls, and the last wall touched is returned,
     * or 0 when inside.
     */
    int checkBounds(int minX, int maxX, int maxY) {
        // The bottom is tested first and changes no velocity.
        if (this.pos.y + this.size.y + this.radius > maxY) {
            return 4;
        }
        int side = 0;
        if (this.pos.x - this.radius < minX) {
            // Flipped only while moving outward, so a body still overlapping the wall after a flip
            // is not turned back into it.
            if (this.vel.x < 0) {
                this.vel.x = -this.vel.x;
            }
            side = 1;
        } else if (this.pos.x + this.size.x + this.radius > maxX) {
            if (this.vel.x > 0) {
                this.vel.x = -this.vel.x;
            }
            side = 2;
        }
        // Tested after the sides, so a corner touching the top reports 3.
        if (this.pos.y - this.radius < 0) {
            if (this.vel.y < 0) {
                this.vel.y = -this.vel.y;
            }
            side = 3;
        }
        return side;
    }

    /** Stops the body and clears what the last moves left; pos, size, radius and state stay. */
    void reset() {
        this.vel.set(0, 0);
        this.lastPos.set(this.pos);
        this.normal.set(0, 0);
    }
}

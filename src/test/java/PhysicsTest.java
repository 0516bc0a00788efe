import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the ball, paddle and bricks rest on (Actor, Point, FixedMath, ImageCache sin/cos). */
public class PhysicsTest {
    /**
     * Fixed point with 12 fraction bits: 4096 is one pixel.
     */
    private static final int PX = 4096;
    private static final int SPEED = 190 * PX;

    private static Actor paddle() {
        Actor paddle = new Actor();
        paddle.pos.set(100 * PX, 300 * PX);
        paddle.size.set(40 * PX, 8 * PX);
        // The paddle's radius holds the largest bounce angle, 53 of 256 parts of a turn (about
        // 74.5 degrees), reached at its ends.
        paddle.radius = 53 << 12;
        return paddle;
    }

    /** A ball falling straight down onto the paddle top at offset dx from its centre, after one 13 ms step. */
    private static Actor fall(Actor paddle, int dx) {
        Actor ball = new Actor();
        // The paddle top is 300 - 8/2 = 296; a radius-3 ball at 292 is 1 px above it and moves
        // about 2.5 px in 13 ms, so it overlaps.
        ball.init(paddle.pos.x + dx * PX, (296 - 3 - 1) * PX, 0, SPEED, 3 * PX);
        ball.move(13);
        return ball;
    }

    @Test
    public void paddleBounceLeavesAtTheAngleOfTheHitPoint() {
        Actor paddle = paddle();
        double max = 2 * Math.PI * 53 / 256;
        // ±20 is half of the width 40: the paddle's ends.
        int[] offsets = {-20, 0, 20};
        double[] angles = {-max, 0, max};
        for (int i = 0; i < 3; i++) {
            Actor ball = fall(paddle, offsets[i]);
            assertTrue(ball.bounceOff(paddle));
            // left end: up and to the left; centre: straight up; right end: up and to the right
            assertEquals(SPEED * Math.sin(angles[i]), ball.vel.x, SPEED / 500.0);
            assertEquals(-SPEED * Math.cos(angles[i]), ball.vel.y, SPEED / 500.0);
            // A bounce changes only the direction, never the speed.
            assertEquals(SPEED, ball.vel.length(), SPEED / 500.0);
        }
        // beside the paddle, or moving up: no bounce
        assertFalse(fall(paddle, 24).bounceOff(paddle));
        Actor rising = fall(paddle, 0);
        rising.vel.y = -SPEED;
        assertFalse(rising.bounceOff(paddle));
        // the launch angle 49152 is straight up
        assertEquals(0, ImageCache.cos(49152));
        assertEquals(-4096, ImageCache.sin(49152));
    }

    @Test
    public void checkBoundsReflectsOffTheWallsAndReportsTheBottom() {
        // Codes: 0 none, 1 left, 2 right, 3 top, 4 bottom; the bottom case keeps vy and only
        // reports.
        int[][] cases = {
            // x, y, vx, vy -> code, vx, vy after (ball radius 3, world 240 x 320)
            {120, 100, -50, 20, 0, -50, 20},
            {2, 100, -50, 20, 1, 50, 20},
            {238, 100, 50, 20, 2, -50, 20},
            {120, 2, -50, -20, 3, -50, 20},
            {120, 318, -50, 20, 4, -50, 20},
        };
        for (int[] c : cases) {
            Actor ball = new Actor();
            ball.init(c[0] * PX, c[1] * PX, c[2] * PX, c[3] * PX, 3 * PX);
            assertEquals(c[4], ball.checkBounds(0, 240 * PX, 320 * PX));
            assertEquals(c[5] * PX, ball.vel.x);
            assertEquals(c[6] * PX, ball.vel.y);
        }
        // a box (top-left pos, size) turns when its right edge passes the wall
        Actor slot = new Actor(new Point(200 * PX, 50 * PX), new Point(PX, 0), new Point(41 * PX, 10 * PX));
        // Right edge 200 + 41 = 241 is past 240.
        assertEquals(2, slot.checkBounds(0, 240 * PX, 320 * PX));
        assertEquals(-PX, slot.vel.x);
    }

    @Test
    public void ballReflectsOffABrickHitFromAboveAndFromTheSide() {
        Actor brick = new Actor(new Point(100 * PX, 100 * PX), new Point(), new Point(20 * PX, 10 * PX));
        Actor ball = new Actor();
        // Bottom edge at 99 sits 1 px above the brick top at 100; 13 ms at 100 px/s moves it down
        // 1.3 px.
        ball.init(110 * PX, 96 * PX, 30 * PX, 100 * PX, 3 * PX);
        assertFalse(ball.intersects(brick));
        ball.move(13);
        assertTrue(ball.intersects(brick));
        assertEquals(0, ball.normal.x);
        assertEquals(-4096, ball.normal.y);
        ball.reflect();
        assertEquals(30 * PX, ball.vel.x);
        assertEquals(-100 * PX, ball.vel.y);

        // Right edge at 101 lies inside the brick's left side at 100, so the normal points left.
        ball.init(98 * PX, 105 * PX, 100 * PX, 20 * PX, 3 * PX);
        assertTrue(ball.intersects(brick));
        assertEquals(-4096, ball.normal.x);
        assertEquals(0, ball.normal.y);
        ball.reflect();
        assertEquals(-100 * PX, ball.vel.x);
        assertEquals(20 * PX, ball.vel.y);
    }

    @Test
    public void fixedPointGoesThrough64Bits() {
        // 4480 << 24 does not fit in 32 bits: "280 at 16 ms adds 448"
        assertEquals(448 << 12, FixedMath.div(4480 << 12, 10 << 12));
        assertEquals(-448 << 12, FixedMath.div(-4480 << 12, 10 << 12));
        // The raw product (300 << 12)² overflows 32 bits, though the result 90000 << 12 fits.
        assertEquals(300 * 300 << 12, FixedMath.mul(300 << 12, 300 << 12));
        // 3/2 = 1.5, which is 6144 in 12 fraction bits.
        assertEquals(6144, FixedMath.fraction(3, 2));
        Point p = new Point(3 * PX, 4 * PX);
        assertEquals(5 * PX, p.length());
        p.setLength(10 * PX);
        // An 8-unit tolerance allows for rounding in setLength.
        assertEquals(6 * PX, p.x, 8);
        assertEquals(8 * PX, p.y, 8);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Playing a stage of the campaign, and the rules of the brick board it rests on. */
public class StageTest {
    static GameScreen screen;
    static GameWorld world;

    /** Runs r on the game's thread, between two frames. */
    static void onGame(Runnable r) throws Exception {
        // done is set in finally so a failing r still ends the wait; the exception itself is
        // raised on the game thread, not here.
        final boolean[] done = {false};
        Display.getDisplay(Emulator.game).callSerially(() -> {
            try {
                r.run();
            } finally {
                done[0] = true;
            }
        });
        Emulator.waitFor(() -> done[0], 5000);
    }

    /**
     * Writes an int field of GameWorld that has no public access, through reflection.
     */
    private static void set(String field, int value) {
        try {
            Field f = GameWorld.class.getDeclaredField(field);
            f.setAccessible(true);
            f.setInt(world, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Layer and index of the lowest breakable brick with a breakable right neighbour (index + 1). */
    private static int[] brickPair() {
        int[] best = null;
        // Kinds 0 to 3 count as breakable. The neighbour must share y and start exactly where the
        // left brick ends (x + width), and the brick lowest on screen (greatest y) wins. With no
        // such pair the result is null.
        for (int row = 0; row < world.level.cellCount; row++) {
            int[] cells = world.level.cellKinds[row];
            Actor[] b = world.board.bricks[row];
            for (int i = 0; i + 1 < cells.length; i++) {
                if (cells[i] >= 0 && cells[i] < 4 && cells[i + 1] >= 0 && cells[i + 1] < 4 && b[i + 1].pos.y == b[i].pos.y
                        && b[i + 1].pos.x == b[i].pos.x + b[i].size.x && (best == null || b[i].pos.y > world.board.bricks[best[0]][best[1]].pos.y)) {
                    best = new int[] {row, i};
                }
            }
        }
        return best;
    }

    static boolean onPaddle() {
        return (Boolean) Emulator.get(world, "ballOnPaddle");
    }

    /** A fresh start, through the start-up screens to the main menu. */
    static void menu() throws Exception {
        Emulator.start();
        while (Emulator.slot() != 0) {
            // FIRE goes only on positive slots; at other values the loop just waits for slot 0.
            if (Emulator.slot() > 0) {
                Emulator.key(Emulator.FIRE);
            }
            Thread.sleep(100);
        }
    }

    /** From a fresh start: Play, the hint question, then the first stage. */
    static void play(boolean hints) throws Exception {
        menu();
        // Two DOWNs from item 0 reach Play (item 2).
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(5);
        // DOWN moves the hint question to no; FIRE alone takes hints.
        if (!hints) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(43);
        screen = Emulator.runner().screen;
        world = (GameWorld) Emulator.get(screen, "world");
    }

    /** Waits for the hint popup to open fully and closes it with its soft key. */
    static void closeHint() throws Exception {
        // The soft key is sent only once popupProgress reaches 1000, when the popup is fully open.
        Emulator.waitFor(() -> (Integer) Emulator.get(screen, "popupProgress") >= 1000, 5000);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitFor(() -> !(Boolean) Emulator.get(screen, "popupActive"), 5000);
    }

    /** Launches the ball and lets the stage end (its time runs out, or its gates are all gone). */
    static void win() throws Exception {
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> !onPaddle(), 5000);
        onGame(() -> {
            // Both are set in one game-thread step, so the next frame ends the stage whichever
            // rule it checks.
            world.timeLeft = 1;
            world.board.gatesLeft = 0;
        });
        Emulator.waitFor(() -> world.showingResults, 5000);
    }

    /** In the first stage (the tutorial): plays it to its end and goes on to the map. */
    static void toMap() throws Exception {
        win();
        while (Emulator.slot() != 40) {
            if (Emulator.slot() > 0) {
                // Slot 45 is left with SOFT_LEFT and every other positive slot with FIRE, until
                // the map (40).
                Emulator.key(Emulator.slot() == 45 ? Emulator.SOFT_LEFT : Emulator.FIRE);
            }
            Thread.sleep(300);
        }
    }

    /** On the map: acts on the current tile and waits for its stage, the ball on the paddle. */
    static void enter() throws Exception {
        // FIRE is repeated once a second until the map gives way to the stage.
        while (Emulator.slot() == 40) {
            Emulator.key(Emulator.FIRE);
            Thread.sleep(1000);
        }
        Emulator.waitForSlot(43);
        Emulator.waitFor(() -> world.boardReady && onPaddle(), 5000);
    }

    @BeforeClass
    public static void toStage() throws Exception {
        play(false);
        toMap();
        enter();
    }

    /** Plays on from wherever the last test left: a stage with the ball on the paddle. */
    private static void stage() throws Exception {
        // The tests share one running game in whatever order JUnit takes. After a game ending, or
        // outside the stage, this waits for the map and enters the tile again.
        if (world.gameEnding || Emulator.slot() != 43) {
            Emulator.waitForSlot(40);
            enter();
        }
    }

    @Test
    public void playAStage() throws Exception {
        stage();
        int lives = world.host.getLives();
        Emulator.key(Emulator.FIRE);
        // Negative vel.y is upward, the ball launched off the paddle.
        Emulator.waitFor(() -> !onPaddle() && world.ball.vel.y < 0, 2000);
        // the ball hits bricks and the score rises; with hints turned off, none came up
        Emulator.waitFor(() -> world.roundScore > 0, 5000);
        assertFalse((Boolean) Emulator.get(screen, "popupActive"));
        // a falling power-up caught by the paddle: it grows
        assertEquals(2, world.paddleSize);
        // Positions are 12-bit fixed point: 40 << 12 is 40 px, so kind 19 drops from 40 px above
        // the paddle. Catching it takes paddleSize from 2 to 3.
        onGame(() -> world.spawnPickup(19, world.paddle.pos.x, world.paddle.pos.y - (40 << 12), 0, 125 << 12));
        Emulator.waitFor(() -> world.paddleSize == 3, 3000);
        // losing the ball costs a life, and the last one ends the game
        while (!world.gameEnding) {
            final int before = world.host.getLives();
            if (onPaddle()) {
                Emulator.key(Emulator.FIRE);
            }
            // Each kind 17 catch costs exactly one life. After it the loop waits for either the
            // game's end or the ball back on the paddle.
            onGame(() -> world.spawnPickup(17, world.paddle.pos.x, world.paddle.pos.y - (40 << 12), 0, 125 << 12));
            Emulator.waitFor(() -> world.host.getLives() == before - 1, 5000);
            Emulator.waitFor(() -> world.gameEnding || onPaddle() && !world.ballLost, 5000);
        }
        assertEquals(0, world.host.getLives());
        assertEquals(5, world.endState);
        // the game-over page gives way to the map, where the campaign goes on with three lives
        Emulator.waitForSlot(40);
        assertEquals(3, world.host.getLives());
    }

    @Test
    public void aFingerOnTheStripAndTheKeysSteerThePaddle() throws Exception {
        stage();
        // a finger held on the strip at the bottom draws the paddle under it
        Emulator.display().pointerPressed(200, 318);
        // Screen x is (pos.x - cameraX) >> 12. With the finger at x 200 the paddle must pass 160
        // px within 3 s.
        Emulator.waitFor(() -> (world.paddle.pos.x - world.cameraX >> 12) > 160, 3000);
        Emulator.display().pointerReleased(200, 318);
        final int x = world.paddle.pos.x;
        Emulator.display().keyPressed(Emulator.LEFT);
        // LEFT must carry the paddle more than 20 px (20 << 12) within 2 s.
        Emulator.waitFor(() -> world.paddle.pos.x < x - (20 << 12), 2000);
        Emulator.display().keyReleased(Emulator.LEFT);
    }

    @Test
    public void theNearestBrickTurnsTheBall() throws Exception {
        stage();
        final Actor ball = new Actor();
        onGame(() -> {
            int[] at = brickPair();
            Actor left = world.board.bricks[at[0]][at[1]];
            // under the left brick's right end, touching the corner of its neighbour, going up
            ball.init(left.pos.x + left.size.x - (2 << 12), left.pos.y + left.size.y + (2 << 12), 50 << 12, -190 << 12, 3 << 12);
            world.board.tryHitTargets(ball, 0);
        });
        // off the bottom of the left brick, whose centre is nearer: down, and on to the right
        assertTrue(ball.vel.x > 0 && ball.vel.y > 0);
    }

    @Test
    public void everyBallInPlayHitsBricks() throws Exception {
        stage();
        final int[] at = brickPair();
        final int[] cells = world.level.cellKinds[at[0]];
        final int before = cells[at[1]];
        // the tenth extra ball, moving up into a brick, the ball well away
        onGame(() -> {
            Actor brick = world.board.bricks[at[0]][at[1]];
            // The main ball drifts down at (100, 150) px, away from the bricks, so only extra ball
            // 9, the last slot, can change the cell.
            world.ball.init(100 << 12, 150 << 12, 0, 5 << 12, world.ball.radius);
            world.extraBalls[9].init(brick.pos.x + (brick.size.x >> 1), brick.pos.y + brick.size.y + (2 << 12), 0, -50 << 12, world.ball.radius);
            world.extraBallActive[9] = true;
        });
        Emulator.waitFor(() -> cells[at[1]] != before, 2000);
        // a hit by the ball turns homing to a new target, while an extra ball flies on
        Emulator.key(Emulator.FIRE);
        onGame(() -> {
            Actor brick = world.board.bricks[at[0]][at[1] + 1];
            world.ball.init(brick.pos.x + (brick.size.x >> 1), brick.pos.y + brick.size.y + (2 << 12), 0, -50 << 12, world.ball.radius);
            world.extraBalls[0].init(120 << 12, 150 << 12, 0, 5 << 12, world.ball.radius);
            world.extraBallActive[0] = true;
            world.extraBallActive[9] = false;
            set("homingTimer", 5000);
            ((Point) Emulator.get(world, "homingTarget")).set(-1, -1);
        });
        Emulator.waitFor(() -> ((Point) Emulator.get(world, "homingTarget")).x != -1, 2000);
    }

    @Test
    public void onlyACaughtBallHoldsBackTheIdleDrop() throws Exception {
        stage();
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> !onPaddle(), 2000);
        // the ball and a free extra ball drift through empty space, ten seconds after the last hit
        onGame(() -> {
            world.ball.init(100 << 12, 150 << 12, 0, 5 << 12, world.ball.radius);
            world.extraBalls[0].init(140 << 12, 150 << 12, 0, 5 << 12, world.ball.radius);
            world.extraBallActive[0] = true;
            // All slots are cleared so that a drop can only show up in slot 0.
            java.util.Arrays.fill(world.slotActive, false);
            world.board.idleTicks = 9990;
        });
        // a fire power-up drops
        Emulator.waitFor(() -> world.slotActive[0] && world.slotKind[0] == 1, 2000);
    }

    @Test
    public void aFrozenPaddleStopsAtOnceEvenWhenSlowed() throws Exception {
        stage();
        onGame(() -> {
            // Freeze and slow timers are set together. Once the freeze timer falls below 2500 a
            // frame has run, and the 100 px velocity must already be 0.
            world.paddleFreezeTimer = 2500;
            set("slowPaddleTimer", 5000);
            world.paddle.vel.x = 100 << 12;
        });
        Emulator.waitFor(() -> world.paddleFreezeTimer < 2500, 2000);
        assertEquals(0, world.paddle.vel.x);
    }

    @Test
    public void theAimGuideLeadsAlongTheBounce() throws Exception {
        stage();
        final Image with = Image.createImage(240, 320);
        final Image without = Image.createImage(240, 320);
        final int[] at = new int[2];
        onGame(() -> {
            // the ball falls straight onto the right half of the paddle
            world.ball.init(world.paddle.pos.x + (10 << 12), world.paddle.pos.y - (60 << 12), 0, 190 << 12, world.ball.radius);
            // The ball's screen x and the paddle's screen y, in pixels.
            at[0] = world.ball.pos.x - world.cameraX >> 12;
            at[1] = world.paddle.pos.y - world.cameraY >> 12;
            // Two paints of the same frame, differing only in aimGuideTimer, so every changed
            // pixel belongs to the guide.
            world.aimGuideTimer = 15000;
            Emulator.game.paint(with.getGraphics());
            world.aimGuideTimer = 0;
            Emulator.game.paint(without.getGraphics());
        });
        int[] a = ((BufferedImage) Emulator.get(with, "img")).getRGB(0, 0, 240, 320, null, 0, 240);
        int[] b = ((BufferedImage) Emulator.get(without, "img")).getRGB(0, 0, 240, 320, null, 0, 240);
        int n = 0;
        int sx = 0;
        int sy = 0;
        // Pixel i lies at column i % 240 and row i / 240. The changed pixels' mean must fall right
        // of the ball and above the paddle.
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                n++;
                sx += i % 240;
                sy += i / 240;
            }
        }
        // its dots lead up and to the right from where the ball meets the paddle
        assertTrue(n > 0 && sx / n > at[0] && sy / n < at[1]);
    }
}

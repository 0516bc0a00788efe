import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator without a window, inside the test's JVM (each test class gets its
 * own JVM), and drives it with the keys and taps a player uses.
 */
final class Emulator {
    /**
     * MIDP codes: the digit keys report their characters, so UP is '2' (50) and FIRE is '5' (53).
     * The soft keys are negative.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static DCWall2 game;
    /**
     * Kept so that restart() relaunches with the same descriptor lines.
     */
    private static String[] settings = {};

    private Emulator() {
    }

    /** Starts the MIDlet with no saved data; each setting is a descriptor line such as "Setting-16: 1". */
    static DCWall2 start(String... extraSettings) throws Exception {
        // A home of its own keeps this JVM's record stores (user.home/.microemulator) from others'.
        System.setProperty("user.home", Files.createTempDirectory("dcwall2").toString());
        settings = extraSettings;
        return launch();
    }

    /** Ends the running MIDlet as the phone would and starts it again; saved records stay. */
    static DCWall2 restart() throws Exception {
        // destroyApp and then notifyDestroyed, so the bridge lets go of this MIDlet and launch()
        // can wait for a new one.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.notifyDestroyed();
        return launch();
    }

    private static DCWall2 launch() throws Exception {
        // The shipped descriptor comes first and the extra settings are appended after it, one per
        // line.
        StringBuilder jad = new StringBuilder(new String(Files.readAllBytes(Paths.get("src/main/jad/DCWall2.jad")), "UTF-8"));
        for (String s : settings) {
            jad.append(s).append('\n');
        }
        File file = new File(System.getProperty("user.home"), "test.jad");
        Files.write(file.toPath(), jad.toString().getBytes("UTF-8"));
        // launch() has to see a different instance than this one. After restart() that is what
        // tells the new game from the old.
        final Object previous = MIDletBridge.getCurrentMIDlet();
        // The 240 x 320 size matches screenshot(). The file record store lets saved records
        // outlive restart().
        final String[] args = {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
            "--propertiesjad", file.getAbsolutePath(), "DCWall2"};
        // Headless.main does not return while the MIDlet runs, so it gets its own daemon thread,
        // which does not hold the JVM open.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(args));
        host.setDaemon(true);
        host.start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet() instanceof DCWall2, 10000);
        game = (DCWall2) MIDletBridge.getCurrentMIDlet();
        return game;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, one frame apart. */
    static void key(int code) throws Exception {
        display().keyPressed(code);
        Thread.sleep(80);
        display().keyReleased(code);
        // The pause after the release keeps two quick key() calls from merging into one press.
        Thread.sleep(80);
    }

    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        Thread.sleep(80);
        display().pointerReleased(x, y);
        Thread.sleep(80);
    }

    /** Waits until the condition holds; fails the test when it doesn't within the time. */
    static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            // Polls every 20 ms. An exception thrown by the condition ends the wait with that
            // exception.
            Thread.sleep(20);
        }
    }

    /** The running script (DCWall2's private scene). */
    static ScriptRunner runner() {
        return (ScriptRunner) get(game, "currentScene");
    }

    /** The current slot, or -1 while the game is still loading. */
    static int slot() {
        ScriptRunner r = runner();
        // A slot counts only in state 0 with nothing pending, so a wait never ends on a slot that
        // is still loading.
        return r == null || r.state != 0 || r.pendingSlot != -1 ? -1 : r.slot;
    }

    static void waitForSlot(final int slot) throws Exception {
        waitFor(() -> slot() == slot, 15000);
    }

    /** Paints the game's current frame, soft-key labels included, into a PNG file (to look at what a test sees). */
    static void screenshot(String file) throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        Object canvas = get(Platform.class, "canvas");
        java.lang.reflect.Method paint = canvas.getClass().getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        // Reads MicroEmulator's backing BufferedImage from the Image's field img.
        javax.imageio.ImageIO.write((java.awt.image.BufferedImage) get(image, "img"), "png", new File(file));
    }

    /** Reads a field that the game keeps private. */
    static Object get(Object owner, String name) {
        try {
            // A Class owner means a static field, which is read with a null instance.
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            while (true) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner instanceof Class ? null : owner);
                } catch (NoSuchFieldException e) {
                    // getDeclaredField sees only the class's own fields, so the search walks up
                    // the superclasses.
                    c = c.getSuperclass();
                    if (c == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }
}

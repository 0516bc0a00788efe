/*
 * Tests Platform's record store, localized texts, format and input queue. startAndStopTheLoop
 * starts the game in German and then pauses it, so its frame loop no longer drains the queue.
 * canvas() sends events to the Platform canvas by reflection, and delivered() clears the
 * Recorder's log before draining the queue. The log therefore holds only what one processInput
 * call passed on. The tests share one Recorder, so each one must drain what it queues.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules of the device layer: records, texts, format, input queue and soft keys. */
public class PlatformTest {
    /** Takes Globals.instance's place, recording what Platform.processInput delivers. */
    static final class Recorder extends Globals {
        /**
         * Each delivery adds one entry, such as "key 56 0;" or "pointer 30,40 2;", so a whole
         * sequence can be compared as a single string.
         */
        final StringBuilder log = new StringBuilder();

        public void onKey(int code, int type) {
            log.append("key ").append(code).append(' ').append(type).append(';');
        }

        public void onPointer(int x, int y, int type) {
            log.append("pointer ").append(x).append(',').append(y).append(' ').append(type).append(';');
        }

        /**
         * The game callbacks stay empty: only onKey and onPointer are recorded.
         */
        public void paint(Graphics g) {
        }

        public void update(int frameTime) {
        }

        public void setState(int state) {
        }

        public String[][] getScoreTitles() {
            return null;
        }

        public String formatScore(int id) {
            return null;
        }
    }

    private static Recorder recorder;
    /**
     * This is Platform's private canvas field. Its type is not named here, so its event methods
     * are called through reflection.
     */
    private static Object canvas;

    @BeforeClass
    public static void startAndStopTheLoop() throws Exception {
        Emulator.start("Setting-7: de");
        // Waits until the script has entered a slot, so Platform is set up before the loop is
        // paused.
        Emulator.waitFor(() -> Emulator.slot() != -1, 15000);
        // the game's frame loop stops, so only the test takes from the input queue
        MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(200);
        recorder = new Recorder();
        canvas = Emulator.get(Platform.class, "canvas");
    }

    /**
     * Builds an all-int signature from the argument count; for example, ("pointerPressed", 10, 20)
     * looks up pointerPressed(int, int). setAccessible allows calling the protected Canvas event
     * methods.
     */
    private static void canvas(String event, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method m = canvas.getClass().getDeclaredMethod(event, types);
        m.setAccessible(true);
        m.invoke(canvas, values);
    }

    private static String delivered() {
        recorder.log.setLength(0);
        Platform.processInput();
        return recorder.log.toString();
    }

    @Test
    public void recordIsSavedReadBackAndDeleted() {
        Platform.saveRecord("platform-test", new byte[] {1, 2, 3}, 0);
        assertArrayEquals(new byte[] {1, 2, 3}, Platform.loadRecord("platform-test"));
        // A second save replaces the whole record: the 3 bytes become 1.
        Platform.saveRecord("platform-test", new byte[] {4}, 0);
        assertArrayEquals(new byte[] {4}, Platform.loadRecord("platform-test"));
        // Saving null deletes the record, so the next load returns null.
        Platform.saveRecord("platform-test", null, 0);
        assertNull(Platform.loadRecord("platform-test"));
    }

    @Test
    public void textsFollowTheLocale() {
        String[][] languages = Platform.getLanguages();
        assertEquals("en", languages[0][1]);
        assertEquals("de", languages[1][1]);
        // not chosen yet: setting 7's language
        Platform.setLocale(-1);
        assertEquals(1, Platform.getLocaleIndex());
        assertEquals("Spielen", Platform.getString(200));
        Platform.setLocale(0);
        assertEquals("Play", Platform.getString(200));
        assertEquals("Game over!\nNo balls left.", Platform.getString(55));
        assertNull(Platform.getString(12345));
        Platform.setLocale(1);
        // Texts keep their %0 placeholder raw; format fills it later.
        assertEquals("Ein Spiel von %0", Platform.getString(43));
    }

    @Test
    public void formatFillsThePlaceholders() {
        // Here %1 becomes b and %0 becomes a. "%," is not a placeholder, and %7 has no argument,
        // so both stay as they are.
        assertEquals("b and a, b: 100%, %7", Platform.format("%1 and %0, %1: 100%, %7", new String[] {"a", "b"}));
    }

    @Test
    public void keysAndPointerAreQueuedAndDeliveredWithTheirTypes() throws Exception {
        canvas("keyPressed", 56);
        canvas("keyReleased", 56);
        canvas("pointerPressed", 10, 20);
        canvas("pointerDragged", 30, 40);
        canvas("pointerReleased", 30, 40);
        // nothing reaches the game until its frame takes the queue, in order
        assertEquals("", recorder.log.toString());
        // Type 0 is a press, 1 a release and 2 a drag. Keys and pointer events share one queue in
        // arrival order.
        assertEquals("key 56 0;key 56 1;pointer 10,20 0;pointer 30,40 2;pointer 30,40 1;", delivered());
        // The queue is empty once delivered, so a second call gives nothing.
        assertEquals("", delivered());
    }

    @Test
    public void softKeysDeliverTheCommandShownOnTheirSide() throws Exception {
        // Command 5 goes on side 0 and command 9 on side 1. Key -7 then delivers 9 and -6 delivers
        // 5, both with type 3. Each press-and-release pair yields a single entry.
        Platform.setSoftKey(5, 0);
        Platform.setSoftKey(9, 1);
        canvas("keyPressed", -7);
        canvas("keyReleased", -7);
        canvas("keyPressed", -6);
        canvas("keyReleased", -6);
        assertEquals("key 9 3;key 5 3;", delivered());
        // Once the soft keys are cleared, the same key press yields nothing.
        Platform.clearSoftKeys();
        canvas("keyPressed", -6);
        assertEquals("", delivered());
    }
}

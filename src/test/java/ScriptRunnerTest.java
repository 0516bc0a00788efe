import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The scene script: each main-menu item's slot and the way back; a staged load. */
public class ScriptRunnerTest {

    /** Confirms each start-up screen in turn (FIRE) up to the main menu. */
    static void startUp(int... slots) throws Exception {
        for (int slot : slots) {
            Emulator.waitForSlot(slot);
            Emulator.key(Emulator.FIRE);
        }
        Emulator.waitForSlot(0);
    }

    /** Moves the current menu's cursor down to the item. */
    static void select(int item) throws Exception {
        final Menu menu = Emulator.runner().menu;
        // At most 20 presses; an item the cursor never reaches fails the test instead of hanging
        // it.
        for (int i = 0; menu.selectedIndex != item; i++) {
            assertTrue("item " + item + " not reachable", i < 20);
            final int was = menu.selectedIndex;
            Emulator.key(Emulator.DOWN);
            Emulator.waitFor(() -> menu.selectedIndex != was, 3000);
        }
    }

    /** Selects the item and fires it. */
    static void pick(int item) throws Exception {
        select(item);
        Emulator.key(Emulator.FIRE);
    }

    /** Presses the key when asked to (for use inside waitFor); returns true. */
    static boolean press(int key, boolean now) {
        // Used as a waitFor condition, so a checked exception from the key is rethrown as an
        // AssertionError. It always returns true, leaving the result to what follows it.
        try {
            if (now) {
                Emulator.key(key);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return true;
    }

    /** From the main menu: Play, no hints, into the first stage. */
    static void play() throws Exception {
        pick(2);
        Emulator.waitForSlot(5);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(43);
    }

    /** Reads a field of the running GameScreen. */
    static Object screen(String field) {
        return Emulator.get(Emulator.runner().screen, field);
    }

    /** Runs the probe on the game thread after each frame, until the slot is entered. */
    static void eachFrameUntil(final int slot, final Runnable probe) {
        // callSerially runs the probe after the current frame, and re-queuing it makes it run once
        // per frame. The frame that enters the slot is probed too, then the chain stops.
        Display.getDisplay(Emulator.game).callSerially(new Runnable() {
            public void run() {
                probe.run();
                if (Emulator.slot() != slot) {
                    Display.getDisplay(Emulator.game).callSerially(this);
                }
            }
        });
    }

    /** The colour the game paints now at (x, y). */
    static int pixel(int x, int y) {
        Image image = Image.createImage(240, 320);
        Emulator.game.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so only RGB is compared, as with barColor.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void fromTheMainMenu() throws Exception {
        Emulator.start("Setting-23: 1");
        startUp(8, 7, 27, 28);
        // item, its slot, the key that leaves it: Back (-3, or the bonus menu's link to the main
        // menu), OK on the scores and each help page, or FIRE that skips the credits (-2)
        int[][] items = {{0, 34, Emulator.SOFT_LEFT}, {1, 31, Emulator.SOFT_RIGHT},
            {3, 3, Emulator.SOFT_RIGHT}, {4, 4, Emulator.SOFT_RIGHT}, {6, 29, Emulator.SOFT_LEFT},
            {9, 49, Emulator.FIRE}, {10, 10, Emulator.SOFT_RIGHT}};
        for (int[] item : items) {
            pick(item[0]);
            Emulator.waitForSlot(item[1]);
            // The key is sent only while the item's slot is still showing, and resent on each poll
            // until the main menu (0) is back.
            Emulator.waitFor(() -> press(item[2], Emulator.slot() == item[1]) && Emulator.slot() == 0, 15000);
        }

        // Play: the stage loads in steps; after each frame of it, the progress and the painted
        // bar's right end
        pick(2);
        Emulator.waitForSlot(5);
        final List<int[]> seen = new Vector<>();
        eachFrameUntil(43, () -> {
            if (Emulator.runner().isLoading()) {
                seen.add(new int[] {Emulator.runner().getProgress(), pixel(193, 160)});
            }
        });
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(43);
        int[] first = seen.get(0);
        int[] last = seen.get(seen.size() - 1);
        // The load is seen from 0 to 100 percent. The bar's right end reaches barColor only at the
        // end, and progress reads -1 once the stage is in.
        assertEquals(0, first[0]);
        assertEquals(100, last[0]);
        assertEquals(screen("barColor"), last[1]);
        assertNotEquals(first[1], last[1]);
        assertEquals(-1, Emulator.runner().getProgress());
    }
}

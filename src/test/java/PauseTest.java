import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Pause in a stage; the helpers serve the other job tests too. */
public class PauseTest {

    /** First start with the sound off, up to the main menu. */
    static void toMainMenu(String... settings) throws Exception {
        // Settings go straight to Emulator.start, for example to preset the language.
        Emulator.start(settings);
        Emulator.waitForSlot(8);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(7);
        // pauseInAStage relies on this start leaving the sound level at 0.
        choose(1);
        Emulator.waitForSlot(27);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(28);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(0);
    }

    /** Moves the current menu's selection to the item and fires it. */
    static void choose(int item) throws Exception {
        // Relies on DOWN wrapping; loops forever if the item can never be selected.
        while (Emulator.runner().menu.selectedIndex != item) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    static GameWorld world() {
        // world and progress are private fields of the screen, read by reflection.
        return (GameWorld) Emulator.get(Emulator.runner().screen, "world");
    }

    static GameProgress progress() {
        return (GameProgress) Emulator.get(Emulator.runner().screen, "progress");
    }

    @Test
    public void pauseInAStage() throws Exception {
        toMainMenu();
        choose(2);
        Emulator.waitForSlot(5);
        choose(1);
        Emulator.waitForSlot(43);
        Emulator.key(Emulator.FIRE);
        // Waits for the launch, so the pause freezes a moving ball.
        Emulator.waitFor(() -> !(Boolean) Emulator.get(world(), "ballOnPaddle"), 3000);

        // Pause: the stage stands still under the pause menu
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForSlot(15);
        Point ball = new Point();
        ball.set(world().ball.pos);
        // 300 ms spans many frames; any movement would show.
        Thread.sleep(300);
        // Compared as one string so a failure prints both positions.
        assertEquals(ball.x + "," + ball.y, world().ball.pos.x + "," + world().ball.pos.y);

        // In-game options: sound and hints turn on
        assertEquals(0, Platform.getSoundLevel());
        assertEquals(0, progress().campaignHints);
        // Options item 1 toggles the sound, 5 the hints.
        choose(1);
        choose(5);
        Emulator.waitFor(() -> progress().campaignHints == 1, 2000);
        assertNotEquals(0, Platform.getSoundLevel());

        // Resume: the same ball flies on
        choose(0);
        Emulator.waitForSlot(43);
        // A changed y proves the same ball kept moving after resume.
        Emulator.waitFor(() -> world().ball.pos.y != ball.y, 2000);
        assertFalse((Boolean) Emulator.get(world(), "ballOnPaddle"));

        // Quit to the main menu
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForSlot(15);
        choose(8);
        Emulator.waitForSlot(0);
    }
}

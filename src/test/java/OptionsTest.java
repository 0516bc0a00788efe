import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound on and off, the language, hints on and off (the pause menu's options), reset data. */
public class OptionsTest {

    @Test
    public void options() throws Exception {
        Emulator.start();
        ScriptRunnerTest.startUp(8, 7, 27, 28);
        // a saved game (entering the stage saves it) and a score in the table
        ScriptRunnerTest.play();
        assertNotNull(Platform.loadRecord("gamedata"));
        // A nonzero score, so the all-zero table after reset shows a change.
        HighScores.table[0][0][0] = 1234;
        HighScores.save();
        // hints: on, then off again
        Emulator.waitFor(() -> ScriptRunnerTest.press(Emulator.SOFT_LEFT, Emulator.slot() == 43) && Emulator.slot() == 15, 15000);
        Object progress = ScriptRunnerTest.screen("progress");
        ScriptRunnerTest.pick(5);
        // campaignHints is read by reflection from the screen captured before the menu changes.
        Emulator.waitFor(() -> (Integer) Emulator.get(progress, "campaignHints") == 1, 3000);
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor(() -> (Integer) Emulator.get(progress, "campaignHints") == 0, 3000);
        // Byte 4 of the settings record holds the hints flag and is already saved.
        assertEquals(0, Platform.loadRecord("settings")[4]);
        ScriptRunnerTest.pick(8);
        Emulator.waitForSlot(0);
        // sound: off, then on again
        ScriptRunnerTest.pick(4);
        Emulator.waitForSlot(4);
        Emulator.key(Emulator.RIGHT);
        Emulator.waitFor(() -> Platform.getSoundLevel() == 0, 3000);
        Emulator.key(Emulator.LEFT);
        Emulator.waitFor(() -> Platform.getSoundLevel() == 3, 3000);
        // the language: the options come back in the other language
        String title = (String) Emulator.get(Emulator.runner().menu, "title");
        ScriptRunnerTest.pick(4);
        Emulator.waitForSlot(9);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(4);
        assertNotEquals(title, Emulator.get(Emulator.runner().menu, "title"));
        // reset data, confirmed: the saved game and the scores are gone, hints will be asked again
        ScriptRunnerTest.pick(5);
        Emulator.waitForSlot(6);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(4);
        assertNull(Platform.loadRecord("gamedata"));
        // Twenty zero bytes: the scores record is kept, but emptied.
        assertArrayEquals(new byte[20], Platform.loadRecord("scores"));
        assertTrue(Emulator.runner().screen.hasFeature(63));
    }
}

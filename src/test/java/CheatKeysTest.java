import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With setting 16, the cheat sequence in the main menu; then key 1 skips a stage. */
public class CheatKeysTest {
    /**
     * In Emulator's codes: RIGHT, RIGHT, DOWN, LEFT, DOWN, RIGHT, UP, RIGHT. CampaignTest reuses
     * this array.
     */
    static final int[] SEQUENCE = {54, 54, 56, 52, 56, 54, 50, 54};

    @Test
    public void cheatKeys() throws Exception {
        Emulator.start("Setting-16: 1");
        ScriptRunnerTest.startUp(8, 7, 27, 28);
        for (int i = 0; i < SEQUENCE.length; i++) {
            // A fresh final copy for each lambda. keyIndex has to count this key before the next
            // one is sent.
            final int count = i + 1;
            Emulator.key(SEQUENCE[i]);
            Emulator.waitFor(() -> (Integer) ScriptRunnerTest.screen("keyIndex") == count, 3000);
        }
        assertTrue((Boolean) ScriptRunnerTest.screen("cheatUnlocked"));
        assertNotNull(ScriptRunnerTest.screen("messageBox"));
        // in a stage, key 1 clears the board: the stage is won, and FIRE goes on to the next level
        ScriptRunnerTest.play();
        Object world = ScriptRunnerTest.screen("world");
        Emulator.key(49);
        // Key 1 must end the round without the ball being launched.
        Emulator.waitFor(() -> (Boolean) Emulator.get(world, "roundOver"), 5000);
        Emulator.waitFor(() -> ScriptRunnerTest.press(Emulator.FIRE, Emulator.slot() == 43) && Emulator.slot() == 45, 15000);
    }
}

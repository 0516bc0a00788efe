import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The credits, and quitting the game. */
public class CreditsAndQuitTest {

    @Test
    public void creditsAndQuit() throws Exception {
        Emulator.start();
        ScriptRunnerTest.startUp(8, 7, 27, 28);
        // the credits run to their end, back to the main menu
        ScriptRunnerTest.pick(9);
        Emulator.waitForSlot(49);
        AnimationPlayer credits = (AnimationPlayer) ScriptRunnerTest.screen("credits");
        Emulator.waitForSlot(0);
        assertTrue(credits.isFinished());
        // quit: the MIDlet tells the host it has ended (before the key is released)
        ScriptRunnerTest.select(11);
        // Only the press is sent, with no release: the MIDlet has to end on the press alone.
        Emulator.display().keyPressed(Emulator.FIRE);
        // The wait ends when the bridge no longer holds this game instance.
        Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Emulator.game, 5000);
        assertTrue((Boolean) Emulator.get(Emulator.game, "destroyed"));
    }
}

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue: a campaign saved, the MIDlet restarted, continue resumes it. */
public class ContinueTest {
    @Test
    public void continueAfterARestartResumesTheSavedCampaign() throws Exception {
        Emulator.start();
        ScriptRunnerTest.startUp(8, 7, 27, 28);
        // the tutorial stage: launch; the ball cannot be lost, and the stage ends after 30 s
        ScriptRunnerTest.play();
        GameWorld world = (GameWorld) ScriptRunnerTest.screen("world");
        // Done once the ball's vertical speed is non-zero, which means FIRE launched it.
        Emulator.waitFor(() -> ScriptRunnerTest.press(Emulator.FIRE, world.ball.vel.y == 0) && world.ball.vel.y != 0, 5000);
        // A 35 s wait covers the 30 s tutorial stage.
        Emulator.waitFor(() -> world.showingResults, 35000);
        Emulator.waitFor(() -> ScriptRunnerTest.press(Emulator.FIRE, Emulator.slot() == 43) && Emulator.slot() == 45, 15000);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(40);
        // entering the stage of the tile right of the start saves the campaign
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(43);

        Emulator.restart();
        // With saved data present, start-up passes through slots 27 and 28 only.
        ScriptRunnerTest.startUp(27, 28);
        // Play finds the game on the map: the campaign menu, Continue first
        ScriptRunnerTest.pick(2);
        Emulator.waitForSlot(2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(40);
        GameProgress progress = (GameProgress) ScriptRunnerTest.screen("progress");
        assertEquals(0, progress.level);
        // Row 5, column 1 is where the campaign was when it was saved on entering the stage.
        assertEquals(1, Emulator.get(progress, "_playerCol"));
        assertEquals(5, Emulator.get(progress, "_playerRow"));
    }
}

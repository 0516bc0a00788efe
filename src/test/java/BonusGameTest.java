import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The bonus game. */
public class BonusGameTest {

    @Test
    public void bonusGame() throws Exception {
        // The cheat keys (setting 16, the sequence in the main menu) let key 1 clear a board.
        PauseTest.toMainMenu("Setting-16: 1");
        // The same key sequence as CheatKeysTest.SEQUENCE, given as literal codes; it must stay in
        // step with that array.
        for (int k : new int[] {54, 54, 56, 52, 56, 54, 50, 54}) {
            Emulator.key(k);
        }
        PauseTest.choose(3);
        Emulator.waitForSlot(3);
        PauseTest.choose(0);
        Emulator.waitForSlot(13);
        PauseTest.choose(1);
        // Two rounds, so bonusStage is checked at 0 and then at 1 on entry, and at 1 and then at 2
        // after the results.
        for (int stage = 0; stage < 2; stage++) {
            Emulator.waitForSlot(47);
            GameWorld world = PauseTest.world();
            assertEquals(stage, PauseTest.progress().bonusStage);
            assertFalse(world.roundOver);
            // the ball breaks bricks for points, then the cheat key clears the rest
            Emulator.key(Emulator.FIRE);
            Emulator.waitFor(() -> world.roundScore > 0, 10000);
            Emulator.key(49);
            // the results count the points (FIRE skips), then FIRE adds them and goes on to the
            // bonus menu with the next stage
            Emulator.waitFor(() -> world.showingResults, 5000);
            // Sampled as soon as the results show, before either FIRE, while roundScore and the
            // total are still apart.
            int score = PauseTest.progress().getScore() + world.roundScore;
            Emulator.key(Emulator.FIRE);
            // The first FIRE only skips the count-up. The second FIRE adds the points, so it is
            // sent only once the timer reaches 0.
            Emulator.waitFor(() -> world.scoreCountTimer == 0, 2000);
            Emulator.key(Emulator.FIRE);
            Emulator.waitForSlot(3);
            assertEquals(stage + 1, PauseTest.progress().bonusStage);
            assertEquals(score, PauseTest.progress().getScore());
            // Play (the next stage) after the first stage, Restart after the second
            PauseTest.choose(stage == 0 ? 0 : 1);
        }
        // Restart: from the first stage again, no points
        Emulator.waitForSlot(3);
        assertEquals(0, PauseTest.progress().bonusStage);
        assertEquals(0, PauseTest.progress().getScore());
        PauseTest.choose(0);
        Emulator.waitForSlot(47);
        assertEquals(0, PauseTest.progress().bonusStage);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** Start-up; the first start's condition (feature 50) both ways; no cheat without setting 16. */
public class StartUpTest {

    @Test
    public void startUp() throws Exception {
        Emulator.start();
        // DCWall2's loading bar (its right end), painted after each frame up to slot 8: it fills
        final List<Integer> bar = new Vector<>();
        // The probe samples the bar's right end every frame until slot 8. A 0 (black) there shows
        // the bar was not yet full at some frame.
        ScriptRunnerTest.eachFrameUntil(8, () -> bar.add(ScriptRunnerTest.pixel(193, 160)));
        // no language yet: the language list; the second language, then no sound
        Emulator.waitForSlot(8);
        assertTrue(bar.contains(0));
        assertTrue(Emulator.runner().screen.hasFeature(50));
        // DOWN then FIRE picks the second language, index 1.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(7);
        assertEquals(1, Platform.getLocaleIndex());
        // DOWN then FIRE on the sound question leaves the sound level at 0.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        // splash and intro, each skipped before its animation ends
        Emulator.waitForSlot(27);
        assertEquals(0, Platform.getSoundLevel());
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(28);
        // The splash is still unfinished, so FIRE cut it short.
        assertFalse(((AnimationPlayer) ScriptRunnerTest.screen("splash")).isFinished());
        AnimationPlayer intro = (AnimationPlayer) ScriptRunnerTest.screen("intro");
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(0);
        assertFalse(intro.isFinished());

        // the next start keeps the language and the sound level: straight to the splash
        Emulator.restart();
        // With language and sound kept, only the splash and intro remain, and feature 50 is off.
        ScriptRunnerTest.startUp(27, 28);
        assertFalse(Emulator.runner().screen.hasFeature(50));
        assertEquals(1, Platform.getLocaleIndex());

        // without setting 16 the cheat sequence does nothing
        for (int key : CheatKeysTest.SEQUENCE) {
            Emulator.key(key);
        }
        // The 500 ms gives frames time to handle the keys before the check.
        Thread.sleep(500);
        assertFalse((Boolean) ScriptRunnerTest.screen("cheatUnlocked"));
    }
}

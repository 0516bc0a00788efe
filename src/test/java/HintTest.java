import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** First-time hints, with hints turned on at the question before the campaign. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HintTest {
    private static GameScreen screen;

    private static boolean popup() {
        return (Boolean) Emulator.get(screen, "popupActive");
    }

    /** The hint shown: its flag is set and the popup holds its text. */
    private static String shown(int hint) throws Exception {
        // The popup can take some frames to appear. Its flag and text are read before it is
        // closed.
        Emulator.waitFor(HintTest::popup, 5000);
        assertTrue(screen.hintsShown[hint]);
        String text = ((String[]) Emulator.get(Emulator.get(screen, "popup"), "texts"))[0];
        StageTest.closeHint();
        return text;
    }

    /** Waits past the moment a hint would come, and checks that none did. */
    private static void none() throws Exception {
        // Two seconds with no popup counts as no hint.
        Thread.sleep(2000);
        assertFalse(popup());
    }

    private static void select(int item) throws Exception {
        // Moves down only, so the item must be reachable going down from the current selection.
        while (Emulator.runner().menu.selectedIndex != item) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    @BeforeClass
    public static void toMap() throws Exception {
        StageTest.play(true);
        screen = StageTest.screen;
        // Hint n's text is string 100 + n: hint 6 is string 106.
        assertEquals(Platform.getString(106), shown(6));
        StageTest.toMap();
        assertEquals(Platform.getString(108), shown(8));
    }

    /**
     * Methods run in name order. Test b starts on the map where test a leaves off.
     */
    @Test
    public void aFirstTimeHintPopsUpOnce() throws Exception {
        StageTest.enter();
        assertEquals(Platform.getString(100), shown(0));
        StageTest.toMap();
        // Neither leaving the stage nor entering it again brings hint 0 back.
        none();
        StageTest.enter();
        none();
        StageTest.toMap();
    }

    @Test
    public void bAHintAfterALanguageChangeIsInTheNewLanguage() throws Exception {
        // one step on to the next tile, whose stage is won
        Emulator.key(Emulator.RIGHT);
        StageTest.enter();
        shown(2);
        StageTest.toMap();
        // back in the main menu, the language is changed
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitForSlot(14);
        select(2);
        Emulator.waitForSlot(0);
        // Read before the language change, for comparison with the hint later.
        String english = Platform.getString(109);
        select(4);
        Emulator.waitForSlot(4);
        select(4);
        Emulator.waitForSlot(9);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(4);
        // SOFT_RIGHT leaves slot 4 for the main menu.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitForSlot(0);
        // the campaign goes on on the map, and the step onto the checkpoint brings its hint
        select(2);
        Emulator.waitForSlot(2);
        select(0);
        Emulator.waitForSlot(40);
        Emulator.key(Emulator.RIGHT);
        String hint = shown(9);
        // The hint differs from the string read earlier and equals the string now loaded, so its
        // text is looked up when it is shown.
        assertNotEquals(english, hint);
        assertEquals(Platform.getString(109), hint);
    }
}

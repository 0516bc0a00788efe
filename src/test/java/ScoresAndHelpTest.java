import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** High scores and help pages, with the rules of HighScores and HelpScreen. */
public class ScoresAndHelpTest {
    /**
     * Main-menu item indexes passed to pick: Help is 0, Play is 2 and Scores is 6, the same
     * indexes ScriptRunnerTest's item table uses.
     */
    private static final int HELP = 0, PLAY = 2, SCORES = 6;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** Answers the start-up questions and skips the splash and intro (again if a slow frame dropped the key). */
    private static void toMainMenu() throws Exception {
        // There is an overall limit of 40 s; the assert fails the test rather than looping forever
        // if the main menu (slot 0) never comes.
        long end = System.currentTimeMillis() + 40000;
        long again = 0;
        int last = -1;
        int s;
        while ((s = Emulator.slot()) != 0) {
            long now = System.currentTimeMillis();
            assertTrue(now < end);
            // FIRE goes at once on each new start-up slot, but only every 3 s while the same slot
            // stays, so a key lost to a slow frame is sent again without skipping a screen.
            if ((s == 8 || s == 7 || s == 27 || s == 28) && (s != last || now > again)) {
                Emulator.key(Emulator.FIRE);
                last = s;
                again = now + 3000;
            }
            Thread.sleep(20);
        }
    }

    /** Moves the main menu's selection to the item and picks it. */
    private static void pick(int item) throws Exception {
        Menu menu = Emulator.runner().menu;
        while (menu.selectedIndex != item) {
            int was = menu.selectedIndex;
            Emulator.key(Emulator.DOWN);
            // Waiting for the index to move keeps it to one DOWN per step; pressing again before
            // the menu moved could pass the item.
            Emulator.waitFor(() -> menu.selectedIndex != was, 5000);
        }
        Emulator.key(Emulator.FIRE);
    }

    /** The scores screen's view, once its first frame has built and opened a fresh one. */
    private static Menu scoresView() throws Exception {
        HighScores scores = Platform.getScores();
        Emulator.waitFor(() -> (Boolean) Emulator.get(scores, "shown"), 5000);
        Thread.sleep(200);
        return scores.view;
    }

    private static String row(Menu view, int i) {
        return ((String[]) Emulator.get(view, "texts"))[i];
    }

    /**
     * A campaign's last stage is reached by setting the level in GameProgress's public fields on the
     * way into the first stage (playing the four levels through takes minutes); that stage is then
     * played to its end (30 s of ball time).
     */
    @Test
    public void aFinishedCampaignsScoreEntersTheFullTableAtItsRankAndStaysAfterARestart() throws Exception {
        toMainMenu();
        // These five rows are in rank order. Any score above 3 and below 999998 lands third,
        // pushing 3 and 2 down and 1 out, which is the order expected holds.
        int[] old = {999999, 999998, 3, 2, 1};
        for (int r = 0; r < 5; r++) {
            HighScores.table[0][r][0] = old[r];
        }
        pick(PLAY);
        Emulator.waitForSlot(5);
        GameScreen screen = Emulator.runner().screen;
        GameProgress progress = (GameProgress) Emulator.get(screen, "progress");
        GameWorld world = (GameWorld) Emulator.get(screen, "world");
        // Set while the hint question is open, before the first stage starts. Level 3 with
        // firstLevel cleared makes the stage entered the last of the four levels, counted from 0.
        progress.level = 3;
        progress.firstLevel = false;
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(43);
        Thread.sleep(300);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> world.roundOver, 40000);
        // the results, the end page, then the scores screen
        long end = System.currentTimeMillis() + 15000;
        while (Emulator.slot() != 41 && System.currentTimeMillis() < end) {
            // In the stage (43) FIRE steps on through the results and the end page until the
            // scores screen (41) opens.
            if (Emulator.slot() == 43) {
                Emulator.key(Emulator.FIRE);
            }
            Thread.sleep(300);
        }
        assertEquals(3, world.endState);
        int score = progress.getScore();
        assertTrue(score > 3);
        int[] expected = {999999, 999998, score, 3, 2};
        Emulator.waitForSlot(41);
        Menu view = scoresView();
        assertEquals("3. " + score, row(view, 2));
        assertNotNull(view.itemDurations[2]);
        Emulator.key(Emulator.FIRE);
        // the credits follow the campaign
        Emulator.waitForSlot(49);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(0);

        // The table is wiped before the restart, so the rows read afterwards can only come from
        // what the game stored.
        HighScores.table = new int[1][6][1];
        Emulator.restart();
        toMainMenu();
        for (int r = 0; r < 5; r++) {
            assertEquals(expected[r], HighScores.table[0][r][0]);
        }
        pick(SCORES);
        Emulator.waitForSlot(29);
        view = scoresView();
        assertEquals("3. " + score, row(view, 2));
        // The fifth row reads 2, so the old 1 has dropped off the table.
        assertEquals("5. 2", row(view, 4));
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(0);
    }

    /** Fire and the OK soft key each turn a page; after the last one the main menu is back. */
    @Test
    public void theHelpPagesStepForwardAndCloseBackToTheMainMenu() throws Exception {
        toMainMenu();
        pick(HELP);
        Emulator.waitForSlot(34);
        HelpScreen help = Platform.getHelp();
        // Nine pages, whose first rows are strings 393217 to 393225. SOFT_LEFT turns odd pages and
        // FIRE even ones, so both keys are covered; the ninth press closes help.
        for (int page = 1; page <= 9; page++) {
            String text = Platform.getString(393216 + page);
            Emulator.waitFor(() -> help.content != null && text.equals(row(help.content, 0)), 5000);
            assertEquals("Help", Emulator.get(help.content, "title"));
            Emulator.key(page % 2 == 0 ? Emulator.FIRE : Emulator.SOFT_LEFT);
        }
        Emulator.waitForSlot(0);
    }
}

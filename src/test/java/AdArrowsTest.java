import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The arrows of the more-games pages (GameScreen, slot 31), with the two links of the descriptor. */
public class AdArrowsTest {
    @Test
    public void onlyTheShownArrowsSwitchPages() throws Exception {
        StageTest.menu();
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitForSlot(31);
        Emulator.waitFor(() -> AdLoader.activeEntry != null, 5000);
        // The arrow spans the icon height centred on the screen's middle row. +1 lands just inside
        // its top edge, and + half + 2 just below its bottom.
        int half = AdLoader.leftIcon.getHeight() / 2;
        int mid = Platform.getHeight() / 2;
        // the top of the left arrow goes back a page, a tap just under it does nothing
        Emulator.tap(6, mid - half + 1);
        assertEquals(1, AdLoader.screenIndex);
        Emulator.tap(6, mid + half + 2);
        assertEquals(1, AdLoader.screenIndex);
        // on the back page of a page without a link, the arrows are hidden and do nothing
        StageTest.onGame(() -> AdLoader.screenIndex = -2);
        Emulator.waitFor(() -> AdLoader.openIndex == -2, 2000);
        Emulator.tap(6, mid);
        // A tap on a hidden arrow leaves the page unchanged.
        assertEquals(-2, AdLoader.screenIndex);
    }
}

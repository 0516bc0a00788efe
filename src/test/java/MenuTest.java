/*
 * Tests the Menu widget through its own calls, without the script: menu() builds a fresh menu with
 * item ids 0 and 2 to 5, then clears one item and sets both soft keys. Each test sends keys with
 * keyPressed or pointerEvent and reads the outcome from getInputResult(40), which is null when a
 * key only moves the selection. When something fires, the result is a pair: {1, target} for an
 * item and {0, command} for a command. start() must run first, because wrapText needs
 * Menu.textFont.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the menu widget, on a menu built as the script's menus are. */
public class MenuTest {
    private static final int DOWN = Emulator.DOWN, UP = Emulator.UP, LEFT = Emulator.LEFT, RIGHT = Emulator.RIGHT,
        FIRE = Emulator.FIRE;

    /** The game's fonts and cursor are loaded once the first menu shows. */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.waitForSlot(8);
    }

    /** 0 item, 1 never added, 2 label, 3 choice, 4 item, 5 cleared; soft keys 5 and 2. */
    private static Menu menu() {
        Menu m = new Menu();
        m.setLayout(1, 6, 0);
        m.addItem(0, 0, "Zero", (Image[]) null, 10);
        // A target of -1 with the second type argument 1 makes a label, which the navigation tests
        // show is never selected.
        m.addItem(2, 1, "Label", (Image[]) null, -1);
        // Items 0, 2, 4 and 5 carry targets 10, -1, 14 and 15, and the choice carries 13, so each
        // fired pair shows which item fired.
        m.addItem(3, "Sound", null, new String[] {"Off", "On"}, null, 13);
        m.addItem(4, 0, "Four", (Image[]) null, 14);
        m.addItem(5, 0, "Five", (Image[]) null, 15);
        // Item 5 was added and then cleared, so it is skipped like id 1, which was never added.
        m.clearItem(5);
        // softKeys[1] = 2 is the command that keyPressed(2, 3) returns in the fire test.
        m.softKeys[0] = 5;
        m.softKeys[1] = 2;
        m.setBounds(0, 0, 240, 320);
        m.select(0);
        m.open();
        return m;
    }

    private static int[] press(Menu m, int key) {
        m.keyPressed(key, 0);
        return m.getInputResult(40);
    }

    @Test
    public void upAndDownSkipHiddenItemsAndLabelsAndWrap() {
        Menu m = menu();
        // Starting at 0, DOWN skips ids 1 and 2 to reach 3, then goes to 4, then skips the cleared
        // 5 and wraps to 0.
        int[] downs = {3, 4, 0};
        for (int expected : downs) {
            assertNull(press(m, DOWN));
            assertEquals(expected, m.selectedIndex);
        }
        // UP from 0 wraps backwards past 5 to reach 4.
        press(m, UP);
        assertEquals(4, m.selectedIndex);
    }

    @Test
    public void fireGivesTheItemsTargetAndACommandGivesItsCommand() {
        Menu m = menu();
        press(m, UP);
        assertArrayEquals(new int[] {1, 14}, press(m, FIRE));
        // Code 2 with type 3 is a soft-key command, so it gives {0, 2} whatever item is selected.
        m.keyPressed(2, 3);
        assertArrayEquals(new int[] {0, 2}, m.getInputResult(40));
        // without a selectable item (a help or scores page), fire gives the left command
        Menu page = new Menu();
        page.setLayout(1, 1, 0);
        page.addItem(0, 1, "Text", (Image[]) null, -1);
        page.softKeys[0] = 1;
        page.setBounds(0, 0, 240, 320);
        page.select(0);
        assertEquals(-1, page.selectedIndex);
        assertArrayEquals(new int[] {0, 1}, press(page, FIRE));
    }

    @Test
    public void aChoiceCyclesItsOptionsInValues() {
        Menu m = menu();
        // With two options, both RIGHT and LEFT flip 1 and 0. Each change also fires {1, 13}.
        m.values[3] = 1;
        press(m, DOWN);
        assertArrayEquals(new int[] {1, 13}, press(m, RIGHT));
        assertEquals(0, m.values[3]);
        press(m, LEFT);
        assertEquals(1, m.values[3]);
        // FIRE on a choice also steps its value, from 1 to 0, and leaves the selection on 3.
        assertArrayEquals(new int[] {1, 13}, press(m, FIRE));
        assertEquals(0, m.values[3]);
        assertEquals(3, m.selectedIndex);
    }

    @Test
    public void wrapTextBreaksAtTheLastSpaceThatFits() {
        BitmapFont font = Menu.textFont;
        String text = "the quick brown fox jumps over the lazy dog";
        // The width is exactly the first three words, so "fox" has to start the second line.
        int width = font.stringWidth("the quick brown");
        String[] lines = Menu.wrapText(text, font, width);
        assertArrayEquals(new String[] {"the quick brown", "fox jumps over", "the lazy dog"}, lines);
        // a line break always breaks; a word wider than the width stands alone
        assertArrayEquals(new String[] {"a", "b c"}, Menu.wrapText("a\nb c", font, width));
        assertArrayEquals(new String[] {"a", "unbreakable", "b"}, Menu.wrapText("a unbreakable b", font, font.stringWidth("a")));
    }

    @Test
    public void aPointerPressOnAnItemSelectsItAndTheReleaseFiresIt() {
        Menu m = menu();
        // measureHeight fills the private itemY and itemH arrays, which give the centre of each
        // row to tap.
        m.measureHeight(240, 320);
        int[] itemY = (int[]) Emulator.get(m, "itemY");
        int[] itemH = (int[]) Emulator.get(m, "itemH");
        int x = 120;
        // a press on the label selects nothing
        m.pointerEvent(x, itemY[2] + itemH[2] / 2, 0);
        assertEquals(0, m.selectedIndex);
        // A press (type 0) only selects. The release (type 1) on the same item fires it with its
        // target, 14.
        m.pointerEvent(x, itemY[4] + itemH[4] / 2, 0);
        assertEquals(4, m.selectedIndex);
        assertNull(m.getInputResult(40));
        m.pointerEvent(x, itemY[4] + itemH[4] / 2, 1);
        assertArrayEquals(new int[] {1, 14}, m.getInputResult(40));
    }
}

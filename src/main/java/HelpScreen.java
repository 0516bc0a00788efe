import javax.microedition.lcdui.Image;

/**
 * The help pages. Texts: 393216 (0x60000) is the label of the help entry (main-menu item 0; no
 * text hides the item) and the title of every page; text 393216 + n is help page n, n = 1..9. A
 * page exists when its text does; the pages show in order, each with the OK soft key (command 1):
 * OK, any other command, fire or a tap turns the page, and after the last one the screen closes.
 * The game always runs in the normal mode (1); the restricted mode 4 is never entered.
 */
final class HelpScreen {
    private static final int TEXT = 393216;
    private static final int NORMAL = 1;

    boolean visible;
    boolean closing;
    Menu content;
    private int page;

    int getMode() {
        return NORMAL;
    }

    /**
     * Page 0 is the title text itself; pages 1..9 exist exactly when their text does.
     */
    boolean isEnabled(int page) {
        return Platform.getString(TEXT + page) != null;
    }

    /** Builds the current page for the screen size. */
    void activate() {
        content = new Menu();
        content.setLayout(1, 1, 0);
        content.setTitle(getText(), null, 1);
        content.addItem(0, 1, Platform.getString(TEXT + page), (Image[]) null, -1);
        content.softKeys[0] = 1;
        content.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
    }

    /** Runs the pages from the first; returns the mode on the frame after the last page closed. */
    int handleKey(int frameTime) {
        // The close runs on the call after the last page was turned. That call returned 0, and
        // this one returns the mode.
        if (closing) {
            visible = false;
            closing = false;
            content.close();
            return getMode();
        }
        if (!visible) {
            visible = true;
            // With no page 1..9 this gives 0, and the body shows the title text until the first
            // input closes the screen.
            page = nextPage(0);
            activate();
            content.open();
        }
        if (content.getInputResult(frameTime) != null) {
            page = nextPage(page);
            if (page != 0) {
                activate();
                content.open();
            } else {
                closing = true;
            }
        }
        return 0;
    }

    String getText() {
        return Platform.getString(TEXT);
    }

    private int nextPage(int page) {
        // Searches the pages after the given one, up to 9; 0 means none is left.
        while (++page < 10) {
            if (isEnabled(page)) {
                return page;
            }
        }
        return 0;
    }
}

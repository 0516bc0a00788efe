/** The help pages. */
final class HelpScreen {
    boolean visible;
    boolean closing;
    Menu content;

    int getMode() {
        return 0;
    }

    boolean isEnabled(int page) {
        return false;
    }

    void activate() {
    }

    int handleKey(int frameTime) {
        return 0;
    }

    String getText() {
        return null;
    }
}

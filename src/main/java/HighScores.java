/** The local high-score tables and the screen that lists them. */
final class HighScores {
    static int[] counters;
    static int[][][] table;

    Menu view;

    static void save() {
    }

    boolean isEnabled(int page) {
        return false;
    }

    void activate() {
    }

    int handleKey(int frameTime) {
        return 0;
    }
}

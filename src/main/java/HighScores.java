import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The local high-score tables and the screen that lists them. One table of five rows, best first,
 * one value (the score) per row; row 5 is the scratch row GameScreen's insert shifts into. The
 * tables are kept in the record "scores": every value of rows 0-4 as an int, table by table.
 * <p>
 * Pages (isEnabled): 0 the table, 1 the table after a campaign, shown only when the last score
 * entered it, 2 the scores screen exists. The view has the column titles of
 * Globals.getScoreTitles() as its title, rows "rank. value", the new entry blinking, and the OK
 * soft key (command 1); OK, any other command, fire or a tap closes it.
 */
final class HighScores {
    /** [0] tables, [1] values per row, [2] current table, [4] rank 1..5 of the last insert or -1. */
    static int[] counters = {1, 1, 0, 0, -1};
    /**
     * Six rows per table: the five kept ones plus the scratch row. Only rows 0-4 are loaded and
     * saved.
     */
    static int[][][] table = new int[1][6][1];

    Menu view;
    private boolean shown;

    HighScores() {
        // A missing record leaves every score at 0.
        byte[] data = Platform.loadRecord("scores");
        if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            try {
                // Values are read in the order save writes them. A record written with other
                // counts in counters[0] or [1] reads shifted.
                for (int t = 0; t < counters[0]; t++) {
                    for (int r = 0; r < 5; r++) {
                        for (int v = 0; v < counters[1]; v++) {
                            table[t][r][v] = in.readInt();
                        }
                    }
                }
            } catch (IOException e) {
                // a short record: the rest stays 0
            }
        }
    }

    static void save() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int t = 0; t < counters[0]; t++) {
                for (int r = 0; r < 5; r++) {
                    for (int v = 0; v < counters[1]; v++) {
                        out.writeInt(table[t][r][v]);
                    }
                }
            }
        } catch (IOException e) {
            // not thrown by a byte array stream
        }
        // Rows 0-4 only: counters[0] x 5 x counters[1] ints, which is 20 bytes for one table of
        // one value.
        Platform.saveRecord("scores", bytes.toByteArray(), 1);
    }

    boolean isEnabled(int page) {
        // Pages 0 and 2 are always present; page 1 only while the rank of the last insert is set.
        return page != 1 || counters[4] != -1;
    }

    void activate() {
        int t = counters[2];
        // The title is the current table's column titles, joined by single spaces.
        String[] columns = Globals.instance.getScoreTitles()[t];
        StringBuffer title = new StringBuffer();
        for (int c = 0; c < columns.length; c++) {
            title.append(c > 0 ? " " : "").append(columns[c]);
        }
        view = new Menu();
        view.setLayout(1, 5, 3);
        view.setTitle(title.toString(), null, 1);
        for (int r = 0; r < 5; r++) {
            StringBuffer row = new StringBuffer().append(r + 1).append('.');
            for (int v = 0; v < counters[1]; v++) {
                row.append(' ').append(Globals.instance.formatScore(table[t][r][v]));
            }
            view.addItem(r, 1, row.toString(), (Image[]) null, -1);
        }
        // counters[4] is 1-based. Its row blinks 500 ms shown, then 250 ms hidden.
        if (counters[4] > 0) {
            view.itemDurations = new int[5][];
            view.itemDurations[counters[4] - 1] = new int[] {500, 250};
        }
        view.softKeys[0] = 1;
        view.setBounds(0, 0, Platform.getWidth(), Platform.getHeight());
    }

    /** Runs the screen; a visit starts with a fresh view. Returns 1 once the player closed it. */
    int handleKey(int frameTime) {
        if (!shown) {
            shown = true;
            activate();
            view.open();
        }
        if (view.getInputResult(frameTime) != null) {
            shown = false;
            view.close();
            // Closing clears the new-entry mark, so page 1 and the blink are gone on the next
            // visit.
            counters[4] = -1;
            return 1;
        }
        return 0;
    }
}

/**
 * Skips a four-byte prefix, reads an unsigned section count, then four bytes per section; count 3
 * read from offset 10 leaves the cursor at 27.
 */
public final class SectionTable {
    private HeaderSkipper[] sections;

    public SectionTable(byte[] data, int[] offsetRef) {
        int pos = offsetRef[0];
        // Four bytes are skipped, then a section count is read.
        pos += 4;
        this.sections = new HeaderSkipper[data[pos++] & 255];

        for (int i = 0; i < this.sections.length; i++) {
            int[] start = new int[1];
            start[0] = pos;
            this.sections[i] = new HeaderSkipper(start);
            pos = start[0];
        }

        offsetRef[0] = pos;
    }
}

/**
 * A repulsor record, laid out as PositionRecord: s8 col, s8 row (half base cells), s16 range (in
 * half base cells), s16 accel (the push, in px/s/s).
 */
final class ColorTable {
    byte[] cells;
    short range;
    short accel;

    ColorTable(byte[] data, int[] cursor) {
        // The bytes are laid out as a PositionRecord, which reads them and moves the cursor past
        // them.
        PositionRecord record = new PositionRecord(data, cursor);
        cells = record.cells;
        range = record.range;
        accel = record.accel;
    }
}

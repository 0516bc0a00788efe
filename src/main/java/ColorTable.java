/**
 * A repulsor record, laid out as PositionRecord: s8 col, s8 row (half base cells), s16 rows (the
 * range, in half base cells), s16 layers (the push, in px/s/s).
 */
final class ColorTable {
    byte[] cells;
    short rows;
    short layers;

    ColorTable(byte[] data, int[] cursor) {
        PositionRecord record = new PositionRecord(data, cursor);
        cells = record.ids;
        rows = record.x;
        layers = record.y;
    }
}

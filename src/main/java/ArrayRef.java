/**
 * A map start node, laid out as ByteRecord: s8 col, s8 row, s8 colorIndex (into
 * Palette.colors), u8 n, n x s32 args (the scene entries to load).
 */
final class ArrayRef {
    byte[] position;
    int colorIndex;
    int[] args;

    ArrayRef(byte[] data, int[] cursor) {
        // The bytes are laid out as a ByteRecord, so that parser reads them and advances the
        // cursor.
        ByteRecord record = new ByteRecord(data, cursor);
        position = record.position;
        colorIndex = record.colorIndex;
        args = record.args;
    }
}

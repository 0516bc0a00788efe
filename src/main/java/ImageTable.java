/**
 * A switch record. Bytes: s8 col, s8 row (half base cells), s8 refId (the scene entry index of
 * the grid layer it toggles; GameWorld rewrites it to a row index), u8 active (1: that layer starts
 * shown, 0: hidden).
 */
final class ImageTable {
    byte[] cells;
    byte refId;
    boolean active;

    ImageTable(byte[] data, int[] cursor) {
        int pos = cursor[0];
        cells = new byte[] {data[pos++], data[pos++]};
        refId = data[pos++];
        // Any non-zero byte counts as active.
        active = data[pos++] != 0;
        cursor[0] = pos;
    }
}

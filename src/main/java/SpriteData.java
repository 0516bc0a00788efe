/** A portal record. Bytes: s8 col, s8 row, in units of half a base cell. */
final class SpriteData {
    byte[] cells;

    SpriteData(byte[] data, int[] cursor) {
        // This reads exactly two bytes, col then row, and moves the shared cursor by 2.
        cells = new byte[] {data[cursor[0]++], data[cursor[0]++]};
    }
}

/**
 * A map checkpoint node. Bytes: s8 col, s8 row, s8 colorIndex (into Palette.colors), s8
 * itemIndex (into Palette.itemTextIds; 0 for none).
 */
final class FontRef {
    byte[] position;
    int colorIndex;
    int itemIndex;

    FontRef(byte[] data, int[] cursor) {
        int pos = cursor[0];
        position = new byte[] {data[pos++], data[pos++]};
        colorIndex = data[pos++];
        itemIndex = data[pos++];
        // Leaves the cursor past these four bytes, at the next node's kind byte.
        cursor[0] = pos;
    }
}

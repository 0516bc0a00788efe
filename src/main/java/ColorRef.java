/**
 * A map ladder node. Bytes: s8 col, s8 row (the bottom), s8 col, s8 row (the top, straight
 * above), s8 colorIndex (into Palette.colors, the bottom's stage).
 */
final class ColorRef {
    byte[] position;
    byte[] topPosition;
    int colorIndex;

    ColorRef(byte[] data, int[] cursor) {
        int pos = cursor[0];
        position = new byte[] {data[pos++], data[pos++]};
        topPosition = new byte[] {data[pos++], data[pos++]};
        colorIndex = data[pos++];
        // Written back so the next node's kind byte is read after these five bytes.
        cursor[0] = pos;
    }
}

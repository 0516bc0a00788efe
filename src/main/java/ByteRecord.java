/**
 * A map path node. Bytes: s8 col, s8 row, s8 colorIndex (into Palette.colors), u8 n, n x s32 args
 * (the scene entries to load).
 */
 public final class ByteRecord {

    byte[] position;
    byte colorIndex;
    int[] args;

    /**
     * @param data the map data.
     * @param state one-element cursor; advanced past the record.
     */
    public ByteRecord(byte[] data, int[] state) {
        int pos = state[0];
        this.position = new byte[]{data[pos++], data[pos++]};
        this.colorIndex = data[pos++];
        this.args = new int[data[pos++] & 255];
        for (int i = 0; i < this.args.length; i++) {
            this.args[i] = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        }
        state[0] = pos;
    }
}

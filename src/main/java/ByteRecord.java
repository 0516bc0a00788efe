/**
 * Record of a byte pair, a flag and a list of ints read from script data.
 */
 public final class ByteRecord {

    byte[] pair;
    byte flag;
    int[] offsets;

    /**
     * @param data full script payload.
     * @param state one-element cursor; advanced past the record.
     */
    public ByteRecord(byte[] data, int[] state) {
        int pos = state[0];
        this.pair = new byte[]{data[pos++], data[pos++]};
        this.flag = data[pos++];
        this.offsets = new int[data[pos++] & 255];
        for (int i = 0; i < this.offsets.length; i++) {
            this.offsets[i] = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        }
        state[0] = pos;
    }
}

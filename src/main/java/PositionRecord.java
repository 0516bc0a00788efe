public final class PositionRecord {
	byte[] ids;
	short x;
	short y;

	/**
	 * Reads six bytes: two id bytes, then signed big-endian x and y shorts. The offset cursor is
	 * advanced past them.
	 */
	public PositionRecord(byte[] data, int[] offset) {
		int idx = offset[0];
		this.ids = new byte[2];
		this.ids[0] = data[idx++];
		this.ids[1] = data[idx++];
		this.x = (short) ((data[idx++] << 8) | (data[idx++] & 0xFF));
		this.y = (short) ((data[idx++] << 8) | (data[idx++] & 0xFF));
		offset[0] = idx;
	}
}

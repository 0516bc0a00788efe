public final class PositionRecord {
	byte[] cells;
	short range;
	short accel;

	/**
	 * Reads six bytes: the col and row bytes (half base cells), then the signed big-endian range and accel shorts. The offset cursor is
	 * advanced past them.
	 */
	public PositionRecord(byte[] data, int[] offset) {
		int idx = offset[0];
		this.cells = new byte[2];
		this.cells[0] = data[idx++];
		this.cells[1] = data[idx++];
		this.range = (short) ((data[idx++] << 8) | (data[idx++] & 0xFF));
		this.accel = (short) ((data[idx++] << 8) | (data[idx++] & 0xFF));
		offset[0] = idx;
	}
}

/**
 * Reads three bytes, two position bytes then a slot count, advancing the shared cursor.
 */
public final class TwoByteRecord {
	byte[] position;
	byte slotCount;

	public TwoByteRecord(byte[] data, int[] offset) {
		int pos = offset[0];
		this.position = new byte[2];
		this.position[0] = data[pos++];
		this.position[1] = data[pos++];
		this.slotCount = data[pos++];
		offset[0] = pos;
	}
}

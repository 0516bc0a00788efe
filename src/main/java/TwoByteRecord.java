public final class TwoByteRecord {
	byte[] pairBytes;
	byte tag;

	/**
	 * offset is a one-element in/out cursor that is advanced past the three bytes read here.
	 */
	public TwoByteRecord(byte[] data, int[] offset) {
		int value = offset[0];
		this.pairBytes = new byte[2];
		this.pairBytes[0] = data[value++];
		this.pairBytes[1] = data[value++];
		// Masking and then casting back to byte leaves the tag signed.
		this.tag = (byte) (data[value++] & 0xFF);
		offset[0] = value;
	}
}

/**
 * Tags one of five payload kinds with a kind code from 0 to 4, chosen by which public constructor
 * is used; both fields are final.
 */
public final class SourceRef {
	final int kind;
	final Object payload;

	private SourceRef(int kind, Object payload) {
		this.kind = kind;
		this.payload = payload;
	}

	public SourceRef(ArrayRef arrayRef) {
		this(0, arrayRef);
	}

	public SourceRef(ByteRecord byteRecord) {
		this(1, byteRecord);
	}

	public SourceRef(FontRef fontRef) {
		this(2, fontRef);
	}

	public SourceRef(TwoByteRecord twoByteRecord) {
		this(3, twoByteRecord);
	}

	public SourceRef(ColorRef colorRef) {
		this(4, colorRef);
	}
}

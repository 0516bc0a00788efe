/**
 * Parses a scene resource loaded as a byte array: twenty-one big-endian 32-bit header words, then
 * an unsigned entry count, then one five-byte record per entry. Each record holds a 32-bit
 * resource id and a type byte; the constructor builds the matching node from that resource,
 * passing the render context and, for the first four types, the stage, and wraps it in a
 * SceneNode. Records are read strictly in sequence through one local offset, so the resource
 * layout must match this order exactly.
 */
public final class SceneHeader {
	/**
	 * The header words fill bytes 0 to 83 in declaration order.
	 */
	int headerWord1;
	int headerWord2;
	int headerWord3;
	int headerWord4;
	int headerWord5;
	int headerWord6;
	int headerWord7;
	int headerWord8;
	int headerWord9;
	int headerWord10;
	int headerWord11;
	int headerWord12;
	int headerWord13;
	int headerWord14;
	int headerWord15;
	int headerWord16;
	int headerWord17;
	int headerWord18;
	int headerWord19;
	int headerWord20;
	int headerWord21;
	/**
	 * One slot per record; an unknown type code leaves its slot null, so readers must allow for
	 * null entries.
	 */
	final SceneNode[] entries;

	public SceneHeader(int resId, RenderContext2 context, Stage stage) {
		// The whole resource is read at once; reading past its end throws
		// ArrayIndexOutOfBoundsException.
		byte[] data = Platform.loadBytes(resId);
		int offset = 0;
		// The first byte stays signed without a mask: shifting it left by 24 pushes out its
		// sign-extension bits, so bytes FF 00 00 01 still give 0xFF000001.
		int value = data[offset++];
		this.headerWord1 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord2 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord3 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord4 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord5 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord6 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord7 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord8 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord9 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord10 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord11 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord12 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord13 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord14 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord15 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord16 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord17 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord18 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord19 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord20 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		value = data[offset++];
		this.headerWord21 = (value << 24) | ((data[offset++] & 0xFF) << 16)
				| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		// The count sits at byte 84 and is read unsigned, so up to 255 entries; records start at
		// byte 85, record i at 85 + 5i.
		int count = data[offset++] & 0xFF;
		this.entries = new SceneNode[count];
		for (int i = 0; i < this.entries.length; i++) {
			value = data[offset++];
			// The resource id uses the same big-endian assembly as the header words.
			int resource = (value << 24) | ((data[offset++] & 0xFF) << 16)
					| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
			int type = data[offset++] & 0xFF;
			SceneNode entry = null;

			// Types 0 to 3 take the stage as well as the context, 4 and 5 only the context; any
			// other code yields null.
			switch (type) {
				case 0:
					entry = new SceneNode(new SpriteNode(resource, context, stage));
					break;
				case 1:
					entry = new SceneNode(new GridLoader(resource, context, stage));
					break;
				case 2:
					entry = new SceneNode(new PathNode(resource, context, stage));
					break;
				case 3:
					entry = new SceneNode(new TextNode(resource, context, stage));
					break;
				case 4:
					entry = new SceneNode(new GroupNode(resource, context));
					break;
				case 5:
					entry = new SceneNode(new ActionNode(resource, context));
					break;
				default:
					entry = null;
			}

			this.entries[i] = entry;
		}
	}
}

/**
 * A map: its size, tile size and nodes. Bytes, big-endian: s32 columns, s32 rows, s32 tileWidth,
 * s32 tileHeight (pixels), u8 count, then per node a u8 kind (the SourceRef kind: 0 ArrayRef
 * start, 1 ByteRecord path, 2 FontRef checkpoint, 3 TwoByteRecord exit, 4 ColorRef ladder)
 * followed by that record's own bytes.
 */
final class ActionNode {
    int columns;
    int rows;
    int tileWidth;
    int tileHeight;
    SourceRef[] children;

    ActionNode(int resId, RenderContext2 context) {
        byte[] data = Platform.loadBytes(resId);
        int pos = 0;
        // The first byte stays signed so a negative s32 keeps its sign; the other three are masked
        // to 0..255 first, or a byte of 128 or more would sign-fill the bits above it.
        columns = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        rows = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        tileWidth = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        tileHeight = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        // The count is a u8, so 0..255 nodes; without the mask a count of 128 or more would be
        // negative.
        children = new SourceRef[data[pos++] & 255];
        // A one-element array is the shared read position; each record's constructor moves it past
        // its own bytes.
        int[] cursor = {pos};
        for (int i = 0; i < children.length; i++) {
            switch (data[cursor[0]++]) {
            case 0:
                children[i] = new SourceRef(new ArrayRef(data, cursor));
                break;
            case 1:
                children[i] = new SourceRef(new ByteRecord(data, cursor));
                break;
            case 2:
                children[i] = new SourceRef(new FontRef(data, cursor));
                break;
            case 3:
                children[i] = new SourceRef(new TwoByteRecord(data, cursor));
                break;
            // Any kind byte outside 0-3 is read as a ColorRef.
            default:
                children[i] = new SourceRef(new ColorRef(data, cursor));
                break;
            }
        }
    }
}

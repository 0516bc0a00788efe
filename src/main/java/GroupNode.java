/**
 * A scene entry holding records. Bytes: u8 count, then per record a u8 kind (the TaggedUnion
 * kind: 0 SpriteData, 1 PositionRecord, 2 ColorTable, 3 SectionTable, 4 ImageTable) followed by
 * that record's own bytes.
 */
final class GroupNode {
    TaggedUnion[] records;

    GroupNode(int resId, RenderContext2 context) {
        byte[] data = Platform.loadBytes(resId);
        // The count is byte 0, so reading starts at 1. The records follow back to back, and each
        // one advances the shared cursor.
        int[] cursor = {1};
        // A u8 count, so 0..255 records.
        records = new TaggedUnion[data[0] & 255];
        for (int i = 0; i < records.length; i++) {
            switch (data[cursor[0]++]) {
            case 0:
                records[i] = new TaggedUnion(new SpriteData(data, cursor));
                break;
            case 1:
                records[i] = new TaggedUnion(new PositionRecord(data, cursor));
                break;
            case 2:
                records[i] = new TaggedUnion(new ColorTable(data, cursor));
                break;
            case 3:
                records[i] = new TaggedUnion(new SectionTable(data, cursor));
                break;
            // Any kind byte outside 0-3 is read as an ImageTable.
            default:
                records[i] = new TaggedUnion(new ImageTable(data, cursor));
                break;
            }
        }
    }
}

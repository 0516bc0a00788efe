/**
 * One tile header of the bank: tile size and its sprite headers. Bytes, big-endian: s32 width,
 * s32 height (pixels), u8 n, then n x s32 SpriteHeader resource ids.
 */
final class TileHeader {
    int width;
    int height;
    SpriteHeader[] sprites;

    TileHeader(byte[] data, int[] cursor) {
        int pos = cursor[0];
        // Only the top byte keeps its sign, and the rest are masked. For example, bytes 0, 0, 1, 0
        // give 256.
        width = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        height = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        sprites = new SpriteHeader[data[pos++] & 255];
        for (int i = 0; i < sprites.length; i++) {
            sprites[i] = new SpriteHeader(data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255);
        }
        // The cursor is written back once, so the next header starts 9 + 4n bytes after this one.
        cursor[0] = pos;
    }
}

/**
 * The tile-header bank (resource 12386313). Bytes, big-endian: u8 header count, then each
 * header as {@link TileHeader} reads it. A grid layer names its headers by index into
 * {@code headers}.
 */
final class Stage {
    TileHeader[] headers;

    Stage(int resId, RenderContext2 context) {
        byte[] data = Platform.loadBytes(resId);
        // Headers start after the count byte. The count is read unsigned, so a bank holds 0..255
        // headers.
        int[] cursor = {1};
        headers = new TileHeader[data[0] & 255];
        for (int i = 0; i < headers.length; i++) {
            headers[i] = new TileHeader(data, cursor);
        }
    }
}

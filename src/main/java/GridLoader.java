/**
 * Decodes a rectangular grid of cells from a grid-layer resource.
 *
 * <p>Each cell holds either nothing ({@code -1}) or the linear index of a
 * sprite across the referenced tile headers; the index is resolved back to
 * a {@link SpriteHeader}.
 */
public class GridLoader {

    /** Width of the first referenced tile header. */
    final int tileWidth;
    /** Height of the first referenced tile header. */
    final int tileHeight;

    /** Column count declared in the payload header. */
    int cols;
    /** Row count declared in the payload header. */
    int rows;

    /** Resolved sprite headers, length {@code cols * rows}. Null entries denote empty cells. */
    SpriteHeader[] cells;
    int style;

    /**
     * Decodes a grid by resolving each referenced sprite from the tile headers
     * of `stage` listed in the payload.
     */
    public GridLoader(int id, RenderContext2 context, Stage stage) {
        int i;
        byte[] data = Platform.loadBytes(id);
        int pos = 0;
        // The header is three big-endian ints: cols, rows, style.
        this.cols = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        this.rows = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        this.style = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
        TileHeader[] headers = new TileHeader[data[pos++] & 255];
        for (i = 0; i < headers.length; i++) {
            headers[i] = stage.headers[data[pos++] & 255];
        }
        this.tileWidth = headers[0].width;
        this.tileHeight = headers[0].height;
        this.cells = new SpriteHeader[this.cols * this.rows];
        for (i = 0; i < this.cells.length; i++) {
            int index;
            // The cell byte is signed, so only indexes up to 127 can be addressed.
            if ((index = data[pos++]) != -1) {
                int headerIndex = -1;
                TileHeader header;
                int length;
                // Subtracts each header's sprite count until the index goes negative; adding the
                // last length back gives the position inside that header. For example, with
                // lengths 5 and 3, index 6 resolves to sprite 1 of the second header.
                do {
                    headerIndex++;
                    header = headers[headerIndex];
                    length = header.sprites.length;
                } while ((index -= length) >= 0);
                SpriteHeader sprite;
                (sprite = header.sprites[index + length]).load(context);
                this.cells[i] = sprite;
            }
        }
    }
}

/**
 * A grid layer of a scene, entry type 3: GameWorld keeps the base cell the other layers set, and
 * drops this layer for game types 4 and 7. Read as {@link GridLoader} reads it.
 */
final class TextNode {
    int tileWidth;
    int tileHeight;
    int cols;
    int rows;
    SpriteHeader[] cells;
    int layers;

    TextNode(int id, RenderContext2 context, Stage stage) {
        GridLoader grid = new GridLoader(id, context, stage);
        tileWidth = grid.tileWidth;
        tileHeight = grid.tileHeight;
        cols = grid.cols;
        rows = grid.rows;
        cells = grid.cells;
        layers = grid.layers;
    }
}

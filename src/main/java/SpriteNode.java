/**
 * A grid layer of a scene, entry type 0: GameWorld sets the base cell to twice its tile size.
 * Read as {@link GridLoader} reads it.
 */
final class SpriteNode {
    int tileWidth;
    int tileHeight;
    int cols;
    int rows;
    SpriteHeader[] cells;
    int layers;

    SpriteNode(int id, RenderContext2 context, Stage stage) {
        GridLoader grid = new GridLoader(id, context, stage);
        tileWidth = grid.tileWidth;
        tileHeight = grid.tileHeight;
        cols = grid.cols;
        rows = grid.rows;
        cells = grid.cells;
        layers = grid.layers;
    }
}

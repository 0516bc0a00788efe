/** A grid layer of a scene. */
final class PathNode {
    int tileWidth;
    int tileHeight;
    int cols;
    int rows;
    SpriteHeader[] cells;
    int layers;

    PathNode(int id, RenderContext2 context, Stage stage) {
    }
}

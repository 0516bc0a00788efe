/** A grid layer of a scene. */
final class SpriteNode {
    int tileWidth;
    int tileHeight;
    int cols;
    int rows;
    SpriteHeader[] cells;
    int layers;

    SpriteNode(int id, RenderContext2 context, Stage stage) {
    }
}

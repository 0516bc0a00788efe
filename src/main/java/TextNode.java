/** A grid layer of a scene. */
final class TextNode {
    int tileWidth;
    int tileHeight;
    int cols;
    int rows;
    SpriteHeader[] cells;
    int layers;

    TextNode(int id, RenderContext2 context, Stage stage) {
    }
}

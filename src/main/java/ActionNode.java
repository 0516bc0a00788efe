/** A map: its size, tile size and nodes. */
final class ActionNode {
    int columns;
    int rows;
    int tileWidth;
    int tileHeight;
    SourceRef[] children;

    ActionNode(int resId, RenderContext2 context) {
    }
}

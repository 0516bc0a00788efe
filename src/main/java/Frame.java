/** One part of a frame cell: its box relative to the sprite pivot, and its kind (0 = the frame itself). */
final class Frame {
    final int offsetX;
    final int width;
    final int height;
    final int kind;

    Frame(int offsetX, int width, int height, int kind) {
        this.offsetX = offsetX;
        this.width = width;
        this.height = height;
        this.kind = kind;
    }
}

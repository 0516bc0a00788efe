/** One tile header of the bank: tile size and its sprite headers. */
final class TileHeader {
    int width;
    int height;
    SpriteHeader[] sprites;
}

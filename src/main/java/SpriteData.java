/** A portal record. */
final class SpriteData {
    byte[] cells;
}

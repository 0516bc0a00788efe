/** A map checkpoint node. */
final class FontRef {
    byte[] position;
    int colorIndex;
    int itemIndex;
}

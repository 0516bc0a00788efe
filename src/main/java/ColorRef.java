/** A map ladder node. */
final class ColorRef {
    byte[] position;
    byte[] topPosition;
    int colorIndex;
}

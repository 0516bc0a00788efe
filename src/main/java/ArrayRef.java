/** A map start node. */
final class ArrayRef {
    byte[] position;
    int colorIndex;
    int[] args;
}

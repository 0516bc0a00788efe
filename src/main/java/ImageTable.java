/** A switch record. */
final class ImageTable {
    byte[] cells;
    byte refId;
    boolean flag;
}

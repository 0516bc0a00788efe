/** A repulsor record. */
final class ColorTable {
    byte[] cells;
    short rows;
    short layers;
}

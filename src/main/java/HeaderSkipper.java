/**
 * Constructing it advances the shared offset cursor by four bytes.
 */
public final class HeaderSkipper {
    public HeaderSkipper(int[] index) {
        index[0] += 4;
    }
}

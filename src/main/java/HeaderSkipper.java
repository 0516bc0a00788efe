public final class HeaderSkipper {
    /**
     * Advances the shared cursor by four bytes without reading them.
     */
    public HeaderSkipper(int[] index) {
        int offset = index[0];
        offset++;
        offset++;
        offset++;
        offset++;
        index[0] = offset;
    }
}

/** The game's sound switch: {@code muted} silences what Platform would play; {@code stop()} ends what plays. */
final class Sound {
    boolean muted;

    void stop() {
    }
}

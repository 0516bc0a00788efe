/** The game's sound switch: {@code muted} silences what Platform would play; {@code stop()} ends what plays. */
final class Sound {
    boolean muted;

    /** Stops the effects and a sound played once; the music goes on (see Platform.resetEffects). */
    void stop() {
        // muted is not touched here, so stopping does not mute later sounds.
        Platform.resetEffects();
    }
}

/** A play-time limit counted by Globals over the frames that count toward it. */
final class Timeout {
    boolean running;
    int limit;
    int elapsed;
    int state;
}

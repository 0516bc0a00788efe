/**
 * A play-time limit counted by Globals over the frames that count toward it. Platform creates it
 * from setting 30 (the limit in seconds; absent or 0 = no limit).
 */
final class Timeout {
    boolean running;
    int limit;
    int elapsed;
    int state;
}

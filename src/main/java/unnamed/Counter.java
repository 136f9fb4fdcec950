package unnamed;

public class Counter {
    /**
     * The media player's state, shared with no synchronization: 0 stopped, 1 playing, 2 paused.
     */
    public static int playState = 0;
}

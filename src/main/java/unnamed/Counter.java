package unnamed;

public class Counter {
    /**
     * Shared mutable counter with no synchronization.
     */
    public static int count = 0;
}

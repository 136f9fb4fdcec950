/*
 * Mutable holder of two ints, both starting at zero, read and written through plain getters and
 * setters.
 */
package unnamed;

public class IntPair {
    private int first = 0;
    private int second = 0;

    public int getFirst() {
        return first;
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public int getSecond() {
        return second;
    }

    public void setSecond(int second) {
        this.second = second;
    }
}

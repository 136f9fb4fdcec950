package unnamed;

/**
 * The cutter's preview state: whether the preview (shifted) player is running, which half of a
 * two-part preview plays, whether the first half is still pending, and the progress offset added
 * while shifted.
 */
public class PlaybackState {

    private boolean secondHalf;
    private boolean pending;
    private boolean shifted;
    private int offset;

    /** A preview started from the preview button is the active playback. */
    public boolean isActive() {
        // Only a preview started by the preview button (shifted) is active.
        return shifted;
    }

    /**
     * 0: a position before the offset while the second half plays (back to the first part);
     * 2: a position at or after the offset while the first half plays (on to the second part);
     * 1: inside the part that is playing.
     */
    public int regionAt(int progress) {
        // With offset 5000: progress 4000 in the second half gives 0, 6000 in the first half gives
        // 2, and 3000 in the first half gives 1.
        if (secondHalf && progress < offset) {
            return 0;
        }
        // An offset of 0 means there is no second part, so 2 never comes back.
        if (!secondHalf && offset > 0 && progress >= offset) {
            return 2;
        }
        return 1;
    }

    public void setSecondHalf(boolean secondHalf) {
        this.secondHalf = secondHalf;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isPending() {
        return pending;
    }

    public void setShifted(boolean shifted) {
        this.shifted = shifted;
    }

    public boolean isShifted() {
        return shifted;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffsetValue() {
        return offset;
    }
}

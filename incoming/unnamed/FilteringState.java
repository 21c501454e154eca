package unnamed;

/**
 * Whether the current filtering run has been canceled. Shared between the thread that filters
 * and the ones that cancel it.
 */
public class FilteringState {

    private volatile boolean cancelled = false;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Clears the canceled flag, ready for a new run.
     */
    public void reset() {
        cancelled = false;
    }
}

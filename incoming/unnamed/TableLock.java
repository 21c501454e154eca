package unnamed;

/**
 * A non-reentrant lock held while the annotation table's lists are being changed, so that other
 * operations on them wait (or skip, with {@link #tryLock()}). Any thread may unlock it.
 */
public class TableLock {

    private boolean locked = false;

    /**
     * Waits until the lock is free and takes it.
     */
    public synchronized void lock() {
        while (locked) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        locked = true;
    }

    /**
     * @return true if the lock was free and has been taken, false if it is held
     */
    public synchronized boolean tryLock() {
        if (locked) {
            return false;
        }
        locked = true;
        return true;
    }

    public synchronized void unlock() {
        locked = false;
        notifyAll();
    }
}

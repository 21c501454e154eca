/*
 * Exposes TableLock's tryLock as a_2 and its unlock as a.
 */
package unnamed;

public class hq extends TableLock {

    /**
     * @see #tryLock()
     */
    public boolean a_2() {
        return tryLock();
    }

    /**
     * @see #unlock()
     */
    public void a() {
        unlock();
    }
}

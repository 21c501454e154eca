package unnamed;

import com.nordedex.geneious.common.logging.ActivityLog;

public class bO {

    private bO() {
    }

    /**
     * @return the current time in milliseconds, to pass to {@link #a(long, int, String)}
     */
    public static long a() {
        return System.currentTimeMillis();
    }

    /**
     * Logs the description with the time taken since start if it took at least the threshold.
     */
    public static void a(long start, int thresholdMillis, String description) {
        ActivityLog.logIfSlow(start, thresholdMillis, description);
    }

    public static void b(String message) {
        ActivityLog.fine(message);
    }

    public static void d(String message) {
        ActivityLog.debug(message);
    }
}

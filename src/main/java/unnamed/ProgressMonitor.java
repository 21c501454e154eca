package unnamed;

/**
 * Receives the progress of a {@link PrioritizedTask}: when it starts and finishes, and any messages and
 * warnings along the way.
 */
public interface ProgressMonitor {
    void start();

    void finish();

    void message(String message);

    void warning(String message);
}

/*
 * Callbacks through which a task reports start, messages, completion, failure and warnings.
 */
package unnamed;

public interface TaskListener {
    void taskStarted();

    void taskMessage(String str);

    void taskFinished();

    void taskFailed(String str);

    void taskWarning(String str);
}

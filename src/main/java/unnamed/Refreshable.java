package unnamed;

/**
 * Implemented by plugins whose contents can be refreshed.
 */
public interface Refreshable {
    /**
     * The method which the plugin should implement to refresh its contents
     */
    void refresh();
}

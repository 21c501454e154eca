package com.nordedex.plugins.local;

/**
 * Objects which want to be notified of file or folder changes should implement this
 */
interface FileChangeListener {
    /**
     * Kinds of change passed to onChange.
     */
    public enum ChangeType {
        /**
         * A new child has been added
         */
        CHILD_CREATED,
        /**
         * A child has been removed
         */
        CHILD_DELETED,
        /**
         * The contents of the node have changed.
         */
        CONTENT_CHANGED,
        /**
         * A child has been renamed.
         */
        RENAMED
    }

    /**
     * Called with the node concerned and the kind of change that happened to it.
     */
    void onChange(LocalNode node, ChangeType changeType);
}

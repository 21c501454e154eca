package com.nordedex.core.repository;

/**
 * Classes that implement this are notified when part of a {@link Repository} changes.
 */
public interface RepositoryListener {
    /**
     * The various types of changes that can happen to a repository.
     */
    enum ChangeType {
        CHILD_CREATED,
        CHILD_DELETED,
        CONTENT_CHANGED,
        RENAMED
    }

    /**
     * Indicates that a {@link Repository} (e.g. a folder) has changed in some way.
     *
     * @param changed the {@link Repository} that has changed.
     * @param type
     */
    void repositoryChanged(Repository changed, ChangeType type);
}

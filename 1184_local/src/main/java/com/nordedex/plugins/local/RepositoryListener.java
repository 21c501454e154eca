package com.nordedex.plugins.local;

/**
 * Lets listeners know about changes to a repository.
 */
interface RepositoryListener {
    enum ChangeType {
        CHILD_CREATED,
        CHILD_DELETED,
        CONTENT_CHANGED,
        RENAMED
    }

    /**
     * FolderContainer delivers this later through CallSoon, once per listener and per ancestor.
     */
    void onChange(Repository repository, ChangeType change);
}

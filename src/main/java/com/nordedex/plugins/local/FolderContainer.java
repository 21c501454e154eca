package com.nordedex.plugins.local;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.ProgressListener;

/**
 * Base class for local database folders: keeps the loaded child folders, the document and unread
 * counts of the folder tree, and the tree-wide state (running operations, shutting down, idle),
 * which is read and written through the root.
 */
abstract class FolderContainer implements Repository {

    // the root folder, which keeps the tree-wide state
    protected FolderContainer root;

    // the loaded child folders, keyed by folder name; guarded by itself
    private final Map<String, FolderContainer> children = new LinkedHashMap<String, FolderContainer>();

    // changes to the counts since this folder's entries were loaded
    private final AtomicInteger documentCountChange = new AtomicInteger(0);
    private final AtomicInteger unreadCountChange = new AtomicInteger(0);

    // tree-wide state, used on the root only
    private final AtomicInteger operationCount = new AtomicInteger(0);
    private volatile boolean shuttingDown = false;
    private volatile boolean idle = false;

    /**
     * Creates (or, if createIfNonExistent is false, opens only if stored) the named child folder.
     *
     * @return the new folder object, or null if it is not stored and createIfNonExistent is false
     */
    protected abstract FolderContainer getOrCreateSubfolder(String folderName, boolean createIfNonExistent) throws RepositoryException;

    /**
     * Renames the stored child folder on disk.
     */
    protected abstract void renameFolder(FolderContainer folderContainer, String newName) throws RepositoryException;

    /**
     * @return the number of documents in this folder only, as loaded
     */
    protected abstract int getDocumentCount() throws RepositoryException;

    /**
     * @return the number of unread documents in this folder only, as loaded
     */
    protected abstract int getUnreadCount() throws RepositoryException;

    protected abstract String getFolderName();

    /**
     * Tells the listeners of this folder (and the child listeners of its parents) about a change.
     */
    protected abstract void notifyChanged(FolderContainer folder, RepositoryListener.ChangeType changeType);

    //
    // Operations and shutdown
    //

    /**
     * Call with true before and with false after (in a finally block) every operation on the
     * stored data. The start is counted before checking for shutdown, so the end call is always
     * needed.
     *
     * @throws RepositoryException if starting an operation after the database began shutting down
     */
    protected void setInOperation(boolean start) throws RepositoryException {
        if (start) {
            root.operationCount.incrementAndGet();
            root.idle = false;
            ensureOpen();
        } else if (root.operationCount.decrementAndGet() < 0) {
            throw new IllegalStateException("more operations ended than started");
        }
    }

    /**
     * @return true while any operation is running anywhere in the tree
     */
    public boolean isBusy() {
        return root.operationCount.get() > 0;
    }

    public boolean isShuttingDown() {
        return root.shuttingDown;
    }

    public void setShuttingDown(boolean shuttingDown) {
        root.shuttingDown = shuttingDown;
    }

    /**
     * Long running work (such as a search) checks this to stop early.
     */
    public boolean isCancelled() {
        return isShuttingDown();
    }

    protected void ensureOpen() throws RepositoryException {
        if (isShuttingDown()) {
            throw new RepositoryException("Database methods may not be called after it has been shut down");
        }
    }

    /**
     * Set by the search index once there has been no document activity for a while; cleared
     * whenever an operation starts.
     */
    public void setIdle(boolean idle) {
        root.idle = idle;
    }

    public boolean isIdle() {
        return root.idle;
    }

    @Override
    public void startRepository() {
        setShuttingDown(false);
    }

    //
    // Child folders
    //

    /**
     * Finds a child folder, loading it if it is stored but not loaded yet. A name containing '/' is
     * a path below this folder.
     *
     * @param create     create the folder (and those on its path) if it does not exist
     * @param folderView if not null, the folder view document given to a newly created folder
     * @return the folder, or null if it does not exist and create is false
     */
    public FolderContainer getSubfolder(String name, boolean create, AnnotatedPluginDocument folderView) throws RepositoryException {
        if (name.length() == 0) {
            return null;
        }
        int slash = name.indexOf('/');
        if (slash > 0) {
            FolderContainer directChild = getSubfolder(name.substring(0, slash), create, null);
            return directChild == null ? null : directChild.getSubfolder(name.substring(slash + 1), create, folderView);
        }
        FolderContainer child;
        boolean created = false;
        synchronized (getLockObject()) {
            synchronized (children) {
                child = children.get(name);
            }
            if (child != null) {
                return child;
            }
            child = getOrCreateSubfolder(name, false);
            if (child == null) {
                if (!create) {
                    return null;
                }
                if (((DirectoryRepository) this).isDeletedFolder()) {
                    throw new AddingToDeletedFolderException("Can't create folder (" + name + ") inside deleted folder");
                }
                child = getOrCreateSubfolder(name, true);
                created = true;
            }
            synchronized (children) {
                children.put(name, child);
            }
            if (created && folderView != null) {
                ((DirectoryRepository) child).setFolderViewDocument(folderView, ProgressListener.EMPTY);
            }
        }
        if (created) {
            notifyChanged(this, RepositoryListener.ChangeType.CHILD_CREATED);
        }
        return child;
    }

    public FolderContainer getSubfolder(String name) throws RepositoryException {
        return getSubfolder(name, false, null);
    }

    /**
     * Same as {@link #getSubfolder(String)}.
     */
    public FolderContainer getChild(String name) throws RepositoryException {
        return getSubfolder(name, false, null);
    }

    /**
     * Loads every stored child folder. Reference counted folders keep their entries in
     * sub folders named after the entries, so they have no child folders.
     *
     * @return false if a stored child folder could not be loaded
     */
    protected boolean loadChildren(boolean referenceCounted) throws RepositoryException {
        if (referenceCounted) {
            return true;
        }
        boolean success = true;
        for (String name : listEntryNames()) {
            if (getSubfolder(name, false, null) == null) {
                Log.error("Cannot load local database folder \"" + name + "\" in \"" + getPath() + "\"");
                success = false;
            }
        }
        return success;
    }

    /**
     * @return the loaded child folders
     */
    public Collection<FolderContainer> listChildFolders() {
        synchronized (children) {
            return new ArrayList<FolderContainer>(children.values());
        }
    }

    /**
     * @return the names of the loaded child folders
     */
    public List<String> listFolders() {
        synchronized (children) {
            return new ArrayList<String>(children.keySet());
        }
    }

    /**
     * Deletes the child folder at the end of the given path (only the last path element is used).
     *
     * @return false if cancelled
     */
    public boolean removeFolder(String path, ProgressListener progressListener) throws RepositoryException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (!deleteFolder(name, progressListener)) {
            return false;
        }
        synchronized (children) {
            children.remove(name);
        }
        return true;
    }

    /**
     * Renames this folder within its parent.
     *
     * @return false if the parent already has a folder with the new name
     */
    public boolean renameTo(String newName) throws RepositoryException {
        FolderContainer parent = (FolderContainer) getParentFolder();
        String oldName = getFolderName();
        synchronized (getLockObject()) {
            if (parent.getSubfolder(newName) != null) {
                return false;
            }
            parent.renameFolder(this, newName);
            synchronized (parent.children) {
                parent.children.remove(oldName);
            }
            parent.getSubfolder(newName);
        }
        // the folder under its new name is a new child: its service is created on CHILD_CREATED
        parent.notifyChanged(parent, RepositoryListener.ChangeType.CHILD_CREATED);
        return true;
    }

    /**
     * Moves this folder (with its contents) into newParent.
     */
    public void moveTo(Repository newParent) throws RepositoryException {
        FolderContainer oldParent = (FolderContainer) getParentFolder();
        synchronized (getLockObject()) {
            moveToFolder(newParent);
            synchronized (oldParent.children) {
                oldParent.children.remove(getFolderName());
            }
        }
        oldParent.notifyChanged(oldParent, RepositoryListener.ChangeType.CHILD_DELETED);
        ((FolderContainer) newParent).notifyChanged((FolderContainer) newParent, RepositoryListener.ChangeType.CHILD_CREATED);
    }

    //
    // Counts
    //

    protected void adjustDocumentCount(int change) {
        documentCountChange.addAndGet(change);
    }

    protected void addUnread(int change) {
        unreadCountChange.addAndGet(change);
    }

    /**
     * @param includeSubfolders also count the documents of all loaded folders below this one
     */
    public int getDocumentCount(boolean includeSubfolders) {
        int count = documentCountChange.get();
        try {
            count += getDocumentCount();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        if (includeSubfolders) {
            for (FolderContainer child : listChildFolders()) {
                count += child.getDocumentCount(true);
            }
        }
        return count;
    }

    public int getUnreadCount(boolean includeSubfolders) {
        int count = unreadCountChange.get();
        try {
            count += getUnreadCount();
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        if (includeSubfolders) {
            for (FolderContainer child : listChildFolders()) {
                count += child.getUnreadCount(true);
            }
        }
        return count;
    }
}

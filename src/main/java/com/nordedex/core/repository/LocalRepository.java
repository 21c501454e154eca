package com.nordedex.core.repository;

import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Provides access to all local repositories.
 */
public final class LocalRepository {
    /**
     * Both repositories stay null until setRepositories is called, and the getters throw until
     * then.
     */
    private static Repository localRepository;
    private static Repository defaultRepository;
    private static AtomicInteger busyCount = new AtomicInteger(0);

    /**
     * Returns the default repository where documents are read/written to if the user does
     * not specify where he wants his document to go.
     *
     * @return the default repository.
     */
    public static Repository getDefaultRepository() {
        if (defaultRepository == null)
            throw new IllegalArgumentException("The default repository has not yet been set");
        return defaultRepository;
    }

    /**
     * Returns the top level local repository.
     *
     * @return the local repository
     */
    public static Repository getLocalRepository() {
        if (localRepository == null)
            throw new IllegalArgumentException("The default repository has not yet been set");
        return localRepository;
    }

    public static boolean hasLocalRepository() {
        return localRepository != null;
    }

    public static void setRepositories(Repository local, Repository def) {
        localRepository = local;
        defaultRepository = def;

        //some setup code used to initialize the repositories.
        DocumentNoteUtilities.getAllNoteTypes();
        DisplayableFieldsManager.initialize();
    }


    /**
     * Sets whether the repository is currently busy. For instance, if it is indexing all its
     * documents or if its search index is out of date.
     *
     * @param busy true if the repository is busy
     */
    public static void setBusy(boolean busy) {
        // Calls must be balanced, one false for each true. An extra false makes the count negative
        // and hides later busy flags.
        if (busy)
            busyCount.incrementAndGet();
        else
            busyCount.decrementAndGet();
    }

    /**
     * Returns true if any repository has indicated it is busy.
     *
     * @return true if any repository has indicated it is busy.
     * @see #setBusy(boolean)
     */
    public static boolean isBusy() {
        // The repository counts as busy while the count is above zero, for example after two true
        // calls and one false.
        return busyCount.intValue() > 0;
    }


}

package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.util.Collections;
import java.util.List;

/**
 * Supplies the default folder actions of every {@link WritableDatabaseService}; the program installs the
 * implementation with {@link #setImplementation(Implementation)}.
 */
public class WritableDatabaseServiceActionsProvider {

    /**
     * Builds the default actions for a folder.
     */
    public interface Implementation {
        List<GeneiousAction> getActions(WritableDatabaseService folder);
    }

    private static Implementation implementation;

    public static void setImplementation(Implementation implementation) {
        WritableDatabaseServiceActionsProvider.implementation = implementation;
    }

    /**
     * @return the default actions for the folder, or an empty list while no implementation is installed
     */
    public static List<GeneiousAction> a(WritableDatabaseService folder) {
        Implementation current = implementation;
        return current == null ? Collections.<GeneiousAction>emptyList() : current.getActions(folder);
    }
}

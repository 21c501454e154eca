package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.plugins.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Common base for services that create BLAST databases and add a child service for them.
 *
 */
public abstract class BlastServices extends GeneiousServiceWithPanel {

    public GeneiousServiceListener listener;

    public List services;

    public List databases = new ArrayList();

    public List programs = new ArrayList();

    public abstract void createDatabases();
    public abstract void addChildServices();

    /**
     * The order matters: the subclass fills databases before anything else, and no child services
     * are added when it adds none.
     */
    public void initialize(GeneiousServiceListener listener) {
        this.listener = listener;

        // Let the subclass fill in the available databases
        createDatabases();

        if (databases.size() == 0) {
            return;
        }

        addChildServices();

    }
}

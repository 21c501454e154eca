/*
 * Acts as the top-level EMBL entry in the service tree. On initialize it reads the database names
 * from BMEMBLConfig and reports one BMEMBLService child for each through the listener. The other
 * members return fixed labels, help text and icons.
 */
package com.nordedex.plugins.embl;

import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.GuiUtils;

/**
 * Collects a service for each configured EMBL database
 */
public class BMEMBLServices extends GeneiousService {
    public String getName() {
        return "EMBL";
    }

    public String getServiceTreeLabel(boolean isSelected, boolean isDragging) {
        return getName();
    }

    public String getDescription() {
        return getBaseUrl();
    }

    public String getHelp() {
        return "The EMBL Nucleotide Sequence Database (also known as EMBL-Bank) constitutes Europe's primary nucleotide sequence resource. Main sources for DNA and RNA sequences are direct submissions from individual researchers, genome sequencing  projects and patent applications. ";
    }

    private String getBaseUrl() {
        return "http://www.ebi.ac.uk/embl/";
    }

    public Icons getIcons() {
        return GuiUtils.getIcons("database");
    }

    public String getUniqueID() {
        return getName();
    }

    public void initialize(GeneiousServiceListener listener) {
        // The first use of BMEMBLConfig loads the default configuration in its static initializer;
        // if the preferences store cannot be read, the name list is empty and no children are
        // added.
        for(String databaseName : BMEMBLConfig.getDatabaseNames()) {
            listener.childServiceAdded(new BMEMBLService(databaseName));
        }
    }

}

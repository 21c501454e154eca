/*
 * Setup dialog options for the NCBI BLAST service: a server location field and an editor for the
 * database list. The location must be an http or https URL, and it is always given back ending in
 * a slash.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.DatabaseEditorOption;

import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.JPanel;

class NcbiBlastSetupOptions extends Options{
    
    private StringOption blastLocationOption;
    private DatabaseEditorOption databaseEditorOption;

    public NcbiBlastSetupOptions(List<BlastDatabase> databases){
        super(NcbiBlastSetupOptions.class);
        // The field starts at the default location, not at the location currently stored in the
        // preference.
        blastLocationOption = addStringOption("blastLocation", "NCBI BLAST location:", NcbiBlastServices.getDefaultLocation());
        blastLocationOption.setFillHorizontalSpace(true);
        databaseEditorOption = new DatabaseEditorOption("editor", "Edit Databases", databases);
        addCustomOption(databaseEditorOption);
    }

    @Override
    public String verifyOptionsAreValid() {
        String blastDatabaseLocation = getBlastLocation();
        if(!(blastDatabaseLocation.toLowerCase().startsWith("http://") || blastDatabaseLocation.toLowerCase().startsWith("https://"))) {
            return "BLAST database URL must be a http address";
        }

        try {
            new URL(blastDatabaseLocation);
        } catch(MalformedURLException e) {
            return "BLAST databases not found at " + blastDatabaseLocation;
        }
        return null;
    }

    /**
     * Adds a trailing slash if there is none, as NcbiBlastServices.getDatabaseLocation does.
     */
    String getBlastLocation() {
        String location = (String) blastLocationOption.getValue();
        if(!location.endsWith("/")) {
            location += "/";
        }
        return location;
    }

    public List<BlastDatabase> getDatabases() {
        return databaseEditorOption.getDatabases();
    }

    @Override
    protected JPanel createPanel() {
        JPanel superPanel = super.createPanel();
        superPanel.setPreferredSize(new Dimension(superPanel.getPreferredSize().width + 150, superPanel.getPreferredSize().height));
        return superPanel;
    }
}

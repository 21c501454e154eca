/*
 * Setup dialog options for the NCBI BLAST service: a location string and a database editor started
 * from the current list. Validation only checks that the location, once a trailing slash is added,
 * is well-formed URL syntax. NcbiBlastServices reads the location and the edited list back through
 * getValidLocationString and getNewDatabases.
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

class NcbiBlastSetupOptions extends Options {

    private StringOption locationOption;
    private DatabaseEditorOption editorOption;


    public NcbiBlastSetupOptions(List<BlastDatabase> databases) {
        super(NcbiBlastSetupOptions.class);

        // Starts from the default location rather than the stored preference.
        locationOption = addStringOption("blastLocation", "NCBI BLAST location:", NcbiBlastServices.getDefaultLocation());
        locationOption.setFillHorizontalSpace(true);

        editorOption = new DatabaseEditorOption("editor", "Edit Databases", databases);
        addCustomOption(editorOption);
    }

    @Override
    public String verifyOptionsAreValid() {
        String location = getValidLocationString();
        try {
            // Only syntax is checked here, so a well-formed address that cannot be reached still
            // passes.
            new URL(location);
        } catch (MalformedURLException e) {
            return "BLAST databases not found at " + location;
        }
        return null;

    }

    /**
     * Adds a trailing slash when it is missing, so "abc" becomes "abc/".
     */
    String getValidLocationString() {
        String value = locationOption.getValue();
        if(!value.endsWith("/")) {
            value += "/";
        }
        return value;
    }

    public List<BlastDatabase> getNewDatabases() {
        return editorOption.getDatabases();
    }


    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        // Keeps the default height and makes the panel 150 pixels wider.
        panel.setPreferredSize(new Dimension(panel.getPreferredSize().width + 150, panel.getPreferredSize().height));
        return panel;
    }
}

package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.DatabaseEditorOption;

import java.awt.Dimension;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.JPanel;

/**
 * Options panel for letting the user set the root URL and which databases to show
 */
class NcbiBlastSetupOptions extends Options {

    private StringOption locationOption;

    private DatabaseEditorOption editorOption;

    public NcbiBlastSetupOptions(List<BlastDatabase> acceptableDatabases) {
        super(NcbiBlastSetupOptions.class);

        // The field starts at the default URL, not the current preference, so reopening setup
        // shows the default again.
        locationOption = addStringOption("blastLocation", "NCBI BLAST location:", NcbiBlastServices.getDefaultBlastUrl());
        locationOption.setFillHorizontalSpace(true);

        editorOption = new DatabaseEditorOption("editor", "Edit Databases", acceptableDatabases);

        addCustomOption(editorOption);
    }

    public String verifyOptionsAreValid() {
        String blastUrl = getValidLocationString();
        try {
            // Only checks that the URL is well formed; it is never contacted, so a host that
            // cannot be reached still passes.
            URL url = new URL(blastUrl);
        } catch (MalformedURLException e) {
            return "BLAST databases not found at " + blastUrl;
        }

        return null;
    }

    /**
     * Gets the BLAST URL that has been chosen, with an appended slash if there
     * isn't already one
     */
    String getValidLocationString() {
        // Gives the same trailing-slash form as NcbiBlastServices.getBlastUrl, so both agree when
        // the URLs are compared.
        String value = locationOption.getValue();
        if(!value.endsWith("/")) {
            value += "/";
        }
        return value;
    }

    /**
     * Gets the list of databases that the user has manually specified in the editor
     *
     * @return the list of databases that the user has manually specified in the editor
     */
    public List<BlastDatabase> getNewDatabases() {
        return editorOption.getDatabases();
    }

    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();

        //widen the panel by 150 pixels
        panel.setPreferredSize(new Dimension(panel.getPreferredSize().width + 150,  panel.getPreferredSize().height));

        return panel;
    }
}

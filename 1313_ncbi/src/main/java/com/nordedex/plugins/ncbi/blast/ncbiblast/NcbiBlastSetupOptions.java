/*
 * Setup form for the NCBI BLAST service, offering an editable server location and an editor for
 * the database list. It opens showing the current location, accepts only http or https addresses
 * that parse as URLs, and returns the location with a trailing slash. The owning service reads the
 * location and databases back from it when it applies the settings.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.privateApi.plugin.BlastDatabase;
import com.nordedex.geneious.publicapi.plugin.Options;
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
        // The option's default is the default location, but the value shown is the current
        // effective location, so a reset brings back the default.
        locationOption = addStringOption("blastLocation", "NCBI BLAST location:", NcbiBlastServices.getDefaultLocation());
        locationOption.setValue(NcbiBlastServices.getDatabaseLocation());
        locationOption.setFillHorizontalSpace(true);
        editorOption = new DatabaseEditorOption("editor", "Edit Databases", databases);
        addCustomOption(editorOption);
    }

    @Override
    public String verifyOptionsAreValid() {
        String url = getLocation();
        if(!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            return "BLAST database URL must be a http address";
        }
        try {
            // Built only to see whether the text parses; nothing is fetched from the address.
            new URL(url);
        } catch (MalformedURLException e) {
            return "BLAST databases not found at "+url;
        }
        return null;
    }

    String getLocation() {
        String url = (String)locationOption.getValue();
        if(!url.endsWith("/")) {
            url += "/";
        }
        return url;
    }

    public List<BlastDatabase> getDatabases() {
        return editorOption.getDatabases();
    }

    //Make panel wider
    @Override
    protected JPanel createPanel() {
        JPanel panel = super.createPanel();
        // Keeps the default height and adds 150 pixels to the width the layout prefers.
        panel.setPreferredSize(new Dimension(panel.getPreferredSize().width + 150, panel.getPreferredSize().height));
        return panel;
    }
}

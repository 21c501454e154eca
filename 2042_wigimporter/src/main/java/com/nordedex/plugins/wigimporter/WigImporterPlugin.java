/*
 * Registers one importer for WIG graph files with the plugin host, along with the plugin's name,
 * description and version strings. The importer is offered only when a user preference turns it
 * on.
 */
package com.nordedex.plugins.wigimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

public class WigImporterPlugin extends NordedexGeneiousPlugin {
    
    
    @Override
    public String getName() {
        return "WIG track importer";
    }

    @Override
    public String getDescription() {
        return "Provides support for importing WIG graph files";
    }

    @Override
    public String getHelp() {
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2020.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202005";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The preference key Experimental.enableWigImport defaults to false. Unless it is set to
        // true, the superclass's importer list is returned unchanged.
        if(!UserEditablePreferences.getUserEditablePreferences().getBoolean("Experimental.enableWigImport", false)) {
            return super.getDocumentFileImporters();
        }
        return new DocumentFileImporter[] {new WigDocumentImporter()};
    }
    
}

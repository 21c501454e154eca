/*
 * Registers a plugin for importing WIG graph files, but offers its importer only when a user
 * preference turns it on; otherwise it falls back to the importers the parent class supplies.
 */
package com.nordedex.plugins.wigimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

public class WigImporterPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "WIG track importer";
    }

    public String getDescription() {
        return "Provides support for importing WIG graph files";
    }

    public String getHelp() {
        // Help text reuses the description, so changing one changes both.
        return getDescription();
    }

    public String getVersion() {
        return "2020.0.4";
    }

    public String getMinimumApiVersion() {
        return "4.202004";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        UserEditablePreferences documentImportPreferences = UserEditablePreferences.getUserEditablePreferences();
        // The default of false keeps the importer hidden unless the "Experimental.enableWigImport"
        // preference has been set.
        boolean enabled = documentImportPreferences.getBoolean("Experimental.enableWigImport", false);
        if(enabled) {
            return new DocumentFileImporter[]{new WigDocumentImporter()};
        }
        // With the flag off, this returns whatever the parent class supplies.
        return super.getDocumentFileImporters();
    }
}

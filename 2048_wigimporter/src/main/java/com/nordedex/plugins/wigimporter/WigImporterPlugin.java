/*
 * Registers a plugin that offers a WIG graph file importer only when the user preference
 * Experimental.enableWigImport is true, and otherwise falls back to the importers the superclass
 * returns.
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
        return "2027.0.0";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202700";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The preference is read on every call and defaults to false, so the importer stays hidden
        // unless the user has switched it on.
        if(UserEditablePreferences.getUserEditablePreferences().getBoolean("Experimental.enableWigImport", false)) {
            // A new importer instance is built on each call.
            return new DocumentFileImporter[]{new WigDocumentImporter()};
        } else {
            return super.getDocumentFileImporters();
        }
    }
}

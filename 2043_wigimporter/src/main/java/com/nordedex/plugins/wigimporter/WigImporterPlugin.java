/*
 * Registers a plugin that names and describes itself, declares the API versions it works with, and
 * offers a WIG document importer only when an experimental user preference is switched on.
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
        return "2021.0.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202103";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The preference is read on every call and defaults to false, so the WIG importer stays
        // unavailable until a user enables it; until then, whatever the base class supplies is
        // returned.
        if(!(UserEditablePreferences.getUserEditablePreferences().getBoolean("Experimental.enableWigImport", false))) {
            return super.getDocumentFileImporters();
        } else {
            return new DocumentFileImporter[]{new WigDocumentImporter()};
        }
    }
}

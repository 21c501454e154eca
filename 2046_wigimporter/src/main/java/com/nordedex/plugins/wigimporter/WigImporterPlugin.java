/*
 * Registers a WIG graph file importer with the host application and reports the plugin's name,
 * description, version and supported API range. Whether the importer is offered is decided from a
 * user preference each time importers are requested.
 */
package com.nordedex.plugins.wigimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

/**
 * A Plugin that is used to register Geneious extensions into the system.
 */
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
        // Help text is the same as the description.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    @Override
    public int getMaximumApiVersion() {
        // The maximum is a bare major version number, while the minimum is a full version string.
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The WIG importer is only offered when the experimental preference is enabled
        if(UserEditablePreferences.getUserEditablePreferences().getBoolean("Experimental.enableWigImport", false)) {
            // A new importer instance is created on each call.
            return new DocumentFileImporter[]{new WigDocumentImporter()};
        }

        // When the preference is off or unset, it defaults to false and the parent class's
        // importers are returned.
        return super.getDocumentFileImporters();
    }
}

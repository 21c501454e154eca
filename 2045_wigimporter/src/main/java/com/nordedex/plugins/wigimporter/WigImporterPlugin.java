/*
 * Registers the plugin with the host application, supplying its name, description, version strings
 * and file importers. The importer list is built on each call to getDocumentFileImporters by
 * reading a user preference.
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
        // Help text reuses the description, so editing getDescription changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2019.2.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        // The preference defaults to false when unset, so unless the user opts in, the parent
        // class's importers are returned instead of WigDocumentImporter.
        if (!UserEditablePreferences.getUserEditablePreferences().getBoolean("Experimental.enableWigImport", false)) {
            return super.getDocumentFileImporters();
        }

        // This importer is experimental and only offered when the preference is enabled.
        return new DocumentFileImporter[] {
                new WigDocumentImporter()
        };
    }
}

/*
 * Registers a plugin that reports its name and version limits and offers a WIG graph importer only
 * when the user has opted into an experimental preference.
 */
package com.nordedex.plugins.wigimporter;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

/**
 * WIG Track importer plugin.
 * @noinspection unused, unused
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
        // Help text reuses the description, so changing the description changes both.
        return getDescription();
    }

    @Override
    public String getVersion() {
        return "2027.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202701";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        java.util.prefs.Preferences preferences = UserEditablePreferences.getUserEditablePreferences();
        // The preference is read on every call and defaults to false, so the importer stays hidden
        // until the user enables it.
        if(preferences.getBoolean("Experimental.enableWigImport", false)) {
            return new DocumentFileImporter[] {new WigDocumentImporter()};
        }
        // When the preference is off, the parent class supplies the importer list.
        return super.getDocumentFileImporters();
    }
}

/*
 * Registers the Microsats plugin with Geneious, reporting its name, description, version and API
 * range. It offers one Microsats importer unless a plugin with the Microsatellite plugin's exact
 * class name is active, in which case it offers none.
 */
package com.nordedex.plugins.microsats;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;

import java.util.Collections;
import java.util.List;

/**
 * A Geneious plugin that enables importing and viewing Microsat data
 */
public class MicrosatsPlugin extends NordedexGeneiousPlugin {
	public String getName() {
		return "Microsats";
	}

	public String getDescription() {
		return "Enables the importing and viewing of Microsat data";
	}

	public String getHelp() {
		return null;
	}

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
		return "4.202613";
	}

	public int getMaximumApiVersion() {
		return 4;
	}

	public DocumentFileImporter[] getDocumentFileImporters() {
		// No importers are offered while the Microsatellite Plugin is active.
		if(isMicrosatellitePluginActive()) {
			return new DocumentFileImporter[0];
		}
		// A new importer instance is created on every call.
		return new DocumentFileImporter[]{new MicrosatsImporter()};
	}

	/**
	 * Matches each active plugin's fully qualified runtime class name exactly, so a subclass would
	 * not count. Returns false when no plugins are active.
	 */
	public static boolean isMicrosatellitePluginActive() {
		for (GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
			if(plugin.getClass().getName().equals("com.nordedex.plugins.microsatellite.MicrosatellitePlugin")) {
				return true;
			}
		}
		return false;
	}

    @Override
    public List<String> getDependencies() {
        // Lists the dependency by display name, not by class name.
        return Collections.singletonList("Microsatellite Plugin");
    }
}

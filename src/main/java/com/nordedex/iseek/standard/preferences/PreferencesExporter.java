/*
 * Prompts for a save location filtered to .xml files and, if one is returned, exports the
 * preferences there through PreferenceManager. The whole job runs inside the constructor.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.prefs.PreferenceManager;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PreferencesExporter {

	public PreferencesExporter() {
		List filters = new ArrayList();
		filters.add(new FileUtils.SaveFileNameFilter() {
			public String getDescription() {
				return FileUtils.verboseFileTypeDescription(Geneious.getName() + " preferences", new String[] {getDefaultExtension()});
			}

			public boolean accept(File dir, String name) {
				return name.endsWith(getDefaultExtension());
			}

			public String getDefaultExtension() {
				return ".xml";
			}
		});
		// A null result writes nothing. Otherwise only the first returned file's path is used.
		FileUtils.UserSelectedFiles selectedFile = FileUtils.promptForSaveFile(filters, false, "", "Export", "Select Export Location", "");
		if (selectedFile != null) {
			PreferenceManager.exportPreferences(selectedFile.getFiles()[0].getPath());
		}
	}
}

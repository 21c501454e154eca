/*
 * Asks the user where to save and, when a location is chosen, writes the program's preferences
 * there through PreferencesUtils.exportPreferences. The one filter names the files after the
 * program and matches names ending in ".xml".
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.preferences.PreferencesUtils;
import com.nordedex.geneious.common.Program;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Export preferences.
 */
public class ExportPreferenceDialog {

    public ExportPreferenceDialog() {

        List<FileUtils.SaveFileNameFilter> filters = new ArrayList<FileUtils.SaveFileNameFilter>();
        filters.add(new FileUtils.SaveFileNameFilter() {
            public String getDescription() {
                return FileUtils.getFilterDescription(Program.getProgramName() + " preferences", new String[]{extension()});
            }

            public boolean accept(File dir, String name) {
                return name.endsWith(extension());
            }

            @Override
            public String extension() {
                // Both getDescription and accept call this, so changing the extension here changes
                // both the shown filter and what it matches.
                return ".xml";
            }
        });
        FileUtils.UserSelectedFiles ret = FileUtils.chooseSaveFile(filters, true, "", "Export", "Select Export Location");
        if (ret != null) {
            // A null result skips the export; otherwise only the path of the first selected file
            // is used.
            PreferencesUtils.exportPreferences(ret.getFiles()[0].getPath());
        }
    }
}

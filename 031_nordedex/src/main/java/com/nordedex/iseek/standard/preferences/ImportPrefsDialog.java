/*
 * Asks the user for a preferences file ending in ".xml" and loads it through
 * PreferencesUtils.importPreferences. A chosen path that does not exist is reported in an error
 * dialog instead of being imported, and a null chooser result does nothing.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.Dialogs;
import com.nordedex.core.preferences.PreferencesUtils;
import com.nordedex.geneious.common.Program;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

public class ImportPrefsDialog {

    public ImportPrefsDialog() {
        List<FileUtils.LoadFileNameFilter> filters = new ArrayList<FileUtils.LoadFileNameFilter>();
        filters.add(new FileUtils.LoadFileNameFilter() {
            public String getDescription() {
                return FileUtils.getFilterDescription(Program.getProgramName() + " preferences", new String[]{".xml"});
            }

            public boolean accept(File dir, String name) {
                return name.endsWith(".xml");
            }
        });
        FileUtils.UserSelectedFiles ret = FileUtils.chooseLoadFiles(filters,
                JFileChooser.FILES_ONLY,
                false, true, "Choose Files to Import", "Import");
        if (ret != null) {
            // Only the first selected file is read; the null check covers a result that holds no
            // file in that slot.
            File f = ret.getFiles()[0];
            if (f != null) {
                if (f.exists()) {
                    PreferencesUtils.importPreferences(f);
                } else {
                    Dialogs.showMessageDialog(null, "The specified file does not exist", "Error", 0);
                }
            }
        }
    }
}

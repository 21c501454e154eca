package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.prefs.PreferenceManager;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.utilities.FileUtils;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * The constructor does the whole import. It asks for a preferences file (as written by
 * {@link PreferencesExporter}), then imports all preferences from it.
 */
public class PreferencesImporter {

    public PreferencesImporter() {
        File file = FileUtils.promptForLoadFile("Choose Preferences to Import", (dir, name) -> name.endsWith(".xml"), JFileChooser.FILES_ONLY);
        // Null means no file was chosen.
        if (file == null) {
            return;
        }
        if (!file.exists()) {
            Dialogs.showMessageDialog("The file " + file.getName() + " does not exist", "Can't Import Preferences");
            return;
        }
        PreferenceManager.importPreferences(file);
    }
}

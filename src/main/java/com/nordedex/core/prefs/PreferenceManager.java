/*
 * Static helpers for user preferences: exporting the "com/nordedex" subtree to a file, importing a
 * preferences file with or without result dialogs, and restoring defaults. restoreDefaults uses
 * the importer. It saves each node tracked by the PersistentPreferencesManager to a temp file,
 * resets the whole tree while keeping the data directory setting, then imports those temp files
 * again silently. Only after that does it fire changeListeners.
 */
package com.nordedex.core.prefs;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.PersistentPreferences;
import com.nordedex.utilities.PersistentPreferencesManager;
import com.nordedex.utilities.DataLocation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.virion.jam.util.SimpleListenerManager;

public class PreferenceManager {
    private PreferenceManager() {
    }   // not instantiated

    private static final Logger LOGGER = Logger.getLogger(PreferenceManager.class.getName());

    /**
     * Fired only at the end of a restoreDefaults call that succeeds.
     */
    public static SimpleListenerManager changeListeners = new SimpleListenerManager();

    /**
     * Writes the whole "com/nordedex" subtree of the user preferences to the given path. Backing
     * store and I/O errors are only printed, so the caller gets no signal that the export failed.
     */
    public static void exportPreferences(String path) {
        Preferences preferences = Preferences.userRoot().node("com/nordedex");
        BufferedOutputStream stream = null;
        try {
            stream = new BufferedOutputStream(new FileOutputStream(path));
            // Writes this node and all of its descendants as XML in the java.util.prefs export
            // format.
            preferences.exportSubtree(stream);
            stream.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        } catch(IOException e) {
            e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Imports preferences from a File, and presents a message to the user with the result.
     */
    public static void importPreferences(File file) {
        importPreferences(file, false);
    }

    /**
     * When silent is true, no dialog appears on success or on any failure, so errors go unreported
     * to the caller.
     */
    public static void importPreferences(File file, boolean silent) {
        try {
            BufferedInputStream stream = null;
            try {
                stream = new BufferedInputStream(new FileInputStream(file));
                Preferences.importPreferences(stream);
            } catch (AssertionError e) {
                FilePreferences.handleImportError(e);
            } finally {
                if (stream != null) {
                    // An IOException from close is caught by the outer handler and reported as an
                    // invalid preferences file.
                    stream.close();
                }
            }
            if (!silent)
            	JOptionPane.showMessageDialog(null, "Preferences successfully imported.\nIt is recommended that you restart " + AppBuild.getApplicationName() + " for all changes to take effect.", "Import Complete", JOptionPane.INFORMATION_MESSAGE);
        } catch (FileNotFoundException e) {
            if (!silent)
            	JOptionPane.showMessageDialog(null, "Specified file cannot be found", "Error", JOptionPane.ERROR_MESSAGE);
        } catch(IOException e) {
        	if (!silent)
        		JOptionPane.showMessageDialog(null, "Specified file is not a valid preferences file.", "Error", JOptionPane.ERROR_MESSAGE);
        } catch (InvalidPreferencesFormatException e) {
            if (!silent)
            	JOptionPane.showMessageDialog(null, "Specified file is not a valid preferences file.", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Restores defaults by deleting current values and re-importing original values
     *
     */
    public static boolean restoreDefaults() {
        // Captured before the reset and written back after it, so the data directory setting
        // survives.
        File file = DataLocation.getDataDirectory();

        LOGGER.fine("restoring defaults");

        try {
            List<File> values = new ArrayList<File>();
            try {
                /*
                remove the listed keys from each node, then export what remains
                so that it can be re-imported after the reset
                */
                PersistentPreferencesManager manager = PersistentPreferences.getManager();
                for(Preferences pref : manager.getNodes()) {
                    for(String key : (Collection<String>) manager.getKeys(pref)) {
                        pref.remove(key);
                    }
                    File temp = FileUtilities.createTempFile("persistent", ".xml", true);
                    OutputStream stream = new BufferedOutputStream(new FileOutputStream(temp));
                    pref.exportSubtree(stream);
                    stream.flush();
                    stream.close();
                    values.add(temp);
                }
            } catch(IOException ignore) { }

            Preferences preferences = Preferences.userRoot();

            PersistentPreferences persistentKeys = new PersistentPreferences(true, true);
            // Applied to the user root and flushed, so the values reach the backing store before
            // FilePreferences.reset runs.
            persistentKeys.applyTo(preferences);
            preferences.flush();

            DataLocation.setDataDirectory(file);
            DataLocation.setConfigured(true);
            DataLocation.save();

            FilePreferences.reset(preferences);

            // re-import the preferences exported above
            for(File temp : values) {
                // Silent, so restoring defaults shows no dialog for each temp file.
                importPreferences(temp, true);
            }

            changeListeners.fire();
            return true;
        } catch (BackingStoreException e) {
            // Returns false without firing changeListeners, but keys already removed in the loop
            // above stay removed.
            LOGGER.severe(e.toString());
            e.printStackTrace();
            return false;
        }
    }
}

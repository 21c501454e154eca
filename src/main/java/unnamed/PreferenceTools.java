/*
 * Manages the user preference tree: exporting the com/nordedex subtree to XML, importing an XML
 * file, and resetting to defaults. restoreDefaults clears com/nordedex except for a fixed keep
 * list and wipes the tree viewer node. It then rewrites the data-directory settings and fires
 * restoreListeners so other code can react. Import reports its outcome in dialogs unless silent is
 * set.
 */
package unnamed;

import com.nordedex.geneious.common.Program;
import com.nordedex.utilities.DataDirectory;
import com.nordedex.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.virion.jam.util.SimpleListenerManager;

public class PreferenceTools {
    private PreferenceTools() {
    }

    private static final Logger logger = Logger.getLogger(PreferenceTools.class.getName());
    /**
     * Fired only after a reset fully succeeds; a BackingStoreException skips it.
     */
    public static SimpleListenerManager restoreListeners = new SimpleListenerManager();

    /**
     * Writes the whole com/nordedex user subtree as XML. Any failure is printed and swallowed,
     * so the caller cannot tell it failed.
     */
    public static void exportPreferences(String filepath) {
        // This path is relative to the user root, so it names the same node as /com/nordedex in
        // restoreDefaults.
        Preferences prefs = Preferences.userRoot().node("com/nordedex");
        OutputStream out = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(filepath));
            prefs.exportSubtree(out);
            out.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing happens in finally, so the file is freed even after a failed export; an
            // error from close is dropped.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    ;
                }
            }

        }

    }

    public static void importPreferences(File file) {
        importPreferences(file, false);
    }

    public static void importPreferences(File file, boolean silent) {
        try {
            // Preferences.importPreferences writes each node at the path named inside the XML, so
            // the file, not this method, decides which nodes change.
            Preferences.importPreferences(new BufferedInputStream(new FileInputStream(file)));
            if (!silent) {
                JOptionPane.showMessageDialog(null, "Preferences successfully imported.\nIt is recommended that you restart " + Program.name() + " for all changes to take effect.", "Import Complete", 1);
            }
        } catch (FileNotFoundException e) {
            if (!silent) {
                JOptionPane.showMessageDialog(null, "Specified file cannot be found", "Error", 0);
            }
        } catch (IOException e) {
            if (!silent) {
                JOptionPane.showMessageDialog(null, "Specified file is not a valid preferences file.", "Error", 0);
            }
        } catch (InvalidPreferencesFormatException e) {
            if (!silent) {
                JOptionPane.showMessageDialog(null, "Specified file is not a valid preferences file.", "Error", 0);
            }
        }

    }

    public static Preferences getDocumentUpgradeCheckPreferences() {
        // userNodeForPackage uses this class's package, so the node is
        // /unnamed/documentUpgradeCheck.
        return Preferences.userNodeForPackage(PreferenceTools.class).node("documentUpgradeCheck");
    }

    public static boolean restoreDefaults() {
        // Read before anything is cleared and set again afterward, so the reset keeps the current
        // data directory.
        File dataDir = DataDirectory.getUserDataDirectory();
        logger.fine("restoring defaults");
        Preferences seqPrefs = Preferences.userRoot().node("/com/nordedex");
        Preferences tvPrefs = Preferences.userRoot().node("/jebl/gui/trees/treeviewer");
        // Nodes that survive the reset
        List<Preferences> keepList = new ArrayList();
        keepList.add(Preferences.userRoot().node("/com/nordedex/plugins/p2p/global"));
        keepList.add(Preferences.userRoot().node("/com/nordedex/iseek/license/licensingMethod"));
        keepList.add(seqPrefs.node("plugins/timelogic"));
        keepList.add(getDocumentUpgradeCheckPreferences());

        try {
            // Nodes in keepList keep their contents, and each clear is flushed at once. If the
            // tree viewer clear then fails, com/nordedex is already reset and false is returned.
            Utils.clearPreferencesRecursively(seqPrefs, keepList);
            seqPrefs.flush();
            clearPreferences(tvPrefs);
            tvPrefs.flush();
            DataDirectory.setUserDataDirectory(dataDir);
            DataDirectory.setCheckedForOldDatabase(true);
            DataDirectory.setCurrentVersionAsLatestToAccessCurrentData();
            restoreListeners.fire();
            return true;
        } catch (BackingStoreException e) {
            logger.severe(e.toString());
            e.printStackTrace();
            return false;
        }
    }

    private static void clearPreferences(Preferences prefs) throws BackingStoreException {
        Utils.clearPreferencesRecursively(prefs, Collections.emptyList());
    }
}

/*
 * Moves user preferences between the live stores and an XML file, and resets them to defaults.
 * Export writes the Java preferences subtree under com/nordedex and the file-backed subtree of the
 * same path into one document whose root holds both exported roots, each tagged with a prefsType
 * attribute. Import reverses this, splitting the children by that tag and handing each section to
 * its own store; a plain Java preferences file is also accepted. restoreDefaults clears keys in
 * both stores and in the tree viewer node, then notifies preferencesListeners.
 */
package com.nordedex.core.preferences;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.virion.jam.util.SimpleListenerManager;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Handles the writing of the user prefs to and from files.
 *
 * allPreferences			All preferences
 *   |
 *   ---javaPrefs			 Java preferences
 *   |
 *   ---filePrefs			 File preferences
 */
public class PreferencesUtils {
    /**
     * Fired by restoreDefaults only after every clear and flush has succeeded; nothing in this
     * class fires it after an import.
     */
    public static SimpleListenerManager preferencesListeners = new SimpleListenerManager();

    public static void exportPreferences(String file) {
        Preferences geneiousPrefs = Preferences.userRoot().node("com/nordedex");
        Preferences filePrefs = FilePreferences.userRoot().node("com/nordedex");
        try {
            SAXBuilder sb = new SAXBuilder();
            // Any external entity, including the DTD named by the exported doctype, resolves to
            // empty input, so parsing the exported text makes no outside lookup.
            sb.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                    return new InputSource(new StringReader(""));
                }
            });
            Element root = new Element("allPreferences");

            Document prefsDocument = null;
            Element jdomPrefs = null;
            {
                // The user node for Program's package lies inside the exported com/nordedex
                // subtree, so the key has to be removed from it before exportSubtree runs; the
                // system node loses it too.
                Preferences sysKeyHolder = Preferences.systemNodeForPackage(Program.class);
                Preferences userKeyHolder = Preferences.userNodeForPackage(Program.class);
                String key = "inst";
                //remove the installation key before saving prefs so that it is not exported
                String originalUserKey = userKeyHolder.get(key, null);
                String originalSystemKey = sysKeyHolder.get(key, null);
                userKeyHolder.remove(key);
                sysKeyHolder.remove(key);

                {
                    ByteArrayOutputStream bais = new ByteArrayOutputStream();
                    // exportSubtree writes a complete preferences XML document; it is parsed back
                    // so that its root can be placed under the combined root.
                    geneiousPrefs.exportSubtree(bais);
                    bais.flush();
                    try {
                        prefsDocument = sb.build(new StringReader(bais.toString()));
                        jdomPrefs = prefsDocument.getRootElement();
                        // The root is detached, but prefsDocument itself is kept so it can later
                        // take the combined root in place of this one.
                        jdomPrefs.detach();
                        jdomPrefs.setAttribute("prefsType", "javaPrefs");
                    } catch (JDOMException jdome) {
                        ErrorUtilities.handleException(jdome);
                        return;
                    } finally {
                        bais.close();
                    }
                }

                //put back in the key
                if(originalUserKey != null)
                    userKeyHolder.put(key, originalUserKey);
                if(originalSystemKey != null)
                    sysKeyHolder.put(key, originalSystemKey);
            }
            Element fileElement = null;
            {
                ByteArrayOutputStream bais = new ByteArrayOutputStream();
                // The file-backed store is exported the same way; its root is tagged "filePrefs"
                // so that import can tell the two sections apart.
                filePrefs.exportSubtree(bais);
                bais.flush();
                try {
                    fileElement = sb.build(new StringReader(bais.toString())).getRootElement();
                    fileElement.detach(); // an element may only have one parent
                    fileElement.setAttribute("prefsType", "filePrefs");
                } catch (JDOMException jdome) {
                    ErrorUtilities.handleException(jdome);
                    return;
                } finally {
                    bais.close();
                }
            }

            // Import matches the sections by their prefsType attribute, not by position, so this
            // order is not relied on.
            root.addContent(jdomPrefs);
            root.addContent(fileElement);
            // reuse the exported java preferences document so its doctype is kept
            prefsDocument.setRootElement(root);
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            String xml = outputter.outputString(prefsDocument);
            Utils.writeTextToFile(new File(file), xml);
        } catch (IOException e) {
            // Failures are only logged and printed; no dialog is shown, unlike on import.
            Logs.logWarning("Error exporting preferences: " + e.getMessage());
            e.printStackTrace();
        } catch (java.util.prefs.BackingStoreException e) {
            Logs.logWarning("Error exporting preferences: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Interactive import: dialogs report both success and failure.
     */
    public static void importPreferences(File file) {
        importPreferencesFile(file, false);
    }

    /**
     * imports an allPreferences file which contains information on both java preferences and file based preferences
     * and loads them all into the settings
     */
    public static void importPreferencesFile(File selectedFile, boolean automatically) {
        try {
            Document prefsXML = null;
            Element rootElement = null;
            try {
                SAXBuilder sb = new SAXBuilder();
                sb.setEntityResolver(new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
                        return new InputSource(new StringReader(""));
                    }
                });
                // A full parse is used first to detect the combined format.
                prefsXML = sb.build(selectedFile);
                rootElement = prefsXML.getRootElement();
                String rootName = rootElement.getName();
                // Any other root is taken as standard Java preferences XML and handed whole to
                // Preferences.importPreferences. Its exceptions reach the outer handlers, and no
                // success dialog is shown on this path.
                if (!rootName.equals("allPreferences")) {
                    //we may have a standard java preferences xml file instead so import this via preferences
                    // if the import fails we just let the error drop through
                    Preferences.importPreferences(new BufferedInputStream(new FileInputStream(selectedFile)));
                    return;
                } else {
                    // Detaching the root lets the same document take a different root later,
                    // keeping the doctype that was read from the file.
                    prefsXML.removeContent(rootElement);
                }
            } catch (JDOMException jdome) {
                // here we have an invalid file - notify the user
                jdome.printStackTrace();
                if (!automatically) {
                    JOptionPane.showMessageDialog(null, "Specified file is not a valid preferences file.", "Error", JOptionPane.ERROR_MESSAGE);
                }
                return;
            }
            XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
            Element onlyGeneiousElement = null;
            Element onlyFileElement = null;

            List<Element> children = rootElement.getChildren();
            // Each child is expected to carry prefsType. If two children share a value, the later
            // one wins, and children with other values are ignored.
            for (Element child : children) {
                Attribute attrib = child.getAttribute("prefsType");
                if (attrib.getValue().equals("filePrefs"))
                    onlyFileElement = child;
                if (attrib.getValue().equals("javaPrefs"))
                    onlyGeneiousElement = child;
            }

            // The Java section is re-serialised as a standalone document with the tag removed.
            // Preferences.importPreferences then sees the standard format, together with the
            // doctype read from the file.
            if (onlyGeneiousElement != null) {
                rootElement.removeContent(onlyGeneiousElement);
                onlyGeneiousElement.removeAttribute("prefsType");
                prefsXML.setRootElement(onlyGeneiousElement);
                String prefsLocal = outputter.outputString(prefsXML);

                Preferences.importPreferences(new ByteArrayInputStream(prefsLocal.getBytes()));
            }

            // removeContent detaches the element from the combined root before it is handed to
            // FilePreferences.
            if (onlyFileElement != null) {
                rootElement.removeContent(onlyFileElement);
                FilePreferences.importFromElement(onlyFileElement);
            }
            // This dialog is shown even when the file held neither section.
            if (!automatically) {
                JOptionPane.showMessageDialog(null, "Preferences successfully imported.\n" + "It is recommended that you restart " + Program.getProgramName() + " for all changes to take effect.", "Import Complete", JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (FileNotFoundException fnfe) {

            if (!automatically) {
                JOptionPane.showMessageDialog(null, "Specified file cannot be found", "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (InvalidPreferencesFormatException e) {

            if (!automatically) {
                JOptionPane.showMessageDialog(null, "Specified file is not a valid preferences file.", "Error", JOptionPane.ERROR_MESSAGE);
            }
        } catch (IOException ex) {
            if (!automatically) {
                JOptionPane.showMessageDialog(null, "Specified file is not a valid preferences file.", "Error", JOptionPane.ERROR_MESSAGE);}
        }

    }

    /**
     * Sets the default preferences of the application
     */
    public static boolean restoreDefaults() {
        // The data directory setting is read before clearing and written back afterwards, so the
        // reset does not drop it.
        File dataDirectory = Utils.getUserDataDirectory();
        Logs.logFine("restoring defaults");
        Preferences appPrefs = Preferences.userRoot().node("/com/nordedex");
        Preferences filePrefs = FilePreferences.userRoot().node("/com/nordedex");
        Preferences treePrefs = Preferences.userRoot().node("/jebl/gui/trees/treeviewer");
        List<Preferences> exemptPrefsFolders = new ArrayList<Preferences>();
        // Clearing stops at this node, so it and every node below it keep their keys. The same
        // list is passed when clearing the file-backed store.
        exemptPrefsFolders.add(Preferences.userRoot().node("/com/nordedex/plugins/p2p/global"));

        try {
            // If either clear or the flush fails, the method returns false before the tree viewer
            // node is touched and before listeners fire.
            PreferencesUtils.clearPreferencesRecursively(filePrefs, exemptPrefsFolders);
            PreferencesUtils.clearPreferencesRecursively(appPrefs, exemptPrefsFolders);
            appPrefs.flush();
            Utils.setUserDataDirectory(dataDirectory);
            Utils.setCheckedForOldDatabase(true);
        } catch (BackingStoreException e) {
            return false;
        }

        try {
            // The tree viewer node is cleared with no exemptions.
            PreferencesUtils.clearPreferences(treePrefs);
            treePrefs.flush();
        } catch (BackingStoreException e) {
            return false;
        }

        preferencesListeners.fire();

        return true;
    }

    /**
     * @param prefs            may be null, in which case nothing is cleared
     * @param exemptPrefsNodes prefs in this list will not be deleted. may be empty but not null
     */
    private static void clearPreferencesRecursively(Preferences prefs, List<Preferences> exemptPrefsNodes) throws BackingStoreException {
        if (prefs == null) {
            return;
        }

        // Matching uses List.contains, and so relies on Preferences equality. For example, with
        // /com/nordedex/plugins/p2p/global exempt, clearing /com/nordedex clears plugins and p2p
        // but returns at global, so its whole subtree is kept.
        if (exemptPrefsNodes.contains(prefs)) {
            return;
        }

        // clear removes only this node's keys. The node and its children stay, and each child is
        // then visited by name.
        prefs.clear();
        for (String nodeName : prefs.childrenNames()) {
            clearPreferencesRecursively(prefs.node(nodeName), exemptPrefsNodes);
        }
    }

    /**
     * Passes an empty exemption list, so every node in the subtree loses its keys.
     */
    private static void clearPreferences(Preferences prefs) throws BackingStoreException {
        clearPreferencesRecursively(prefs, new ArrayList<Preferences>());
    }
}

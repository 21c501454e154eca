/*
 * Holds static, platform-dependent facts about the external ClustalW program: its executable name,
 * where to download it, and a per-package preferences node. It also builds the two install actions
 * offered when the program cannot be run. The first action locates the executable and passes it to
 * a listener. The second explains how to install it by hand.
 */
package com.nordedex.plugins.clustal;

import com.nordedex.components.Dialogs;
import com.nordedex.components.FindFileDialog;
import com.nordedex.utilities.ResultListener;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

/**
 * Contains information about the downloaded ClustalW program
 */
public final class ClustalW {

    /**
     * The class only holds static members, and the private constructor keeps it from being
     * instantiated.
     */
    private ClustalW() {
        //making sure this class isn't instantiated
    }

    public static final Preferences preferences = Preferences.userNodeForPackage(ClustalW.class);

    public static String programName = "ClustalW";
    /**
     * The executable needs the ".exe" suffix only on Windows. Every other platform uses the bare
     * name.
     */
    public static final String executableName = Utils.getPlatform().equals(Utils.Platform.Windows) ? "clustalw.exe" : "clustalw";

    /**
     * This is computed once, during class initialisation. getDownloadUrl reads only system
     * properties and the platform, so field order does not affect it.
     */
    public static final String downloadUrl = getDownloadUrl();

    private static String getDownloadUrl() {
        String downloadUrl = "ftp://ftp.ebi.ac.uk/pub/software/";
        String osName = System.getProperty("os.name");

        switch(Utils.getPlatform()) {
        case MacOS:
            // On Mac, the "os.name" prefix is compared case-insensitively, so OS X gets a Unix
            // tarball and older Mac systems get a different archive.
            downloadUrl += osName.toLowerCase().startsWith("mac os x") ? "unix/clustalw/clustalw1.82.mac-osx.tar.gz" : "mac/clustalw/clustalw1.83.MAC.sea.Hqx";
             break;
        case Windows:
            // This Windows test is case-sensitive. Only names beginning exactly "Windows XP" get
            // the XP archive, and all other Windows names get the DOS one.
            downloadUrl += osName.startsWith("Windows XP") ? "dos/clustalw/clustalw1.83.XP.zip" : "dos/clustalw/clustalw1.83.DOS.zip";
            break;
        case Linux:
            downloadUrl += "unix/clustalw/clustalw1.83.linux.tar.gz";
            break;
        // Platforms not listed above get just the base directory, with no file appended.
        default:
            downloadUrl += "";
        }
        return downloadUrl;
    }

    /**
     * Create a set of FileActions for invoking ClustalW (locate or manual install)
     * 
     * @param location The default location to search in (possibly specified in the plugin options)
     * @param listener receives the file located by the locate action
     * 
     * @return an array of FileActions that can be used by FileAction.perform()
     */
    public static FileAction[] createInstallActions(final String location, final ResultListener<File> listener) {
        // The locate action starts its search at the caller's location and hands back only a path
        // the user actually chose.
        FileAction fileAction = new FileAction(programName, executableName) {
            private String initialLocation = location;
            public AtomicBoolean running = new AtomicBoolean(false);

            public final ResultListener<File> resultListener = listener;
            public String getLabel() {
                return "Locate " + fileName;
            }

            public void perform() {
                FindFileDialog fileChooser = new FindFileDialog(ClustalW.executableName, initialLocation);
                fileChooser.show();
                String path = fileChooser.getFileLocation();
                // When the chooser returns no path, for example because the user cancelled, the
                // listener is not called at all.
                if(path != null) {
                    resultListener.resultAccepted(new File(path));
                }
            }
        };

        FileAction.ManualInstall manualInstall = new FileAction.ManualInstall(programName, executableName) {
            // This suggested folder is shown only as an example in the instructions. Nothing is
            // read from it or written to it.
            public String defaultLocation =
                    Utils.getPlatform() == Utils.Platform.Windows ? "c:\\Program Files\\ClustalW\\" :
                    Utils.getPlatform() == Utils.Platform.MacOS ? "Applications/ClustalW" :
                    "/usr/bin/clustalw/";
            
            public void perform() {
                String nameStart = "<span class=\"fileName\">";
                String nameEnd = "</span>";
                // The HTML instructions join the download address, the example folder, and the
                // folder plus the executable's file name into a four-step list. They are shown
                // through the error dialog helper.
                Dialogs.showError(null, "To install " + programName + ", perform the following steps:<br>" +
                        "<ol class=\"clustalwInstall\">" +
                        "<li>Download " + programName + " from <a href=\"" + ClustalW.downloadUrl + "\">" + ClustalW.downloadUrl + "</a> (clicking on this link will open it in an external browser).</li>" +
                        "<li>Extract the downloaded file to any location on your computer (e.g. " +
                            nameStart + defaultLocation + nameEnd + ").</li>" +
                        "<li>Specify the path to the extracted program file (e.g. " +
                            nameStart + defaultLocation + fileName + nameEnd + ")  in the "+ programName + " options.</li>" +
                        "<li>Re-run " + programName + ".</li>" +
                        "</ol>",
                        programName + " installation instructions", 1);

            }
        };
        
        // The order here is the order of the buttons in the invocation-error dialog: locate comes
        // first, manual install second.
        return new FileAction[] { fileAction, manualInstall };
    }


}

/*
 * Builds the setup form for the local BLAST file database and reacts when its files appear or
 * move. Validation first runs a Windows-only check that executes the chosen install's blastn and
 * rejects versions 2.9 and 2.10, then defers to the superclass. When the install is found or
 * moved, it fires DatabaseManager's change listener, which makes the service reload its databases.
 * A manual move also points the data directory at the install's "data" folder.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.plugins.filedatabase.filesetup.options.FileDatabaseSetupOptions;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.databasemanager.DatabaseManager;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalBlastSetupOptions extends FileDatabaseSetupOptions {

    /**
     * Kept so the instructions can read the first file's name from it.
     */
    private FileDatabase fileDatabase;
    protected LocalBlastSetupOptions(FileDatabase fileDatabase) {
        super(fileDatabase, LocalBlastSetupOptions.class, true);
        this.fileDatabase = fileDatabase;
    }

    @Override
    public String getName() {
        return LocalBlastServices.SERVICE_NAME;
    }

    @Override
    public String getDescription() {
        return LocalBlastServices.SERVICE_DESCRIPTION;
    }

    @Override
    public String verifyOptionsAreValid() {
        // The Windows check runs first, and only a null result lets the superclass checks run.
        String errorMsg = getErrorMsgIfInvalidWindowsBlastLocation(new File(getDirectoryPath()));
        if(errorMsg != null) {
            return errorMsg;
        }
        return super.verifyOptionsAreValid();
    }

    public String getErrorMsgIfInvalidWindowsBlastLocation(File dir) {
        // Returns null, meaning no objection, for a path that is not a directory, for non-Windows
        // systems or when no bin\blastn.exe exists.
        if(dir.isDirectory()) {
            if(SystemUtilities.isWindows()) {
                File blastnPath = new File(dir, "bin" + File.separator + "blastn.exe");
                if(blastnPath.exists()) {
                    String result;
                    try {
                        result = Utils.runCommand(new String[]{blastnPath.getAbsolutePath(), "-version"});
                    } catch (RuntimeException e) {
                        Logs.warning(e.getMessage());
                        // If blastn cannot be run, the version check is skipped and setup is not
                        // blocked.
                        return null;
                    }
                    // Example: output containing "2.10.0+" gives major "2" and minor "10", which
                    // is rejected; "2.11.0+" passes.
                    Pattern pattern = Pattern.compile(".*?(\\d+)\\.(\\d+)\\.(\\d+)\\+.*");
                    Matcher matcher = pattern.matcher(result);
                    if(matcher.find()) {
                        String majorVersion = matcher.group(1);
                        String minorVersion = matcher.group(2);
                        if(majorVersion.equals("2") && (minorVersion.equals("10") || minorVersion.equals("9"))) {
                            return "<html><b>Unsupported Custom BLAST Version</b>" + "<br><br>" +
                                    "The version of BLAST in this folder is Version "
                                    + majorVersion + "." + minorVersion + " which is not supported by Geneious on Windows. Please install version 2.11 of BLAST or select an empty folder and let Geneious setup custom BLAST for you.</html>";
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getDoItYourselfInstructions() {
        // The first file's name is shown as a sample download name, and an .exe ending switches
        // the wording from "Unpack" to "Run the program to unpack".
        String executableFileName = ((FileDatabaseFile) fileDatabase.getFiles().get(0)).getFileName();
        String absoluteURL = LocalBlast.getInstance().getDownloadHost() + "/" +LocalBlast.getInstance().getDownloadPath();
        return "To use Custom BLAST, first download the NCBI BLAST file for your operating system from " +
                "<a href=\"https://"+absoluteURL+"\">https://"+absoluteURL+"</a>." +
                " The correct file should look something like <b>" + executableFileName + "</b>." +
                "<br><br>" +
                (executableFileName.endsWith(".exe") ? "Run the program to unpack " : "Unpack ") +
                "the files to a directory of your choice. When you have done this, make sure that you have set " +
                "the <b>New Database Location</b> to your chosen directory. " +
                (SystemUtilities.isMac() ? "Geneious will remove quarantine attributes from BLAST executables in this directory.<br>" : "") +
                " Then click OK to begin using Custom BLAST.";
    }

    @Override
    public void doWhenGeneiousGainsFocus() {
    }

    @Override
    public void presenceNotification(FileDatabaseFile file, boolean doItYourself) {
        // Fires the shared listener, so the service reloads its databases and refreshes its child
        // services.
        DatabaseManager.getDatabasesChangedListener().objectChanged();
    }

    @Override
    public void moveNotification(FileDatabaseFile file, boolean doItYourself) {
        // For a manual install, the data directory moves only if a "data" folder exists beside the
        // new location.
        if(doItYourself) {
            File databases = new File(file.getLocation() + File.separator + "data");
            if(databases.exists() && databases.isDirectory()) {
                DatabaseManager.setDataDirectory(databases);
            }
        }
        // Moves end the same way as a presence notification, triggering a reload.
        presenceNotification(file, doItYourself);
    }
}

/*
 * Static helpers manage local BLAST databases in the data folder under the local BLAST location:
 * they name, find, delete and create database files, and ask the user for a unique name. Names go
 * through DatabaseFileNames.toFileName before they touch the disk. A database is found either
 * directly in the data folder or in a subfolder named after the database, and the lookups check
 * both layouts. One static change listener is shared by all callers: it is handed to DatabaseMaker
 * when a database is made and is notified after deletions.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastLocation;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JTextField;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class DatabaseFiles {

    /**
     * Shared by every caller of this class: makeDatabase passes it to DatabaseMaker and
     * deleteFilesWithPrefix notifies it, so it has to be set through setChangeListener before any
     * deletion.
     */
    private static SimpleListener changeListener = null;

    /**
     * Builds the extension as a dot plus the alphabet's single-volume suffix. Naming, finding and
     * deleting all use this method, so the names they build agree only while each of them goes
     * through it.
     */
    static String getFileExtension(SequenceType type) {
        return "." + DatabaseAlphabet.forSequenceType(type).suffixForSingleVolume();
    }

    public static void setChangeListener(SimpleListener changeListener) {
        DatabaseFiles.changeListener = changeListener;
    }

    public static SimpleListener getChangeListener() {
        return changeListener;
    }

    public static void makeDatabase(String databaseName, String fastaFileLocation, SequenceType type,
                                    ProgressListener progress, boolean recompressToAS) {
        DatabaseMaker.makeDatabase(databaseName, fastaFileLocation, type, progress, changeListener, recompressToAS);
    }

    /**
     * Picks the extension from the database's isNucleotide flag, and anything not nucleotide
     * counts as amino acid. It then deletes every file whose name starts with the file-safe name
     * plus that extension, and returns how many names matched.
     */
    public static int deleteDatabaseFiles(BlastDatabase database) {
        SequenceType type = database.isNucleotide ? SequenceType.NUCLEOTIDE
                : SequenceType.AMINO_ACID;
        return deleteFilesWithPrefix(DatabaseFileNames.toFileName(database.name) + getFileExtension(type));
    }


    /**
     * Delete all database files in the data directory that match the specified database
     * @param filenamePrefix Common prefix
     * @return The number of files deleted
     */
    static int deleteFilesWithPrefix(String filenamePrefix) {
        String basePath = LocalBlastLocation.getInstance().getLocation();
        File directory = new File(basePath + File.separator + "data");
        // Only entries directly inside the data folder are compared; subfolders are not searched.
        int count = 0;
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            for (File file : files) {
                if(file.getName().startsWith(filenamePrefix)) {
                    file.delete();
                    count++;
                }
            }
        }
        // Listeners are notified even when the folder is missing and nothing matched.
        changeListener.objectChanged();
        return count;
    }

    /**
     * If there isn't already a local BLAST database with this name, just returns it.
     * If there is, will show messages and keep prompting for a new name until the name is valid.
     * @return A valid database name.  <code>null</code> if the user cancels.
     */
    public static String getUniqueDatabaseName(String databaseName) {
        // Cleaned up first so that the checks below look at the same name that would be written to
        // disk.
        databaseName = DatabaseFileNames.toFileName(databaseName);
        String basePath = LocalBlastLocation.getInstance().getLocation();

        while(true) {
            File aaFile = new File(basePath + File.separator + "data" + File.separator + databaseName + getFileExtension(SequenceType.NUCLEOTIDE));
            File naFile = new File(basePath + File.separator + "data" + File.separator + databaseName + getFileExtension(SequenceType.AMINO_ACID));
            // A database may also live in a subfolder named after it, so the name counts as taken
            // if a file for either alphabet exists in that subfolder too.
            File directory = new File(basePath + File.separator + "data" + File.separator + databaseName);
            boolean exists = false;

            if(directory.exists() && directory.isDirectory()) {
                exists = new File(directory, databaseName + getFileExtension(SequenceType.NUCLEOTIDE)).exists()
                        || new File(directory, databaseName + getFileExtension(SequenceType.AMINO_ACID)).exists();
            }

            String message, title;

            // A free name is accepted only if it is not empty. An empty name falls through to the
            // prompt with its own title, so the loop can only end on an accepted name or on
            // cancel.
            if(!aaFile.exists() && !naFile.exists() && !exists) {
                if(!"".equals(databaseName)) {
                    break;
                }
                else {
                    title = "Empty Database Name";
                    message = "Database name cannot be empty.";
                }
            }
            else {
                title = "Database Already Exists";
                message = "A database with the name " + databaseName + " already exists.";
            }

            // Cancelling the dialog ends the loop with null. Any other answer is cleaned up and
            // checked again, so for example a taken name typed twice brings up the prompt twice.
            databaseName = promptForNewName(databaseName, title, message);
            if(databaseName == null) {
                return null;
            }

            // Incase user entered invalid characters
            databaseName = DatabaseFileNames.toFileName(databaseName);
        }

        return databaseName;
    }

    /**
     * Blocks on an OK/Cancel dialog that shows the message as HTML above a text field preset to
     * the old name. On OK it returns the field text exactly as typed, with no cleanup, and on
     * Cancel it returns null.
     */
    public static String promptForNewName(String originalName, String title, String message) {
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        JPanel nameChooserComponent = new JPanel(gbl);
        JTextField nameTextField = new JTextField(originalName, 15);

        GLabel messageLabel = new GLabel("<html>" + message + "<br>Enter a new name:</html>", false);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(messageLabel, constraints);
        nameChooserComponent.add(messageLabel, constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gbl.setConstraints(nameTextField, constraints);
        nameChooserComponent.add(nameTextField, constraints);

        if(Dialogs.showOkCancelDialog(nameChooserComponent, title, null, Dialogs.DialogIcon.NO_ICON)) {
            return nameTextField.getText();
        }
        else {
            return null;
        }
    }

    public static String getDataDirectory() {
        return LocalBlastLocation.getInstance().getLocation() + File.separator + "data";
    }

    /**
     * Returns a path relative to the local BLAST location. It tries the flat layout in the data
     * folder first, then a subfolder named after the database. For example, a single-volume
     * database mydb found only in its subfolder gives data/mydb/mydb plus the alphabet extension.
     * Throws RuntimeException when neither layout has the database.
     */
    public static String getDatabasePath(String databaseName, SequenceType sequenceType) {
        String pathPrefix = getDataDirectory();
        String databaseFileName = findDatabaseName(new File(pathPrefix), databaseName, sequenceType);
        if (databaseFileName != null) {
            return "data" + File.separator + databaseFileName;
        }
        databaseFileName = findDatabaseName(new File(pathPrefix, databaseName), databaseName, sequenceType);
        if (databaseFileName != null) {
            return "data" + File.separator + databaseName + File.separator + databaseFileName;
        }
        throw new RuntimeException("Database does not exist");
    }

    /**
     * Checks only for the .geneiousBlastDatabase file in the data folder itself, not for the files
     * that findDatabaseName looks for.
     */
    public static boolean databaseExists(String databaseName, SequenceType sequenceType) {
        return new File(getDatabaseFilePath(databaseName, sequenceType)).isFile();
    }

    /**
     * Builds an absolute path from the data folder, the cleaned name, the alphabet extension and a
     * .geneiousBlastDatabase suffix. Unlike getDatabasePath, it never looks in subfolders.
     */
    public static String getDatabaseFilePath(String databaseName, SequenceType sequenceType) {
        return getDataDirectory() + File.separator + DatabaseFileNames.toFileName(databaseName) + getFileExtension(sequenceType) + ".geneiousBlastDatabase";
    }

    /**
     * Single-volume files win over multi-volume ones. The single-volume case returns the name with
     * the alphabet extension, the multi-volume case returns the bare name, and null means neither
     * file exists under path.
     */
    private static String findDatabaseName(File path, String databaseName, SequenceType sequenceType) {
        DatabaseAlphabet type = DatabaseAlphabet.forSequenceType(sequenceType);
        String singleVolumeName = type.singleVolumeDatabaseName(databaseName);
        String multiVolumeName = type.multiVolumeDatabaseName(databaseName);
        if (new File(path + File.separator + singleVolumeName).exists()) {
            return databaseName + getFileExtension(sequenceType);
        }
        if(new File(path + File.separator + multiVolumeName).exists()) {
            return databaseName;
        }
        return null;
    }


    public static void createDatabaseFromDocuments(String databaseName,
                                             AnnotatedPluginDocument[] sequences, ProgressListener progress) throws IOException, DocumentOperationException {
        DatabaseMaker.createDatabaseFromDocuments(databaseName, sequences, progress);
    }
}

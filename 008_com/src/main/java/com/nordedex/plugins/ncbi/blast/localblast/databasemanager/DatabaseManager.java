/*
 * Manages the local BLAST databases kept under a "data" folder of the local BLAST directory, next
 * to a "bin" folder that holds the formatdb and blastall executables. Database names are converted
 * with niceNameToFileName and given a ".nt" or ".aa" suffix by sequence type. Adding is delegated
 * to DatabaseAdder, removal deletes matching files from the data folder, and getValidName keeps
 * prompting until it has a free, non-empty name or the user cancels. One static listener is passed
 * to DatabaseAdder and is called after every removal, so setDatabasesChangedListener must run
 * before any removal.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastDatabase;
import com.nordedex.utilities.Utils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JTextField;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class DatabaseManager {

    static final String DATA_DIR = "data";
    static final String BIN_DIR = "bin";

    /**
     * Shared by every caller. It stays null until setDatabasesChangedListener runs, and
     * removeDatabase(String) calls it unconditionally.
     */
    private static SimpleListener databasesChangedListener = null;


    static final String PROTEIN_SUFFIX = ".aa";
    static final String NUCLEOTIDE_SUFFIX = ".nt";
    /**
     * Any type other than NUCLEOTIDE, including AMINO_ACID, maps to ".aa".
     */
    static String getSuffix(SequenceType type) {
         return (type == SequenceType.NUCLEOTIDE ? NUCLEOTIDE_SUFFIX : PROTEIN_SUFFIX);
     }

    static public void setDatabasesChangedListener(SimpleListener listener) {
        databasesChangedListener = listener;
    }

    public static SimpleListener getDatabasesChangedListener() {
        return databasesChangedListener;
    }

    /**
     * Add a database to the local BLAST database directory
     */
    public static void addDatabase(final String name, final String path, final SequenceType type,
                                   final ProgressListener progressListener, boolean background) {
        // The listener is read at call time, so DatabaseAdder gets whichever listener is set at
        // that moment.
        DatabaseAdder.addDatabase(name, path, type, progressListener, databasesChangedListener, background);
    }


    /**
     * Remove a database
     *
     * @param database The db to delete
     * @return the number of files deleted
     */
    public static int removeDatabase(BlastDatabase database) {
        SequenceType type = (database.isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID);
        // For example, a nucleotide database named "My db" becomes the prefix "My_db.nt", which is
        // then used for prefix deletion.
        return removeDatabase(DatabaseManagerUtilities.niceNameToFileName(database.databaseName) + getSuffix(type));
    }


    /**
     * Remove all files in the data folder whose names start with the given text
     *
     * @param fileNameStart The start of the file names of the db to delete
     * @return the number of files deleted
     */
    static int removeDatabase(String fileNameStart) {
        // The isDirectory guard below also keeps listFiles from being called on a missing folder.
        File dataFolder = new File(LocalBlastDatabase.getInstance().getPath() + File.separator + DatabaseManager.DATA_DIR);
        int numberDeleted = 0;
        if (dataFolder.isDirectory()) {
            for (File f : dataFolder.listFiles()) {
                // Matching is by prefix, so "My_db.nt" also catches index files such as
                // "My_db.nt.nin", or any other file whose name starts with that text.
                if (f.getName().startsWith(fileNameStart)) {
                    f.delete();
                    // Every matching file is counted, whatever delete() returns.
                    numberDeleted++;
                }
            }
        }
        // Fires even when the folder is missing or no file matched.
        databasesChangedListener.objectChanged();
        return numberDeleted;
    }

    /**
     * Returns a file-system name, with spaces turned into underscores, that no database uses yet,
     * or null if the user cancels. A name is taken if data/name.nt or data/name.aa exists, or if a
     * folder data/name holds name.nt or name.aa. For example, "My db" with data/My_db.nt present
     * opens a dialog; entering "My db 2" gives "My_db_2", which is checked again.
     */
    public static String getValidName(String databaseName) {
        String fileName = DatabaseManagerUtilities.niceNameToFileName(databaseName);
        String blastPath = LocalBlastDatabase.getInstance().getPath();
        while (true) {
            File testNt = new File(blastPath + File.separator + DATA_DIR + File.separator + fileName + getSuffix(SequenceType.NUCLEOTIDE));
            File testAa = new File(blastPath + File.separator + DATA_DIR + File.separator + fileName + getSuffix(SequenceType.AMINO_ACID));
            File nestedDatabaseDirectory = new File(blastPath + File.separator + DATA_DIR + File.separator + fileName);
            boolean containsFilesOfSameName = false;
            if (nestedDatabaseDirectory.exists() && nestedDatabaseDirectory.isDirectory()) {
                String filename = fileName+ getSuffix(SequenceType.NUCLEOTIDE);
                String filename1 = fileName+ getSuffix(SequenceType.AMINO_ACID);
                if(new File(nestedDatabaseDirectory, filename1).exists() || new File(nestedDatabaseDirectory, filename).exists()){
                    containsFilesOfSameName = true;
                }
            }
            if (testNt.exists() || testAa.exists() || containsFilesOfSameName) {
                String title = "A database with the name " + fileName + " already exists.";
                String message = "Database Already Exists";
                // The local variables are crossed over relative to the parameter names, so the
                // dialog title is the short phrase and the label shows the longer sentence.
                String newFilename = getNewFilename(fileName, message, title);
                if (newFilename == null) {
                    return null;
                }
                // The user's text is converted again before the next pass of the loop, so spaces
                // never reach the returned name.
                fileName = DatabaseManagerUtilities.niceNameToFileName(newFilename);
            } else {
                // An empty name is only rejected after the collision checks pass, and the user is
                // prompted again.
                if ("".equals(fileName)) {
                    String title = "Database name cannot be empty.";
                    String message = "Empty Database Name";
                    String newFilename = getNewFilename(fileName, message, title);
                    if (newFilename == null) {
                        return null;
                    }
                    fileName = DatabaseManagerUtilities.niceNameToFileName(newFilename);
                } else {
                    return fileName;
                }
            }
        }
    }

    /**
     * Shows a modal OK/Cancel dialog with the message label above a 15-column text field prefilled
     * with initialValue. It returns the raw, unconverted text, or null on Cancel. The message is
     * wrapped in html tags, so it is rendered as HTML.
     */
    public static String getNewFilename(String initialValue, String title, String message) {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.WEST;
        JPanel contents = new JPanel(layout);

        JTextField field = new JTextField(initialValue, 15);
        GLabel label = new GLabel("<html>" + message + "<br>Enter a new name:" + "</html>", false);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(label, constraints);
        contents.add(label, constraints);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        layout.setConstraints(field, constraints);
        contents.add(field, constraints);
        if (Dialogs.showOkCancelDialog(contents, title, null, Dialogs.DialogIcon.NO_ICON)) {
            return field.getText();
        }
        return null;
    }





    /**
     * @param path A path that should contain the folders "bin" and "data"
     * @return path if path is valid blast directory or null if not
     */
    protected static String staticValidVersion(String path) {
        // File.separator plus "data" is five characters, so shorter paths cannot end in it, and
        // the substring call below would throw on them.
        if (path.length() < 5) {
            return null;
        }

        // In case the chosen path is the "data" sub-directory itself, use its parent
         if (path.substring(path.length() - 5).equals(File.separator + DATA_DIR)) {
            // For example, "/opt/blast/data" becomes "/opt/blast" before the bin and data folders
            // are checked.
            path = path.substring(0, path.length() - 5);
         }

        if (!(new File(path + File.separator + DATA_DIR).isDirectory())) {
            return null;
        }
        if (!(new File(path + File.separator + BIN_DIR).isDirectory())) {
            return null;
        }

        String extension = "";
        // Only Windows gets ".exe"; the other platforms keep the empty extension.
        switch (Utils.getPlatform()) {
            case Windows:
                extension = ".exe";
                break;
            case MacOS:
                extension = "";
                break;
            case Linux:
                extension = "";
                break;
        }


        File formatDB = new File(path + File.separator + BIN_DIR + File.separator + "formatdb" + extension);
        // A tool is rejected only when exists() and canRead() are both false.
        if (!formatDB.exists() && !formatDB.canRead()) {
            return null;
        }
        File blastall = new File(path + File.separator + BIN_DIR + File.separator + "blastall" + extension);
        if (!blastall.exists() && !blastall.canRead()) {
            return null;
        }

        return path;
    }

    /**
     * Looks first directly in the data folder, then in a folder data/databaseName, and throws if
     * neither holds the database. For example, a single-volume protein database "nr" gives
     * "data/nr.aa", and a nested one gives "data/nr/nr.aa". databaseName is used as given, without
     * niceNameToFileName.
     */
    public static String getPathRelativeToBlastDir(String databaseName, SequenceType type) {
        String path = LocalBlastDatabase.getInstance().getPath() + File.separator + DATA_DIR;
        String name = getName(new File(path), databaseName, type);
        if (name != null) {
            return DATA_DIR + File.separator + name;
        }
        name = getName(new File(path, databaseName), databaseName, type);
        if (name != null) {
            return DATA_DIR + File.separator + databaseName + File.separator + name;
        }

        throw new RuntimeException("Database does not exist");
    }

    private static String getName(File path, String databaseName, SequenceType type) {
        // Any type other than AMINO_ACID is looked up with the nucleotide suffixes.
        boolean isProtein = type == SequenceType.AMINO_ACID;
        String singleSuffix = DatabaseLoader.singleVolumeSuffix(isProtein);
        String multiSuffix = DatabaseLoader.multiVolumeSuffix(isProtein);
        File file = new File(path + File.separator + (databaseName + singleSuffix));
        if (file.exists()) {
            // A single-volume hit returns the name with ".nt" or ".aa"; a multi-volume hit returns
            // the bare name; null means neither file exists.
            return databaseName + getSuffix(type);
        }
        file = new File(path + File.separator + (databaseName + multiSuffix));
        if (file.exists()) {
            return databaseName;
        }
        return null;
    }
    

    /**
     * Unlike the other addDatabase overload, no listener is passed here.
     */
    public static void addDatabase(String databaseName, AnnotatedPluginDocument[] docs) throws IOException, DocumentOperationException {
        DatabaseAdder.addDatabase(databaseName, docs);
    }
}

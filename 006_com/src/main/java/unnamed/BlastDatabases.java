package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastDatabase;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;
import javax.swing.JTextField;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class BlastDatabases {

    private static SimpleListener changeListener = null;

    /**
     * Anything other than NUCLEOTIDE, amino acid included, gets ".aa".
     */
    static String getFileSuffix(SequenceType sequenceType) {
        return sequenceType == SequenceType.NUCLEOTIDE ? ".nt" : ".aa";
    }

    public static void setChangeListener(SimpleListener changeListener) {
        BlastDatabases.changeListener = changeListener;
    }

    public static SimpleListener getChangeListener() {
        return changeListener;
    }

    /**
     * Copies a local database fasta file into the databases directory and creates the blast database files for it.
     *
     * @param databaseName The name of the database to use.
     * @param fileName     The full path to the fasta file to create the database from.
     * @param type         The sequence type (nucleotide or protein) in the fasta file.
     */
    public static void createBlastDatabase(String databaseName, String fileName, SequenceType type, ProgressListener progress, boolean validate) {
        BlastDatabaseCreator.createDatabaseInBackground(databaseName, fileName, type, progress, changeListener, validate);
    }

    /**
     * Delete a database.
     *
     * @param database The database to delete
     * @return The number of files that were deleted.  ie. zero means that the database did not exist.
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored"})
    public static int deleteDatabase(BlastDatabase database) {
        jebl.evolution.sequences.SequenceType type = database.isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        // The file stem is the underscored name plus ".nt" or ".aa", matching the name
        // createDatabaseInBackground gives the copied FASTA file.
        String name = BlastDatabaseUtilities.toUnderscored(database.databaseName) + getFileSuffix(type);
        return deleteDatabaseFiles(name);
    }

    static int deleteDatabaseFiles(final String name) {
        int count = 0;
        // Database files live in the "data" folder under the local BLAST path; every file whose
        // name starts with the given name is deleted, so formatdb's index files go along with the
        // copied FASTA.
        File dataDirectory = new File((LocalBlastDatabase.getInstance().getPath() + File.separator + "data"));
        if (dataDirectory.isDirectory()) {
            // Matching is by prefix only, so a name that is a prefix of another database's file
            // name also deletes that database's files.
            for (File file : dataDirectory.listFiles()) {
                if (file.getName().startsWith(name)) {
                    file.delete();
                    count++;
                }
            }
        }
        // Listeners are told of the change even when nothing was deleted.
        changeListener.objectChanged();
        return count;
    }

    /**
     * @param name         The desired name of the database
     * @param sequenceType The type of sequences that will be stored in the database
     * @return The database name that was obtained from the user or null if they cancelled
     */
    public static String getAvailableDatabaseName(final String name, SequenceType sequenceType) {
        String databaseName = BlastDatabaseUtilities.toUnderscored(name);

        File file, file2, file3;
        final String path = LocalBlastDatabase.getInstance().getPath();

        boolean test1;

        // Loops until the user picks a free, non-empty name or cancels; each answer is underscored
        // again before it is checked.
        while (true) {
            file = new File((path + File.separator + "data" + File.separator + databaseName + getFileSuffix(SequenceType.NUCLEOTIDE)));
            file2 = new File((path + File.separator + "data" + File.separator + databaseName + getFileSuffix(SequenceType.AMINO_ACID)));
            file3 = new File((path + File.separator + "data" + File.separator + databaseName));

            // A multi-volume database sits in its own folder, so a name counts as taken if that
            // folder holds a ".nt" or ".aa" file of the same name.
            test1 = file3.exists() && file3.isDirectory() && (new File(file3, databaseName + getFileSuffix(SequenceType.NUCLEOTIDE)).exists() || new File(file3, databaseName + getFileSuffix(SequenceType.AMINO_ACID)).exists());

            String message;
            String title;
            // Both suffixes are checked whatever sequenceType is, so a name is never shared
            // between a nucleotide and a protein database.
            if (!file.exists() && !file2.exists() && !test1) {
                if (!"".equals(databaseName)) {
                    return databaseName;
                } else {
                    message = "Database name cannot be empty.";
                    title = "Empty Database Name";
                }
            } else {
                message = "A database with the name " + databaseName + " already exists.";
                title = "Database Already Exists";
            }
            String newName = showRenameDialog(databaseName, title, message);
            if (newName == null) return null;
            databaseName = BlastDatabaseUtilities.toUnderscored(newName);
        }
    }

    public static String showRenameDialog(String oldName, String dialogTitle, String label) {
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;

        JPanel panel = new JPanel(gridBag);
        final JTextField dbName = new JTextField(oldName, 15);
        GLabel databaseNameLabel = new GLabel("<html>" + label + "<br>Enter a new name:</html>", false);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(databaseNameLabel, c);
        panel.add(databaseNameLabel, c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(dbName, c);
        panel.add(dbName, c);
        if (Dialogs.showOkCancelDialog(panel, dialogTitle, null, Dialogs.DialogIcon.NO_ICON)) {
            return dbName.getText();
        } else {
            return null;
        }
    }

    /**
     * Retrieves the relative path to the database with the given name, of the given type.
     *
     * @param databaseName The name of the database to retrieve
     * @param sequenceType the type of sequences stored in the database
     * @return the path of the database relative to the local BLAST directory
     * @throws RuntimeException if the database does not exist
     */
    public static String getDatabasePath(String databaseName, SequenceType sequenceType) {
        // The single-file layout is tried first, then a folder named after the database, for the
        // multi-volume layout.
        String pathPrefix = LocalBlastDatabase.getInstance().getPath() + File.separator + "data";

        // first check if it is a non-multi-volume database
        String dbName = findDatabaseName(new File(pathPrefix), databaseName, sequenceType);
        if(dbName != null) {
            return "data" + File.separator + dbName;
        }

        // else it may be a multi-volume database, inside a directory
        File path = new File(pathPrefix, databaseName);
        dbName = findDatabaseName(path, databaseName, sequenceType);
        if(dbName != null) {
            return "data" + File.separator + databaseName + File.separator + dbName;
        }

        throw new RuntimeException("Database does not exist");
    }

    /**
     * Returns the name to pass to BLAST relative to the given folder, or null when neither index
     * file exists there.
     */
    private static String findDatabaseName(File possibleDBLocation, String originalName, SequenceType sequenceType) {
        boolean isAmino = sequenceType == SequenceType.AMINO_ACID;

        final String indexSuffix = LocalBlastDatabases.indexFileSuffix(isAmino);
        final String volumeSuffix = LocalBlastDatabases.volumeIndexSuffix(isAmino);

        String indexFile = originalName + indexSuffix;
        String volumeIndex = originalName + volumeSuffix;

        if(new File(possibleDBLocation + File.separator + indexFile).exists()) {
            // A single-volume database is named after its FASTA copy, so the suffix is kept.
            return originalName + getFileSuffix(sequenceType);
        }
        if(new File(possibleDBLocation + File.separator + volumeIndex).exists()) {
            // A multi-volume database is found through its volume index, which is named without
            // the ".nt"/".aa" suffix.
            return originalName;
        }
        return null;
    }

    public static void createDatabaseFromDocuments(String databaseName, AnnotatedPluginDocument[] documentsFromSelectedItems) throws IOException, DocumentOperationException {
        BlastDatabaseCreator.createDatabase(databaseName, documentsFromSelectedItems);
    }
}

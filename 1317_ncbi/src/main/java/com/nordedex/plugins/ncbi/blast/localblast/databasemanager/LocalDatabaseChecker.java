package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastHitHandler;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSettings;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTextField;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Utility class for dealing with Local Blast databases.
 *
 */
public class LocalDatabaseChecker {

    /** The directory to store BLAST databases in. */
    static final String DATA_DIR_NAME = "data";

    /** The directory to contain executables. */
    static final String BIN_DIR_NAME = "bin";

    public static final String DATABASE_FILE_EXTENSION = ".geneiousBlastDatabase";

    /**
     * The result starts with a dot, so callers can append it straight to a database name when
     * building a file path.
     */
    static String getFileSuffix(SequenceType sequenceType) {
        return "." + DatabaseAlphabet.forSequenceType(sequenceType).suffixForSingleVolume();
    }

    /**
     * This starts as null. It must be set before deleteDatabaseFiles runs, because that method
     * calls it without checking.
     */
    private static SimpleListener changeListener = null;

    public static void setChangeListener(SimpleListener changeListener) {
        LocalDatabaseChecker.changeListener = changeListener;
    }

    public static SimpleListener getChangeListener() {
        return changeListener;
    }


    /**
     * Creates a Local BLAST database from a FASTA file.
     */
    public static void createDatabase(final String inputFasta, final String outputDatabaseName, SequenceType sequenceType, ProgressListener progress, boolean addToList)
            throws DatabaseServiceException
    {
            DatabaseOperations.createDatabase(inputFasta, outputDatabaseName, sequenceType, progress, changeListener, addToList);
    }


    /**
     * Remove the files for the associated database
     * @param database
     * @returns the number of files actually deleted (can be zero)
     * @throws DocumentOperationException if there are currently running Local BLAST operations
     */
    public static int removeDatabase(BlastDatabase database) throws DocumentOperationException {
        // A database that is not nucleotide is treated as amino acid. The resulting suffix must
        // match the one used when the files were created, or nothing will match the prefix.
        SequenceType sequenceType = database.isNucleotide ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        String databaseName = BlastDatabaseTypes.toFileName(database.name) + getFileSuffix(sequenceType);
        return deleteDatabaseFiles(databaseName);
    }

    /**
     * handles removal of a Local BLAST database.
     */
    static int deleteDatabaseFiles(String databaseName) throws DocumentOperationException {
        // The running-operations check comes before any file is touched, so a refused removal
        // leaves every file in place.
        File dataDir = new File(LocalBlastSettings.getInstance().getBaseDirectory() + File.separator + DATA_DIR_NAME);
        if (LocalBlastHitHandler.runningOperations.get() > 0) {
            throw new DocumentOperationException(
                       "<html><b>Cannot remove database \"" + databaseName + "\"</b> - there are running Local BLAST operations.<br/><br/>" +
                       "Please wait for them to finish or cancel them before proceeding.</html>"
            );
        }
        // find all files and delete them
        int count = 0;
        if (dataDir.isDirectory()) {
            File[]  files = dataDir.listFiles();
            if(files != null) {
                for (File file : files) {
                    // This is a prefix match on top-level entries only. All files sharing the
                    // name-plus-suffix prefix go, including the .geneiousBlastDatabase marker.
                    if (file.getName().startsWith(databaseName)) {
                        file.delete();
                        count++;
                    }
                }
            }
        }
        // Listeners are notified even when no file matched and the count is zero.
        changeListener.objectChanged();
        return count;
    }

    /**
     * Prompts the user to enter a unique database name.
     * @param defaultName The name to initially suggest to the user
     * @return The name the user entered, or {@code null} if the user canceled.
     */
    public static String chooseDatabaseName(String defaultName) {
        // The suggested name is converted with toFileName before any check, just as each
        // re-entered name is.
        String dbName = BlastDatabaseTypes.toFileName(defaultName);

        String baseDirectory = LocalBlastSettings.getInstance().getBaseDirectory();
        // The loop only exits with a name that passes every check, or with null when the user
        // cancels.
        while (true) {
            File checkDb_nucDatabase = new File(baseDirectory + File.separator + DATA_DIR_NAME + File.separator + dbName + getFileSuffix(SequenceType.NUCLEOTIDE));
            File checkDb_protDatabase = new File(baseDirectory + File.separator + DATA_DIR_NAME + File.separator + dbName + getFileSuffix(SequenceType.AMINO_ACID));
            File checkDb_directory = new File(baseDirectory + File.separator + DATA_DIR_NAME + File.separator + dbName);
            String invalidReason = FileUtilities.isFileNameAllowed(dbName);

            String customMessage;
            String title;

            // A name is taken if a subdirectory with that name holds a single file named after it
            // with either suffix. This is the subdirectory layout that findDatabasePath searches
            // second.
            boolean alreadyAdded = checkDb_directory.exists() && checkDb_directory.isDirectory() && (
                    new File(checkDb_directory, dbName + getFileSuffix(SequenceType.NUCLEOTIDE)).exists() || 
                    new File(checkDb_directory, dbName + getFileSuffix(SequenceType.AMINO_ACID)).exists()
            );

            if(!alreadyAdded) {
                // Both suffixes are tested, so a name used by a nucleotide database cannot be
                // reused for a protein one, and the reverse.
                if(!(checkDb_nucDatabase.exists() || checkDb_protDatabase.exists())) {
                    /* this is a name that is not already taken */
                    if("".equals(dbName)) {
                        customMessage = "Database name cannot be empty.";
                        title = "Empty Database Name";
                    } else if(dbName.contains("\"")) {
                        customMessage = "Database name cannot contain \" characters.";
                        title = "Invalid Database Name";
                    } else if(invalidReason == null) {
                        return dbName;
                    } else {
                        customMessage = invalidReason;
                        title = "Invalid Database Name";
                    }
                } else {
                    customMessage = "A database with the name " + dbName + " already exists.";
                    title = "Database Already Exists";
                }
            } else {
                customMessage = "A database with the name " + dbName + " already exists.";
                title = "Database Already Exists";
            }
            //give the invalid names check one more time against the user changed names
            String lastNewName = dbName;
            String newName = promptForName(lastNewName, title, customMessage);
            if(newName == null) {
                return null;
            }
            // The re-entered name is converted again and goes back through every check on the next
            // pass.
            dbName = BlastDatabaseTypes.toFileName(newName);
        }
    }

    /**
     * @param initialValue A value to initialise text field with
     * @param customMessage A message to place above the text field.  May be html but not newlines.
     * Otherwise text field will not be large enough for all the message to be displayed on one line.
     * @return the new name entered by the user, or null if they cancelled.
     */
    public static String promptForName(String initialValue, String title, String customMessage) {
        JTextField txtDbName = new JTextField(initialValue, 15);
        // The message goes inside the html tags unescaped, so any markup in it, including a
        // database name, is rendered.
        if(Dialogs.showInputDialog("<html>" + customMessage +"<br><br>Enter a new name:</html>", title, null, new JComponent[]{txtDbName})) {
            return txtDbName.getText();
        } else {
            return null;
        }
    }

    public static String getDataDirectory() {
        String baseDirectory = LocalBlastSettings.getInstance().getBaseDirectory();
        return baseDirectory + File.separator + LocalDatabaseChecker.DATA_DIR_NAME;
    }

    /**
     * @param databaseFileNameWithoutExtension Database name, without any extension (e.g. blast_nr)
     * @return Path to the database file, relative to the Local BLAST directory.
     * So if your database is in /mylocalblastdir/data/blast_nr, and your local BLAST
     * directory is /mylocalblastdir, you would get "data/blast_nr"
     */
    public static String findDatabasePath(String databaseFileNameWithoutExtension, SequenceType sequenceType) {
        // The flat layout, with files directly in the data directory, is tried before a
        // subdirectory named after the database. Example results are "data/blast_nr" plus a
        // suffix, or "data/blast_nr/blast_nr".
        String dataDirectory = getDataDirectory();
        String singleNameNoExtension = resolveVolumeName(new File(dataDirectory), databaseFileNameWithoutExtension, sequenceType);
        if(singleNameNoExtension != null) {
            return DATA_DIR_NAME + File.separator + singleNameNoExtension;
        }

        String nameWithoutExtension = resolveVolumeName(new File(dataDirectory, databaseFileNameWithoutExtension), databaseFileNameWithoutExtension, sequenceType);
        if(nameWithoutExtension != null) {
            return DATA_DIR_NAME + File.separator + databaseFileNameWithoutExtension + File.separator + nameWithoutExtension;        
        }

        // The exception carries the data directory listing, or null if that directory could not be
        // listed.
        String[] directContents = new File(dataDirectory).list();
        List<String> fileNames = directContents == null ? null : Arrays.asList(directContents);
        throw new DatabaseMissingException(databaseFileNameWithoutExtension, sequenceType, fileNames);
    }


    /**
     * Nothing in this class removes entries. A cached result, true or false, is returned until the
     * class is reloaded, even if files appear or vanish.
     */
    private static final Map<String, Boolean> existenceCache = new HashMap<String, Boolean>();

    /**
     * Checks whether there is a file for the given BLAST database.  Does not check for the existence of other database associated files.  UI should generally only rely on this check to know if it should allow an operation using the database
     * @param databaseFileNameWithoutExtension The database name, without any extension (e.g. blast_nr)
     * @param sequenceType The sequence type of the database to look for
     * @return true if the database has been created in an initialized form (i.e. a ".geneiousBlastDatabase" file exists for the given database). False otherwise.
     */
    public static boolean databaseFileExists(String databaseFileNameWithoutExtension, SequenceType sequenceType) {
        // The sequence type is part of the key, so the same name is cached separately for
        // nucleotide and amino acid.
        String cacheKey = sequenceType.toString() + "." + databaseFileNameWithoutExtension;

        Boolean cacheValue = existenceCache.get(cacheKey);
        if(cacheValue == null) {
            // isFile means a directory at this path does not count as an existing database.
            cacheValue = new File(getDatabaseFilePath(databaseFileNameWithoutExtension, sequenceType)).isFile();
            existenceCache.put(cacheKey, cacheValue);
        }
        return cacheValue;
    }

    public static String getDatabaseBasePath(String databaseFileNameWithoutExtension, SequenceType sequenceType) {
        // The name is converted with toFileName here, so callers pass display names. The path is
        // the data directory, then the file name, then the suffix.
        return getDataDirectory() + File.separator + BlastDatabaseTypes.toFileName(databaseFileNameWithoutExtension) + LocalDatabaseChecker.getFileSuffix(sequenceType);
    }

    /**
     * @param databaseFileNameWithoutExtension Database name, without any extension (e.g. blast_nr)
     * @return The full path to the geneious specific file for this local blast database
     */
    public static String getDatabaseFilePath(String databaseFileNameWithoutExtension, SequenceType sequenceType) {
        return getDatabaseBasePath(databaseFileNameWithoutExtension, sequenceType) + DATABASE_FILE_EXTENSION;
    }

    /**
     * This defaults to false. Being static, it affects every later lookup in the process once set.
     */
    private static boolean assumeSingleVolume;
    /**
     * A method for testing, so we can simulate running with a single index volume (for formatdb databases) without actually running formatdb
     *
     * @param assumeSingleVolume Whether to assume only one volume (if the indexes actually exist) for formatdb databases
     */
    public static void setAssumeSingleVolume(boolean assumeSingleVolume) {
        LocalDatabaseChecker.assumeSingleVolume = assumeSingleVolume;
    }

    private static String resolveVolumeName(File baseDirectory, String baseName, SequenceType sequenceType) {
        DatabaseAlphabet dbAlphabet = DatabaseAlphabet.forSequenceType(sequenceType);
        String singleName = dbAlphabet.singleVolumeDatabaseName(baseName);
        String multinName = dbAlphabet.multiVolumeDatabaseName(baseName);

        // The single-volume check wins. A single-volume name gets the suffix appended, while a
        // multi-volume name is returned bare. assumeSingleVolume forces the first branch even when
        // no file exists.
        if(new File(baseDirectory + File.separator + singleName).exists() || assumeSingleVolume) {
            return baseName + LocalDatabaseChecker.getFileSuffix(sequenceType);
        }  else if (new File(baseDirectory + File.separator + multinName).exists()) {
            return baseName;
        } else {
            return null;
        }
    }

    /**
     * Creates a database from documents (sequences or alignments)
     * @param sequences - the docs to use
     * @param dbName - the name to give the database
     * @param progress - a progress indicate to update
     * @throws DocumentOperationException if the database could not be created.
     */
    public static void createDatabaseFromDocuments(String dbName, AnnotatedPluginDocument[] sequences, ProgressListener progress) throws DocumentOperationException {
        DatabaseOperations.createDatabaseFromDocuments(dbName, sequences, progress);
    }
}

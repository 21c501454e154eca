/*
 * Static helpers for a local BLAST install. They build paths under the install directory's data
 * and bin folders, create databases through BlastDatabaseCreator, find, list and delete a
 * database's files, and ask the user for a free, valid name. A database's files may sit directly
 * in data or in a data subfolder named after it. Shared static state covers the change listener
 * (passed to creation, notified after deletion), a cache of marker-file checks, and the
 * allowMissingFiles flag read by findExistingFileName.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.BlastInstallSettings;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastRetrievalService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTextField;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

public class LocalDatabaseManager {

    static final String DATA_DIR_NAME = "data";
    static final String BIN_DIR_NAME = "bin";
    
    public static final String DATABASE_FILE_SUFFIX = ".geneiousBlastDatabase";

    /**
     * The result is a dot plus the alphabet's single-volume suffix, and is appended straight after
     * the internal database name.
     */
    static String getFileSuffix(SequenceType sequenceType) {
        return "."+DatabaseAlphabet.forSequenceType(sequenceType).suffixForSingleVolumeCreatedFromGeneious();
    }

    /**
     * Null until setChangeListener is called; deleteDatabaseFiles calls it without a null check,
     * so it must be set before any deletion.
     */
    private static SimpleListener changeListener = null;

    public static void setChangeListener(SimpleListener listener) {
        changeListener = listener;
    }

    public static SimpleListener getChangeListener() {
        return changeListener;
    }

    /**
     * The listener passed on is whatever is set at call time.
     */
    public static void createDatabase(String fastaFileName, String databaseName, SequenceType seqType, ProgressListener progress, boolean isProtein)
            throws DatabaseServiceException
    {
        BlastDatabaseCreator.createBlastDatabase(fastaFileName, databaseName, seqType, progress, changeListener, isProtein);
    }

    /**
     * The display name is turned into the internal underscore form first; the return value counts
     * deleted files and folders.
     */
    public static int deleteDatabase(BlastDatabase blastDatabase) throws DocumentOperationException {
        String databaseName = DatabaseTypeResolver.toInternalName(blastDatabase.databaseName);
        return deleteDatabaseFiles(databaseName);
    }

    /**
     * Delete all files related to the database specified.
     *
     * @param dbName the short name of the database to delete (e.g. nt or nr)
     * @return The number of files succesfully deleted
     * @throws DocumentOperationException if Local BLAST operations are running or the data folder can't be listed
     */
    static int deleteDatabaseFiles(String dbName) throws DocumentOperationException {
        // Deletion is refused while any retrieval is counted as active, so files are not removed
        // under a running search.
        if(LocalBlastRetrievalService.activeRetrievals.get() > 0){
            throw new DocumentOperationException("<html><b>Cannot remove database \"" + dbName + "\"</b> - there are running Local BLAST operations.<br/><br/>Please wait for them to finish or cancel them before proceeding.</html>");
        }
        // With the ambiguity check on, a name used by both a protein and a nucleotide database
        // gives an empty list. Nothing is deleted after the warning and 0 is returned.
        List<File> databaseFiles = listDatabaseFiles(dbName, true);
        int deletedCounter = 0;
        // findMatchingFiles puts a database subfolder after its files, so the files are removed
        // first; File.delete fails on a folder that still holds anything, including non-matching
        // files.
        for(File database : databaseFiles) {
            if(database.delete()) {
                deletedCounter++;
            }
        }
        // A partial failure is only logged; the caller sees it as a count smaller than expected.
        if(databaseFiles.size() != deletedCounter) {
            BlastLogger.error("Could not delete all files/folders! Tried to delete: " + StringUtilities.join(", ", databaseFiles));
        }
        // Listeners are told of a change even when nothing was deleted.
        changeListener.objectChanged();
        return deletedCounter;
    }

    /**
     * Get all files belonging to the given database name.
     *
     * @param dbName the database name
     * @param checkTypeAmbiguity whether to warn about and ignore a protein and a nucleotide database sharing the name
     * @return the matching files and folders, or an empty list if there are none or the name is ambiguous
     * @throws DocumentOperationException If there are some other problem plucking files out of the database folder
     */
    public static List<File> listDatabaseFiles(String dbName, boolean checkTypeAmbiguity) throws DocumentOperationException {
        // A missing data folder means no files rather than an error; listFiles returning null, an
        // I/O failure, is reported as an exception.
        File dataDir = new File(getDataDirectory());
        if(!dataDir.isDirectory()) {
            return Collections.emptyList();
        }
        File[] files = dataDir.listFiles();
        if(files == null) {
            throw new DocumentOperationException("Failed to list contents of " + dataDir.getAbsolutePath());
        }

        // These are exact file names compared by equality, not patterns.
        List<String> protSuffixes = DatabaseAlphabet.AminoAcid.allPossibleFileNames(dbName);
        List<String> nuclSuffixes = DatabaseAlphabet.Nucleotide.allPossibleFileNames(dbName);

        List<File> protFiles = findMatchingFiles(dbName, files, protSuffixes);
        List<File> nuclFiles = findMatchingFiles(dbName, files, nuclSuffixes);

        // Both lists must be non-empty for the warning; it is shown on every call that hits the
        // conflict.
        if(checkTypeAmbiguity && protFiles.size() != 0 && nuclFiles.size() != 0) {
            Dialogs.showMessageDialog("There is a protein DB and a nucleotide DB with the same name '" + dbName + "' in your BLAST data folder.\n" +
                    "They will be ignored. Please manually delete or rename one of them to avoid this conflict.", "Databases with same name",
                    null, Dialogs.DialogIcon.WARNING);
            return Collections.emptyList();

        }
        // Protein matches come before nucleotide ones, each with its own subfolder last. With the
        // check off, a subfolder holding both kinds appears twice.
        List<File> databaseFiles = new ArrayList<File>();
        databaseFiles.addAll(protFiles);
        databaseFiles.addAll(nuclFiles);
        return databaseFiles;
    }

    /**
     * Top-level entries are matched by name. A directory named exactly dbName is searched one
     * level deep, and the folder itself is added only if it held a match. Such folders go after
     * all files so deletion can empty them first.
     */
    private static List<File> findMatchingFiles(String dbName, File[] providedFiles, List<String> suffixList) throws DocumentOperationException {
        List<File> matchFiles = new ArrayList<File>();
        List<File> subDirs = new ArrayList<File>();
        boolean hasFiles = false;
        for(File f: providedFiles) {
            if(f.isDirectory() && f.getName().equals(dbName)) {
                File[] subDirFiles = f.listFiles();
                if(subDirFiles == null) {
                    throw new DocumentOperationException("Failed to list contents of " + f.getAbsolutePath());
                }
                for(File blastFile: subDirFiles) {
                    if(suffixList.contains(blastFile.getName())) {
                        matchFiles.add(blastFile);
                        hasFiles = true;
                    }
                }
                if(hasFiles) {
                    subDirs.add(f);                
                }
                hasFiles = false;
            } else {
                if(suffixList.contains(f.getName())) {
                    matchFiles.add(f);
                }
            }
        }
        matchFiles.addAll(subDirs);
        return matchFiles;
    }

    /**
     * Loops until the internal form of the name is free and valid, asking the user each time a
     * check fails. It returns the accepted internal name, or null if the prompt is cancelled. A
     * name is taken if either suffixed file exists in data or inside a data subfolder of that
     * name.
     */
    public static String chooseDatabaseName(String actualName) {
        String dbName = DatabaseTypeResolver.toInternalName(actualName);
        File databaseBaseDirectory = new File(BlastInstallSettings.getInstance().getInstallDirectory() + File.separator + "data");
        while (true) {
            File nuclDB = new File(databaseBaseDirectory + File.separator + dbName + getFileSuffix(SequenceType.NUCLEOTIDE));
            File protDB = new File(databaseBaseDirectory + File.separator + dbName + getFileSuffix(SequenceType.AMINO_ACID));
            File newDbFolder = new File(databaseBaseDirectory+ File.separator + dbName);
            String illegalCharactersError = FileUtilities.isFileNameAllowed(dbName);

            // The non-short-circuit | evaluates both exists calls; the result is the same as with
            // ||.
            boolean newDbFolderContainsDB = newDbFolder.exists() && newDbFolder.isDirectory()
                    && (new File(newDbFolder, dbName + LocalDatabaseManager.getFileSuffix(
                            SequenceType.NUCLEOTIDE)).exists() | new File(newDbFolder,
                            dbName + LocalDatabaseManager.getFileSuffix(SequenceType.AMINO_ACID)).exists());
            String title;
            String message;
            // Checks run in order, so an existing database is reported before empty, quote or
            // disallowed-character problems.
            if(nuclDB.exists() || protDB.exists() || newDbFolderContainsDB) {
                title = "Database Already Exists";            
                message = "A database with the name " + dbName + " already exists.";
            } else if("".equals(dbName)) {
                title = "Empty Database Name";
                message = "Database name cannot be empty.";
            } else if(dbName.contains("\"")) {
                title = "Invalid Database Name";
                message = "Database name cannot contain \" characters.";
            } else if(illegalCharactersError != null) {
                title = "Invalid Database Name";
                message = illegalCharactersError;
            }  else { // Accept value
                break;
            }

            String newDbName = promptForName(dbName, title, message);
            if(newDbName == null) {
                return null;
            }
            // The typed name is converted and then checked again on the next pass, so spaces typed
            // by the user become underscores.
            dbName = DatabaseTypeResolver.toInternalName(newDbName);
        }
        return dbName;
    }

    /**
     * Returns the field's text on OK, possibly empty, and null on cancel; an empty name is
     * rejected by chooseDatabaseName's loop.
     */
    public static String promptForName(String dbName, String title, String message) {
        JTextField nameField = new JTextField(dbName, 15);
        if(Dialogs.showInputDialog("<html>" + message + "<br><br>Enter a new name:</html>", title, null, new JComponent[]{nameField})) {
            return nameField.getText();
        } else {
            return null;
        }
    }

    public static String getDataDirectory() {
        return BlastInstallSettings.getInstance().getInstallDirectory() + File.separator + DATA_DIR_NAME;
    }
    
    public static String getBinDirectory() {
        return BlastInstallSettings.getInstance().getInstallDirectory() + File.separator + BIN_DIR_NAME;
    }

    /**
     * Looks in data, then in data/<name>, and returns a path relative to the install directory.
     * The name is used as given, not converted. When both fail, the exception carries the data
     * folder listing, or null if it cannot be listed.
     */
    public static String getDatabaseRelativePath(String databaseName, SequenceType sequenceType) {
        String dataLocation = getDataDirectory();
        File dataDir = new File(dataLocation);
        String existingFileName = findExistingFileName(dataDir, databaseName, sequenceType);
        if(existingFileName != null) {
            return DATA_DIR_NAME + File.separator + existingFileName;
        }
        File subDirectory = new File(dataDir, databaseName);
        existingFileName = findExistingFileName(subDirectory, databaseName, sequenceType);
        if(existingFileName != null) {
            return DATA_DIR_NAME + File.separator + databaseName + File.separator + existingFileName;
        }
        List<String> dataDirContents = null;
        String[] fileList = new File(dataLocation).list();
        if(fileList != null) {
            dataDirContents = Arrays.asList(fileList);
        }
        throw new DatabaseMissingException(databaseName, sequenceType,dataDirContents);
    }

    /**
     * Keyed by sequence type and name; nothing here removes entries, so a result stays for the
     * life of the class.
     */
    private static final Map<String, Boolean> existenceCache = new HashMap<String, Boolean>();

    public static boolean hasDatabaseFile(String databaseName, SequenceType sequenceType) {
        String cacheKey = sequenceType.toString()+"."+databaseName;
        Boolean result = existenceCache.get(cacheKey);
        if(result == null) {
            // Only the marker file's presence counts, not the BLAST volume files.
            result = new File(getDatabaseMarkerPath(databaseName, sequenceType)).isFile();
            existenceCache.put(cacheKey, result);
        }
        return result;
    }

    /**
     * @param dbName the name of the database files in the data/ directory
     * @param dbType the type of sequence the database contains
     * @return absolute path for the files associated with the database base path
     */
    public static String getDatabaseBasePath(String dbName, SequenceType dbType) {
        // Example: "my db" as nucleotide gives <install>/data/my_db followed by the nucleotide
        // suffix.
        return getDataDirectory() + File.separator + DatabaseTypeResolver.toInternalName(dbName) + getFileSuffix(dbType);
    }

    public static String getDatabaseMarkerPath(String dbName, SequenceType dbType) {
        // The marker path is the base path plus ".geneiousBlastDatabase".
        return getDatabaseBasePath(dbName, dbType) + DATABASE_FILE_SUFFIX;
    }

    /**
     * A missing database gives null here instead of DatabaseMissingException.
     */
    public static String getAbsoluteDatabasePath(String databaseName, SequenceType sequenceType) {
        try {
            return BlastInstallSettings.getInstance().getInstallDirectory() + File.separator + getDatabaseRelativePath(databaseName, sequenceType);
        } catch (DatabaseMissingException e) {
            return null;
        }
    }

    /**
     * Static, so one setting affects every lookup in the process.
     */
    private static boolean allowMissingFiles;

    /**
     * Used in cases when some files contained in database have been lost for some reason,
     * all known files still have to be used
     * @param allowed whether partial databases are accepted
     */
    public static void setAllowMissingFiles(boolean allowed) {
        allowMissingFiles = allowed;
    }

    /**
     * Returns the first candidate that exists, or simply the first one when allowMissingFiles is
     * set, and null only if no candidate qualifies. A candidate not ending in the alphabet suffix
     * maps to the bare database name, which serves as the base name.
     */
    private static String findExistingFileName(File parent, String database, SequenceType sequenceType) {
        String[] fileVariations = DatabaseAlphabet.forSequenceType(sequenceType).fileNamesOfWhichOneHasToExist(database);
        for (String s : fileVariations) {
            if(new File(parent + File.separator + s).exists() || allowMissingFiles) {
                if(!s.endsWith(getFileSuffix(sequenceType))) {
                    return database;
                }
                return s;
            }
        }
        return null;
    }

    /**
     * All arguments go to BlastDatabaseCreator unchanged.
     */
    public static void processDocuments(String seqType, AnnotatedPluginDocument[] databaseDocs,
                                 ProgressListener progress, Boolean saveFormatDbErrors) throws DocumentOperationException {
        BlastDatabaseCreator.createDatabase(seqType, databaseDocs, progress, saveFormatDbErrors);
    }
}

/*
 * Manages local BLAST databases kept in a data folder under the local BLAST install directory: it
 * builds their paths, finds the files that make up a database, deletes them and picks a free,
 * valid name. Creating and registering databases is passed on to DatabaseCreator, which receives
 * the shared static change listener. Deleting lists the files matching a base name for each
 * alphabet, refuses while Local BLAST operations are running, and then notifies that listener, so
 * setChangeListener must be called first. Existence checks are cached in a static map keyed by
 * sequence type and id, and nothing in this class removes entries from it.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastInstall;
import com.nordedex.plugins.ncbi.blast.localblast.BlastOperationTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JTextField;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Library for creating/updating BLAST databases from sets of sequence documents
 * and finding the location of local paths for the databases the library creates.
 * <p/>
 * These databases will be saved in a single folder
 */
@SuppressWarnings("WeakerAccess")
public class BlastDatabaseManager {

    static final String DATA_FOLDER = "data";
    static final String BIN_FOLDER = "bin";

    public static final String DATABASE_MARKER_SUFFIX = ".geneiousBlastDatabase";

    /**
     * Adds a leading dot to the single-volume suffix of the alphabet for the sequence type; the
     * file and marker paths below are built from it.
     */
    static String getFileExtension(SequenceType sequenceType) {
        return "." + DatabaseAlphabet.forSequenceType(sequenceType).suffixForSingleVolumeCreatedFromGeneious();
    }

    /**
     * Stays null until setChangeListener is called; createDatabase passes it on as given, and
     * deleteDatabaseFiles calls objectChanged on it directly.
     */
    private static SimpleListener changeListener = null;

    public static void setChangeListener(SimpleListener changeListener) {
        BlastDatabaseManager.changeListener = changeListener;
    }

    public static SimpleListener getChangeListener() {
        return changeListener;
    }

    public static void createDatabase(
            String databaseBaseName,
            String databaseDescription,
            SequenceType sequenceType,
            ProgressListener progressListener,
            boolean operationWarning
    ) throws DatabaseServiceException {
        DatabaseCreator.createDatabase(databaseBaseName, databaseDescription, sequenceType, progressListener, changeListener, operationWarning);
    }

    /**
     * Only the top-level names are examined: a name ending in ".nt" is registered as nucleotide
     * and one ending in ".aa" as amino acid, and any other name is skipped. The assert runs only
     * when assertions are enabled.
     */
    public static void registerDatabasesIn(File dataFolder) {
        assert FileUtilities.exists(dataFolder) && dataFolder.isDirectory();
        Arrays.stream(dataFolder.listFiles())
                .map(File::getName)
                .forEach(db -> {
                    if(db.endsWith(".nt")) {
                        try {
                            DatabaseCreator.registerDatabase(db, SequenceType.NUCLEOTIDE);
                        } catch (DocumentOperationException e) {
                            // Wrapping the checked exception lets it escape the lambda, but it
                            // also stops registration of the remaining files in the folder.
                            throw new RuntimeException(e);
                        }
                    }

                    if(db.endsWith(".aa")) {
                        try {
                            DatabaseCreator.registerDatabase(db, SequenceType.AMINO_ACID);
                        } catch (DocumentOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
    }

    /**
     * Delete the files of the given database.
     */
    public static int deleteDatabase(BlastDatabase databaseToDelete) throws DocumentOperationException {
        // The name is normalized first, so it matches the names used on disk, and the
        // running-operations check is kept.
        return deleteDatabaseFiles(DatabaseNames.normalizeName(databaseToDelete.databaseName), false);
    }

    /**
     * Returns how many files and folders were actually removed, which can be fewer than were
     * listed.
     */
    static int deleteDatabaseFiles(String databaseBaseName, boolean skipCheckForRunningBlasts) throws DocumentOperationException {
        // The shared counter of running Local BLAST operations is read; any value above zero
        // blocks deletion unless the caller opts out.
        if(!skipCheckForRunningBlasts && BlastOperationTracker.runningOperations.get() > 0) {
            throw new DocumentOperationException("<html><b>Cannot remove database \"" + databaseBaseName + "\"</b> - there are running Local BLAST operations." +
                    "<br/><br/>Please wait for them to finish or cancel them before proceeding.</html>");
        }
        // Passing true means a name used by both a protein and a nucleotide database yields an
        // empty list, so nothing is deleted in that case and the count is 0.
        List<File> matchingFiles = listDatabaseFiles(databaseBaseName, true);
        int count = 0;
        // The list holds the amino-acid matches followed by the nucleotide matches, and within
        // each set any matched folders come last, so a folder is tried only after its own matching
        // files.
        for (File data : matchingFiles) {
            if(data.delete()) count++;
        }
        if(matchingFiles.size() != count) {
            Logs.warning("Could not delete all files/folders! Tried to delete: " + StringUtilities.join(", ", matchingFiles));
        }

        // The listener is notified even when nothing was deleted.
        changeListener.objectChanged();
        return count;

    }


    public static List<File> listDatabaseFiles(String databaseBaseName, boolean showMessageOnConflict) throws DocumentOperationException {
        // If there is no data folder yet, no database can exist, so an empty list is returned.
        File dataFolder = new File(getDataDirectory());
        if(!dataFolder.isDirectory()) {
            return Collections.emptyList();
        }

        File[] files = dataFolder.listFiles();
        if(files == null) {
            throw new DocumentOperationException("Failed to list contents of " + dataFolder.getAbsolutePath());
        }
        Set<File> alphaMatchingFiles = findMatchingFiles(databaseBaseName, files, DatabaseAlphabet.AminoAcid);
        Set<File> nucleoMatchingFiles = findMatchingFiles(databaseBaseName, files, DatabaseAlphabet.Nucleotide);

        // The conflict check applies only when the caller asks for it; otherwise the matches for
        // both alphabets are returned together.
        if(showMessageOnConflict && alphaMatchingFiles.size() != 0 && nucleoMatchingFiles.size() != 0 ) {
            Dialogs.showMessageDialog("There is a protein DB and a nucleotide DB with the same name '"+databaseBaseName+"' in your BLAST data folder.\n" +
                    "They will be ignored. Please manually delete or rename one of them to avoid this conflict.", "Databases with same name", null, Dialogs.DialogIcon.WARNING);
            return Collections.emptyList();
        }

        List<File> matchingFiles = new ArrayList<>();
        matchingFiles.addAll(alphaMatchingFiles);
        matchingFiles.addAll(nucleoMatchingFiles);
        return matchingFiles;
    }

    /**
     * Matching happens at two levels: a top-level file whose name is one of the alphabet's
     * possible file names, or such a file inside a folder named exactly like the database. A
     * folder is kept only when at least one of its files matched.
     */
    private static Set<File> findMatchingFiles(String databaseBaseName, File[] files, DatabaseAlphabet depndingOnAlphabet) throws DocumentOperationException {
        Set<File> matchingFiles = new LinkedHashSet<>();
        List<File> matchingFolders = new ArrayList<>();
        boolean foundMatch = false;
        Set<String> allPossibleFilenames = depndingOnAlphabet.allPossibleFileNames(databaseBaseName);
        for (File file : files) {
            if(file.isDirectory() && file.getName().equals(databaseBaseName)) {
                File[] subFiles = file.listFiles();
                if(subFiles == null) {
                    throw new DocumentOperationException("Failed to list contents of " + file.getAbsolutePath());
                }
                for (File subFile : subFiles) {
                    String subName = subFile.getName();
                    if(allPossibleFilenames.contains(subName)) {
                        matchingFiles.add(subFile);
                        foundMatch = true;
                    }
                }
                if(foundMatch) {
                    matchingFolders.add(file);
                }
                // The flag is reset so that a match in one folder does not cause a later folder to
                // be kept.
                foundMatch = false;
            }
            if(allPossibleFilenames.contains(file.getName())) {
                matchingFiles.add(file);
            }
        }
        // Without this guard, any file that merely starts with the base name and a dot would be
        // collected even when no known database file exists.
        if(!matchingFiles.isEmpty()) {
            // Only once at least one file was matched, also add every file named after the database
            // whose extension fits the alphabet.
            matchingFiles.addAll(Arrays.stream(files).filter(databaseFileFilter(databaseBaseName, depndingOnAlphabet)).collect(Collectors.toSet()));
        }
        // Folders are added after their contents, which is the order deleteDatabaseFiles relies on
        // when it deletes in sequence.
        matchingFiles.addAll(matchingFolders);
        return matchingFiles;
    }

    /**
     * The letter right after "base." decides the alphabet. For base "mydb", "mydb.nsq" passes for
     * Nucleotide, while "mydb.psq" and "mydb.aa" pass for AminoAcid. "mydb." fails the length
     * check, and "mydbx.n" fails because its next character is not a dot.
     */
    private static Predicate<File> databaseFileFilter(String databaseBaseName, DatabaseAlphabet type) {
        return file -> {
            String name = file.getName();
            if (!name.startsWith(databaseBaseName)) return false;
            if (name.length() <= databaseBaseName.length() + 1) return false;
            if (name.charAt(databaseBaseName.length()) != '.') return false;
            char c = name.charAt(databaseBaseName.length() + 1);
            if (type == DatabaseAlphabet.Nucleotide) return c == 'n';
            else return c == 'p' || c == 'a';
        };
    }

    /**
     * This keeps prompting until the name is free and valid, and returns null if the user cancels.
     * Checks run in this order: an existing database, an empty name, a double quote, and then the
     * FileUtilities name rule.
     */
    public static String getUniqueDatabaseName(String databaseBaseName) {
        databaseBaseName = DatabaseNames.normalizeName(databaseBaseName);
        String root = LocalBlastInstall.getInstance().getInstallDirectory();
        while (true) {
            File newDBFile = new File(root + File.separator + DATA_FOLDER + File.separator + databaseBaseName + getFileExtension(SequenceType.NUCLEOTIDE));
            File newDBFile2 = new File(root + File.separator + DATA_FOLDER + File.separator + databaseBaseName + getFileExtension(SequenceType.AMINO_ACID));
            File dataDir = new File(root + File.separator + DATA_FOLDER + File.separator + databaseBaseName);
            String errorMessage = FileUtilities.isFileNameAllowed(databaseBaseName);
            // A folder with the same name counts as taken only if it holds a file named base plus
            // either extension.
            boolean dataDirExists =  FileUtilities.exists(dataDir) && dataDir.isDirectory() && (FileUtilities.exists(
                    new File(dataDir, databaseBaseName + getFileExtension(SequenceType.NUCLEOTIDE)))
                    || FileUtilities.exists(new File(dataDir, databaseBaseName + getFileExtension(SequenceType.AMINO_ACID))));

            String title;
            if(FileUtilities.exists(newDBFile) || FileUtilities.exists(newDBFile2) || dataDirExists) {
                title = "Database Already Exists";
                errorMessage = "A database with the name " + databaseBaseName + " already exists.";
            } else if("".equals(databaseBaseName)) {
                title = "Empty Database Name";
                errorMessage = "Database name cannot be empty.";
            } else if(databaseBaseName.contains("\"")) {
                title = "Invalid Database Name";
                errorMessage = "Database name cannot contain \" characters.";
            } else {
                // Reached only when the earlier checks pass, so a null message from FileUtilities
                // means the name is accepted.
                if(errorMessage == null) {
                    return databaseBaseName;
                }
                title = "Invalid Database Name";
            }
            String newName = promptForName(databaseBaseName, title, errorMessage);
            if(newName == null) {
                return null;
            }
            // Typed names are normalized before the next round, so every check applies to the form
            // that will be stored.
            databaseBaseName = DatabaseNames.normalizeName(newName);
        }
    }

    /**
     * Returns the text exactly as typed, without normalizing it, or null when the dialog is not
     * confirmed.
     */
    public static String promptForName(String defaultName, String title, String extraLine) {
        JTextField textField = new JTextField(defaultName, 15);
        String question = "<html>" + extraLine + "<br><br>Enter a new name:</html>";
        boolean response = Dialogs.showInputDialog(question, title, null, new JComponent[]{textField});
        if (response)
            return textField.getText();
        else
            return null;
    }

    /**
     * @return The path of the folder where all the databases are stored.
     */
    public static String getDataDirectory() {
        return LocalBlastInstall.getInstance().getInstallDirectory() + File.separator + DATA_FOLDER;
    }
    
    public static String getBinDirectory() {
        return LocalBlastInstall.getInstance().getInstallDirectory() + File.separator + BIN_FOLDER;
    }

    /**
     * Returns a path relative to the install directory. The data folder is searched first, then a
     * subfolder named after the id, so a top-level file wins over one in the subfolder. If neither
     * search finds a file, it throws an exception that carries the data folder listing, which is
     * null if the folder cannot be read.
     */
    public static String getDatabasePath(String id, SequenceType sequenceType) {
        String dataDirPath = getDataDirectory();
        File dataDir = new File(dataDirPath);

        String fileFound = findExistingFileName(dataDir, id, sequenceType);
        if(fileFound != null) {
            return DATA_FOLDER + File.separator + fileFound;
        }
        File subDir = new File(dataDir, id);
        fileFound = findExistingFileName(subDir, id, sequenceType);
        if(fileFound != null) {
            return DATA_FOLDER + File.separator + id + File.separator + fileFound;
        }

        String[] list = new File(dataDirPath).list();
        List<String> filesList = list == null ? null : Arrays.asList(list);
        throw new DatabaseMissingException(id, sequenceType, filesList);
    }

    /**
     * Cached results include false, so a database created after its first check still reads as
     * missing for the same key.
     */
    private static final Map<String, Boolean> existenceCache = new HashMap<>();
    public static boolean databaseExists(String id, SequenceType sequenceType) {
        String key = sequenceType.toString() + "." + id;
        Boolean result = existenceCache.get(key);
        if(result == null) {
            // Existence means the marker file is present, not the database volumes themselves. The
            // cache key uses the raw id, while the marker path uses the normalized one.
            result = new File(getDatabaseMarkerPath(id, sequenceType)).isFile();
            existenceCache.put(key, result);
        }
        return result;
    }
    
    public static String getDatabaseBasePath(String id, SequenceType sequenceType) {
        return getDataDirectory() + File.separator + DatabaseNames.normalizeName(id) + getFileExtension(sequenceType);
    }
    
    public static String getDatabaseMarkerPath(String id, SequenceType sequenceType) {
        return getDatabaseBasePath(id, sequenceType) + DATABASE_MARKER_SUFFIX;
    }

    /**
     * Returns the path to the file that was indicated to signal the existence
     * of the Blast database.  This is primarily a useful check when an
     * immediate scan for signs of a database is needed that bypasses any caches
     * we keep.
     */
    public static String getDatabasePathOrNull(String id, SequenceType sequenceType) {
        try {
            // Turns the relative path from getDatabasePath into a full one, and turns the
            // missing-database exception into null.
            return LocalBlastInstall.getInstance().getInstallDirectory() + File.separator + getDatabasePath(DatabaseNames.normalizeName(id), sequenceType);
        } catch (DatabaseMissingException e){
            return null;
        }
    }

    /**
     * When true, findExistingFileName accepts the first candidate name without checking the disk.
     */
    private static boolean skipFileCheck = false;
    public static void setSkipFileCheck(boolean skipOrNot) {
        skipFileCheck = skipOrNot;
    }

    /**
     *
     * @param directory the directory to look in
     * @param id identifier of the database needed
     * @param sequenceType whether it's a nucleotide or protein database
     * @return the name of the file (or else directory) to use if it exists
     */
    private static String findExistingFileName(File directory, String id, SequenceType sequenceType) {
        DatabaseAlphabet databaseAlphabet = DatabaseAlphabet.forSequenceType(sequenceType);
        for (String possibility : databaseAlphabet.fileNamesOfWhichOneHasToExist(id)) {
            if(FileUtilities.exists((new File(directory + File.separator + possibility)).toPath()) || skipFileCheck) {
                // A candidate that ends with the alphabet's extension is returned as is; any other
                // candidate that exists yields the bare id instead.
                return possibility.endsWith(getFileExtension(sequenceType)) ? possibility : id;
            }
        }
        return null;
    }

    /**
     * Delegates to DatabaseCreator, passing the force flag through unchanged.
     */
    public static void createDatabaseFromDocuments(String databaseName, final AnnotatedPluginDocument[] documents, ProgressListener progressListener, Boolean force) throws DocumentOperationException {
        DatabaseCreator.createDatabaseFromDocuments(databaseName, documents, progressListener, force);
    }
}

/*
 * Finds the BLAST databases stored under the "data" folder of the local BLAST installation and
 * describes each one as a BlastDatabase. Every entry in that folder is tried twice, once as
 * protein and once as nucleotide. A subfolder counts when it holds index files named after itself.
 * A plain file counts when its name ends in an index suffix, which is stripped to give the
 * database name. Lookups that match nothing yield null.
 */
package unnamed;

import com.nordedex.geneious.common.NullIgnoringList;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastDatabase;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class LocalBlastDatabases {
    public static List<BlastDatabase> findLocalDatabases() {
        String path = LocalBlastDatabase.getInstance().getPath();
        File pathToDBs = new File(path + File.separator +"data");
        // A missing data folder, or a path that is not a directory, yields an empty immutable list
        // rather than an error.
        if (!pathToDBs.isDirectory()) {
            return Collections.emptyList();
        } else {
            return listDatabases(pathToDBs);
        }
    }

    private static List<BlastDatabase> listDatabases(File directory) {
        List<BlastDatabase> databases = new NullIgnoringList<BlastDatabase>(new BlastDatabase[0]);
        for (String fileName : directory.list()) {
            // Both calls run for each entry, so a folder indexed for both types gives two
            // databases, while a plain file can match only one type's suffixes.
            databases.add(resolveDatabase(true, directory, fileName));
            databases.add(resolveDatabase(false, directory, fileName));
        }
        return databases;
    }

    private static BlastDatabase resolveDatabase(boolean isProtein, File directory, String fileName) {
        File file = new File(String.valueOf(directory) + File.separator + fileName);
        BlastDatabase database;
        if (file.isDirectory()) {
            database = databaseFromDirectory(isProtein, file);
        } else {
            database = resolveNamedDatabase(isProtein, fileName);
        }
        return database;
    }


    private static BlastDatabase resolveNamedDatabase(boolean isProtein, String fileName) {
        // The main index suffix is tried before the volume suffix. For protein, "nr.aa.pin" and
        // "nr.00.pin" both give "nr", while "nr.nin" matches neither and returns null.
        String folder = stripSuffix(fileName, indexFileSuffix(isProtein), volumeIndexSuffix(isProtein));
        if (folder == null) {
            return null;
        }
        // Only names taken from files pass through toSpaced; folder-based names keep the folder
        // name unchanged.
        String databaseName = BlastDatabaseUtilities.toSpaced(folder);
        return newDatabase(databaseName, isProtein);
    }

    private static String stripSuffix(String fileName, String ... suffixes) {
        for(String suffix : suffixes) {
            if(fileName.endsWith(suffix)) {
                return fileName.substring(0, fileName.length()-suffix.length());
            }
        }
        return null;
    }

    static String indexFileSuffix(boolean isProtein) {
        return isProtein ? ".aa.pin" : ".nt.nin";
    }

    static String volumeIndexSuffix(boolean isProtein) {
        return ".00" + (isProtein ? ".pin" : ".nin");
    }

    private static BlastDatabase databaseFromDirectory(boolean isProtein, File file) {
        return databaseIfIndexed(file.getName(), file, isProtein);
    }

    private static BlastDatabase databaseIfIndexed(String databaseName, File parent, boolean isProtein) {
        // For a folder "nr" searched as protein, this checks data/nr/nr.aa.pin and
        // data/nr/nr.00.pin.
        String stemPath = parent + File.separator + databaseName;
        return hasIndexFiles(stemPath, isProtein) ? newDatabase(databaseName, isProtein) : null;
    }

    private static boolean hasIndexFiles(String stem, boolean isProtein) {
        String indexFileName = stem + indexFileSuffix(isProtein);
        String volumeFileName = stem + volumeIndexSuffix(isProtein);
        return anyFileExists(indexFileName, volumeFileName);
    }



    private static boolean anyFileExists(String ... fileNames) {
        for (String fileName : fileNames) {
            if (new File(fileName).exists()) {
                return true;
            }
        }
        return false;
    }


    private static BlastDatabase newDatabase(String name, boolean isProtein) {
        // The name fills both name arguments, and the two type flags are always opposite.
        return new BlastDatabase(name, name, isProtein, !isProtein, "");
    }
}

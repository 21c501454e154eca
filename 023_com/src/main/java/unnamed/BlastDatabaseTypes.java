package unnamed;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastDatabase;
import com.nordedex.plugins.ncbi.blast.SummaryDocumentType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.SequenceType;

/**
 * Handles the mapping of databases to their type and name as shown in the GUI.
 */
public class BlastDatabaseTypes {
    public static String underscoresToSpaces(String s) {
        return s.replace("_", " ");
    }

    /**
     * Used to build database file names. Names that contain both spaces and underscores do not
     * survive a round trip through these two methods.
     */
    public static String spacesToUnderscores(String s) {
        return s.replace(" ", "_");
    }

    /**
     * Checks which type of BLAST db exists locally
     * @throws IllegalStateException if the database does not exist or cannot be read
     */
    private static SummaryDocumentType detectDatabaseType(String databaseName, SequenceType type) {
        LocalBlastDatabase environment = LocalBlastDatabase.getInstance();
        // The path is <install>/data/<name with underscores>, checked with the suffix .aa or .nt.
        String dbFile = environment.getPath() + File.separator + "data" + File.separator + spacesToUnderscores(databaseName);

        File checkAminoSequences = new File(dbFile + ".aa");
        File checkNucleoSequences = new File(dbFile + ".nt");

        // The .aa file is consulted only when the guess is amino acid. Otherwise the .nt file
        // decides, even when an .aa file exists.
        if (type == SequenceType.AMINO_ACID && checkAminoSequences.exists()) {
            return SummaryDocumentType.AMINO_ACID;
        } else if (checkNucleoSequences.exists()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(checkNucleoSequences));

                // Header lines starting with ">" are skipped. The first sequence line containing T
                // or U decides, and a line with both counts as nucleotide.
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.startsWith(">")) {
                        if (line.contains("T") || line.contains("t")) {
                            // The reader is closed before returning, and the finally block then
                            // attempts to close it again.
                            in.close();
                            return SummaryDocumentType.NUCLEOTIDE;
                        } else if (line.contains("U") || line.contains("u")) {
                            in.close();
                            return SummaryDocumentType.RNA;
                        }
                    }
                }

                // neither T nor U found, default to nucleotide
                return SummaryDocumentType.NUCLEOTIDE;
            } catch (IOException e) {
                throw new IllegalStateException("Database is invalid, file=" + checkNucleoSequences, e);
            } finally {
                GeneralUtilities.attemptClose(in);
            }
        } else {
            throw new IllegalStateException("Database does not exists - databaseType=" + type + ", aminoFile=" + checkAminoSequences.getAbsolutePath() + ", exists=" + checkAminoSequences.exists() + "" + "nucleoFile=" + checkNucleoSequences.getAbsolutePath() + ", exists=" + checkNucleoSequences.exists());
        }
    }


    /**
     * Saved types share the preferences node of SummaryDocumentType's package, keyed by database
     * name.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(SummaryDocumentType.class);

    /**
     * Saves against the database name the type of BLAST database.
     *
     * @param databaseName
     *         the database name
     * @param type
     *         the type of database
     */
    static void saveDatabaseType(String databaseName, SummaryDocumentType type) {
        preferences.put(databaseName, type.toString());
    }

    /**
     * Retrieves the saved database type, detecting it from the database files when none is saved.
     *
     * @param type
     *         guess as to the database type
     */
    public static SummaryDocumentType getDatabaseType(String databaseName, SequenceType type) {
        // A detected type is not stored here; only saveDatabaseType stores one.
        String dbType = preferences.get(databaseName, null);

        if (dbType == null) {
            // Detection throws IllegalStateException when neither database file can be used.
            return detectDatabaseType(databaseName, type);
        } else {
            preferences.put(databaseName, dbType);
            return SummaryDocumentType.fromString(dbType);
        }
    }
}

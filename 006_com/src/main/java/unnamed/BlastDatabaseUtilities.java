/*
 * Works out whether a named local BLAST database holds amino acid, DNA or RNA data. The answer
 * comes from user preferences when one has been stored, and otherwise from inspecting the files
 * under the local database's data folder. getDatabaseType does not store what it infers; only
 * rememberDatabaseType writes an entry.
 */
package unnamed;

import com.nordedex.plugins.ncbi.blast.DatabaseType;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.SequenceType;

public class BlastDatabaseUtilities {
    /**
     * Reverses toUnderscored only for names that had no underscores to begin with; for example,
     * "my db" becomes "my_db" and then "my db" again.
     */
    public static String toSpaced(String name) {
        return name.replace("_", " ");
    }

    public static String toUnderscored(String name) {
        return name.replace(" ", "_");
    }

    /**
     * The .aa file is checked only when an amino acid type is requested; any other request, or a
     * missing .aa file, falls through to the .nt file.
     */
    private static DatabaseType findDatabaseType(String database, SequenceType sequence) {
        String path = LocalBlastDatabase.getInstance().getPath() + File.separator + "data" + File.separator + toUnderscored(database);
        File file = new File(path + ".aa");
        if (sequence == SequenceType.AMINO_ACID && file.exists()) {
            return DatabaseType.AMINO_ACID;
        } else {
            if (new File(path + ".nt").exists()) {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(path + ".nt"));

                    // Header lines beginning with ">" are skipped. The first residue line that
                    // contains T or t decides DNA, and one that contains U or u decides RNA; T is
                    // tested before U on the same line. If no line has either letter, the result
                    // is DNA.
                    while (reader.ready()) {
                        String line = reader.readLine();
                        if (line.startsWith(">")) {
                            continue;
                        }
                        if (line.contains("T") || line.contains("t")) {
                            reader.close();
                            return DatabaseType.DNA;
                        }
                        if (line.contains("U") || line.contains("u")) {
                            reader.close();
                            return DatabaseType.RNA;
                        }
                    }
                    reader.close();
                    return DatabaseType.DNA;
                } catch (IOException e) {
                    throw new IllegalStateException("Database is invalid");
                }
            } else {
                throw new IllegalStateException("Database does not exists");
            }
        }
    }

    /**
     * Keyed by database name; the stored value is the type's toString form, read back through
     * DatabaseType.fromString.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(DatabaseType.class);

    static void rememberDatabaseType(String database, DatabaseType databaseType) {
        preferences.put(database, databaseType.toString());
    }

    public static DatabaseType getDatabaseType(String database, SequenceType sequence) {
        String type = preferences.get(database, null);
        if (type == null) {
            return findDatabaseType(database, sequence);
        } else {
            preferences.put(database, type);
            return DatabaseType.fromString(type);
        }
    }

}

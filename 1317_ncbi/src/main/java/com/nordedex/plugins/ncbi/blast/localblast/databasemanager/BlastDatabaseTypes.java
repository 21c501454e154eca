/*
 * Works out whether a local BLAST database holds DNA or RNA, and remembers the answer at two
 * levels. getCachedType first looks in an in-memory map keyed by program and database name. On a
 * miss it calls resolveType, which reads the user Preferences node and, only when nothing is
 * stored there, scans the database files and saves the result. storeType and cacheType let callers
 * write either level directly. Underscores and spaces are swapped to move between display names
 * and file names.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.fileimportexport.TextFileReader;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DatabaseSequenceKind;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.SequenceType;

/**
 * Class for detecting and storing the types of databases.
 *
 */
public class BlastDatabaseTypes {

    public static String toDisplayName(String str) {
        return str.replace("_", " ");
    }

    public static String toFileName(String str) {
        // Example: "my db" becomes "my_db" and back, but a display name that already held
        // underscores comes back with spaces.
        return str.replace(" ", "_");
    }

    private static DatabaseSequenceKind detectDatabaseType(String databaseName, SequenceType databaseType) {
        // Databases are looked for in the data folder under the install path taken from
        // LocalBlastSettings.
        String baseLocation = LocalBlastSettings.getInstance().getInstallPath() + File.separator + "data";
        String fileSafeDatabaseName = toFileName(databaseName);
        // Only the nucleotide FASTA file (name plus ".nt") is scanned, whatever databaseType is
        // passed; databaseType appears only in the error message.
        File dbFile = DatabaseAlphabet.Nucleotide.getSingleVolumeFastaFormatFile(baseLocation, fileSafeDatabaseName);
        if (dbFile != null) {
            BufferedReader reader = null;
            try {
                reader = new TextFileReader(new FileReader(dbFile));
                String line;
                while((line=reader.readLine()) != null) {
                    // Header lines starting with ">" are skipped. The first sequence line holding
                    // a T gives DNA, otherwise the first holding a U gives RNA. So a first line
                    // "ACGU" returns RNA and later lines are never read.
                    if (!line.startsWith(">")) {
                        if (line.contains("T") || line.contains("t")) {
                            reader.close();
                            return DatabaseSequenceKind.DNA;
                        } else if (line.contains("U") || line.contains("u")) {
                            reader.close();
                            return DatabaseSequenceKind.RNA;
                        }

                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Database is invalid, file="+dbFile, e);
            } finally {
                GeneralUtilities.attemptClose(reader);
            }
            // A file whose sequence lines hold no T or U, for example only "ACG", falls back to
            // DNA.
            return DatabaseSequenceKind.DNA;

        } else if(DatabaseAlphabet.Nucleotide.databaseExists(baseLocation, fileSafeDatabaseName)){
            return DatabaseSequenceKind.DNA;
        }
        throw new IllegalStateException("Database does not exist - databaseType="+databaseType+", base path is "+ baseLocation + File.separator + fileSafeDatabaseName);
    }

    private static Preferences getPreferences() {
        // All kinds share one node keyed by the plain database name, so the stored kind does not
        // depend on the program, unlike the typeCache keys.
        return Preferences.userNodeForPackage(DatabaseSequenceKind.class);
    }

    static void storeType(String databaseName, DatabaseSequenceKind type) {
        getPreferences().put(databaseName, type.toString());
    }

    /**
     * Entries are only ever added, so a cached kind stays for the life of the JVM even if the
     * stored preference later changes.
     */
    private static final Map<String, DatabaseSequenceKind> typeCache = new HashMap<String, DatabaseSequenceKind>();

    public static void cacheType(String databaseName, BlastProgram blastProgram, DatabaseSequenceKind type) {
        typeCache.put(cacheKey(databaseName,blastProgram), type);
    }

    public static DatabaseSequenceKind getCachedType(String databaseName, BlastProgram program) {
        String key = cacheKey(databaseName, program);
        DatabaseSequenceKind result = typeCache.get(key);
        if (result == null) {
            result = resolveType(databaseName, program.databaseSequenceType);
            typeCache.put(key,result);
        }
        return result;
    }

    private static String cacheKey(String databaseName, BlastProgram program) {
        // Example: if the program prints as "blastn" and the database is "x", the key is
        // "blastn.x".
        return program + "." + databaseName;
    }

    /**
     * Returns the sequence kind of the specified blast database, detecting and storing it if it is not yet known.
     * @param databaseName the name of the database
     * @param databaseType the type of the database (Nucleotide or AminoAcid)
     * @return the DatabaseSequenceKind of the specified database
     */
    public static DatabaseSequenceKind resolveType(String databaseName, SequenceType databaseType) {
        Preferences preferences = getPreferences();
        String kindString = preferences.get(databaseName, null);
        if (kindString == null) {
            DatabaseSequenceKind newType = detectDatabaseType(databaseName, databaseType);
            // The detected kind is saved at once, so later lookups skip the file scan.
            preferences.put(databaseName, newType.toString());
            return newType;
        } else {
            // A stored string is parsed with fromString from the toString form written here and by
            // storeType.
            return DatabaseSequenceKind.fromString(kindString);
        }
    }

}

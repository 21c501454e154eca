/*
 * Works out whether a local BLAST nucleotide database holds DNA or RNA, and remembers the answer
 * at two levels: a per-user Preferences node keyed by database name, and an in-memory map keyed by
 * program and name. getCachedType checks the map first and falls back to resolveDatabaseType. That
 * method reads Preferences and only then scans the database's FASTA file. It also converts between
 * display names with spaces and internal names with underscores.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.fileimportexport.LineEndingReader;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DatabaseType;
import com.nordedex.plugins.ncbi.blast.localblast.BlastInstallSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.SequenceType;

public class DatabaseTypeResolver {

    /**
     * Each underscore becomes a space, e.g. "my_db" gives "my db"; toInternalName reverses this,
     * but a name that already held both characters does not round-trip.
     */
    public static String toDisplayName(String blastDatabaseName) {
        return blastDatabaseName.replace("_", " ");
    }

    public static String toInternalName(String actualName) {
        return actualName.replace(" ", "_");
    }

    /**
     * Only the nucleotide FASTA file is read, and header lines are skipped. Within one line T/t is
     * tested before U/u, so a line holding both gives DNA. A file with neither gives DNA, and so
     * does a nucleotide database without a FASTA file. sequenceType only appears in the error
     * message.
     */
    private static DatabaseType detectDatabaseType(String databaseName, SequenceType sequenceType) {
        final String databasePathWithoutExtension = BlastInstallSettings.getInstance().getInstallDirectory() + File.separator + LocalDatabaseManager.DATA_DIR_NAME;
        String internalName = toInternalName(databaseName);
        File fastaFile = DatabaseAlphabet.Nucleotide.getFastaFormatFile(databasePathWithoutExtension, internalName);
        if(fastaFile != null) {
            BufferedReader br = null;
            try {
                br = new LineEndingReader(new FileReader(fastaFile));
                String line;
                while((line = br.readLine()) != null) {
                    if(!line.startsWith(">")) {
                        if(line.contains("T") || line.contains("t")) {
                            // The reader is closed before the early return; the finally block's
                            // attemptClose then runs on an already closed reader.
                            br.close();
                            return DatabaseType.DNA;
                        }
                        if(line.contains("U") || line.contains("u")) {
                            br.close();
                            return DatabaseType.RNA;
                        }
                    }
                }
            } catch (IOException e) {
                // A read failure becomes an unchecked exception, so callers of resolveDatabaseType
                // get no checked IOException.
                throw new IllegalStateException("Database is invalid, file=" + fastaFile, e);
            } finally {
                GeneralUtilities.attemptClose(br);
            }
            return DatabaseType.DNA;
        } else if(DatabaseAlphabet.Nucleotide.databaseExists(databasePathWithoutExtension, internalName)) {
            return DatabaseType.DNA;
        } else {
            throw new IllegalStateException("Database does not exist - databaseType=" + sequenceType + ", base path is " +
                    databasePathWithoutExtension + File.separator + internalName);
        }
    }

    /**
     * One node per user, shared by every database name, so stored types outlive the session.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(DatabaseType.class);
    }

    /**
     * Overwrites the persisted type, so later resolveDatabaseType calls skip the scan; entries
     * already in typeCache are not touched.
     */
    static void storeType(String blastDatabaseName, DatabaseType databaseType) {
        getPreferences().put(blastDatabaseName, databaseType.toString());
    }

    // cache of resolved types, keyed by program and database name
    private static final Map<String, DatabaseType> typeCache = new HashMap<String, DatabaseType>();

    public static void cacheType(String databaseName, BlastProgram blastProgram, DatabaseType type) {
        typeCache.put(cacheKey(databaseName, blastProgram), type);
    }

    /**
     * On a miss the type is resolved with the program's databaseSequenceType and kept, so each
     * program/name pair resolves at most once per run unless cacheType replaces it.
     */
    public static DatabaseType getCachedType(String databaseName, BlastProgram blastProgram) {
        String key = cacheKey(databaseName, blastProgram);
        DatabaseType type = typeCache.get(key);
        if(type == null){
            type = resolveDatabaseType(databaseName, blastProgram.databaseSequenceType);
            typeCache.put(key, type);
        }
        return type;
    }

    private static String cacheKey(String databaseName, BlastProgram blastProgram) {
        // The key is the program's string form, a dot, then the database name.
        return blastProgram + "." + databaseName;
    }
    
    /**
     * Preferences are keyed by name alone, so all programs share one stored type. A detected type
     * is saved, so the file scan happens once per name per user; if detection throws, nothing is
     * stored.
     */
    public static DatabaseType resolveDatabaseType(String databaseName, SequenceType sequenceType) {
        final Preferences pref = getPreferences();
        String databaseType = pref.get(databaseName, null);
        if(databaseType == null) {
            DatabaseType type = detectDatabaseType(databaseName, sequenceType);
            pref.put(databaseName, type.toString());
            return type;
        }
        return DatabaseType.fromString(databaseType);
    }
}

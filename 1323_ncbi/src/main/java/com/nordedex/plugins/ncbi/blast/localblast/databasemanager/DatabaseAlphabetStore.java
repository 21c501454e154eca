/*
 * Works out whether a local BLAST database holds DNA or RNA, and remembers the answer at two
 * levels. getAlphabet first checks an in-memory map keyed by program and name. On a miss,
 * loadAlphabet checks user preferences keyed by name alone. Only then does detectAlphabet read the
 * database files, and each level fills the one above it.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.fileimportexport.LineEndingReader;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.SequenceAlphabet;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.SequenceType;

public class DatabaseAlphabetStore {

    /**
     * Turns every underscore into a space, so "my_db" becomes "my db" even if the name had
     * underscores before spacesToUnderscores ran.
     */
    public static String underscoresToSpaces(String dbBaseName) {
        return dbBaseName.replace("_", " ");
    }
    public static String spacesToUnderscores(String dbBaseName) {
        return dbBaseName.replace(" ", "_");
    }

    // Reads the database's FASTA file to tell DNA from RNA; nucleotide databases without one count as DNA
    private static SequenceAlphabet detectAlphabet(String dbBaseName, SequenceType databaseType) {
        // Files are looked up in the data folder under the configured root, so "my db" maps to
        // names such as my_db.nt there.
        String dataDir = LocalBlastConfig.getInstance().getRootDirectory() + File.separator + "data";
        dbBaseName = spacesToUnderscores(dbBaseName);
        File fastaFormatFile = DatabaseAlphabet.Nucleotide.getFastaFormatFile(dataDir, dbBaseName);
        if(fastaFormatFile != null) {
            BufferedReader reader = null;
            try {
                reader = new LineEndingReader(new FileReader(fastaFormatFile));
                String line;
                while((line = reader.readLine()) != null) {
                    // Header lines are skipped because their descriptions could contain a T or a
                    // U.
                    if(line.startsWith(">")) {
                        continue;
                    }
                    // T is tested before U, so a line holding both counts as DNA, and the first
                    // line with either letter decides.
                    if (line.contains("T") || line.contains("t")) {
                        reader.close();
                        return SequenceAlphabet.DNA;
                    }
                    if (line.contains("U") || line.contains("u")) {
                        reader.close();
                        return SequenceAlphabet.RNA;
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Database is invalid, file="+fastaFormatFile, e);
            }
            finally {
                GeneralUtilities.attemptClose(reader);
            }
            // A file whose sequence lines lack both letters, such as only A, C and G, falls
            // through to DNA.
            return SequenceAlphabet.DNA;
        }
        // With no FASTA file, any required index or alias file in the data folder or a direct
        // subfolder still means DNA; an unlistable folder throws IllegalArgumentException.
        if(DatabaseAlphabet.Nucleotide.databaseExists(dataDir, dbBaseName)) {
            return SequenceAlphabet.DNA;
        }
        throw new IllegalStateException("Database does not exist - databaseType=" + databaseType + ", base path is " + dataDir + File.separator+dbBaseName);
    }

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(SequenceAlphabet.class);
    }

    /**
     * Writes only to preferences, so a getAlphabet result already cached in memory keeps its old
     * value.
     */
    static void storeAlphabet(String dbBaseName, SequenceAlphabet alphabet) {
        getPreferences().put(dbBaseName, alphabet.toString());
    }

    /**
     * Static, so entries last for the life of the JVM, are shared by all callers and are never
     * removed here.
     */
    private static final Map<String, SequenceAlphabet> cache = new HashMap<String, SequenceAlphabet>();

    /**
     * Updates only the in-memory map, not preferences.
     */
    public static void putAlphabet(String dbBaseName, BlastProgram programCommand, SequenceAlphabet alphabet) {
        cache.put(cacheKey(dbBaseName, programCommand), alphabet);
    }

    public static SequenceAlphabet getAlphabet(String dbBaseName, BlastProgram programCommand) {
        String cacheKey = cacheKey(dbBaseName, programCommand);
        SequenceAlphabet sequenceAlphabet = cache.get(cacheKey);
        if(sequenceAlphabet == null) {
            // If detection throws IllegalStateException here, nothing is cached.
            sequenceAlphabet = loadAlphabet(dbBaseName, programCommand.databaseSequenceType);
            cache.put(cacheKey, sequenceAlphabet);
        }
        return sequenceAlphabet;
    }

    private static String cacheKey(String dbBaseName, BlastProgram programCommand) {
        // The program comes first, so the same name gets a separate entry for each program.
        return programCommand + "."+dbBaseName;
    }

    public static SequenceAlphabet loadAlphabet(String dbBaseName, SequenceType databaseType) {
        Preferences store = getPreferences();
        // Keyed by name alone, so one stored value serves every program.
        String alphabet = store.get(dbBaseName, null);
        if(alphabet == null) {
            SequenceAlphabet nalphabet = detectAlphabet(dbBaseName, databaseType);
            // Stored so later runs skip reading the files.
            store.put(dbBaseName, nalphabet.toString());
            return nalphabet;
        }
        return SequenceAlphabet.fromString(alphabet);
    }
}

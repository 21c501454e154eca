package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.plugins.ncbi.blast.SequenceType;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.prefs.Preferences;

public class DatabaseManagerUtilities {


    /**
     * @param filename The file name
     * @return a "nice" filename, which can be displayed to the user and/or saved in Geneious preferences
     */
    public static String fileNameToNiceName(String filename) {
        // Converts between stored file names and displayed names by swapping underscores and
        // spaces. Names that already contain underscores do not convert back unchanged.
        return filename.replace("_", " ");
    }

    /**
     * @param fileName The "nice" name
     * @return a filesystem friendly filename, suitable for use when saving to a file
     */
    public static String niceNameToFileName(String fileName) {
        return fileName.replace(" ", "_");
    }

    /**
     * A protein file is taken as amino acid only when protein was asked for. Otherwise the
     * nucleotide file is scanned line by line, and the first sequence line holding T or U decides
     * between DNA and RNA.
     */
    private static SequenceType _getDatabaseType(String databaseName, jebl.evolution.sequences.SequenceType sequenceType) {
        String databasePath = LocalBlastDatabase.getInstance().getPath() + File.separator + DatabaseManager.DATA_DIR + File.separator +
                niceNameToFileName(databaseName);
        if(sequenceType == jebl.evolution.sequences.SequenceType.AMINO_ACID && new File(databasePath + DatabaseManager.PROTEIN_SUFFIX).exists()) {
            return SequenceType.AminoAcid;
        }
        if(new File(databasePath + DatabaseManager.NUCLEOTIDE_SUFFIX).exists()) {
            BufferedReader fileReader = null;
            try {
                fileReader = new BufferedReader(new FileReader(databasePath + DatabaseManager.NUCLEOTIDE_SUFFIX));
                 while(fileReader.ready()) {
                     String line = fileReader.readLine();
                     // Definition lines are skipped because their free text may contain T or U.
                     if(line.startsWith(">")) { // definition line
                         continue;
                     }
                     if(line.contains("T") || line.contains("t")) {
                         fileReader.close();
                         return SequenceType.Dna;
                     }
                     if(line.contains("U") || line.contains("u")) {
                         fileReader.close();
                         return SequenceType.Rna;
                     }
                 }
            } catch (IOException e) {
                throw new IllegalStateException("Database is invalid");
            } finally {
                GeneralUtilities.attemptClose(fileReader);
            }
            // This is reached when no sequence line contained T or U, for example all "N".
            return SequenceType.Dna;  // Assume dna unless stated otherwise.  Most fasta files seem to use "N" or "n" as ambiguous bases, so there is no way to tell this
        }
        // Thrown when neither file exists, so callers must handle the exception for unknown names.
        throw new IllegalStateException("Database does not exists");
    }

    private static Preferences preferences= Preferences.userNodeForPackage(SequenceType.class);

    static void setDatabaseType(String name, SequenceType sequenceType) {
        preferences.put(name, sequenceType.toString());
    }

    public static SequenceType getDatabaseType(String name, jebl.evolution.sequences.SequenceType sequenceType) {
        // A type saved in preferences takes precedence; the file is read only when nothing is
        // stored under this name.
        String savedDatabaseType = preferences.get(name, null);
        if(savedDatabaseType == null) {
            return _getDatabaseType(name, sequenceType);
        }
        // The found value is written back unchanged.
        preferences.put(name, savedDatabaseType);
        return SequenceType.valueOf(savedDatabaseType);
    }
    
}

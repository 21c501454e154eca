/*
 * Maps a sequence alphabet to the BLAST database file suffixes it uses and applies them to file
 * names. Each constant holds three suffixes: one optional for all volumes, one for a file that
 * must exist, and one for the multi-volume alias file. The name lists built from these drive the
 * existence checks, which look in a directory and one level of its subfolders. They also drive
 * getDbBaseName, which works backwards from a file name to its database base name.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

enum DatabaseAlphabet {
    Nucleotide("nt", "nin", "nal", false),
    AminoAcid("aa", "pin", "pal", true);


    private final String suffixOptionalForAllVolumes;
    private final String suffixForFileThatMustExist;
    private final String suffixForAliasFileInMultiVolumes;
    private final boolean protein;

    DatabaseAlphabet(String suffixOptionalForAllVolumes, String suffixForFileThatMustExist, String suffixForAliasFileInMultiVolumes, boolean protein) {
        this.suffixOptionalForAllVolumes = suffixOptionalForAllVolumes;
        this.suffixForFileThatMustExist = suffixForFileThatMustExist;
        this.suffixForAliasFileInMultiVolumes = suffixForAliasFileInMultiVolumes;
        this.protein = protein;
    }

    public boolean isProtein() {
        return protein;
    }

    static DatabaseAlphabet forSequenceType(SequenceType type) {
        // Every type other than NUCLEOTIDE, including null, maps to AminoAcid.
        return type == SequenceType.NUCLEOTIDE ? Nucleotide : AminoAcid;
    }

    public String suffixForSingleVolumeCreatedFromGeneious() {
        return suffixOptionalForAllVolumes;
    }

    public File getFastaFormatFile(String directory, String dbName) {
        // For Nucleotide, directory "dbs" and name "foo", this looks for dbs/foo.nt and returns
        // null when that file is absent.
        File file = new File(directory, dbName + "." + suffixOptionalForAllVolumes);
        if (file.exists()) {
            return file;
        }
        return null;
    }

    String[] fileNamesOfWhichOneHasToExist(String databaseBaseName) {
        // For Nucleotide and base "foo" this gives foo.nt, foo.nt.nal, foo.nal, foo.nt.nin and
        // foo.nin; a database counts as present if any one of them is found.
        return new String[]{
                databaseBaseName + "." + suffixOptionalForAllVolumes,
                databaseBaseName + "." + suffixOptionalForAllVolumes + "." + suffixForAliasFileInMultiVolumes,
                databaseBaseName + "." + suffixForAliasFileInMultiVolumes,
                databaseBaseName + "." + suffixOptionalForAllVolumes + "." + suffixForFileThatMustExist,
                databaseBaseName + "." + suffixForFileThatMustExist

        };
    }

    String[] importantEndings() {
        return new String[] {
                suffixOptionalForAllVolumes, suffixForAliasFileInMultiVolumes, suffixForFileThatMustExist
        };
    }

    Set<String> allPossibleFileNames(String databaseBaseName) {
        Set<String> fileNames = new HashSet<String>();
        fileNames.addAll(Arrays.asList(fileNamesOfWhichOneHasToExist(databaseBaseName)));
        String[] fileEndings = new String[]{
                "in", "hr", "nd", "ni", "og", "sd", "si", "sq", "al", "hd", "hi", "tf", "to", "ot", "db"
        };
        // Each two-letter ending gets the alphabet letter in front, so "hr" becomes "nhr" or
        // "phr", added both right after the base and after the base plus the optional suffix.
        String base = protein ? "p" : "n";

        for (String fileEnding : fileEndings) {
            fileNames.add(databaseBaseName + "." + base + fileEnding);
            fileNames.add(databaseBaseName + "." + suffixOptionalForAllVolumes + "." + base + fileEnding);
        }
        fileNames.add(databaseBaseName + "." + suffixOptionalForAllVolumes + ".geneiousBlastDatabase");
        return fileNames;
    }

    boolean databaseExists(String databasesDir, String dbName) {
        File blastDbDir = new File(databasesDir);

        boolean isInBase = databaseExistsInThisDirectory(blastDbDir, dbName);
        if(isInBase) {
            return true;
        }
        // Only one level of subfolders is searched after the base directory, and plain files among
        // the entries are skipped.
        File[] subfolders = blastDbDir.listFiles();
        if (subfolders == null) {
            throw new IllegalArgumentException(blastDbDir + " was not a directory");
        } else {
            for (File subFolder : subfolders) {
                if(subFolder.isDirectory()  && databaseExistsInThisDirectory(subFolder, dbName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean databaseExistsInThisDirectory(File folder, String dbName) {
        List<String> fileNames = new ArrayList<String>();

        File[] files = folder.listFiles();
        // listFiles returns null when the path is not a readable directory, and that case becomes
        // an IllegalArgumentException.
        if (files == null) {
            throw new IllegalArgumentException(folder + " was not a directory");
        } else {
            for (File file : files) {
                fileNames.add(file.getName());
            }
        }

        for (String fileName : fileNamesOfWhichOneHasToExist(dbName)) {
            // Names are compared exactly, so case must match.
            if(fileNames.contains(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Try and work out the database base name (the file name minus the database file suffixes)
     * of a file in the database directory, or null if none can be found.
     */
    String getDbBaseName(String fileInDbDir, List<String> fileList) {
        String toReturn;

        // A name with no important ending, such as "foo.nhr", never sets a candidate and yields
        // null.
        String[] splitted = fileInDbDir.split("\\.");
        String full = "";
        String candidateDbBase = null;
        // Pieces are joined back one at a time. When a piece is one of importantEndings, the text
        // before it becomes the candidate, and the search stops once one of its required files is
        // in fileList. If none is found, the candidate is kept and a later match may replace it.
        for (String fileEnding : splitted) {
            if (full.isEmpty()) {
                full = fileEnding;
            } else {
                List<String> tested = Arrays.asList(importantEndings());
                if (tested.contains(fileEnding)) {
                    // Still need to check that base.fileEnding actually a database rather than e.g. if database file was name dbname.hr.blast

                    candidateDbBase = full;


                    String[] existenceRequirements = fileNamesOfWhichOneHasToExist(full);
                    boolean exists = Arrays.stream(existenceRequirements).anyMatch(fileList::contains);
                    if(exists) {
                        break;
                    }


                }

                full += "." + fileEnding;
            }
        }

        if (candidateDbBase != null) {
            // If the candidate is one volume of a multi-volume database, use the base name of its alias file instead.

            List<String> pieces = Arrays.asList(candidateDbBase.split("\\."));
            // For example, "big.00.nin" in fileList gives candidate "big.00"; its pieces
            // ["big","00"] give "big", and if "big.nal" is in fileList the result is "big".
            String possibleBase = StringUtilities.join(".", pieces.subList(0, pieces.size() - 1));
            String expectedAliasFile = possibleBase + "." + suffixForAliasFileInMultiVolumes;
            if(fileList.contains(expectedAliasFile)) {
                candidateDbBase = possibleBase;
            }
        }
        toReturn = candidateDbBase;
        return toReturn;
    }                                                               
}

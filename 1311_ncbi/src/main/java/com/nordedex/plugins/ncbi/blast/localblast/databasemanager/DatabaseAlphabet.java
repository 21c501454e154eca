/*
 * Holds the file-name suffixes of local BLAST databases for each alphabet and uses them to find,
 * list and name database files on disk. Each constant carries three suffixes and a protein flag.
 * fileNamesOfWhichOneHasToExist is the core list that the existence checks, allPossibleFileNames
 * and getDbBaseName all build on. Existence is decided by matching exact file names in a directory
 * listing of the given directory and of its immediate subdirectories.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

enum DatabaseAlphabet {
    /**
     * Constructor arguments are, in order, the single-volume suffix, the must-exist suffix and the
     * alias suffix. So Nucleotide uses nt, nin and nal, and AminoAcid uses aa, pin and pal.
     */
    Nucleotide("nt", "nin", "nal", false), AminoAcid("aa", "pin", "pal", true);

    private final boolean protein;
    private final String suffixForAliasFileInMultiVolumes;
    private final String suffixForFileThatMustExist;
    private final String suffixOptionalForAllVolumes;

    DatabaseAlphabet(
            String suffixForSingleVolumeCreatedFromGeneious,
            String suffixForFileThatMustExist,
            String suffixForAliasFileInMultiVolumes, boolean protein) {
        this.suffixOptionalForAllVolumes = suffixForSingleVolumeCreatedFromGeneious;
        this.suffixForFileThatMustExist = suffixForFileThatMustExist;
        this.suffixForAliasFileInMultiVolumes = suffixForAliasFileInMultiVolumes;
        this.protein = protein;
    }

    public boolean isProtein() {
        return protein;
    }

    static DatabaseAlphabet forSequenceType(SequenceType sequenceType) {
        // Any sequence type other than NUCLEOTIDE, including null, maps to AminoAcid.
        return sequenceType == SequenceType.NUCLEOTIDE ? Nucleotide : AminoAcid;
    }

    public String suffixForSingleVolumeCreatedFromGeneious() {
        return suffixOptionalForAllVolumes;
    }

    public File getFastaFormatFile(String directory, String databaseName) {
        File fastaFile = new File(directory, databaseName + "." + suffixOptionalForAllVolumes);
        // Returns null when the file named by databaseName plus the single-volume suffix is
        // absent, e.g. directory/mydb.nt for Nucleotide.
        if (FileUtilities.exists(fastaFile)) {
            return fastaFile;
        }
        return null;
    }

    /**
     * For Nucleotide and dbName db this gives db.nt, db.nt.nal, db.nal, db.nt.nin and db.nin;
     * finding any one of them counts as the database being present.
     */
    String[] fileNamesOfWhichOneHasToExist(String dbName) {
        return new String[]{
                dbName + "." + suffixOptionalForAllVolumes,
                dbName + "." + suffixOptionalForAllVolumes + "." + suffixForAliasFileInMultiVolumes,
                dbName + "." + suffixForAliasFileInMultiVolumes,
                dbName + "." + suffixOptionalForAllVolumes + "." + suffixForFileThatMustExist,
                dbName + "." + suffixForFileThatMustExist
        };
    }

    String[] importantEndings() {
        return new String[]{suffixOptionalForAllVolumes, suffixForAliasFileInMultiVolumes, suffixForFileThatMustExist};
    }


    Set<String> allPossibleFileNames(String dbName) {
        Set<String> strings = new HashSet<String>();
        strings.addAll(Arrays.asList(fileNamesOfWhichOneHasToExist(dbName)));
        // Each extension gets the alphabet's n or p prefix and is added both after dbName and
        // after dbName plus the single-volume suffix. The set drops names the must-exist list
        // already holds: db.nin, db.nt.nin, db.nal and db.nt.nal. That leaves 32 names for either
        // alphabet: 5 plus 30 plus one, less those 4 repeats.
        String[] otherExtensions = {"in", "hr", "nd", "ni", "og", "sd", "si", "sq", "al", "hd", "hi", "tf", "to", "ot", "db"};
        String prefix = protein ? "p" : "n";
        for (String otherExtension : otherExtensions) {
            strings.add(dbName + "." + prefix + otherExtension);
            strings.add(dbName + "." + suffixOptionalForAllVolumes + "." + prefix + otherExtension);
        }
        strings.add(dbName + "." + suffixOptionalForAllVolumes + ".geneiousBlastDatabase");
        return strings;
    }

    boolean databaseExists(String dirPath, String dbName) {
        File directory = new File(dirPath);
        // The given directory is checked first, then each immediate subdirectory; deeper levels
        // are not searched, and the first hit returns true.
        if (databaseExistsInThisDirectory(directory, dbName)) {
            return true;
        }
        File[] children = directory.listFiles();
        if (children == null) {
            // Thrown when the path cannot be listed, for instance when it names a plain file or
            // nothing at all.
            throw new IllegalArgumentException(directory + " was not a directory");
        }
        for (File child : children) {
            if (child.isDirectory() && databaseExistsInThisDirectory(child, dbName)) {
                return true;
            }
        }
        return false;

    }

    private boolean databaseExistsInThisDirectory(File directory, String dbName) {
        List<String> namesOfFiles = new ArrayList<String>();
        File[] files = directory.listFiles();
        if (files == null) {
            throw new IllegalArgumentException(directory + " was not a directory");
        }
        for (File file : files) {
            namesOfFiles.add(file.getName());
        }

        // A single exact-name match from the must-exist list is enough.
        for (String mustExist : fileNamesOfWhichOneHasToExist(dbName)) {
            if (namesOfFiles.contains(mustExist)) {
                return true;
            }
        }
        return false;
    }

    String getDbBaseName(String fileName, List<String> allFileNames) {
        // Splits the name at dots and grows a base name one component at a time. Whenever a later
        // component equals one of the important endings, the base so far becomes the candidate.
        // The scan stops early once a must-exist name for that candidate is among allFileNames.
        // Returns null if no component after the first is an important ending.
        String[] components = fileName.split("\\.");
        String baseName = "";
        String lastFoundImportantPrefix = null;
        for (String component : components) {
            if (baseName.isEmpty()) {
                baseName = component;
            } else {
                if (Arrays.asList(importantEndings()).contains(component)) {
                    lastFoundImportantPrefix = baseName;
                    if (Arrays.stream(fileNamesOfWhichOneHasToExist(baseName)).anyMatch(allFileNames::contains)) {
                        //we only need to find one
                        break;
                    }
                }
                baseName += "." + component;
            }
        }
        // A candidate whose parent name has an alias file is treated as one volume of a
        // multi-volume database. For fileName db.00.nin with db.00.nin and db.nal listed, the
        // candidate is db.00; its parent db has db.nal, so db is returned.
        if (lastFoundImportantPrefix != null) {
            List<String> allExceptLastComponent = Arrays.asList(lastFoundImportantPrefix.split("\\."));
            allExceptLastComponent = allExceptLastComponent.subList(0, allExceptLastComponent.size() - 1);
            String joinedStartingName = StringUtilities.join(".", allExceptLastComponent);
            if (allFileNames.contains(joinedStartingName + "." + suffixForAliasFileInMultiVolumes)) {
                return joinedStartingName;
            }
        }
        return lastFoundImportantPrefix;
    }
}

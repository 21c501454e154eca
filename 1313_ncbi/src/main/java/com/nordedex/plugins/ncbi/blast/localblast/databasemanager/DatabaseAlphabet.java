/*
 * Describes, for nucleotide and protein BLAST databases, which file names make up a database on
 * disk, and uses them to detect databases and name them. fileNamesOfWhichOneHasToExist is the core
 * list: databaseExists and getDbBaseName test names against it, and allPossibleFileNames extends
 * it with the per-volume extensions. forSequenceType maps NUCLEOTIDE to Nucleotide and any other
 * type, null included, to AminoAcid. Lookups compare exact file names, so matching is
 * case-sensitive.
 */
package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * Nt or Aa
 */
enum DatabaseAlphabet {
    /**
     * For dbName "nr", Nucleotide gives the suffixes nr.nt, nr.nal and nr.nin; AminoAcid gives
     * nr.aa, nr.pal and nr.pin.
     */
    Nucleotide("nt", "nin", "nal", false),
    AminoAcid("aa", "pin", "pal", true);

    /**
     * Returned by suffixForSingleVolumeCreatedFromGeneious and also used by getFastaFormatFile, so
     * "nt" or "aa" serves both purposes.
     */
    private final String suffixOptionalForAllVolumes;
    private final String suffixForFileThatMustExist;
    /**
     * E.g. "nal".
     */
    private final String suffixForAliasFileInMultiVolumes;

    /**
     * Selects the "p" or "n" first letter of the per-volume extensions built in
     * allPossibleFileNames.
     */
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

    static DatabaseAlphabet forSequenceType(SequenceType sequenceType) {
        return sequenceType == SequenceType.NUCLEOTIDE ? Nucleotide : AminoAcid;
    }

    public String suffixForSingleVolumeCreatedFromGeneious() {
        return suffixOptionalForAllVolumes;
    }

    public File getFastaFormatFile(String databasesFolder, String dbName) {
        // Returns the file only if it exists, e.g. databasesFolder/nr.nt for Nucleotide, and null
        // otherwise.
        File f = new File(databasesFolder, dbName+"."+suffixOptionalForAllVolumes);
        if(f.exists()) {
            return f;
        }
        else {
            return null;
        }
    }

    String[] fileNamesOfWhichOneHasToExist(String dbName) {
        // For Nucleotide and "nr" the five names are nr.nt, nr.nt.nal, nr.nal, nr.nt.nin and
        // nr.nin; finding any one of them counts as the database being present.
        return new String[] {
            dbName+"."+suffixOptionalForAllVolumes, // Single txt format (nt or aa suffix).
            dbName+"."+suffixOptionalForAllVolumes+"."+suffixForAliasFileInMultiVolumes, // For multivolumes.
            dbName+"."+suffixForAliasFileInMultiVolumes, // Also multivolumes

            dbName+"."+suffixOptionalForAllVolumes+"."+suffixForFileThatMustExist, // Single txt : Look for *.nt.nin

            dbName+"."+suffixForFileThatMustExist  // Single tgz : Look for *.nin
        };
    }

    List<String> allPossibleFileNames(String dbName) {
        // For Nucleotide and "nr" the list has 28 entries: the five required names, 22 names from
        // the 11 endings in both the nr.n… and nr.nt.n… forms, and nr.nt.geneiousBlastDatabase.
        // The endings "in" and "al" repeat four of the required names, and these duplicates are
        // kept.
        List<String> ids = new ArrayList<String>();
        for(String id : fileNamesOfWhichOneHasToExist(dbName)) {
            ids.add(id);
        }
        String[] fileEndings = new String[] {
            "in",
            "hr",
            "nd",
            "ni",
            "og",
            "sd",
            "si",
            "sq",

            "al",
            "hd",
            "hi"
        };

        String ptoken = protein ? "p" : "n";

        for(String afterToken : fileEndings) {
            ids.add(dbName+"."+ptoken+afterToken);
            ids.add(dbName+"."+suffixOptionalForAllVolumes+"."+ptoken+afterToken);
        }

        ids.add(dbName+"."+suffixOptionalForAllVolumes+".geneiousBlastDatabase");

        return ids;
    }

    boolean databaseExists(String dataDir, String databaseName) {
        // Searches dataDir itself and then its direct subfolders only, so a database two levels
        // down is not found; the first match returns true.
        File directory = new File(dataDir);
        if(databaseExistsInThisDirectory(directory, databaseName)) {
            return true;
        }
        File[] subFolders = directory.listFiles();
        // A null listing means the path could not be listed as a directory; the same exception
        // propagates from databaseExistsInThisDirectory for a subfolder that cannot be listed.
        if(subFolders == null) {
            throw new IllegalArgumentException(directory+" was not a directory");
        }
        for(File subFolder : subFolders) {
            if(subFolder.isDirectory() && databaseExistsInThisDirectory(subFolder, databaseName)) {
                return true;
            }
        }
        return false;
    }

    private boolean databaseExistsInThisDirectory(File directory, String databaseName) {
        List<String> names = new ArrayList<String>();
        // Only files directly inside the directory are compared, each by exact name, against the
        // required list.
        File[] files = directory.listFiles();
        if(files == null) {
            throw new IllegalArgumentException(directory+" was not a directory");
        }
        for(File file : files) {
            names.add(file.getName());
        }
        for(String fileLookingFor : fileNamesOfWhichOneHasToExist(databaseName)) {
            if(names.contains(fileLookingFor)) {
                return true;
            }
        }
        return false;
    }

    /**
    * Returns the database base name for a file name such as "nr.00.nin", or null if no prefix of the name matches.
    * filesInDataDir is only used to tell whether the matched name is one volume of a multivolume database, in which case the name without its last part is returned.
    */
    String getDbBaseName(String fileNameMaybeWithTwoSuffixes, List<String> filesInDataDir) {
        // Builds longer and longer dot-separated prefixes and stops at the first whose required
        // names include the whole file name. For Nucleotide, "nr.00.nin" first tries "nr" (no
        // match), then "nr.00", whose list holds nr.00.nin, giving "nr.00".
        String[] bits = fileNameMaybeWithTwoSuffixes.split("\\.");
        String dbBaseName = null;
        String checkFileName = "";
        for(String bit : bits) {
            checkFileName = checkFileName + bit;
            if(Arrays.asList(fileNamesOfWhichOneHasToExist(checkFileName)).contains(fileNameMaybeWithTwoSuffixes)) {
                dbBaseName = checkFileName;
                break;
            }
            else {
                checkFileName += ".";
            }
        }
        // With "nr.nal" in filesInDataDir, the match "nr.00" loses its last part and becomes "nr";
        // without that file, "nr.00" is kept.
        if(dbBaseName != null) {
            List<String> bits2 = Arrays.asList(dbBaseName.split("\\."));
            List<String> without = bits2.subList(0, bits2.size() - 1);
            String without2 = StringUtilities.join(".", without);
            if(filesInDataDir.contains(without2+"."+suffixForAliasFileInMultiVolumes)) { // This nr.XX file is probably just part of a multivolume DB
                return without2;
            }
            else {
                return dbBaseName;
            }
        }
        // Reached only when no prefix matched, so this returns null.
        return dbBaseName;
    }
}

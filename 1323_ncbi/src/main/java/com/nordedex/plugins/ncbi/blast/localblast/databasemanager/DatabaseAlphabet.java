package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jebl.evolution.sequences.SequenceType;

/**
 * Maps a database alphabet to its file suffixes; nucleotide files use "n" extensions and protein
 * files use "p".
 */
enum DatabaseAlphabet {
    Nucleotide("nt", "nin", "nal", false), AminoAcid("aa", "pin", "pal", true);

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

    /**
     * Every sequence type other than NUCLEOTIDE maps to AminoAcid.
     */
    static DatabaseAlphabet forSequenceType(SequenceType type) {
        return type == SequenceType.NUCLEOTIDE ? Nucleotide : AminoAcid;
    }

    public String suffixForSingleVolumeCreatedFromGeneious() {
        return suffixOptionalForAllVolumes;
    }

    /**
     * @param directory the directory that would contain the file
     * @param baseNameOfDatabase the base name of the database
     * @return the FASTA format file of the database, or null if it doesn't exist
     */
    public File getFastaFormatFile(String directory, String baseNameOfDatabase) {
        File fastFile = new File(directory, baseNameOfDatabase + "." + suffixOptionalForAllVolumes);
        if (fastFile.exists()) {
            return fastFile;
        }
        return null;
    }


    /**
     * Names whose presence marks the database as existing, e.g. for "db" as Nucleotide: db.nt,
     * db.nt.nal, db.nal, db.nt.nin, db.nin.
     */
    String[] fileNamesOfWhichOneHasToExist(String localDatabaseIdentifier) {
        return new String[] {
                localDatabaseIdentifier + "." + suffixOptionalForAllVolumes,
                localDatabaseIdentifier + "." + suffixOptionalForAllVolumes +  "." + suffixForAliasFileInMultiVolumes,
                localDatabaseIdentifier + "." + suffixForAliasFileInMultiVolumes,
                localDatabaseIdentifier + "." + suffixOptionalForAllVolumes + "." + suffixForFileThatMustExist,
                localDatabaseIdentifier + "." + suffixForFileThatMustExist};
    }

    /**
     * May contain duplicates, since the "in" and "al" extensions repeat names already listed as
     * required files.
     */
    List<String> allPossibleFileNames(String localDatabaseIdentifier) {
        List<String> names = new ArrayList<String>();
        // The required names come first, then every per-extension name with and without the
        // optional suffix.
        for (String anOptionalBookEnd : fileNamesOfWhichOneHasToExist(localDatabaseIdentifier)) {
            names.add(anOptionalBookEnd);
        }
        for (String fileExtension : new String[] {"in", "hr", "nd", "ni", "og", "sd", "si", "sq", "al", "hd", "hi"}) {
            String alphabetLetter = protein ? "p" : "n";
            names.add(localDatabaseIdentifier + "." + alphabetLetter + fileExtension);
            names.add(localDatabaseIdentifier + "." + suffixOptionalForAllVolumes + "." + alphabetLetter + fileExtension);
        }
        // Only the form carrying the optional suffix gets a .geneiousBlastDatabase entry.
        names.add(localDatabaseIdentifier+"." + suffixOptionalForAllVolumes + ".geneiousBlastDatabase");
        return names;
    }

    /**
     * The database might be stored in a single directory or might be in subdirectories of the directory you pass in
     * @param topLevelDir containing all or some files for the database like *.nhr and *.nin
     * @param localDatabaseIdentifier the base name of the database
     * @return true if one of the required files of the database exists in the directory or one of its direct subdirectories
     */
    boolean databaseExists(String topLevelDir, String localDatabaseIdentifier) {
        File database = new File(topLevelDir);
        // The top-level directory is checked first so a database stored directly in it never
        // triggers the subdirectory scan.
        if(databaseExistsInThisDirectory(database, localDatabaseIdentifier)) {
            return true;
        }
        File[] kids = database.listFiles();
        // Also reached when the directory cannot be listed, not only when the path is a file.
        if(kids == null) {
            throw new IllegalArgumentException(database + " was not a directory");
        }
        for (File file : kids) {
            // Only direct subdirectories are searched; deeper nesting is not found.
            if(file.isDirectory() && databaseExistsInThisDirectory(file, localDatabaseIdentifier)) {
                return true;
            }
        }
        return false;
    }

    private boolean databaseExistsInThisDirectory(File topLevelDir, String localDatabaseIdentifier) {
        List<String> files = new ArrayList<String>();
        File[] listFiles = topLevelDir.listFiles();
        if(listFiles == null) {
            throw new IllegalArgumentException(topLevelDir + " was not a directory");
        }
        for (File file : listFiles) {
            files.add(file.getName());
        }
        for (String requiredFileIfOneOfTheseExistsDatabaseExists : fileNamesOfWhichOneHasToExist(localDatabaseIdentifier)) {
            // Exact name matching, so the comparison is case sensitive even on case-insensitive
            // file systems.
            if(files.contains(requiredFileIfOneOfTheseExistsDatabaseExists)) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param fileName a file name to test this database with
     * @param allDatabaseNamesUnderTheSameCountInSubDirectory the file names found alongside the file
     * @return the local database identifier or null if the passed file is not part of the database
     */
    String getDbBaseName(String fileName, List<String> allDatabaseNamesUnderTheSameCountInSubDirectory) {
        // Split on literal dots; a name with no dot yields a single part.
        String[] split = fileName.split("\\.");
        String candidateDbBaseName = "";
        String dbBaseName = null;
        // Tries ever longer dot-joined prefixes and keeps the shortest one whose required names
        // include the file, e.g. "db.nt.nin" matches at "db".
        for (String s : split) {
            candidateDbBaseName += s;
            if(Arrays.asList(fileNamesOfWhichOneHasToExist(candidateDbBaseName)).contains(fileName)) {
                dbBaseName = candidateDbBaseName;
                break;
            }
            candidateDbBaseName = candidateDbBaseName + ".";
        }
        if(dbBaseName != null) {
            // If an alias file exists for the name without its last part,
            // that shorter name identifies the multi-volume database
            split = dbBaseName.split("\\.");
            List<String> split1 = Arrays.asList(split);
            // With a one-part base name the sublist is empty and the join gives the empty string,
            // so only a file named ".nal" or ".pal" could match.
            String directoryOnlyWithoutFileExtension = StringUtilities.join(".",split1.subList(0, (split1.size() - 1)));
            // E.g. base "est.00" becomes "est" when "est.nal" is among the listed names.
            if(allDatabaseNamesUnderTheSameCountInSubDirectory.contains(directoryOnlyWithoutFileExtension+"."+ suffixForAliasFileInMultiVolumes)) {
                dbBaseName = directoryOnlyWithoutFileExtension;
            }
        }
        return dbBaseName;
    }
}

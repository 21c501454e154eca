package com.nordedex.plugins.ncbi.blast.localblast.databasemanager;

import java.io.File;

import jebl.evolution.sequences.SequenceType;

/**
* Defines methods for working with the file names of BLAST databases
*/

enum DatabaseAlphabet {
    Nucleotide("nt", "nin", false), AminoAcid("aa", "pin", true);

    private final String suffixForSingleVolume;
    private final String suffixForFileThatMustExist;
    private final boolean protein;

    DatabaseAlphabet(String suffixForSingleVolume, String suffixForFileThatMustExist, boolean isProtein) {
        this.suffixForSingleVolume = suffixForSingleVolume;
        this.suffixForFileThatMustExist = suffixForFileThatMustExist;
        this.protein = isProtein;
    }

    String singleVolumeDatabaseName(String name) {
        return name + fullSingleVolumeSuffix();
    }

    private String fullSingleVolumeSuffix() {
        // Nucleotide gives ".nt.nin", so "mydb" maps to "mydb.nt.nin"; that index file is what
        // marks the database as present.
        return "." + suffixForSingleVolume + "." + suffixForFileThatMustExist;
    }

    private String shortSingleVolumeSuffix() {
        return "." + suffixForFileThatMustExist;
    }

    /**
     *
     * @param baseLocation the directory in which to look for the database
     * @param name the base name of the database
     * @return the File of a single volume database, or null if none exists.
     */
    File getSingleVolumeDatabaseFile(String baseLocation, String name) {
        File result = new File(baseLocation,singleVolumeDatabaseName(name));
        return result.exists() ? result : null;
    }

    /**
     *
     * @param baseLocation the directory in which to look for the database
     * @param name the base name of the database
     * @return the FASTA file of a single volume database, or null if none exists.
     */
    File getSingleVolumeFastaFormatFile(String baseLocation, String name) {
        File result = new File(baseLocation,name + "." + suffixForSingleVolume);
        return result.exists() ? result : null;
    }

    String multiVolumeDatabaseName(String name) {
        return name + multiVolumeSuffix();
    }

    private String multiVolumeSuffix() {
        // Multi-volume databases are detected only by their first volume, e.g. "mydb.00.nin".
        return ".00." + suffixForFileThatMustExist;
    }

    boolean isMultiVolumeDatabase(String baseLocation, String name) {
        return new File(baseLocation,multiVolumeDatabaseName(name)).exists();
    }

    /**
     *
     * @param baseLocation the directory in which to look for the database
     * @param name the base name of the database
     * @return indicates whether a database exists with the given parameters
     */
    boolean databaseExists(String baseLocation, String name) {
        // Multi-volume is checked first; either layout counts as existing.
        return isMultiVolumeDatabase(baseLocation,name) || getSingleVolumeDatabaseFile(baseLocation, name) != null;
    }

    /**
     * Returns null when no suffix matches, so callers can fall back; the first match wins, so
     * order matters.
     */
    private static String removeAnyOneSuffix(String dbName, String... suffixes) {
        for (String suffix : suffixes) {
            if (dbName.endsWith(suffix)) {
                return dbName.substring(0,dbName.length()-suffix.length());
            }
        }
        return null;
    }

    private String removeShortSuffixForNonMultiVolumes(String dbName, String shortSuffix) {
        if (dbName.endsWith(shortSuffix)) {
            String[] split = dbName.split("\\.");
            // Assumes at least one dot before the suffix; "x.nin" gives "x" here, while a name
            // with no dot before it would index out of range.
            String maybeVolumeNumber = split[split.length-2];

            // A two-character part starting with a digit, as in "mydb.03.nin", is taken as a
            // volume number and excluded.
            if ((maybeVolumeNumber.length() == 2 && Character.isDigit(maybeVolumeNumber.charAt(0)))) {
                return null; // Database is a multi volume database - don't want to include it
            }
            return dbName.substring(0,dbName.length()-shortSuffix.length());
        }
        return null;
    }

    String getDbBaseName(String dbName) {
        // Full suffixes are tried before the short one, so "mydb.nt.nin" gives "mydb" rather than
        // "mydb.nt".
        String result = removeAnyOneSuffix(dbName, multiVolumeSuffix(),fullSingleVolumeSuffix());
        if (result == null) {
            result = removeShortSuffixForNonMultiVolumes(dbName, shortSingleVolumeSuffix());
        }
        return result;
    }

    public boolean isProtein() {
        return protein;
    }

    static DatabaseAlphabet forSequenceType(SequenceType type) {
        return type == SequenceType.NUCLEOTIDE ? Nucleotide : AminoAcid;
    }

    public String suffixForSingleVolume() {
        return suffixForSingleVolume;
    }
}

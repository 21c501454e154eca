package com.nordedex.plugins.ncbi.blast.server.stubs;

/**
 * A BLAST database on the server, as the server BLAST service describes it.
 */
public class ServerBlastDatabase {
    private String name;
    private String niceName;
    private String description;
    private boolean protein;
    private boolean nucleotide;

    /** @return the name BLAST knows the database by */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNiceName() {
        return niceName;
    }

    public void setNiceName(String niceName) {
        this.niceName = niceName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isProtein() {
        return protein;
    }

    public void setProtein(boolean protein) {
        this.protein = protein;
    }

    public boolean isNucleotide() {
        return nucleotide;
    }

    public void setNucleotide(boolean nucleotide) {
        this.nucleotide = nucleotide;
    }
}

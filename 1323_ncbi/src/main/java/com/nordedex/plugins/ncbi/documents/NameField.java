/*
 * Lists the ways a GenBank document can be named and holds the chosen one in a single static
 * setting that every document shares. getName resolves a document's name from that setting and
 * falls back to the locus when the chosen value is missing or empty.
 */
package com.nordedex.plugins.ncbi.documents;

public enum NameField {
    accession("Accession"),
    locus("Locus"),
    organism("Organism"),
    organismAccession("Organism - Accession"),
    genbankID("Genbank ID");

    private final String name;

    NameField(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
    public static String[] toStrings() {
        NameField[] values = values();
        String[] strings = new String[values.length];
        for(int i=0; i<values.length; i++) {
            strings[i] = values[i].toString();
        }
        return strings;
    }

    /**
     * Matches the display label, not the constant name, so "Genbank ID" gives genbankID; returns
     * null when nothing matches.
     */
    public static NameField fromName(String name) {
        NameField[] values = values();
        for(NameField value : values) {
            if(value.name.equals(name)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Static and shared, so changing it at once changes the name of every document whose name is
     * derived rather than stored.
     */
    private static NameField nameField = locus;

    public static NameField getNameField() {
        return nameField;
    }

    public static void setNameField(NameField nameField) {
        NameField.nameField = nameField;
    }

    public static String getName(GenBankSequenceDocument document) {
        String name = null;
        switch(nameField) {
            case accession:
                name = document.getAccession();
                // For the accession choice, an empty or missing accession first falls back to the
                // GID.
                if(name == null || name.equals("")) {
                    name = document.getGid();
                }
                break;
            case genbankID:
                name = document.getGid();
                break;
            case locus:
                name = document.getLocus();
                break;
            case organism:
                name = document.getOrganism();
                break;
            case organismAccession:
                // Set only when both the organism and the accession exist; otherwise the locus
                // fallback below applies.
                if(document.getOrganism() != null && document.getAccession() != null) {
                    name = document.getOrganism() + " - " + document.getAccession();
                }
                break;
        }
        if(name == null || name.equals("")) {
            // fall back to locus
            name = document.getLocus();
        }
        return name;
    }

    public static final String getDefaultName() {
        return locus.toString();
    }
}

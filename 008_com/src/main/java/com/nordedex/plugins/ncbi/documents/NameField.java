/*
 * Holds one static setting, defaulting to locus, that selects which record field supplies a
 * GenBankSequenceDocument's default name, and builds that name. Display labels convert both ways
 * through toStrings and fromName.
 */
package com.nordedex.plugins.ncbi.documents;

public enum NameField {
    accession("Accession"), locus("Locus"), organism("Organism"), organismAccession("Organism - Accession"), genbankID("Genbank ID");
    private final String name;

    NameField(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public static String[] toStrings() {
        NameField[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].toString();
        }
        return result;
    }

    /**
     * Matches the display label exactly, e.g. "Organism - Accession"; unknown labels give null.
     */
    public static NameField fromName(String name) {
        for (NameField nameOption : values()) {
            if (nameOption.name.equals(name)) {
                return nameOption;
            }
        }
        return null;
    }

    public static NameField getNameField() {
        return nameField;
    }

    public static void setNameField(NameField nameField) {
        NameField.nameField = nameField;
    }

    /**
     * Shared by every document, so changing it changes getName for all documents without an
     * explicit name.
     */
    private static NameField nameField = locus;

    /**
     * Accession falls back to the GI; organismAccession needs both parts present. Any null or
     * empty result then falls back to the locus, which may itself be null.
     */
    public static String getName(GenBankSequenceDocument doc) {
        String result = null;
        switch(nameField) {
            case accession:
                result = doc.getAccession();
                if(result == null || result.equals("")) {
                    result = doc.getGid();
                }
                break;
            case organism:
                result = doc.getOrganism();
                break;
            case organismAccession:
                if(doc.getOrganism() != null && doc.getAccession() != null) {
                    result = doc.getOrganism() + " - " + doc.getAccession();
                }
                break;
            case locus:
                result = doc.getLocus();
                break;
            case genbankID:
                result = doc.getGid();
                break;
        }
        if(result == null || result.equals("")) {
            result = doc.getLocus();
        }
        return result;
    }
}

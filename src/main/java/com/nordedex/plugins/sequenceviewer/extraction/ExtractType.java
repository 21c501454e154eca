/*
 * Lists four extraction kinds, each carrying a display name, a word used when naming extracted
 * sequences, an optional name suffix and a progress verb. Only reverseComplement sets a suffix, "
 * (reversed)"; the others hold null.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

public enum ExtractType {

    extract("Extract", "extraction", null, "Extracting"),
    translate("Translate", "translation", null, "Translating"),
    reverseComplement("Reverse Complement", "extraction", " (reversed)", "Reverse complementing"),
    pcr("ExtractPCR", "PCR extraction", null, "Extracting");

    private final String name;
    private final String extractedSequenceName;
    private String extractedSequenceNameSuffix;
    private final String verbing;

    ExtractType(String name, String extractedSequenceName, String extractedSequenceNameSuffix, String verbing) {
        this.name = name;
        this.extractedSequenceName = extractedSequenceName;
        this.extractedSequenceNameSuffix = extractedSequenceNameSuffix;
        this.verbing = verbing;
    }

    public String getName() {
        return name;
    }

    public String getExtractedSequenceName() {
        return extractedSequenceName;
    }

    public String getVerb() {
        return verbing;
    }

    /**
     * Null for every type except reverseComplement, so callers must check for null before
     * appending it.
     */
    public String getExtractedSequenceNameSuffix() {
        return extractedSequenceNameSuffix;
    }
}

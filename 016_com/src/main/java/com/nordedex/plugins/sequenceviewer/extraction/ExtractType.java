/*
 * Lists the three extraction kinds. Each carries a display name used in dialog titles and prompts,
 * a noun for the extracted sequence, and an optional sequence name suffix that only
 * reverseComplement sets.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

public enum ExtractType {
    extract("Extract", "extraction", null), translate("Translate", "translation", null), reverseComplement("Reverse Complement", "extraction", " (reversed)");

    private final String name;
    private final String extractedSequenceName;
    private String extractedSequenceNameSuffix;

    ExtractType(String name, String extractedSequenceName, String extractedSequenceNameSuffix) {
        this.name = name;
        this.extractedSequenceName = extractedSequenceName;
        this.extractedSequenceNameSuffix = extractedSequenceNameSuffix;
    }

    public String getName() {
        return name;
    }

    public String getExtractedSequenceName() {
        return extractedSequenceName;
    }

    /**
     * Null for extract and translate; " (reversed)" for reverseComplement.
     */
    public String getExtractedSequenceNameSuffix() {
        return extractedSequenceNameSuffix;
    }

}

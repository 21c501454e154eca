/*
 * Defines the three extraction kinds, each with a display name used in messages and prompts, the
 * word used when naming results, and an optional suffix that ExtractionUtils.resultName appends,
 * treating null as no suffix.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

public enum ExtractType {
    extract("Extract Region", "extraction", null),
    translate("Translate", "translation", null),
    reverseComplement("Reverse Complement", "extraction", " (reversed)");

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

    public String getExtractedSequenceNameSuffix() {
        return extractedSequenceNameSuffix;
    }
}

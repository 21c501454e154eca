package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;

/**
 * Names of extracted sequences.
 */
public final class ExtractionNames {
    private ExtractionNames() {
    }

    /**
     * @return the annotation's name, or the sequence name if it has none, with the suffix of the
     * extraction type
     */
    public static String createExtractionName(SequenceAnnotation annotation, ExtractType extractType, String sequenceName) {
        String name = annotation.getName();
        if (name == null || name.trim().isEmpty()) {
            name = sequenceName;
        }
        return name + extractType.getExtractedSequenceNameSuffix();
    }
}

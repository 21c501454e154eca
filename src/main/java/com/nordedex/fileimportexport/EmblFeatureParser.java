package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.util.List;

/**
 * Reads an EMBL feature table given without its FH header: the FT lines share the five-column layout of
 * GenBank feature lines, so they are read by {@link GenBankFlatMetaDataParser} under a supplied header line.
 */
public class EmblFeatureParser {

    private EmblFeatureParser() {
    }

    /**
     * @param annotationString the FT lines of one entry, one per line
     * @return the annotations they describe
     */
    public static List<SequenceAnnotation> getAnnotations(String annotationString) throws IOException, DocumentImportException {
        String header = "FH   Key             Location/Qualifiers\n";
        return GenBankFlatMetaDataParser.getAnnotations(header + annotationString, Integer.MAX_VALUE, null);
    }
}

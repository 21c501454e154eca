package com.nordedex.fileimportexport.genbank;

import com.nordedex.fileimportexport.GenBankXmlAnnotationElementParser;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import org.jdom.Element;

/**
 * Turns the feature elements of a GenBank (INSDSeq/GBSeq) XML record into annotations, for
 * handlers that cannot pass on checked exceptions. The parsing is done by
 * {@link GenBankXmlAnnotationElementParser}.
 */
public class GenBankXmlFeatureParser {

    private final GenBankXmlAnnotationElementParser parser;

    /**
     * @param sequenceLength the length of the record's sequence
     * @param prefix         the prefix of the record's element names, e.g. "INSD" or "GB"
     * @param accession      the record's accession, to tell its own locations from those on other records
     */
    public GenBankXmlFeatureParser(int sequenceLength, String prefix, String accession) {
        parser = new GenBankXmlAnnotationElementParser(sequenceLength, prefix, accession);
    }

    /**
     * @return the annotation, or null if the element names no feature key
     * @throws IllegalArgumentException if the feature's location cannot be read
     */
    public SequenceAnnotation parseFeature(Element feature) {
        try {
            return parser.parseFeature(feature);
        } catch (DocumentImportException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}

/*
 * Builds flat-file lines for a non-GenBank sequence document from its annotated wrapper.
 * Accession, version and modification date come from the wrapper's fields, and every
 * sequence-derived line is delegated to a SequenceRecord. The record never reports a contig or
 * circularity, so writeRecord always prints ORIGIN and the bases for it.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.io.IOException;
import java.util.Date;

class PluginDocumentRecord extends AbstractFlatRecordWriter{
    private final AnnotatedPluginDocument pluginDocument;
    private final SequenceRecord sequenceRecord;

    PluginDocumentRecord(AnnotatedPluginDocument pluginDocument, String urn) throws IOException {
        this.pluginDocument = pluginDocument;
        // A string accession field replaces the supplied URN, so feature locations are keyed by
        // the accession, e.g. "AB123456.1", instead of the document URN.
        String accession = accessionValue();
        if(accession != null) {
            urn = accession;
        }
        // Loading the underlying document may throw IOException, which the constructor passes on.
        SequenceDocument sequenceDoc = (SequenceDocument) pluginDocument.getDocumentOrThrow(IOException.class);
        sequenceRecord = new SequenceRecord(sequenceDoc, urn);
    }

    @Override
    boolean isCircular() {
        return false;
    }

    @Override
    boolean hasContig() {
        return false;
    }

    @Override
    String getAccessionLine() {
        StringBuilder sb = new StringBuilder("ACCESSION   ");
        String accession = accessionValue();
        if(accession != null) {
            // strip a trailing " (modified)" marker and the version suffix
            if (accession.endsWith(" (modified)")) {
                accession = accession.substring(0, accession.length() - " (modified)".length());
            }
            // For example, "AB123456.1 (modified)" loses the marker and then ".1", giving
            // "ACCESSION   AB123456".
            int versionIndex = accession.lastIndexOf('.');
            if(versionIndex > 0) {
                accession = accession.substring(0, versionIndex);
            }
            sb.append(accession);
        }
        return sb.toString().trim();
    }


    /**
     * Any non-string field value, including null, counts as no accession.
     */
    private String accessionValue() {
        Object accession = pluginDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        if(accession instanceof String ) {
            return (String) accession;
        }
        return  null;
    }

    @Override
    String getDefinitionLine() {
        return sequenceRecord.getDefinitionLine();
    }

    @Override
    String getFeatureTable(boolean strict) {
        return sequenceRecord.getFeatureTable(strict);
    }

    @Override
    String getLocusLine() {
        Object modificationDate = pluginDocument.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
        // A Date in the modified-date field is used for LOCUS; otherwise SequenceRecord falls back
        // to the sequence's creation date.
        return modificationDate instanceof Date ? sequenceRecord.formatLocus((Date) modificationDate) : sequenceRecord.getLocusLine();

    }

    @Override
    String getKeywordsLine() {
        return  sequenceRecord.getKeywordsLine();
    }
    @Override
    String getOriginLine() {
        return sequenceRecord.getOriginLine();
    }


    @Override
    String getReferencesLine() {
        return  sequenceRecord.getReferencesLine();
    }

    @Override
    String getSequenceLines() {
        return sequenceRecord.getSequenceLines();

    }

    @Override
    String getContigLine() throws GenBankDocumentException {
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }

    @Override
    String getSourceLine() {
        return sequenceRecord.getSourceLine();
    }

    @Override
    String getCommentLine() {
        return sequenceRecord.getCommentLine();

    }

    @Override
    String getVersionLine() {
        StringBuilder sb = new StringBuilder("VERSION     ");
        String accession = accessionValue();
        // The field value is used without stripping, so "AB123456.1" gives "VERSION
        // AB123456.1". An accession without a dot leaves just "VERSION".
        if(accession != null && accession.indexOf('.') != -1) {
            sb.append(accession);
        }
        return sb.toString().trim();
    }
}

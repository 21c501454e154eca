/*
 * Writes the GenBank flat-file sections of a sequence document. The ACCESSION and VERSION lines
 * come from the document's accession field, and every other section is passed to a delegate record
 * writer. The constructor looks up the accession first, then picks the delegate: an
 * AbstractGenbankRecord when the loaded document is an AbstractGenbankDocument, otherwise a
 * SequenceRecord. That delegate receives the found accession in place of the supplied default.
 * Contig output is not supported here.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.AbstractGenbankDocument;

import java.io.IOException;

class DocumentFlatRecordWriter extends AbstractFlatRecordWriter {

    /**
     * Chosen once in the constructor; every section other than accession, version and contig is
     * forwarded to it unchanged.
     */
    private final AbstractFlatRecordWriter delegate;
    /**
     * Raw accession exactly as stored on the document, possibly with a version suffix or "
     * (modified)" marker, or null when the field is absent or not a String.
     */
    private final String accession;

    /**
     * sequence must be non-null because findAccession falls back to it, while document may be
     * null.
     */
    DocumentFlatRecordWriter(SequenceDocument sequence, AnnotatedPluginDocument document, String defaultAccession) throws IOException {
        accession = findAccession(document, sequence);
        if (accession != null) {
            defaultAccession = accession;
        }
        // A null document, or a document whose content cannot be loaded, gives null here, which
        // fails the instanceof test and selects SequenceRecord.
        PluginDocument pluginDocument = document != null ? document.getDocumentOrNull() : null;

        if (pluginDocument instanceof AbstractGenbankDocument) {
            delegate = new AbstractGenbankRecord((AbstractGenbankDocument)pluginDocument, defaultAccession);
        } else {
            delegate = new SequenceRecord(sequence, defaultAccession);
        }
    }

    @Override
    boolean isCircular() {
        // Fixed regardless of the underlying document.
        return false;
    }

    @Override
    boolean hasContig() {
        return false;
    }

    /**
     * Strips a trailing " (modified)" and then everything from the last dot, so "AB123456.2
     * (modified)" gives "ACCESSION   AB123456". A dot at index 0 is kept. With no accession the
     * final trim leaves just "ACCESSION".
     */
    @Override
    String getAccessionLine() {
        StringBuilder builder = new StringBuilder("ACCESSION   ");
        if (accession != null) {
            String accession = this.accession;
            if (accession.endsWith(" (modified)")) {
                accession = accession.substring(0, accession.length() - " (modified)".length());
            }
            int index = accession.lastIndexOf('.');
            if (index > 0) {
                accession = accession.substring(0, index);
            }
            builder.append(accession);
        }
        return builder.toString().trim();
    }

    /**
     * The annotated document's field takes precedence over the sequence's own field; any
     * non-String value counts as no accession.
     */
    private static String findAccession(AnnotatedPluginDocument document, SequenceDocument sequence) {
        Object accessionObj = null;
        if (document != null) {
            accessionObj = document.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        }
        if (accessionObj == null) {
            accessionObj = sequence.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        }
        if (!(accessionObj instanceof String)) return null;

        return (String)accessionObj;
    }

    @Override
    String getDefinitionLine() {
        return delegate.getDefinitionLine();
    }

    @Override
    String getFeatureTable(boolean splitFeatures) throws GenBankDocumentException {
        return delegate.getFeatureTable(splitFeatures);
    }

    @Override
    String getLocusLine() throws GenBankDocumentException {
        return delegate.getLocusLine();
    }

    @Override
    String getKeywordsLine() {
        return delegate.getKeywordsLine();
    }

    @Override
    String getOriginLine() {
        return delegate.getOriginLine();
    }

    @Override
    String getReferencesLine() {
        return delegate.getReferencesLine();
    }

    @Override
    String getSequenceLines() {
        return delegate.getSequenceLines();
    }

    /**
     * Matches hasContig returning false: this writer never produces a CONTIG line.
     */
    @Override
    String getContigLine() throws GenBankDocumentException {
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }

    @Override
    String getSourceLine() {
        return delegate.getSourceLine();
    }

    @Override
    String getCommentLine() {
        return delegate.getCommentLine();
    }

    /**
     * Appends the stored accession unchanged, and only when it contains a dot, so "AB123456.2"
     * yields "VERSION     AB123456.2". Without a version the trim gives bare "VERSION".
     */
    @Override
    String getVersionLine() {
        StringBuilder versionString = new StringBuilder("VERSION     ");
        if (accession != null && accession.indexOf('.') != -1) {
            versionString.append(accession);
        }
        return versionString.toString().trim();
    }
}

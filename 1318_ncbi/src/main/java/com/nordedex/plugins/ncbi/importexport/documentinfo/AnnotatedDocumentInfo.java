/*
 * Builds GenBank export values for a sequence stored in an annotated document. The document's own
 * fields are preferred for accession, description, molecule type, modified date, organism,
 * taxonomy and common name, and everything else is delegated to a PlainSequenceInfo built from the
 * unwrapped sequence. The sequence is loaded in the constructor, so a document that can't be
 * loaded fails there with IOException. Requested notes are resolved by type code against the
 * document's current notes.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

class AnnotatedDocumentInfo extends DocumentInfo {
    private final AnnotatedPluginDocument annotatedDocument;
    private final PlainSequenceInfo sequenceInfo;

    AnnotatedDocumentInfo(AnnotatedPluginDocument annotatedDocument) throws IOException {
        this.annotatedDocument = annotatedDocument;
        // The loaded document is cast to SequenceDocument, so any other document type throws
        // ClassCastException here.
        SequenceDocument sequence = (SequenceDocument) annotatedDocument.getDocumentOrThrow(IOException.class);
        this.sequenceInfo = new PlainSequenceInfo(sequence, true);
    }

    @Override
    List<DocumentNote> filterNotes(List<DocumentNote> notes) {
        // Each requested note is swapped for the document's own note of the same type code, so the
        // values come from the document. Types the document lacks are dropped, and the requested
        // order is kept.
        AnnotatedPluginDocument.DocumentNotes sourceNotes = annotatedDocument.getDocumentNotes(false);
        List<DocumentNote> filteredNotes = new ArrayList<DocumentNote>();
        for(DocumentNote sourceNote : notes) {
            DocumentNote actualNote = sourceNotes.getNote(sourceNote.getNoteTypeCode());
            if(actualNote != null) {
                filteredNotes.add(actualNote);
            }
        }
        return filteredNotes;
    }

    @Override
    boolean isContigFull() {
        return false;
    }

    @Override
    boolean isContigSummary() {
        return false;
    }

    /**
     * A trailing " (modified)" marker is removed, so "AB1234 (modified)" becomes "AB1234". With no
     * accession field the URN is used with colons turned into dots, so "urn:local:x" becomes
     * "urn.local.x" and the result is never null.
     */
    public String getAccession() {
        String suffix = " (modified)";
        String field = (String) annotatedDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        if (field != null) {
            return field.endsWith(suffix) ? field.substring(0, field.length() - suffix.length()) : field;
        }
        return annotatedDocument.getURN().toString().replace(":", ".");
    }

    public String getDescription() {
        String description = (String) annotatedDocument.getFieldValue(DocumentField.DESCRIPTION_FIELD.getCode());
        return description == null ? sequenceInfo.getDescription() : description;
    }

    public com.nordedex.fileimportexport.genbank.GenBankLocus getGenBankRecord() throws GenBankDocumentException {
        return sequenceInfo.getGenBankRecord();
    }

    protected Map<SequenceAnnotation, String> buildFeatureMap(boolean includeAnnotations) throws GenBankDocumentException {
        return sequenceInfo.buildFeatureMap(includeAnnotations);
    }

    public String getName() {
        return sequenceInfo.getName();
    }

    public int getLength() throws GenBankDocumentException {
        return sequenceInfo.getLength();
    }

    @Override
    public String getSegment() {
        return sequenceInfo.getSegment();
    }

    public String getStrandedness() {
        return sequenceInfo.getStrandedness();
    }

    public String getMoleculeType() {
        String moleculeType = (String) annotatedDocument.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD);
        // A stored molecule type is used only if it is one of the GenBank molecule types, and any
        // other value falls back to the sequence info.
        return moleculeType != null && GenBankSequenceDocument.MOLECULE_TYPES.contains(moleculeType) ? moleculeType : sequenceInfo.getMoleculeType();
    }

    public String getTopology() {
        return sequenceInfo.getTopology();
    }

    public String getDivision() {
        return sequenceInfo.getDivision();
    }

    public String getModifiedDate() {
        Date date = (Date) annotatedDocument.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
        // A stored modified date is formatted as dd-MMM-yyyy. Only an absent field defers to the
        // sequence info.
        return date == null ? sequenceInfo.getModifiedDate() : formatDate(date);
    }

    public String getCreationDate() {
        // formatDate substitutes the current date when the document has no creation date.
        return formatDate(annotatedDocument.getCreationDate());
    }

    public List<String> getKeywords() {
        return sequenceInfo.getKeywords();
    }

    public List<Reference> getReferences() {
        return sequenceInfo.getReferences();
    }

    public CharSequence getSequenceCharacters() {
        return sequenceInfo.getSequenceCharacters();
    }

    public boolean isCircular() {
        return sequenceInfo.isCircular();
    }

    public SequenceDocument getSequenceDocument() {
        return sequenceInfo.getSequenceDocument();
    }

    /**
     * isContigFull and isContigSummary are false here, so includesSequence never leads callers to
     * ask for a contig.
     */
    public String getContig() throws GenBankDocumentException {
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }


    public String getOrganism() {
        // A missing organism becomes "" rather than null, through valueToString.
        return valueToString(annotatedDocument.getFieldValue(DocumentField.ORGANISM_FIELD.getCode()));
    }

    public String getTaxonomy() {
        return valueToString(annotatedDocument.getFieldValue(DocumentField.TAXONOMY_FIELD.getCode()));
    }

    /**
     * Organism and common name combine as "Homo sapiens (human)". A missing common name becomes
     * "", which adds no parentheses. A missing organism with a common name yields " (human)",
     * because the organism is "" and not null.
     */
    public String getSource() {
        return formatWithQualifier(getOrganism(),
                valueToString(annotatedDocument.getFieldValue(DocumentField.COMMON_NAME_FIELD.getCode())));
    }

    public String getVersion() {
        return sequenceInfo.getVersion();
    }

    public String getExtraField() {
        return sequenceInfo.getExtraField();
    }

    public String getComment() {
        return sequenceInfo.getComment();
    }

    /**
     * Display name and accession are the same value, including the URN fallback.
     */
    public String getDisplayName() {
        return getAccession();
    }
}

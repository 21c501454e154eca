/*
 * Exposes a stored sequence document's metadata for GenBank export, preferring values from the
 * annotated document's fields and falling back to a SequenceDocumentInfo built over the loaded
 * sequence. The constructor loads the sequence and creates that SequenceDocumentInfo before
 * computing the molecule type, which is kept for later calls. Accession, description, modified and
 * creation dates, organism, taxonomy, display title and notes come from the annotated document.
 * The remaining record data, annotations and sequence text are forwarded to the wrapped info.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.GenBankRecord;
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
    private final AnnotatedPluginDocument document;
    private final SequenceDocumentInfo sequenceInfo;
    private final String cachedAccession;

    /**
     * Loading fails with IOException when the document cannot be loaded, and the cast assumes it
     * holds a SequenceDocument. sequenceInfo must be set before getMoleculeType runs, because that
     * method falls back on it.
     */
    AnnotatedDocumentInfo(AnnotatedPluginDocument document) throws IOException {
        this.document = document;
        SequenceDocument sequenceDocument = (SequenceDocument) document.getDocumentOrThrow(IOException.class);
        sequenceInfo = new SequenceDocumentInfo(sequenceDocument, true);
        cachedAccession = getMoleculeType();
    }

    /**
     * For each note in the given list, keeps the annotated document's own note with the same type
     * code rather than the given one, in the given order. Types the document lacks are dropped, so
     * the result can be empty.
     */
    @Override
    List<DocumentNote> filterNotes(List<DocumentNote> swissProtNotes) {
        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(false);
        List<DocumentNote> notes = new ArrayList<DocumentNote>();
        for (DocumentNote documentNote : swissProtNotes) {
            DocumentNote note = documentNotes.getNote(documentNote.getNoteTypeCode());
            if(note != null) {
                notes.add(note);
            }
        }
        return notes;
    }

    /**
     * With isComplete and isAlignmentOnly both false and the inherited isCompleteGenome false,
     * shouldMarkComplete always returns false for this class.
     */
    @Override
    boolean isComplete() {
        return false;
    }

    @Override
    boolean isAlignmentOnly() {
        return false;
    }

    /**
     * Uses the accession field when present, stripping a trailing " (modified)", so "AB123
     * (modified)" becomes "AB123". Without the field it returns the URN with every colon turned
     * into a dot, so the result is never null.
     */
    @Override
    public String getAccession() {
        String value = (String) document.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        if(value == null) {
            return document.getURN().toString().replace(":", ".");
        }    
        else {
            String modPostfix = " (modified)";
            if(value.endsWith(modPostfix)) {
                value = value.substring(0, value.length() - modPostfix.length());
            }
            return value;
        }
    }

    @Override
    public String getDescription() {
        String description = (String) document.getFieldValue(DocumentField.DESCRIPTION_FIELD.getCode());
        return description == null ? sequenceInfo.getDescription() : description;
    }

    @Override
    public GenBankRecord getGenBankRecord() throws GenBankDocumentException {
        return sequenceInfo.getGenBankRecord();
    }

    @Override
    protected Map<SequenceAnnotation, String> loadAnnotations(boolean includeFeatures, boolean includeQualifiers) throws GenBankDocumentException {
        return sequenceInfo.loadAnnotations(includeFeatures, includeQualifiers);
    }

    @Override
    public String getLocus() {
        return sequenceInfo.getLocus();
    }

    @Override
    public int getLength() throws GenBankDocumentException {
        return sequenceInfo.getLength();
    }

    @Override
    public String getVersion() {
        return sequenceInfo.getVersion();
    }

    @Override
    public String getDivision() {
        return sequenceInfo.getDivision();
    }

    /**
     * Returns the molecule type that getMoleculeType computed once in the constructor and stored
     * in cachedAccession.
     */
    @Override
    public String getMoleculeTypeName() {
        return cachedAccession;
    }

    /**
     * The annotated field wins only when it is one of GenBankSequenceDocument.MOLECULE_TYPES. Any
     * other or missing value falls back to the sequence info's molecule type.
     */
    private final String getMoleculeType() {
        String annotatedMoleculeType = (String) document.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD);
        if(annotatedMoleculeType != null && GenBankSequenceDocument.MOLECULE_TYPES.contains(annotatedMoleculeType)) {
            return annotatedMoleculeType;
        }
        return sequenceInfo.getMoleculeTypeName();
    }

    @Override
    public String getSource() {
        return sequenceInfo.getSource();
    }

    @Override
    public String getDefinition() {
        return sequenceInfo.getDefinition();
    }

    @Override
    public String getModifiedDate() {
        // The annotated modified date is formatted here. The sequence info's own date string is
        // used only when that field is absent.
        Date annotatedModifiedDate = (Date)document.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
        return annotatedModifiedDate == null ? sequenceInfo.getModifiedDate() : formatDate(annotatedModifiedDate);
    }

    @Override
    public String getCreationDate() {
        // formatDate substitutes the current date if the creation date is null.
        return formatDate(document.getCreationDate());
    }

    @Override
    public List<String> getKeywords() {
        return sequenceInfo.getKeywords();
    }

    @Override
    public List<Reference> getReferences() {
        return sequenceInfo.getReferences();
    }

    @Override
    public CharSequence getSequenceText() {
        return sequenceInfo.getSequenceText();
    }

    @Override
    public boolean isLinear() {
        return sequenceInfo.isLinear();
    }

    @Override
    public SequenceDocument getSequenceDocument() {
        return sequenceInfo.getSequenceDocument();
    }

    /**
     * Always throws, whatever the document holds.
     */
    @Override
    public String getNcbiContig() throws GenBankDocumentException {
        throw new GenBankDocumentException("Tried to get NCBI contig on non-NCBI document");
    }

    @Override
    public String getOrganism() {
        return toStringOrEmpty(document.getFieldValue(DocumentField.ORGANISM_FIELD.getCode()));
    }

    @Override
    public String getTaxonomy() {
        return toStringOrEmpty(document.getFieldValue(DocumentField.TAXONOMY_FIELD.getCode()));
    }

    /**
     * getOrganism returns an empty string rather than null, so the title is never null. A
     * non-empty common name is appended in parentheses, as in "Homo sapiens (human)".
     */
    @Override
    public String getDisplayTitle() {
        return joinWithQualifier(getOrganism(), toStringOrEmpty(document.getFieldValue(DocumentField.COMMON_NAME_FIELD.getCode())));
    }

    @Override
    public String getComment() {
        return sequenceInfo.getComment();
    }

    @Override
    public String getPrimaryAccession() {
        return sequenceInfo.getPrimaryAccession();
    }

    @Override
    public String getProject() {
        return sequenceInfo.getProject();
    }

    @Override
    public String getDisplayName() {
        return getAccession();
    }

}

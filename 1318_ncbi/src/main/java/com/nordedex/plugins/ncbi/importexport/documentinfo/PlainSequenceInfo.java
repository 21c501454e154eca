/*
 * Adapts a single SequenceDocument to the DocumentInfo contract so that it can be written as one
 * GenBank flat-file record. Header values are read from the document's fields, from
 * GenBankSequenceDocument-specific getters when the document is of that type, or from the
 * AnnotatedPluginDocument that contains it, with fixed fallbacks when these are absent. The
 * residues and the sequence length are taken from the gap-stripped sequence. Annotation
 * coordinates are shifted to match that stripped sequence before they are converted into a feature
 * map.
 */
package com.nordedex.plugins.ncbi.importexport.documentinfo;

import com.nordedex.fileimportexport.genbank.GenBankRecord;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;
import com.nordedex.utilities.AnnotationConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

class PlainSequenceInfo extends DocumentInfo {


    /**
     * The wrapped sequence; every getter reads from it on each call rather than caching values.
     */
    private final SequenceDocument document;
    /**
     * Passed unchanged to AnnotationConverter as its final argument when the feature map is built.
     */
    private boolean includeAllAnnotations;

    PlainSequenceInfo(SequenceDocument document, boolean includeAllAnnotations) {
        this.document = document;
        this.includeAllAnnotations = includeAllAnnotations;
    }

    /**
     * A document counts as a contig only if it is a GenBankContigSequence and also has a "contig"
     * child element; the Full and Summary checks below both require this.
     */
    private boolean isContig() {
        return document instanceof GenBankContigSequence && ((GenBankContigSequence)document).getChildElement("contig") != null;
    }

    @Override
    List<DocumentNote> filterNotes(List<DocumentNote> plainNotes) {
        return null;
    }

    @Override
    boolean isContigFull() {
        return isContig() && document instanceof GenBankContigFullSequence;
    }

    @Override
    boolean isContigSummary() {
        return isContig() && document instanceof GenBankContigSummarySequence;
    }

    @Override
    public String getAccession() {
        return (String)document.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    @Override
    public String getDescription() {
        String desc = document.getDescription();
        if (desc == null) {
            desc = document.getName();
        }

        // The name is used when the description is null.
        return desc.toString();
    }

    @Override
    public GenBankRecord getGenBankRecord() throws GenBankDocumentException {
        // The accession here comes from the containing AnnotatedPluginDocument, not from the
        // sequence document's own field as in getAccession, and it is the empty string when no
        // container is found.
        String accession;
        AnnotatedPluginDocument annotatedDoc = DocumentUtilities.getAnnotatedPluginDocumentThatContains(document);
        accession = annotatedDoc == null ? "" : (String)annotatedDoc.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        return new GenBankRecord(accession, document.getSequenceLength(), document.isCircular());
    }

    @Override
    protected Map<SequenceAnnotation, String> buildFeatureMap(boolean includeNoteQualifiers) throws GenBankDocumentException {
        // Contig annotations are excluded only when the flag passed in is true; otherwise nothing
        // is excluded.
        List<SequenceAnnotation> annotationsToExclude = getExcludedAnnotations(includeNoteQualifiers);
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(document)) {
            // Exclusion goes through List.contains, so it matches annotations by equals.
            if(!annotationsToExclude.contains(annotation)) {
                annotations.add(annotation);
            }
        }
        // The shift runs against the gapped sequence so that locations line up with the ungapped
        // residues that getSequenceCharacters writes.
        annotations = adjustAnnotationsForGaps(document.getCharSequence(), annotations);
        try {
            return AnnotationConverter.getModifiedForExport(annotations,
                    includeNoteQualifiers, includeAllAnnotations);
        } catch (DocumentOperationException e) {
            // Conversion failures are rethrown as GenBankDocumentException, which is what callers
            // of this class handle.
            throw new GenBankDocumentException(e);
        }
    }


    private List<SequenceAnnotation> getExcludedAnnotations(boolean annotationsWillBeIncluded) {
        List<SequenceAnnotation> annotationsToExclude;
        if(document instanceof GenBankContigSequence && annotationsWillBeIncluded) {
            annotationsToExclude = ((GenBankContigSequence)document).getContigAnnotations();
        } else {
            annotationsToExclude = Collections.emptyList();
        }
        return annotationsToExclude;
    }

    @Override
    public String getMoleculeType() {
        // A stored molecule type wins; the inference below runs only when the field is null.
        String moleculeType = (String)document.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode());
        if (moleculeType != null) {
            return moleculeType;
        }

        SequenceType seqType = SequenceUtilities.getSequenceType(document);
        // Only nucleotide sequences are checked for RNA; every other type, including a null type,
        // yields "AA".
        if (SequenceType.NUCLEOTIDE.equals(seqType)) {
            if(SequenceUtilities.isPredominantlyRna(document.getCharSequence(), Integer.MAX_VALUE)){
                return "RNA";
            }
            return "DNA";
        }

        return "AA";
    }


    @Override
    public String getTopology() {
        return document.isCircular() ? "circular" : "linear";
    }

    @Override
    public String getName() {
        return document.getName();
    }

    @Override
    public int getLength() throws GenBankDocumentException {
        return getUngappedSequence().length();
    }

    @Override
    public String getStrandedness() {
        // Strandedness is left blank
        return "   ";
    }

    @Override
    public String getDivision() {
        return "UNA";
    }

    @Override
    public String getModifiedDate() {
        // Fallback order: modified date, then the creation date, then the current time, so a date
        // string is always returned.
        Date modified = (Date) document.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
        if (modified == null) {
            String creationDate = getCreationDate();
            return creationDate == null ? formatDate(new Date()) : creationDate;
        } else {
            return formatDate(modified);
        }
    }

    @Override
    public String getSegment() {
        return null;
    }

    @Override
    public String getCreationDate() {
        // The document's own creation date is preferred; the container's is used only when that is
        // null, and null is returned when neither is available.
        Date rawCreationDate = document.getCreationDate();
        if (rawCreationDate == null) {
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.getAnnotatedPluginDocumentThatContains(document);
            if(annotatedDoc != null) {
                rawCreationDate = annotatedDoc.getCreationDate();
            }
            if (rawCreationDate == null) {
                return null;
            }
        }
        return formatDate(rawCreationDate);
    }

    @Override
    public List<String> getKeywords() {
        return Collections.emptyList();
    }

    @Override
    public List<Reference> getReferences() {
        return Collections.emptyList();
    }

    @Override
    public CharSequence getSequenceCharacters() {
        // Gaps are removed first and then asDna is applied to the result.
        return SequenceUtilities.asDna(getUngappedSequence());
    }

    @Override
    public boolean isCircular() {
        return document.isCircular();
    }

    @Override
    public SequenceDocument getSequenceDocument() {
        return document;
    }

    CharSequence getUngappedSequence() {
        return SequenceUtilities.removeGaps(document.getCharSequence());
    }

    @Override
    public String getContig() throws GenBankDocumentException{
        throw new GenBankDocumentException("No contig element in contig");
    }

    @Override
    public String getSource() {
        // The organism is combined with the common name by the inherited formatWithQualifier.
        return formatWithQualifier(getOrganism(), valueToString(document.getFieldValue(DocumentField.COMMON_NAME_FIELD.getCode())));
    }

    @Override
    public String getVersion() {
        // Returns the empty string for documents that are not GenBankSequenceDocument.
        String sVersion = "";
        if (document instanceof GenBankSequenceDocument) {
            sVersion = ((GenBankSequenceDocument) document).getVersion();
        }
        return sVersion;
    }

    @Override
    public String getExtraField() {
        String extra = "";
        if (document instanceof GenBankSequenceDocument) {
            extra = ((GenBankSequenceDocument) document).getExtraField();
        }

        return extra;
    }

    @Override
    public String getOrganism() {
        return valueToString(document.getFieldValue(DocumentField.ORGANISM_FIELD.getCode()));
    }

    @Override
    public String getTaxonomy() {
        return valueToString(document.getFieldValue(DocumentField.TAXONOMY_FIELD.getCode()));
    }

    @Override
    public String getComment() {
        return null;
    }

    @Override
    public String getDisplayName() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Kept as an overridable hook so that subclasses can change how annotation locations are moved
     * when gaps are removed.
     */
    protected List<SequenceAnnotation> adjustAnnotationsForGaps(CharSequence sequence, List<SequenceAnnotation> annotations) {
        return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(sequence, annotations);
    }
}

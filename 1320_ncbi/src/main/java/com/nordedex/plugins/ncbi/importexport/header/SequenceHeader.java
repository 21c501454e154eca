/*
 * Adapts one SequenceDocument to the ExportDocument header queries, answering each one from the
 * sequence's own fields or from the annotated document that contains it, with fixed fallbacks
 * where a value is absent. Sequence length and sequence text both come from the gap-stripped
 * residues. Annotations pass through adjustAnnotations so their positions fit that ungapped text,
 * and are then converted for export. Contig behaviour applies only to a GenBankContigSequence that
 * has a "contig" section, and getContig here always throws.
 */
package com.nordedex.plugins.ncbi.importexport.header;

import com.nordedex.fileimportexport.genbank.LocusInfo;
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
import java.util.stream.Collectors;

import jebl.evolution.sequences.SequenceType;

/**
 * Export header backed by a single sequence document.
 */
class SequenceHeader extends ExportDocument {
    /**
     * The wrapped sequence; every header value is read from it or from the annotated document that
     * contains it.
     */
    private final SequenceDocument sequence;
    /**
     * Passed as the last argument to AnnotationConverter.getModifiedForExport when annotations are
     * exported.
     */
    private boolean includeAnnotations;

    SequenceHeader(SequenceDocument sequence, boolean includeAnnotations) {
        this.sequence = sequence;
        this.includeAnnotations = includeAnnotations;
    }

    /**
     * isFull and isSummary both require this, so a contig sequence whose "contig" section is null
     * reports neither full nor summary.
     */
    private boolean hasContig() {
        return sequence instanceof GenBankContigSequence && ((GenBankContigSequence) sequence).getSection("contig") != null;
    }

    @Override
    List<DocumentNote> filterNotes(List<DocumentNote> notes) {
        return null;
    }

    @Override
    boolean isFull() {
        return hasContig() && sequence instanceof GenBankContigFullSequence;
    }

    @Override
    boolean isSummary() {
        return hasContig() && sequence instanceof GenBankContigSummarySequence;
    }

    @Override
    public String getAccession() {
        return (String) sequence.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    @Override
    public String getDescription() {
        // Falls back to the document name when no description is set.
        String description = sequence.getDescription();
        if(description == null) {
            description = sequence.getName();
        }
        return description.toString();
    }

    @Override
    public LocusInfo getLocusInfo() throws GenBankDocumentException {
        // The LOCUS accession is read from the containing annotated document, not from the
        // sequence field that getAccession uses; a sequence not held in one gets an empty
        // accession. The length here is the sequence's own length, unlike getSequenceLength below,
        // which counts gap-stripped residues.
        AnnotatedPluginDocument document = DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequence);

        String accession = document == null ? "" : (String) document.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        return new LocusInfo(accession, sequence.getSequenceLength(), sequence.isCircular());
    }

    @Override
    protected Map<SequenceAnnotation, String> getAnnotations(boolean includeContigAnnotations, boolean keepRestrictionSites) throws GenBankDocumentException {
        // Contig annotations are removed by equality via contains. When includeContigAnnotations
        // is false this list is empty, so every sequence and track annotation is kept.
        List<SequenceAnnotation> contigAnnotations = getContigAnnotations(includeContigAnnotations);
        List<SequenceAnnotation> nonContigAnnotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequence)) {
            if (!contigAnnotations.contains(annotation)) {
                nonContigAnnotations.add(annotation);
            }
        }

        // The residues are passed with their gaps so the helper can map annotation positions onto
        // the gap-stripped text that getSequenceText exports.
        nonContigAnnotations = adjustAnnotations(sequence.getCharSequence(), nonContigAnnotations);

        if(!keepRestrictionSites) {
            // Drops annotations whose type matches "restriction site" ignoring case, so
            // "Restriction Site" is removed as well.
            nonContigAnnotations = nonContigAnnotations.stream().filter(anno -> !anno.getType().equalsIgnoreCase("restriction site")).collect(Collectors.toList());

        }
        try {
            return AnnotationConverter.getModifiedForExport(nonContigAnnotations, includeContigAnnotations, includeAnnotations);
        } catch (DocumentOperationException e) {
            // Rewraps the conversion failure in the exception type this header API declares.
            throw new GenBankDocumentException(e);
        }
    }

    private List<SequenceAnnotation> getContigAnnotations(boolean includeContigAnnotations) {
        List<SequenceAnnotation> contigAnnotations;
        // Empty unless the sequence is a GenBankContigSequence and the caller asked for contig
        // annotations.
        if(!(sequence instanceof GenBankContigSequence) || !includeContigAnnotations) {
            contigAnnotations = Collections.emptyList();
        } else {
            contigAnnotations = ((GenBankContigSequence) sequence).getContigAnnotations();
        }
        return contigAnnotations;
    }

    @Override
    public String getMoleculeType() {
        // A stored molecule type wins. Otherwise it is inferred: a nucleotide sequence gives "RNA"
        // if predominantly RNA when checked over its full length (limit Integer.MAX_VALUE), else
        // "DNA"; any other type, including an unknown one, gives "AA".
        String moleculeType = (String) sequence.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode());
        if(moleculeType != null) {
            return moleculeType;
        } else {
            SequenceType sequenceType = SequenceUtilities.getSequenceType(sequence);
            if (SequenceType.NUCLEOTIDE.equals(sequenceType)) {
                if (SequenceUtilities.isPredominantlyRna(sequence.getCharSequence(), Integer.MAX_VALUE)) {
                    return "RNA";
                } else {
                    return "DNA";
                }
            } else {
                return "AA";
            }
        }
    }

    @Override
    public String getTopology() {
        return sequence.isCircular() ? "circular" : "linear" ;
    }

    @Override
    public String getName() {
        return sequence.getName();
    }

    @Override
    public int getSequenceLength() throws GenBankDocumentException {
        // Counts residues after gap removal, so "AC-GT" gives 4.
        return getUngappedSequence().length();
    }

    @Override
    public String getDivision() {
        // Fixed blank division, three characters wide.
        return "   ";
    }

    @Override
    public String getDataClass() {
        // Fixed data class for every sequence exported through this header.
        return "UNA";
    }

    @Override
    public String getModifiedDate() {
        // Fallback order: stored modified date, then the creation date string, then the current
        // time. The creation date comes back already formatted, so it is returned unchanged.
        Object value = sequence.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
        if (value == null) {
            String creationDate = getCreationDate();
            if (creationDate == null) {
                return formatDate(new Date());
            }
            return creationDate;
        }
        return formatDate((Date)value);
    }

    @Override
    public String getKeywords() {
        return null;
    }



    @Override
    public String getCreationDate() {
        // Tries the sequence first, then its containing annotated document; returns null only when
        // neither has a date.
        Date creationDate = sequence.getCreationDate();
        if(creationDate == null) {
            AnnotatedPluginDocument apd = DocumentUtilities.getAnnotatedPluginDocumentThatContains(sequence);
            if(apd != null) {
                creationDate = apd.getCreationDate();
            }
            if(creationDate == null) {
                return null;
            }
        }
        return formatDate(creationDate);
    }

    @Override
    public List<String> getComments() {
        return Collections.emptyList();
    }

    @Override
    public List<Reference> getReferences() {
        return Collections.emptyList();
    }

    @Override
    public CharSequence getSequenceText() {
        // Exports the gap-stripped residues through asDna, the same text whose length
        // getSequenceLength reports.
        return SequenceUtilities.asDna(getUngappedSequence());
    }

    @Override
    public boolean isCircular() {
        return sequence.isCircular();
    }

    @Override
    public SequenceDocument getSequenceDocument() {
        return sequence;
    }

    CharSequence getUngappedSequence() {
        return SequenceUtilities.removeGaps(sequence.getCharSequence());
    }

    @Override
    public String getContig() throws GenBankDocumentException {
        // Always throws for a single-sequence header.
        throw new GenBankDocumentException("No contig element in contig");
    }

    @Override
    public String getSourceName() {
        // Combines the organism with the common name field, each turned to text by valueToString.
        return combineNames(getOrganism(),valueToString( sequence.getFieldValue(DocumentField.COMMON_NAME_FIELD.getCode())));
    }

    @Override
    public String getSourceId() {
        // Only GenBank sequence documents carry a source database; any other sequence gives an
        // empty string.
        String sourceDb = "";
        if(sequence instanceof GenBankSequenceDocument) {
            sourceDb = ((GenBankSequenceDocument)sequence).getSourceDb();
        }
        return sourceDb;
    }

    @Override
    public String getSourceVersion() {
        // Returns the GenBank cross references, or an empty string for any other sequence
        // document.
        String crossReferences = "";
        if(sequence instanceof GenBankSequenceDocument) {
            crossReferences = ((GenBankSequenceDocument)sequence).getCrossReferences();
        }
        return crossReferences;
    }

    @Override
    public String getOrganism() {
        return valueToString(sequence.getFieldValue(DocumentField.ORGANISM_FIELD.getCode()));
    }

    @Override
    public String getTaxonomy() {
        return valueToString(sequence.getFieldValue(DocumentField.TAXONOMY_FIELD.getCode()));
    }

    @Override
    public String getSegment() {
        return null;
    }

    @Override
    public String getExtraInfo() {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not implemented");
    }


    /**
     * Overridable hook; the default remaps annotations for gap removal against the given gapped
     * residues.
     */
    protected List<SequenceAnnotation> adjustAnnotations(CharSequence charSequence, List<SequenceAnnotation> nonContigAnnotations) {
        return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(charSequence, nonContigAnnotations);
    }
}

/*
 * Adapts a plain SequenceDocument to DocumentInfo by reading document fields by code and deriving
 * GenBank values where none are stored. Molecule type is inferred from the sequence content when
 * the field is unset, and topology comes from the circular flag. Dates are formatted with
 * fallbacks from the modified date to the creation date to the current time. Length, DNA text and
 * annotation positions are all computed on the gap-free sequence so that they agree with each
 * other. GenBank contig subclasses are recognised by type to report contig state. Division,
 * version, keywords, references and voucher are fixed values.
 */
package unnamed;

import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.fileimportexport.genbank.LocusInfo;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankContigFullSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSequence;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.importexport.AnnotationFormatter;
import com.nordedex.plugins.ncbi.importexport.genbankflatexporter.GenBankDocumentException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.SequenceType;

class SequenceDocumentInfo extends DocumentInfo {
    private final SequenceDocument doc;

    SequenceDocumentInfo(SequenceDocument doc) {
        this.doc = doc;
    }

    /**
     * True only for a GenBankContigSequence that has a non-null "contig" child element.
     */
    private boolean hasContigAnnotation() {
        if(doc instanceof GenBankContigSequence) {
            Object contig = ((GenBankContigSequence)doc).getChildElement("contig");
            return contig != null;
        }
        return false;
    }

    @Override
    boolean isFullContig() {
        // Both contig checks need the child element as well as the matching subtype; a contig type
        // without it counts as neither.
        return hasContigAnnotation() && doc instanceof GenBankContigFullSequence;
    }

    @Override
    boolean isContigSummary() {
        return hasContigAnnotation() && doc instanceof GenBankContigSummarySequence;
    }

    @Override
    public String getAccession() {
        // Null when the field is unset; a non-String value fails the cast.
        return (String)doc.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
    }

    @Override
    public String getDescription() {
        String desc = doc.getDescription();
        // Falls back to the name when there is no description.
        if(desc == null) {
            desc = doc.getName();
        }
        return desc.toString();
    }

    @Override
    public LocusInfo getLocusInfo() throws GenBankDocumentException {
        String accession;
        // Unlike getAccession, this reads the accession from the enclosing annotated document, and
        // uses an empty string when there is none.
        AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.getAnnotatedPluginDocumentThatContains(doc);
        if(annotatedPluginDocument == null) {
            accession = "";
        }
        else{
            accession = (String)annotatedPluginDocument.getFieldValue(DocumentField.ACCESSION_FIELD.getCode());
        }
        // Uses doc.getSequenceLength() directly, not the gap-free length that getSequenceLength
        // returns.
        return new LocusInfo(accession, doc.getSequenceLength(), doc.isCircular());
    }

    @Override
    protected Map<SequenceAnnotation, String> collectAnnotations(boolean includeFeatures) throws GenBankDocumentException {
        // Works on a copy, so removing contig annotations leaves the document's own list
        // untouched.
        List <SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(doc.getSequenceAnnotations());
        if(doc instanceof GenBankContigSequence && includeFeatures) {
            annotations.removeAll(((GenBankContigSequence)doc).getContigAnnotations());
        }
        // Shifts positions to the gap-free sequence so they line up with getSequenceAsDna and
        // getSequenceLength.
        List<SequenceAnnotation> adjustedAnnotations = adjustAnnotations(doc.getCharSequence(), annotations);
        return AnnotationFormatter.format(adjustedAnnotations, includeFeatures);
    }

    @Override
    public String getMoleculeType() {
        String fieldValue = (String)doc.getFieldValue(DocumentField.MOLECULE_TYPE_FIELD.getCode());
        if(fieldValue != null) {
            // A stored value wins and is uppercased, for example "mRNA" becomes "MRNA".
            return fieldValue.toUpperCase();
        }
        else{
            // Without a stored value, nucleotide sequences report "RNA" or "DNA" from their
            // content, and any other sequence type reports "AA".
            if(SequenceType.NUCLEOTIDE.equals(SequenceUtilities.getSequenceType(doc))) {
                return SequenceUtilities.isPredominantlyRna(doc.getCharSequence(), Integer.MAX_VALUE) ?
                                "RNA" :
                                "DNA";
            }
            else{
                return "AA";
            }
        }
    }

    @Override
    public String getTopology() {
        return doc.isCircular() ? "circular" : "linear";
    }

    @Override
    public String getName() {
        return doc.getName();
    }

    @Override
    public int getSequenceLength() throws GenBankDocumentException {
        // Counts residues after gap removal; for example "AC-GT" gives 4.
        return getSequenceWithoutGaps().length();
    }

    @Override
    public String getFeatureIndent() {
        return "   ";
    }

    @Override
    public String getDivisionCode() {
        return "UNA";
    }

    @Override
    public String getModifiedDate() {
        Date modifiedDate = (Date)doc.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD.getCode());
        // Fallback order: modified date, then formatted creation date, then the current date.
        if(modifiedDate == null) {
            String creationDate = getCreationDateString();
            if(creationDate == null) {
                creationDate = formatDate(new Date());
            }
            return creationDate;
        }
        else {
            return formatDate(modifiedDate);
        }

    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public String getCreationDateString() {
        // Tries the document's own date first, then the enclosing annotated document's; returns
        // null only when neither has one.
        Date creationDate = doc.getCreationDate();
        if(creationDate == null) {
            AnnotatedPluginDocument annotatedDoc = DocumentUtilities.getAnnotatedPluginDocumentThatContains(doc);
            if (annotatedDoc != null) {
                creationDate = annotatedDoc.getCreationDate();
            }
            if(creationDate == null) {
                return null;
            }
        }
        return formatDate(creationDate);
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
    public CharSequence getSequenceAsDna() {
        // The DNA form of the gap-free sequence, consistent with getSequenceLength.
        return SequenceUtilities.asDna(getSequenceWithoutGaps());
    }

    CharSequence getSequenceWithoutGaps() {
        CharSequence sequence = doc.getCharSequence();
        return SequenceUtilities.removeGaps(sequence);
    }

    @Override
    public String getContig() throws GenBankDocumentException {
        throw new GenBankDocumentException("No contig element in contig");
    }

    @Override
    public String getOrganismDescription() {
        // For example, organism "Homo sapiens" with common name "human" gives "Homo sapiens
        // (human)", and an empty common name gives the organism alone; since getOrganism never
        // returns null, neither does this.
        return appendQualifier(getOrganism(), toStringOrEmpty(doc.getFieldValue(DocumentField.COMMON_NAME_FIELD.getCode())));
    }

    @Override
    public String getOrganism() {
        return toStringOrEmpty(doc.getFieldValue(DocumentField.ORGANISM_FIELD.getCode()));
    }

    @Override
    public String getTaxonomy() {
        return toStringOrEmpty(doc.getFieldValue(DocumentField.TAXONOMY_FIELD.getCode()));
    }

    @Override
    public String getVoucher() {
        return null;
    }

    @Override
    public String getIdentifier() {
        // Always throws for plain sequence documents.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Overridable hook used by collectAnnotations to realign annotations after gaps are removed.
     */
    protected List<SequenceAnnotation> adjustAnnotations(CharSequence charSequence, List<SequenceAnnotation> annotations) {
        return SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(charSequence, annotations);
    }
}

package com.nordedex.plugins.ncbi.importexport.header;

import com.nordedex.fileimportexport.GenBankIntervalParser;
import com.nordedex.fileimportexport.genbank.Reference;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.importexport.AnnotationFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Element;

/**
 * The header values, features and residues of one sequence as they are written to a GenBank record. Values of a
 * GenBank document come from its original record; other sequences get values from their fields. Fields of the
 * field source document, when there is one, take precedence over those of the sequence.
 */
public class ExportDocument {
    private final PluginDocument container;
    private final SequenceDocument sequence;
    private final AnnotatedPluginDocument document;
    private final int documentIndex;
    private final AnnotatedPluginDocument fieldSource;
    private boolean includeSource = true;
    private boolean includeSequence = true;

    /**
     * @param container     the list or alignment the sequence is part of, or null
     * @param sequence      the sequence to write
     * @param document      the document holding the sequence, or null
     * @param documentIndex index of the sequence within container, or -1
     * @param fieldSource   document whose fields are used in place of the sequence's, or null
     */
    public ExportDocument(PluginDocument container, SequenceDocument sequence, AnnotatedPluginDocument document, int documentIndex, AnnotatedPluginDocument fieldSource) {
        this.container = container;
        this.sequence = sequence;
        this.document = document;
        this.documentIndex = documentIndex;
        this.fieldSource = fieldSource;
    }

    /** @param includeSource whether "source" features are written */
    public void setIncludeSource(boolean includeSource) {
        this.includeSource = includeSource;
    }

    /** @param includeSequence whether the residues are written (ORIGIN section) */
    public void setIncludeSequence(boolean includeSequence) {
        this.includeSequence = includeSequence;
    }

    private GenBankSequenceDocument genBank() {
        return sequence instanceof GenBankSequenceDocument ? (GenBankSequenceDocument) sequence : null;
    }

    private String genBankValue(String name) {
        GenBankSequenceDocument genBank = genBank();
        return genBank == null ? null : genBank.getSeqValue(name);
    }

    private String fieldValue(DocumentField field) {
        Object value = null;
        if (fieldSource != null) {
            value = fieldSource.getFieldValue(field.getCode());
        }
        if (value == null) {
            value = sequence.getFieldValue(field.getCode());
        }
        if (value == null && document != null) {
            value = document.getFieldValue(field.getCode());
        }
        return value == null ? null : value.toString();
    }

    public SequenceDocument getSequenceDocument() {
        return sequence;
    }

    public String getAccession() {
        String accession = fieldValue(DocumentField.ACCESSION_FIELD);
        return accession != null ? accession : genBankValue("primary-accession");
    }

    public boolean isAccessionEmpty() {
        String accession = getAccession();
        return accession == null || accession.trim().isEmpty();
    }

    public String getDefinition() {
        String definition = genBankValue("definition");
        if (definition != null) {
            return definition;
        }
        return sequence.getDescription() != null && !sequence.getDescription().isEmpty() ? sequence.getDescription() : sequence.getName();
    }

    /** @return accession.version, or null if unknown */
    public String getVersion() {
        return genBankValue("accession-version");
    }

    public String getComment() {
        return genBankValue("comment");
    }

    /** @return the notes of the document, or null if there are none */
    public List<DocumentNote> getNotes() {
        AnnotatedPluginDocument notesDocument = fieldSource != null ? fieldSource : document;
        if (notesDocument == null) {
            return null;
        }
        AnnotatedPluginDocument.DocumentNotes notes = notesDocument.getDocumentNotes(false);
        return notes == null ? null : notes.getAllNotes();
    }

    public String getSegment() {
        return genBankValue("segment");
    }

    public String getSource() {
        String source = genBankValue("source");
        return source != null ? source : fieldValue(DocumentField.ORGANISM_FIELD);
    }

    /** @return the organism, "." if unknown */
    public String getOrganism() {
        String organism = fieldValue(DocumentField.ORGANISM_FIELD);
        if (organism == null) {
            organism = genBankValue("organism");
        }
        return organism == null || organism.isEmpty() ? "." : organism;
    }

    /** @return the taxonomy, "" if unknown (never null) */
    public String getTaxonomy() {
        String taxonomy = fieldValue(DocumentField.TAXONOMY_FIELD);
        if (taxonomy == null) {
            taxonomy = genBankValue("taxonomy");
        }
        return taxonomy == null ? "" : taxonomy;
    }

    public String getDbSource() {
        return genBankValue("source-db");
    }

    /** @return the cross references ("db: id" lines), or null */
    public String getDbLink() {
        GenBankSequenceDocument genBank = genBank();
        return genBank == null ? null : genBank.getCrossReferences();
    }

    /** @return the references of the original GenBank record; none for other sequences */
    public List<Reference> getReferences() {
        GenBankSequenceDocument genBank = genBank();
        Element referencesElement = genBank == null ? null : genBank.getSeqElement("references");
        if (referencesElement == null) {
            return Collections.emptyList();
        }
        String prefix = genBank.getNamePrefix();
        List<Reference> references = new ArrayList<Reference>();
        for (Object child : referencesElement.getChildren()) {
            Element referenceElement = (Element) child;
            Reference reference = new Reference();
            reference.number = referenceElement.getChildTextTrim(prefix + "Reference_reference");
            String position = referenceElement.getChildTextTrim(prefix + "Reference_position");
            if (position != null) {
                for (String part : position.split(";")) {
                    try {
                        reference.positions.add(new SequenceAnnotationInterval(part.trim()));
                    } catch (NumberFormatException e) {
                        // a position that is not a simple range is left out
                    }
                }
            }
            Element authors = referenceElement.getChild(prefix + "Reference_authors");
            if (authors != null) {
                for (Object author : authors.getChildren()) {
                    reference.authors.add(((Element) author).getTextTrim());
                }
            }
            for (Reference.StringField field : Reference.StringField.values()) {
                String value = referenceElement.getChildTextTrim(prefix + field.inXml.substring("INSD".length()));
                if (value != null) {
                    reference.stringFields.put(field, value);
                }
            }
            references.add(reference);
        }
        return references;
    }

    /** @return "AA" for a protein, otherwise the molecule type (e.g. "DNA") */
    public String getAlphabet() {
        if (sequence instanceof AminoAcidSequenceDocument || SequenceUtilities.getAlphabet(sequence) == SequenceDocument.Alphabet.PROTEIN) {
            return "AA";
        }
        return getMoleculeType();
    }

    public String getMoleculeType() {
        GenBankSequenceDocument genBank = genBank();
        if (genBank != null && genBank.getMoleculeType() != null) {
            return genBank.getMoleculeType();
        }
        String type = fieldValue(DocumentField.MOLECULE_TYPE_FIELD);
        if (type != null) {
            return type;
        }
        return SequenceUtilities.isPredominantlyRna(sequence.getCharSequence(), Integer.MAX_VALUE) ? "RNA" : "DNA";
    }

    public String getLocusName() {
        String locus = genBankValue("locus");
        if (locus != null) {
            return locus;
        }
        String name = sequence.getName();
        if (name == null && container != null) {
            name = container.getName() + (documentIndex >= 0 ? "_" + (documentIndex + 1) : "");
        }
        return name == null ? "" : name;
    }

    /** @return whether spaces in the locus name are written as underscores (not for GenBank records, whose names have none) */
    public boolean isLocusNameUnderscored() {
        return genBank() == null;
    }

    /** @return whether a locus name longer than 16 characters is written in full */
    public boolean isLocusNameExpandable() {
        return genBank() == null;
    }

    /** @return the date as written on the LOCUS line, e.g. "21-JUN-1999" */
    public String getDate() {
        String date = genBankValue("update-date");
        if (date != null) {
            return date;
        }
        Date modified = sequence.getCreationDate();
        if (modified == null && document != null) {
            modified = document.getCreationDate();
        }
        return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).format(modified == null ? new Date() : modified).toUpperCase(Locale.ENGLISH);
    }

    public String getDivision() {
        String division = genBankValue("division");
        return division == null ? "" : division;
    }

    public String getTopology() {
        return isCircular() ? "circular" : "linear";
    }

    public boolean isCircular() {
        return sequence.isCircular();
    }

    /** @return the number of residues written */
    public int getLength() {
        return getSequence().length();
    }

    /** @return the residues without gaps */
    public CharSequence getSequence() {
        return SequenceUtilities.removeGaps(sequence.getCharSequence());
    }

    /** @return whether there are no residues to write */
    public boolean isUnsequenced() {
        return !includeSequence || sequence.getSequenceLength() == 0;
    }

    /** @return whether the sequence is assembled from other records, given by {@link #getContigLocation()} */
    public boolean isContig() {
        return getContigLocation() != null;
    }

    public String getContigLocation() {
        return genBankValue("contig");
    }

    /** @return whether the sequence is the reverse complement of another */
    public boolean isReverseComplement() {
        return SequenceExtractionUtilities.isReversedSequence(sequence);
    }

    /** @return the length to show for a reverse complement, or -1 to show the plain length */
    public int getRcLength() {
        return -1;
    }

    public String getReverseComplementSuffix() {
        return SequenceExtractionUtilities.REVERSED_NAME_SUFFIX;
    }

    public List<String> getKeywords() {
        GenBankSequenceDocument genBank = genBank();
        return genBank == null ? Collections.<String>emptyList() : genBank.getKeywords();
    }

    /** @return whether translations of coding features are written */
    public boolean shouldShowTranslation() {
        return !"AA".equals(getAlphabet());
    }

    /** @return writes feature locations for this sequence */
    public GenBankIntervalParser getFormatter() {
        return new GenBankIntervalParser(getAccession(), getLength());
    }

    /**
     * @return each feature to write (positions without gaps) and how its intervals are joined ("join", "order",
     *         "bond", or null when not given)
     */
    public Map<SequenceAnnotation, String> getFeatureMap() {
        List<SequenceAnnotation> all = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : SequenceUtilities.getSequenceAndTrackAnnotations(sequence)) {
            all.add(annotation);
        }
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : SequenceExtractionUtilities.adjustAnnotationsForGapRemoval(sequence.getCharSequence(), all)) {
            if (includeSource || !"source".equalsIgnoreCase(annotation.getType())) {
                annotations.add(annotation);
            }
        }
        return AnnotationFormatter.format(annotations, true);
    }
}

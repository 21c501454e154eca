/*
 * handleTag receives each tag and value of one archive record and fills the fields below;
 * createDocument then builds the sequence document from them, reading the sequence and annotation
 * tables from separate data files when the record does not include them. Tag 47 collects
 * parent/descendant links that describe how the sequence was assembled. Once every document has a
 * URN, prepareLigationInputs and then linkPointLigation must be called with the same name-to-URN
 * map: the first turns the links into ligation parts and input URNs, and the second stores a
 * "PointLigation" operation record that links those inputs to this sequence.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant.ParentDescendantLink;
import com.nordedex.plugins.pointligation.DocumentLigationPart;
import com.nordedex.plugins.pointligation.LigationPart;
import com.nordedex.plugins.pointligation.PointLigationOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * Represents a single record in a NTI sequence archive.  This is more complex than a regular parser
 * because the nti sequence archive contains enough information to reconstruct the original PointLigation inputs.
 */
class SequenceRecordParser extends AbstractRecordParser {

    /**
     * Stays null until tag 209 brings sequence text; while it is null, the sequence is read from
     * the "Seq" data file instead.
     */
    StringBuilder sequenceBuilder = null;
    SequenceType sequenceType = null;
    /**
     * Stays -1 until tag 33 is seen; FeatureParser receives the value current at that moment, so
     * tag 33 only affects annotations read after it.
     */
    int siteOffset = -1;
    /**
     * A later tag overwrites an earlier one for the same field; tags 1010 and 1015 both set the
     * organism, and whichever comes last wins.
     */
    final Map<DocumentField, String> fieldValues = new HashMap<DocumentField, String>();
    final Set<SequenceAnnotation> annotations = new HashSet<SequenceAnnotation>();
    /**
     * Built from tag 1009, but it only becomes a note when a tag 1010 arrives after it.
     */
    final StringBuilder referencesText = new StringBuilder();
    boolean circular = false;

    private final BufferedReader reader;
    private final File sourceFile;
    /**
     * Set to null to mean that no point ligation is recreated; once null, later links are ignored.
     */
    private List<ParentDescendantLink> parentDescendantLinks = new ArrayList<ParentDescendantLink>();

    private static final int SEQUENCE_TYPE_TAG = 29;
    private static final int CIRCULAR_TAG = 27;
    private static final int SITE_OFFSET_TAG = 33;
    private static final int SOURCE_FIELD_TAG = 43;
    private static final int NOTE_FIELD_TAG = 42;
    private static final int ANNOTATION_TAG = 45;
    private static final int COMMON_NAME_TAG = 1007;
    private static final int REFERENCES_TAG = 1009;
    private static final int ORGANISM_TAG = 1010;
    private static final int ORGANISM_ALT_TAG = 1015;
    private static final int TAXONOMY_TAG = 1018;
    private static final int SEQUENCE_DATA_TAG = 209;

    static final int EXTRA_TAG = 212;

    SequenceRecordParser(BufferedReader reader, File sourceFile, int offset) {
        super(reader, sourceFile, offset, 25, 34);
        // Kept here as well because FeatureParser and ParentDescendantLink read further lines from
        // this same reader in the middle of a record.
        this.reader = reader;
        this.sourceFile = sourceFile;
    }


    @Override
    protected AnnotatedPluginDocument createDocument() throws DocumentImportException, IOException {
        DefaultSequenceDocument document = createSequenceDocument(sourceFile);
        document.setCircular(circular);
        // Uses the finished sequence length to read the annotation file, and adds the annotations
        // to those already collected from tag 45, with equal ones merged by the set.
        List<SequenceAnnotation> tableAnnotations = readAnnotations(sourceFile, document.getSequenceLength());
        annotations.addAll(tableAnnotations);
        return com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.createAnnotatedDocument(document, getDocumentInfo(), new ArrayList<SequenceAnnotation>(annotations), getNotes(), fieldValues);
    }

    private DefaultSequenceDocument createSequenceDocument(File dataDir) throws DocumentImportException {
        try {
            return SequenceUtilities.createSequenceDocument(sequenceType, getName(), getDescription(), readSequenceText(dataDir), getDate());
        } catch (Throwable e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private CharSequence readSequenceText(File dataDir) throws IOException, DocumentImportException {
        // Text from tag 209 is returned unchecked; only text from the data file is stripped of
        // whitespace and checked for invalid residues.
        if(sequenceBuilder == null) {
            File sequenceFile = getDataFile(dataDir, "Seq", "seq");
            if(!sequenceFile.exists()) {
               // A missing sequence file gives an empty sequence, not an error.
               return "";
            }
            String sequence = FileUtilities.getTextFromFile(sequenceFile).replaceAll("\\s+", "");

            String invalidResidue;
            // The nucleotide alphabet is used only when sequenceType is NUCLEOTIDE; amino acid and
            // a null type are both checked against the protein alphabet.
            if((invalidResidue = SequenceUtilities.containsInvalidResidues(sequence, sequenceType == SequenceType.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false, false)) != null) {
                throw new DocumentImportException(getName() + " contains invalid residues: " + invalidResidue);
            }
            return sequence;
        }
        return sequenceBuilder;
    }

    private List<SequenceAnnotation> readAnnotations(File dataDir, int sequenceLength) throws DocumentImportException, IOException {
        File features = getDataFile(dataDir, "DS", "dsa");
        // getDataFile may return null, which is checked here and, like a missing file, gives no
        // annotations.
        return features == null || !features.exists() ? Collections.<SequenceAnnotation>emptyList() : AnnotationFileParser.parseAnnotations(features, sequenceLength);
    }

    /**
     * Turns "a|b" into "a;b"; a null value throws instead of storing a null field.
     */
    private static String replacePipes(String original) throws DocumentImportException {
        if(original == null) {
            throw new DocumentImportException("null string");
        }
        return original.replace("|", ";");
    }

    @Override
    protected void handleTag(int tag, String value) throws DocumentImportException, IOException {
        // The superclass handles the tag first, then this class adds its own fields; both may act
        // on the same tag.
        super.handleTag(tag, value);
        if(tag == SEQUENCE_TYPE_TAG) { // Sequence Type
            sequenceType = parseSequenceType(value);
        } else if(tag == CIRCULAR_TAG) { // Sequence is linear or circular
            // The stored flag is the negation of the parsed value, so a true value makes the
            // sequence linear.
            circular = !com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.parseBoolean(value);
        } else if(tag == SITE_OFFSET_TAG) {
            siteOffset = com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities.parseInt(value);
        } else if(tag == SOURCE_FIELD_TAG) { // Source
            fieldValues.put(com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiField.SOURCE.getField(), replacePipes(value));
        } else if(tag == NOTE_FIELD_TAG) { // Notes
            fieldValues.put(com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiField.NOTES.getField(), replacePipes(value));
        } else if(tag == COMMON_NAME_TAG) { // Common name
            fieldValues.put(DocumentField.createStringField("Common Name","The common name of the organism","commonName"), value);
        } else if(tag == ORGANISM_TAG) { // Organism
            fieldValues.put(DocumentField.ORGANISM_FIELD, value);
            if(referencesText.length() > 0) {
                // If tag 1010 appears twice after references, the note is added twice.
                addNote(createNote("References", referencesText.toString()));
            }
        } else if(tag == TAXONOMY_TAG) { // Organism lineage
            fieldValues.put(DocumentField.TAXONOMY_FIELD, replacePipes(value));
        } else if(tag == ORGANISM_ALT_TAG) {
            fieldValues.put(DocumentField.ORGANISM_FIELD, value);
        } else if(tag == ANNOTATION_TAG) {
            // FeatureParser reads the feature's extra lines from the shared reader; if it yields
            // no annotation, its note is kept instead.
            FeatureParser featureParser = new FeatureParser(reader, siteOffset);
            SequenceAnnotation sequenceAnnotation = featureParser.getAnnotation();
            if(sequenceAnnotation != null) {
                annotations.add(sequenceAnnotation);
            } else {
                addNote(featureParser.getNote());
            }
        } else if(tag == SEQUENCE_DATA_TAG) { // Sequence
            if(value != null) {
                if(sequenceBuilder == null) {
                    sequenceBuilder = new StringBuilder();
                }
                // Several tag 209 values are concatenated with whitespace removed; for example,
                // "ACG T" and then "GA" give "ACGTGA".
                sequenceBuilder.append(value.replaceAll("\\s+", ""));
            }
        } else if(tag == REFERENCES_TAG) {
            referencesText.append(value.replace("|", "\n"));
        } else if (tag == 47) { // Parent/descendant link, used to recreate the point ligation that produced this sequence
            ParentDescendantLink link = new ParentDescendantLink(reader);
            link.readLinks(50);
            // A parent interval with maximum index 0, or a parent with this record's own name,
            // turns off point ligation recreation for this record.
            if (link.getParentInterval().getMaximumIndex() == 0) {
                parentDescendantLinks = null; // an entry without a link, so the point ligation is not recreated for this sequence
            } else if (getName().equals(link.getParentName())) {
                parentDescendantLinks = null; // a link to this sequence itself, so the point ligation is not recreated
            } else if (parentDescendantLinks != null){
                parentDescendantLinks.add(link);
            }
        }
    }

    private SequenceType parseSequenceType(String typeValue) throws DocumentImportException {
        // Only "0" and "2" are accepted; any other value, including null, ends the import of this
        // record with an exception.
        if("0".equals(typeValue)) {
            return SequenceType.NUCLEOTIDE;
        } else if("2".equals(typeValue)) {
            return SequenceType.AMINO_ACID;
        } else {
            throw new DocumentImportException("Unknown sequence type: " + typeValue);
        }
    }

    /**
     * Filled by prepareLigationInputs and read by linkPointLigation; a null ligations list means
     * there is no operation to record.
     */
    private List<LigationPart> ligations = null;
    private List<URN> inputUrns = null;
    private Integer sequenceStart = null;

    public void prepareLigationInputs(Map<String, URN> tableUrnById) throws DocumentOperationException {
        // Does nothing when no links were collected or a link turned recreation off.
        if (parentDescendantLinks == null || parentDescendantLinks.isEmpty()) return;

        URN thisSequenceUrn = tableUrnById.get(getName());
        if(thisSequenceUrn == null) {
            // With assertions disabled this silently skips the ligation, and ligations stays null.
            assert(false);
            return;
        }

        ligations = new ArrayList<LigationPart>();
        inputUrns = new ArrayList<URN>();

        final List<ParentDescendantLink> sortedParentDescendantLinks = new ArrayList<ParentDescendantLink>(parentDescendantLinks);

        sequenceStart = 1;

        // Orders the links by where they start in this sequence, so the parts are added in
        // assembly order.
        Collections.sort(sortedParentDescendantLinks, new Comparator<ParentDescendantLink>() {
            @Override
            public int compare(ParentDescendantLink o1, ParentDescendantLink o2) {
                return o1.getDescendantInterval().getMinimumIndex() - o2.getDescendantInterval().getMinimumIndex();
            }
        });

        // Total of the parent lengths of the links already handled, which is where the current
        // link's parent starts in the combined input.
        int cutLocationOffset = 0;
        boolean seenSequenceStart = false;
        for(ParentDescendantLink link : sortedParentDescendantLinks){
            // Parts are numbered from the current count; a null result cancels the whole ligation.
            List<LigationPart> parts = link.createLigationParts(ligations.size(), tableUrnById);
            if(parts == null) {
                ligations = null;
                return;
            }
            for(LigationPart part : parts) {
                ligations.add(part);
                if(part instanceof DocumentLigationPart) {
                    URN inputUrn = ((DocumentLigationPart)part).getDocumentUrn();
                    inputUrns.add(inputUrn);
                }
            }

            int minIndex = link.getDescendantInterval().getFrom();
            int maxIndex = link.getDescendantInterval().getTo();
            int inputSequenceLength = link.getParentLength();

            // A link that starts at position 1, or one that wraps across the origin (from > to),
            // sets where this sequence begins in the combined input.
            boolean startSequence = minIndex == 1;
            if(startSequence || minIndex > maxIndex) {
                if(seenSequenceStart) {
                    // A second such link stops the import with this exception.
                    throw new IllegalStateException("Assumed that only one sequence could have from > to - this is wrong.");
                }

                sequenceStart = 1 + cutLocationOffset;
                if(minIndex > maxIndex) {
                    // For example, a parent of length 60 whose link runs from 81 to 20, reached
                    // when cutLocationOffset is 100, gives sequenceStart = 1 + 100 + (60 - 20) =
                    // 141.
                    int sequenceEnd = inputSequenceLength - maxIndex;
                    sequenceStart += sequenceEnd;
                }
                seenSequenceStart = true;
            }

            cutLocationOffset += link.getParentLength();
        }
    }

    public void linkPointLigation(Map<String, URN> tableUrnById) throws DocumentOperationException {

        // ligations is non-null only if prepareLigationInputs found this sequence's URN in the
        // map, so with the same map thisSequenceUrn below is not null.
        if(ligations == null || ligations.isEmpty() || inputUrns.isEmpty()) {
            return;
        }

        URN thisSequenceUrn = tableUrnById.get(getName());

        Set<SequenceAnnotation> preservedAnnotations = PointLigationAnnotations.createAnnotations(thisSequenceUrn, ligations, sequenceStart);
        // Annotations of type restriction site and motif are left out of the stored options.
        Element pointLigationXml = toLigationXml(thisSequenceUrn, withoutSiteAnnotations(preservedAnnotations));

        // The operation takes the collected inputs, has no extra URNs and is dated with the
        // record's date.
        OperationRecordDocument operation = new OperationRecordDocument(inputUrns, Collections.<URN>emptyList(), "PointLigation", getDate().getTime(), pointLigationXml);
        operation.addOutputDocument(thisSequenceUrn);
        try {
            operation.linkDocumentsInDatabase(ProgressListener.EMPTY);
        } catch (IllegalStateException e){
            // Wrapped so callers only have to handle DocumentOperationException.
            throw new DocumentOperationException(e);
        }
    }

    private static Set<SequenceAnnotation> withoutSiteAnnotations(Set<SequenceAnnotation> preservedAnnotations) {
        // Works on a copy, so the caller's set is not changed.
        Set<SequenceAnnotation> result = new HashSet<SequenceAnnotation>(preservedAnnotations);
        List<SequenceAnnotation> annotationList = new ArrayList<SequenceAnnotation>(result);
        result.removeAll(SequenceUtilities.getAnnotationsOfType(annotationList, "restriction site"));
        result.removeAll(SequenceUtilities.getAnnotationsOfType(annotationList, "motif"));
        return result;
    }

    /**
     * Builds the point ligation options stored in the operation record.
     */
    protected Element toLigationXml(URN outputUrn, Set<SequenceAnnotation> filteredAnnotations) throws DocumentOperationException {
        // Uses ligations and sequenceStart, so prepareLigationInputs must have run first.
        return new PointLigationOptions(outputUrn, ligations, filteredAnnotations, sequenceStart).toXML();
    }

}

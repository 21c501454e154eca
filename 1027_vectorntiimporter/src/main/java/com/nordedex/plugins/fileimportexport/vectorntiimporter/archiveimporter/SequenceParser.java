package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotator;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiDocumentField;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiFileUtils;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant.LigationRecordParser;
import com.nordedex.plugins.pointligation.Ligation;
import com.nordedex.plugins.pointligation.LigationPartFactory;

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

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.jdom.Element;

/**
 * Parses sequence records from .vdb files
 */
class SequenceParser extends NoteParser {
    /**
     * Kept so that nested parsers for annotation and tag 47 sub-records consume their fields from
     * the same stream, right after the tag that starts them.
     */
    private final BufferedReader reader;
    private final File file;
    /**
     * Stays null unless a SEQUENCE_DATA_TAG with a non-null value was seen; while null, residues
     * come from the sibling Seq file instead.
     */
    private StringBuilder sequenceBuffer = null;
    private SequenceType sequenceType = null;
    /**
     * Stays -1 until LENGTH_TAG arrives; AnnotationParser is given the value current at the time,
     * so a length tag read after an annotation does not affect it.
     */
    private int sequenceLength = -1;
    /**
     * Stays -1 until ID_TAG is read; it is the key used to look this record up in the idToUrn
     * maps.
     */
    private int documentId = -1;
    private final Map<DocumentField, String> fields = new HashMap<DocumentField, String>();
    private final Set<SequenceAnnotation> annotations = new HashSet<SequenceAnnotation>();
    private final StringBuilder referencesText = new StringBuilder();

    private boolean isCircular = false;
    private boolean isTranslated = false;
    /**
     * Setting this to null is a lasting "no point ligation" flag: later tag 47 records are then
     * ignored and linkPointLigations returns at once.
     */
    private List<LigationRecordParser> parentDescendants = new ArrayList<LigationRecordParser>();
    /**
     * Set when the sibling Seq file is absent or holds no residues, and reported through
     * getSequenceFile.
     */
    private File missingSequenceFile = null;
    private List<String> warnings = new ArrayList<String>();
    /**
     * Lower-cased first residue, or '\0' until residues have been read and are non-empty.
     */
    private char firstResidue = '\0';

    private static final int SEQUENCE_TYPE_TAG = 0x001D;
    private static final int ID_TAG = 0x001A;
    private static final int CIRCULAR_TAG = 0x001B;
    private static final int LENGTH_TAG = 0x0021;
    private static final int NOTE_KEY_TAG = 0x002B;
    private static final int NOTE_KEY_ALT_TAG = 0x002A;
    private static final int COMMON_NAME_TAG = 0x03EF;
    private static final int REFERENCES_TAG = 0x03F1;
    private static final int ORGANISM_TAG = 0x03F2;
    private static final int ORGANISM_ALT_TAG = 0x03F7;
    private static final int TAXONOMY_TAG = 0x03FA;
    private static final int TRANSLATED_TAG = 0x002C;
    private static final int ANNOTATION_TAG = 0x002D;
    private static final int SEQUENCE_DATA_TAG = 0x00D1;
    static final int SEQUENCE_FIELD_TAG = 0x00D4;

    SequenceParser(BufferedReader reader, File file, int characterLimit) {
        // NoteParser stores values under these two tags as the name and label that getNameValue
        // and getLabelValue return.
        super(reader, file, characterLimit, 0x0019, 0x0022);
        this.reader = reader;
        this.file = file;
    }

    /**
     * build the sequence document that will be added to the database
     * @return sequence document to imported into the database
     * @throws DocumentImportException if an error occurs
     * @throws IOException if an error occurs
     */
    @Override
    protected AnnotatedPluginDocument buildDocument() throws DocumentImportException, IOException {
        // Reading the residues happens here, so this call also sets firstResidue and may set
        // missingSequenceFile.
        DefaultSequenceDocument doc = createSequence(file);
        doc.setCircular(isCircular);
        if(doc.getSequenceLength() == 0) {
            // Sequence has no residues.
            // Create a spoof sequence of 'N's long enough to hold all annotations.
            int sequenceLength = 1;
            // The placeholder length is the largest interval maximum index, at least 1; for
            // example, intervals ending at 40 and 120 give 120 'N's, and no annotations give a
            // single 'N'.
            for (SequenceAnnotation annotation : annotations) {
                for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    sequenceLength = Math.max(sequenceLength, interval.getMaximumIndex());
                }
            }
            // On this path the annotations go straight onto the placeholder sequence,
            // createDocument gets an empty annotation list, and no restriction sites are added.
            doc.setSequenceAndAnnotations(StringUtils.repeat('N', sequenceLength), new ArrayList<SequenceAnnotation>(annotations));
            return VectorNtiFileUtils.createDocument(doc, getModifiedDate(), Collections.<SequenceAnnotation>emptyList(), getNotes(), fields);
        }

        // Restriction sites are looked up only for nucleotide documents; amino acid sequences skip
        // this step.
        if(doc instanceof NucleotideSequenceDocument) {
            annotations.addAll(restrictionAnnotations(file, (NucleotideSequenceDocument) doc));    
        }
        // Annotations live in a HashSet, so equal annotations, including a restriction site equal
        // to a stored one, appear only once.
        return VectorNtiFileUtils.createDocument(doc, getModifiedDate(), new ArrayList<SequenceAnnotation>(annotations), getNotes(), fields);
    }

    /**
     * create a sequence object from a the associated sequence file
     * @param file the associated sequence file
     * @return a sequence object
     * @throws DocumentImportException if an error occurs
     */
    private DefaultSequenceDocument createSequence(File file) throws DocumentImportException {
        try {
            // Any Throwable, including runtime errors from document creation, is wrapped into a
            // DocumentImportException that keeps its message.
            return SequenceUtilities.createSequenceDocument(sequenceType, getNameValue(),
                    getLabelValue(), readSequenceResidues(file), getCreationDate());
        } catch (Throwable e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * read a sequence from the associated sequence file
     * @param file the associated sequence file
     * @return the sequence
     * @throws IOException if an error occurs
     * @throws DocumentImportException if an error occurs
     */
    private CharSequence readSequenceResidues(File file) throws IOException, DocumentImportException {
        // Inline sequence data from the record takes priority over the sibling file.
        if (sequenceBuffer == null) {
            // The sibling keeps the name up to the first '.', so "abc.x.y" in directory D maps to
            // D/Seq/abc.seq, and a name with no '.' gives null.
            File seq = siblingFile(file, "Seq", "seq");
            if(seq == null) {
                throw new DocumentImportException(
                        '"' + file.getPath() + "\" is not a valid molecule file " +
                                "(it should be in the format 'name.extension'). Please rename or remove the file."
                );     
            } else if(!seq.exists()) {
                // A missing Seq file is not fatal: the sequence becomes empty, and buildDocument
                // then makes the 'N' placeholder.
                missingSequenceFile = seq;
                return "";
            } else {
                // All whitespace, including line breaks, is stripped before the residues are
                // validated.
                String sequenceString = FileUtilities.getTextFromFile(seq).replaceAll("\\s+", "");
                // Any type other than NUCLEOTIDE, including a null type when no type tag was read,
                // is checked against the protein alphabet.
                SequenceDocument.Alphabet alphabet = sequenceType == SequenceType.NUCLEOTIDE ?
                        SequenceDocument.Alphabet.NUCLEOTIDE
                        : SequenceDocument.Alphabet.PROTEIN;
                String invalidResidues = SequenceUtilities.containsInvalidResidues(sequenceString, alphabet, false, false);
                if(invalidResidues != null) {
                    throw new DocumentImportException(getNameValue() + " contains invalid residues: " + invalidResidues);
                }
                // An empty file is reported like a missing one, but an empty string is still
                // returned.
                if(sequenceString.isEmpty()) {
                    missingSequenceFile = seq;
                } else {
                    firstResidue = Character.toLowerCase(sequenceString.charAt(0));
                }
                return sequenceString;
            }
        }
        // The buffer can be empty when every inline chunk was whitespace, so firstResidue is set
        // only if a residue exists.
        if(sequenceBuffer.length() > 0) {
            firstResidue = Character.toLowerCase(sequenceBuffer.charAt(0));
        }
        return sequenceBuffer;
    }

    private String annotationFailureMessage(String annotationString) {
        return "Annotation '" + annotationString + "' could not be " +
                "imported onto sequence '" + getNameValue() + "'";
    }

    /**
     * Find restriction site annotations in the Vector NTI file and return them as sequence annotations
     * @param file the Vector NTI file being imported
     * @param doc the sequence being imported
     * @return a list of annotation to be added to the sequence
     * @throws IOException if an error occurs
     * @throws DocumentImportException if an error occurs
     */
    private List<SequenceAnnotation> restrictionAnnotations(File file,
                                                            NucleotideSequenceDocument doc)
            throws IOException, DocumentImportException {
        // The restriction data is the DS/<stem>.dsa sibling, used only when it exists and the
        // sequence has residues.
        File restrictionFile = siblingFile(file, "DS", "dsa");
        if(restrictionFile != null && restrictionFile.exists() && doc.getSequenceLength() > 0) {
            VectorNtiUtils restrictionParser = new VectorNtiUtils();
            EnzymeSet enzymeSet = restrictionParser.readEnzymeSet(restrictionFile, doc.getSequenceLength());
            // This local list holds the enzyme parser's own warnings; each one is stored in the
            // field with the sequence name added.
            List<String> warnings = restrictionParser.getWarnings();
            for(String warning : warnings) {
                this.warnings.add("Restriction annotation '" + warning + "' could not be " +
                        "imported onto sequence '" + getNameValue() + "'");
            }
            try {
                return RestrictionSiteAnnotator.annotate(doc, enzymeSet);
            } catch (DocumentOperationException ex) {
                throw new DocumentImportException("Failed to annotate restriction sites", ex);
            }
        }
        return Collections.emptyList();
    }

    public List<String> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }

    /**
     * Rejects null and replaces each '|' with ';', so "a|b" becomes "a;b"; it is applied to the
     * note key and taxonomy fields only.
     */
    private static String cleanValue(String value) throws DocumentImportException {
        if(value == null) {
            throw new DocumentImportException("null string");
        }
        return value.replace("|", ";");
    }

    /**
     * extract sequence tag values from a field of a Vector NTI sequence file
     * @param tag the tag type of the field
     * @param value the value of the field
     * @throws DocumentImportException if an error occurs
     * @throws IOException if an error occurs
     */
    @Override
    protected void handleField(int tag, String value) throws DocumentImportException, IOException {
        // The superclass runs first so that name, label and note tags are recorded even though
        // this method does not match them.
        super.handleField(tag, value);
        if(tag == SEQUENCE_TYPE_TAG) {
            sequenceType = parseSequenceType(value);
        } else if(tag == ID_TAG) {
            documentId = VectorNtiFileUtils.parseInt(value);
        } else if(tag == CIRCULAR_TAG) {
            // Any value that VectorNtiFileUtils does not call linear makes the sequence circular.
            isCircular = !VectorNtiFileUtils.isLinear(value);
        } else if(tag == LENGTH_TAG) {
            sequenceLength = VectorNtiFileUtils.parseInt(value);
        } else if(tag == NOTE_KEY_TAG) {
            fields.put(VectorNtiDocumentField.NOTE_KEY.getField(), cleanValue(value));
        } else if(tag == NOTE_KEY_ALT_TAG) {
            fields.put(VectorNtiDocumentField.NOTE_KEY_ALT.getField(), cleanValue(value));
        } else if(tag == COMMON_NAME_TAG) {
            fields.put(DocumentField.createStringField("Common Name",
                    "The common name of the organism", "commonName"), value);
        } else if(tag == ORGANISM_TAG) {
            // Each ORGANISM_TAG adds a References note from the reference text gathered so far, so
            // references read after it are not included.
            fields.put(DocumentField.ORGANISM_FIELD, value);
            if(referencesText.length() > 0) {
                addNote(VectorNtiFileUtils.createNote("References", referencesText.toString()));
            }
        } else if (tag == TAXONOMY_TAG) {
            // If more than one will take the last one.
            fields.put(DocumentField.TAXONOMY_FIELD, cleanValue(value));
        } else if(tag == ORGANISM_ALT_TAG) {
            // The alternative organism tag overwrites the same field but adds no References note.
            fields.put(DocumentField.ORGANISM_FIELD, value);
        } else if(tag == ANNOTATION_TAG) {
            // The annotation parser reads its sub-fields from the shared reader, using the length
            // known at this point.
            AnnotationParser parser = new AnnotationParser(reader, sequenceLength);
            try {
                SequenceAnnotation annotation = parser.readAnnotation();
                if(annotation != null) {
                    annotations.add(annotation);
                } else {
                    // When no annotation is produced, the parser's note is kept instead.
                    addNote(parser.getNote());
                }
            } catch (DocumentImportException e) {
                // A failed annotation with a known name becomes a warning and reading goes on; an
                // unnamed failure aborts the record.
                if(parser.getAnnotationName() != null) {
                    warnings.add(annotationFailureMessage(parser.getAnnotationName()));
                } else {
                    throw e;
                }
            }
        } else if(tag == SEQUENCE_DATA_TAG) {
            if(value != null) {
                if(sequenceBuffer == null) {
                    sequenceBuffer = new StringBuilder();
                }    
                // Inline chunks are joined in the order read, with whitespace removed from each.
                sequenceBuffer.append(value.replaceAll("\\s+", ""));
            }
        } else if(tag == REFERENCES_TAG) {
            // Each '|' in reference text becomes a line break in the later References note.
            referencesText.append(value.replace("|", "\n"));
        } else if(tag == 47) {
            // Tag 47 starts a ligation sub-record that the nested parser reads from the shared
            // reader.
            LigationRecordParser parser = new LigationRecordParser(reader);
            parser.readRecord(50);
            // A site interval whose maximum index is 0, or a parent key equal to this sequence's
            // own name on an untranslated sequence, disables ligation linking for this record.
            if(parser.getSiteInterval().getMaximumIndex() == 0) {
                parentDescendants = null;
            } else if(getNameValue().equals(parser.getParentKey()) && !isTranslated) {
                parentDescendants = null;
            } else if(parentDescendants != null){
                parentDescendants.add(parser);
            }
        } else if (tag == TRANSLATED_TAG) {
            // Only the value "TRANSLATED", in any letter case, marks the sequence as translated.
            isTranslated = value.equalsIgnoreCase("TRANSLATED");
        }
    }

    /**
     * convert a sequence type value into a SequenceType enum
     * @param value the sequence tag value
     * @return the sequence type of the sequence tag value
     * @throws DocumentImportException if an error occurs
     */
    private SequenceType parseSequenceType(String value) throws DocumentImportException {
        // "0" means nucleotide and "2" amino acid; any other value, null included, stops the
        // record with an exception.
        if("0".equals(value)) {
            return SequenceType.NUCLEOTIDE;
        } else if("2".equals(value)) {
            return SequenceType.AMINO_ACID;
        }
        throw new DocumentImportException("Unknown sequence type: " + value);
    }

    /**
     * These three hold what linkPointLigations computes, for linkOperationRecord and
     * createPointLigationElement to read.
     */
    private List<Ligation> ligations = null;
    private List<URN> ligationDocuments = null;
    private Integer ligationRank = null;

    /*
        Collects the ligation parts of the parent/descendant records, ordered by position,
        and computes the rank used for the point ligation record.
     */
    public void linkPointLigations(Map<String, URN> fileUrns,
                                   Map<Integer, URN> idToUrn,
                                   Map<String, URN> nameToUrn)
            throws DocumentOperationException {
        // Nothing to link when ligation was disabled or no tag 47 records were read.
        if(parentDescendants == null || parentDescendants.isEmpty()) {
            return;
        }
        // Linking needs this record's own URN; a record whose id is not in the map is skipped.
        URN resultUrn = idToUrn.get(getDocumentId());
        if(resultUrn == null) {
            return;
        }
        ligations = new ArrayList<Ligation>();
        ligationDocuments = new ArrayList<URN>();
        // The sort works on a copy, so parentDescendants keeps its reading order.
        List<LigationRecordParser> descendantCopy = new ArrayList<LigationRecordParser>(parentDescendants);
        ligationRank = 1;
        // Records are ordered by the start index of their interval, giving ligation parts in
        // sequence order.
        Collections.sort(descendantCopy, new Comparator<LigationRecordParser>() {
            public int compare(LigationRecordParser o1, LigationRecordParser o2) {
                return o1.getInterval().getMinimumIndex() - o2.getInterval().getMinimumIndex();
            }
        });

        int translationOffset = 0;
        boolean hadCyclicPartAlready = false;
        // A translated sequence whose first residue is 'm' is flagged for the part builders.
        boolean isWildTypeNoStartCodon = isTranslated && firstResidue == 'm';
        for (LigationRecordParser parser : descendantCopy) {
            // The current part count is given as the index where this record's parts begin.
            List<Ligation> parts = parser.buildParts(ligations.size(), fileUrns, nameToUrn, sequenceType, isTranslated, isWildTypeNoStartCodon);
            // If any record cannot build its parts, all linking is dropped and linkOperationRecord
            // later does nothing.
            if(parts == null) {
                ligations = null;
                return;
            }
            for (Ligation part : parts) {
                ligations.add(part);
                if(part instanceof LigationPartFactory) {
                    ligationDocuments.add(part.getDocumentUrn());
                }
            }
            // Modify the rank based on the position of the LigationPart in the ligation.
            MutableBoolean cyclicPartInThisLigation = new MutableBoolean(false);
            // The rank is updated once per record; translationOffset is the sum of the positions
            // of earlier records, so positions 3 and 5 give offsets 0 and then 3.
            ligationRank = VntiImportUtilities.computeOffset(
                    ligationRank,
                    parser.getInterval().getFrom(),
                    parser.getInterval().getTo(),
                    parser.getPosition(),
                    translationOffset,
                    cyclicPartInThisLigation);
            // Only one record may report a part that wraps around; a second one throws
            // IllegalStateException.
            if (cyclicPartInThisLigation.getValue()) {
                if (hadCyclicPartAlready) {
                    throw new IllegalStateException("Assumed that only one sequence could have from > to - this is wrong.");
                }
                hadCyclicPartAlready = true;
            }
            translationOffset += parser.getPosition();
        }
    }

    public void linkOperationRecord(Map<Integer, URN> idToUrn) throws DocumentOperationException {
        // An operation record is built only when some part was a LigationPartFactory that provides
        // an input document URN.
        if(ligations == null || ligations.isEmpty() || ligationDocuments.isEmpty()) {
            return;
        }
        URN resultUrn = idToUrn.get(getDocumentId());
        // Descendant annotations are computed from the parts and rank, then site and motif
        // annotations are removed before the XML is built.
        Element pointLigationElement = createPointLigationElement(resultUrn, VntiImportUtilities.removeSiteAndMotifAnnotations(
                ParentDescendantCalculator.computeDescendantAnnotations(
                        resultUrn,
                        ligations,
                        ligationRank)
        ));
        // The inputs are the collected part documents, the creation time is this record's, and the
        // result URN is added as the output.
        OperationRecordDocument pointLigation = new OperationRecordDocument(
                ligationDocuments,
                Collections.<URN>emptyList(),
                "PointLigation",
                getCreationDate().getTime(),
                pointLigationElement);
        pointLigation.addOutputDocument(resultUrn);
        try {
            // The database link step's IllegalStateException is rethrown as a
            // DocumentOperationException.
            pointLigation.linkDocumentsInDatabase(ProgressListener.EMPTY);
        } catch (IllegalStateException e) {
            throw new DocumentOperationException(e);
        }
    }

    @Override
    public int getDocumentId() {
        return documentId;
    }

    protected Element createPointLigationElement(URN resultUrn, Set<SequenceAnnotation> annotations)
            throws DocumentOperationException {
        return VntiImportUtilities.toPointLigationXml(resultUrn, ligations, annotations, ligationRank);
    }

    /**
     * return the sequence file that is missing or empty, together with the sequence name
     * @return the missing or empty sequence file and the sequence name, or null if there is none
     */
    public Pair<File, String> getSequenceFile() {
        // The sequence name is paired with the file so that callers can report a name in place of
        // the file name's letter case.
        if(missingSequenceFile != null) {
            // Return the name rather than the case sensitive file name.
            return new Pair<File, String>(missingSequenceFile, getNameValue());
        }
        return null;
    }
}

/*
 * Reads a sequence record from a shared reader, builds a sequence document from it, and later
 * links it to the parent sequences it was ligated from. handleTag gathers type, circularity, field
 * values, annotations, reference text, inline sequence lines and parent ligation sub-records.
 * createDocument turns these into a document, reading residues and extra annotations from
 * companion files when needed. Once documents have URNs, assignLigations must run before
 * recordOperation. It sorts the parents and builds the ligation parts and insert position, which
 * recordOperation turns into a linked PointLigation operation record.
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
import com.nordedex.plugins.fileimportexport.vectorntiimporter.NtiFieldType;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant.LigationRecordParser;
import com.nordedex.plugins.pointligation.LigationPart;
import com.nordedex.plugins.pointligation.PointLigationOptions;
import com.nordedex.plugins.pointligation.SourceLigationPart;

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

class SequenceRecordImporter extends CommentedRecordParser {
    /**
     * Same reader as the base parser; nested annotation and ligation parsers read their
     * sub-records from it so the stream stays in step.
     */
    private final BufferedReader reader3;
    private final File file;
    /**
     * Stays null until a sequence-line tag arrives; while null, readSequenceText falls back to the
     * companion file.
     */
    StringBuilder sequenceLines = null;
    SequenceType sequenceType = null;
    /**
     * Stays -1 until the feature-format tag is read. Annotation sub-records use whatever value is
     * current, so that tag only affects annotations read after it.
     */
    int featureFormat = -1;
    final Map<DocumentField, String> fieldValues = new HashMap<DocumentField, String>();
    /**
     * A set, so annotations equal under SequenceAnnotation.equals are kept once even if read both
     * inline and from the file.
     */
    final Set<SequenceAnnotation> annotations = new HashSet<SequenceAnnotation>();
    final StringBuilder referencesText = new StringBuilder();
    boolean circular = false;

    /**
     * Becomes null, not empty, once any parent record is unusable; the null then keeps later
     * parents out and makes assignLigations return early.
     */
    private List<LigationRecordParser> parentDescendants = new ArrayList<LigationRecordParser>();

    SequenceRecordImporter(BufferedReader reader, File file, int index) {
        super(reader, file, index, 25, 34);
        this.reader3 = reader;
        this.file = file;
    }

    @Override
    protected AnnotatedPluginDocument createDocument() throws DocumentImportException, IOException {
        DefaultSequenceDocument sequenceDocument = buildSequenceDocument(file);
        sequenceDocument.setCircular(circular);
        // The sequence is built first so its length is known when the annotation file is read.
        annotations.addAll(readAnnotations(file, sequenceDocument.getSequenceLength()));
        return VectorNtiUtilities.createSequenceDocument(sequenceDocument, getModificationDate(), new ArrayList<SequenceAnnotation>(annotations), getNotes(), fieldValues);
    }

    private DefaultSequenceDocument buildSequenceDocument(File file) throws DocumentImportException {
        try {
            return SequenceUtilities.createSequenceDocument(sequenceType, getRecordName(), getDescription(), readSequenceText(file), getDocumentDate());
        } catch (Throwable t) {
            throw new DocumentImportException(t.getMessage(), t);
        }
    }

    private CharSequence readSequenceText(File file) throws IOException, DocumentImportException {
        // Inline sequence lines take precedence. The companion file is read only when no
        // sequence-line tag was seen, and a missing file yields an empty sequence.
        if(sequenceLines == null) {
            File sequenceFile = resolveCommentFile(file, "Seq", "seq");
            if (!sequenceFile.exists()) {
                return "";
            }
            String sequence = FileUtilities.getTextFromFile(sequenceFile).replaceAll("\\s+", "");
            // Only companion-file text is checked here; any type other than nucleotide, null
            // included, is checked against the protein alphabet.
            String invalidResidues = SequenceUtilities.containsInvalidResidues(sequence, sequenceType == SequenceType.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, false, false);
            if(invalidResidues != null) {
                throw new DocumentImportException(getRecordName() + " contains invalid residues: " + invalidResidues);
            }
            return sequence;
        }
        return sequenceLines;
    }

    private List<SequenceAnnotation> readAnnotations(File file, int sequenceLength) throws DocumentImportException, IOException {
        File annotationFile = resolveCommentFile(file, "DS", "dsa");
        // A missing annotation file means no extra annotations, not an error.
        return annotationFile != null && annotationFile.exists() ? SequenceAnnotationReader.readAnnotations(annotationFile, sequenceLength) : Collections.<SequenceAnnotation>emptyList();
    }

    private static final int SEQUENCE_TYPE_KEY = 0x1D;
    private static final int CIRCULAR_KEY = 0x1B;
    private static final int FEATURE_FORMAT_KEY = 0x21;
    private static final int FIELD_KEY_43 = 0x2B;
    private static final int FIELD_KEY_42 = 0x2A;
    private static final int ANNOTATION_KEY = 0x2D;
    private static final int COMMON_NAME_KEY = 0x3EF;
    private static final int REFERENCES_KEY = 0x3F1;
    private static final int ORGANISM_KEY = 0x3F2;
    private static final int ORGANISM_ALT_KEY = 0x3F7;
    private static final int TAXONOMY_KEY = 0x3FA;
    
    static final int SEQUENCE_BLOCK_KEY = 0xD4;

    private static String escapeDelimiters(String s) throws DocumentImportException {
        if(s == null) {
            throw new DocumentImportException("null string");
        }
        // Pipes become semicolons; null is rejected as an import error.
        return s.replace("|", ";");
    }
    
    private static final int SEQUENCE_LINE_KEY = 0xD1;

    @Override
    protected void handleTag(int key, String value) throws DocumentImportException, IOException {
        // The base class handles each tag before the checks below.
        super.handleTag(key, value);
        if(key == SEQUENCE_TYPE_KEY) {
            sequenceType = parseSequenceType(value);
        } else if(key == CIRCULAR_KEY) {
            // The stored flag is the negation of the tag's boolean value.
            circular = !VectorNtiUtilities.parseBoolean(value);
        } else if(key == FEATURE_FORMAT_KEY) {
            featureFormat = VectorNtiUtilities.parseInteger(value);
        } else if(key == FIELD_KEY_43) {
            fieldValues.put(NtiFieldType.SourceKey.toDocumentField(), escapeDelimiters(value));
        } else if(key == FIELD_KEY_42) {
            fieldValues.put(NtiFieldType.NoteKey.toDocumentField(), escapeDelimiters(value));
        } else if (key == COMMON_NAME_KEY) {
            fieldValues.put(DocumentField.createStringField("Common Name", "The common name of the organism", "commonName"), value);
        } else if (key == ORGANISM_KEY) {
            fieldValues.put(DocumentField.ORGANISM_FIELD, value);
            // Only reference text read before this organism tag goes into the note; each such tag
            // with text adds another References note.
            if (referencesText.length() > 0) {
                addNote(createOneFieldNote("References", referencesText.toString()));
            }
        } else if (key == TAXONOMY_KEY) {
            fieldValues.put(DocumentField.TAXONOMY_FIELD, escapeDelimiters(value));
        } else if (key == ORGANISM_ALT_KEY) {
            fieldValues.put(DocumentField.ORGANISM_FIELD, value);
        } else if(key == ANNOTATION_KEY) {
            // Reads the annotation sub-record from the shared reader; when it yields no
            // annotation, its note is kept instead.
            AnnotationRecordParser annotationParser = new AnnotationRecordParser(reader3, featureFormat);
            SequenceAnnotation annotation = annotationParser.buildAnnotation();
            if(annotation != null) {
                annotations.add(annotation);
            } else {
                addNote(annotationParser.buildNote());
            }
        } else if(key == SEQUENCE_LINE_KEY) {
            if(value != null) {
                if(sequenceLines == null) {
                    sequenceLines = new StringBuilder();
                }
                // Whitespace is stripped so lines split over several tags join into one residue
                // string.
                sequenceLines.append(value.replaceAll("\\s+", ""));
            }
        } else if(key == REFERENCES_KEY) {
            // Pipes in reference text become line breaks.
            referencesText.append(value.replace("|", "\n"));
        } else if(key == 47) {
            // Tag 47 begins a parent sub-record, read up to tag 50.
            LigationRecordParser parent = new LigationRecordParser(reader3);
            parent.readUntilTag(50);
            // A parent with an empty primary interval (maximum index 0), or one that names this
            // record as its own source, turns off ligation for this record.
            if(parent.getPrimaryInterval().getMaximumIndex() == 0) {
                parentDescendants = null;
            } else if(getRecordName().equals(parent.getSourceName())) {
                parentDescendants = null;
            } else {
                if(parentDescendants != null) {
                    parentDescendants.add(parent);
                }
            }
        }
    }

    private SequenceType parseSequenceType(String value) throws DocumentImportException {
        // Only "0" and "2" are accepted; any other value, "1" included, fails the import.
        if("0".equals(value)) {
            return SequenceType.NUCLEOTIDE;
        } else if("2".equals(value)) {
            return SequenceType.AMINO_ACID;
        }
        throw new DocumentImportException("Unknown sequence type: " + value);
    }

    /**
     * Set by assignLigations and read by recordOperation and buildOptionsXml.
     */
    private List<LigationPart> pointLigations = null;
    private List<URN> linkedUrns = null;
    /**
     * Insert position in the new sequence, counted from 1; it stays 1 unless an insert parent is
     * found.
     */
    private Integer ligationIndex = null;

    public void assignLigations(Map<String, URN> geneiousUrnMap) throws DocumentOperationException {
        if(parentDescendants == null || parentDescendants.isEmpty()) {
            return; //This sequence either has no parents, or its parent records are unusable.
        }
        URN urn = geneiousUrnMap.get(getRecordName());
        // A record with no URN in the map is skipped.
        if(urn == null) {
            return;
        }
        pointLigations = new ArrayList<LigationPart>();
        linkedUrns = new ArrayList<URN>();
        List<LigationRecordParser> sortedAnnotations = new ArrayList<LigationRecordParser>(parentDescendants);
        ligationIndex = 1;
        // Parents are ordered by where their ligation interval begins.
        Collections.sort(sortedAnnotations, new Comparator() {
            public int compareParents(LigationRecordParser o1, LigationRecordParser o2) {
                return o1.getLigationInterval().getMinimumIndex() - o2.getLigationInterval().getMinimumIndex();
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareParents((LigationRecordParser)o1, (LigationRecordParser)o2);
            }
        });

        int count = 0;
        boolean haveWeFoundTheInsert = false;
        for(LigationRecordParser parentDescendant : sortedAnnotations) {
            // Each parent's parts are numbered on from the parts already gathered. A null result
            // marks the record unusable, so pointLigations is cleared and recordOperation later
            // does nothing.
            List<? extends LigationPart> annotations = parentDescendant.createAnnotations(pointLigations.size(), geneiousUrnMap);
            if(annotations == null) {
                //Something is wrong with the record
                pointLigations = null;
                return;
            }
            for(LigationPart annotation : annotations) {
                pointLigations.add(annotation);
                // Only source parts add input URNs to the operation record.
                if(annotation instanceof SourceLigationPart) {
                    linkedUrns.add(((SourceLigationPart)annotation).getSourceUrn());
                }
            }
            int after = parentDescendant.getLigationInterval().getFrom();
            int before = parentDescendant.getLigationInterval().getTo();
            int newSequenceLength = parentDescendant.getSequenceLength();

            // The insert parent is the one whose interval wraps (from > to) or starts at 1; a
            // second such parent throws IllegalStateException.
            if((after > before) || after == 1) {
                if(haveWeFoundTheInsert) {
                    throw new IllegalStateException("Assumed that only one sequence could have from > to - this is wrong.");
                }
                haveWeFoundTheInsert = true;
                // One past the total length of the parents before it, plus length minus to when
                // the interval wraps. Example: after a 400-long parent, a 1000-long parent with
                // from 300 and to 100 gives 401 + 900 = 1301.
                ligationIndex = count + 1;
                if(after > before) {
                    ligationIndex += newSequenceLength - before;
                }
            }
            count += parentDescendant.getSequenceLength();
        }
    }

    public void recordOperation(Map<String, URN> geneiousUrnMap) throws DocumentOperationException {
        // Nothing is recorded unless assignLigations produced parts and at least one source URN.
        if(pointLigations == null || pointLigations.isEmpty() || linkedUrns.isEmpty()) {
            return;
        }
        URN outUrn = geneiousUrnMap.get(getRecordName());
        // Restriction sites and motifs are dropped from the changed annotations before they go
        // into the options.
        Set<SequenceAnnotation> changedAnnotations = withoutSiteAndMotif(AnnotationDifferenceCalculator.calculateDifference(outUrn, pointLigations, ligationIndex));
        Element optionsXml = buildOptionsXml(outUrn, changedAnnotations);

        // Inputs are the source URNs; the operation is named "PointLigation" and dated from the
        // record's document date.
        OperationRecordDocument opDoc = new OperationRecordDocument(
                linkedUrns,
                Collections.<URN>emptyList(),
                "PointLigation",
                getDocumentDate().getTime(),
                optionsXml);
        opDoc.addOutputDocument(outUrn);
        try {
            opDoc.linkDocumentsInDatabase(ProgressListener.EMPTY);
        } catch (IllegalStateException e) {
            // Rewraps an IllegalStateException from linking as a DocumentOperationException.
            throw new DocumentOperationException(e);
        }
    }

    private static Set<SequenceAnnotation> withoutSiteAndMotif(Set<SequenceAnnotation> changedAnnotations) {
        // Works on a copy, so the caller's set is unchanged; the type lookups use a list copy
        // because the helper takes a list.
        Set<SequenceAnnotation> result = new HashSet<SequenceAnnotation>(changedAnnotations);
        ArrayList<SequenceAnnotation> asList = new ArrayList<SequenceAnnotation>(result);
        List<SequenceAnnotation> restrictionsSites = SequenceUtilities.getAnnotationsOfType(asList, "restriction site");
        result.removeAll(restrictionsSites);
        List<SequenceAnnotation> motifs = SequenceUtilities.getAnnotationsOfType(asList, "motif");
        result.removeAll(motifs);
        return result;
    }

    protected Element buildOptionsXml(URN result, Set<SequenceAnnotation> changedAnnotations) throws DocumentOperationException {
        // Uses pointLigations and ligationIndex from assignLigations, so it only gives meaningful
        // options after that has run.
        return new PointLigationOptions(result, pointLigations, changedAnnotations, ligationIndex).toXML();
    }
}

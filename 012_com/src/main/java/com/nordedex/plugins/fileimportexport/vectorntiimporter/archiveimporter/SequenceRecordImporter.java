/*
 * Reads a sequence record's fields into residues, type, topology, organism details, notes,
 * features and parent/descendant links, then builds an annotated document in toAnnotatedDocument.
 * Residues come from key 209 chunks when present, otherwise from a related sequence file, and
 * annotations come from the record's feature blocks plus a related annotation file. Once documents
 * exist, buildLigations turns the parent/descendant records into an ordered ligation list using a
 * map from names to URNs. createLigationRecord then links the imported document to its ligated
 * parts through a PointLigation operation record, and it does nothing unless buildLigations found
 * records.
 */
package com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiFields;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.VectorNtiUtilities;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant.ParentDescendantRecord;
import com.nordedex.plugins.pointligation.DocumentLigation;
import com.nordedex.plugins.pointligation.Ligation;
import com.nordedex.plugins.pointligation.PointLigationOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;

class SequenceRecordImporter extends RecordImporter {

    private static final int SEQUENCE_TYPE_KEY = 29;
    private static final int CIRCULAR_KEY = 27;
    private static final int OFFSET_KEY = 33;
    private static final int ANNOTATION_NAME_KEY = 43;
    private static final int ANNOTATION_TYPE_KEY = 42;
    private static final int FEATURE_END_KEY = 45;
    private static final int COMMON_NAME_KEY = 1007;
    private static final int REFERENCE_KEY = 1009;
    private static final int ORGANISM_KEY = 1010;
    private static final int ORGANISM_ALT_KEY = 1015;
    private static final int TAXONOMY_KEY = 1018;
    private static final int SEQUENCE_DATA_KEY = 209;

    static final int CLOSING_KEY = 212;


    /**
     * The same reader the base class consumes; FeatureReader and ParentDescendantRecord read their
     * nested blocks from it directly, advancing the shared stream.
     */
    private final BufferedReader reader;
    private final File file;

    SequenceRecordImporter(BufferedReader reader, File importFile, int id) {
        super(reader, importFile, id, 25, 34);
        this.reader = reader;
        this.file = importFile;
    }

    /**
     * Stays null until a non-null key 209 value arrives; while it is null, readSequenceText falls
     * back to the related file.
     */
    StringBuilder sequenceBuilder = null;
    SequenceType sequenceType = null;
    /**
     * Is -1 until key 33 is read, and is passed to each FeatureReader, so key 33 must come before
     * key 45 for features to see it.
     */
    int offset = -1;
    final Map<DocumentField, String> fields = new HashMap<DocumentField, String>();
    final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
    final StringBuilder referencesBuilder = new StringBuilder();
    boolean circular = false;
    private List<ParentDescendantRecord> parentDescendantRecords = new ArrayList<ParentDescendantRecord>();

    @Override
    protected AnnotatedPluginDocument toAnnotatedDocument() throws DocumentImportException, IOException {
        // The sequence is built first because the related annotation file is read against its
        // length.
        DefaultSequenceDocument sequence = createSequenceDocument(file);
        sequence.setCircular(circular);
        // Annotations from the file are added after those read from key 45 blocks.
        annotations.addAll(readAnnotations(file, sequence.getSequenceLength()));
        return VectorNtiUtilities.createAnnotatedDocument(sequence, ((FieldReader)this).getDateModified(),
                annotations, getNotes(), fields);
    }

    private DefaultSequenceDocument createSequenceDocument(File importFile) throws DocumentImportException {
        try {
            return SequenceUtilities.createSequenceDocument(
                    sequenceType, getName(), getDescription(),
                    readSequenceText(importFile),
                    ((FieldReader)this).getDateCreated());
        } catch (Throwable e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private CharSequence readSequenceText(File importFile)
            throws IOException, DocumentImportException {
        // Key 209 chunks "ACG T" and "TA" give "ACGTTA"; with no chunks, a missing related file
        // gives an empty sequence rather than an error.
        if(sequenceBuilder == null) {
            File sequenceFile = findRelatedFile(importFile, "Seq", "seq");
            if(sequenceFile.exists()) {
                return FileUtilities.getTextFromFile(sequenceFile).replaceAll("\\s+", "");
            }
            return "";
        }
        return sequenceBuilder;

    }

    private List<SequenceAnnotation> readAnnotations(File importFile, int sequenceLength)
            throws DocumentImportException, IOException {
        File annotationFile = findRelatedFile(importFile, "DS", "dsa");
        if(annotationFile == null || !annotationFile.exists()) {
            return Collections.emptyList();
        }
        return AnnotationFileReader.readAnnotations(annotationFile, sequenceLength);
    }

    /**
     * Null is rejected, so keys 43, 42 and 1018 fail the import when they carry no value.
     */
    private static String replaceBarsWithSemicolons(String value) throws DocumentImportException {
        if(value == null) {
            throw new DocumentImportException("null string");
        }
        return value.replace("|", ";");
    }

    @Override
    protected void readField(int key, String value) throws DocumentImportException, IOException {
        super.readField(key, value);
        if(key == SEQUENCE_TYPE_KEY) {
            sequenceType = parseSequenceType(value);
        }
        else if(key == CIRCULAR_KEY) {
            circular = !VectorNtiUtilities.parseBoolean(value);
        }
        else if(key == OFFSET_KEY) {
            offset = VectorNtiUtilities.parseInt(value);
        }
        else if(key == ANNOTATION_NAME_KEY) {
            fields.put(VectorNtiFields.ANNOTATION_NAME.getField(), replaceBarsWithSemicolons(value));
        }
        else if(key == ANNOTATION_TYPE_KEY) {
            fields.put(VectorNtiFields.ANNOTATION_TYPE.getField(), replaceBarsWithSemicolons(value));
        }
        else if(key == COMMON_NAME_KEY) {
            fields.put(DocumentField.createStringField("Common Name",
                    "The common name of the organism", "commonName"), value);
        }
        else if(key == ORGANISM_KEY) {
            fields.put(DocumentField.ORGANISM_FIELD, value);
            // Only references appended before key 1010 go into the References note; a later key
            // 1009 still grows the builder but adds no note, and a second key 1010 adds a second
            // note.
            if(referencesBuilder.length() > 0) {
                addNote(createNote("References", referencesBuilder.toString()));
            }
        }
        else if(key == TAXONOMY_KEY) {
            fields.put(DocumentField.TAXONOMY_FIELD, replaceBarsWithSemicolons(value));
        }
        else if(key == ORGANISM_ALT_KEY) {
            // Key 1015 writes the same organism field, so whichever of 1010 and 1015 comes last
            // wins.
            fields.put(DocumentField.ORGANISM_FIELD, value);
        }
        else if(key == FEATURE_END_KEY) {
            // Reads from the shared reader using the offset known so far; when no annotation
            // results, the feature reader's note is kept instead.
            FeatureReader featureParser = new FeatureReader(reader, offset);
            SequenceAnnotation annotation = featureParser.readAnnotation();
            if(annotation != null) {
                annotations.add(annotation);
            } else {
                addNote(featureParser.toNote());
            }
        }
        else if(key == SEQUENCE_DATA_KEY) {
            if(value == null) {
                return;
            }
            if(sequenceBuilder == null) {
                sequenceBuilder = new StringBuilder();
            }
            sequenceBuilder.append(value.replaceAll("\\s+", ""));
        }
        else if(key == REFERENCE_KEY) {
            // Each "|" becomes a line break, and successive key 1009 values are joined without a
            // separator.
            referencesBuilder.append(value.replace("|", "\n"));
        }
        else if(key == 47) {
            // Signifies this sequence is the parent or descendant of another
            ParentDescendantRecord parentDescendantRecord = new ParentDescendantRecord(reader);
            // Consumes the nested record up to key 50 from the shared reader before this record's
            // field reading resumes.
            parentDescendantRecord.readUntilKey(50);
            parentDescendantRecords.add(parentDescendantRecord);
        }
    }

    private SequenceType parseSequenceType(String value) throws DocumentImportException {
        // Only "0" (nucleotide) and "2" (amino acid) are accepted; any other value, including
        // null, aborts the import.
        if("0".equals(value)) {
            return SequenceType.NUCLEOTIDE;
        }
        if("2".equals(value)) {
            return SequenceType.AMINO_ACID;
        }
        throw new DocumentImportException("Unknown sequence type: " + value);
    }

    /**
     * Filled by buildLigations; while ligations is null, createLigationRecord does nothing.
     */
    private List<Ligation> ligations = null;
    private List<URN> ligatedUrns = null;
    private Integer ligationStart = null;

    /**
     * Records are sorted by the lowest index of their second interval, leaving
     * parentDescendantRecords in read order; ligations are appended in that order, each record is
     * told how many exist already, and URNs of document ligations are gathered for the operation
     * record.
     */
    public void buildLigations(Map<String, URN> annotatedSequenceDocumentURNs) throws DocumentOperationException {
        if(parentDescendantRecords.isEmpty()) {
            return;
        }
        URN urn = annotatedSequenceDocumentURNs.get(getName());
        if(urn == null) {
            // With assertions enabled, a name missing from the map fails here; otherwise the
            // method returns with ligations still null.
            assert false;
            return;
        }
        ligations = new ArrayList<Ligation>();
        ligatedUrns = new ArrayList<URN>();
        List<ParentDescendantRecord> copy = new ArrayList<ParentDescendantRecord>(parentDescendantRecords);
        ligationStart = 1;
        Collections.sort(copy, new Comparator<ParentDescendantRecord>() {
            public int compare(ParentDescendantRecord o1, ParentDescendantRecord o2) {
                return o1.getSecondInterval().getMinimumIndex() - o2.getSecondInterval().getMinimumIndex();
            }
        });
        int offset = 0;
        boolean foundStart = false;
        for (ParentDescendantRecord copyRecord : copy) {
            List<Ligation> ligationList = copyRecord.createLigations(ligations.size(), annotatedSequenceDocumentURNs);
            if(ligationList != null) {
                for (Ligation ligation : ligationList) {
                    ligations.add(ligation);
                    if(ligation instanceof DocumentLigation) {
                        ligatedUrns.add(((DocumentLigation) ligation).getDocumentUrn());
                    }
                }
            }
            int from = copyRecord.getSecondInterval().getFrom();
            int to = copyRecord.getSecondInterval().getTo();
            int recordLength = copyRecord.getOffset();
            // The start record is the one whose second interval runs backwards or begins at 1; a
            // second such record throws.
            if(from > to || from == 1) {
                if(foundStart) {
                    throw new IllegalStateException("Assumed that only one sequence could have from > to - this is " +
                            "wrong.");
                }
                foundStart = true;
                // Offsets 100 then 200, with the second record from 1: ligationStart = 1 + 100 =
                // 101; if that record instead ran from 150 to 20, the start becomes 101 + (200 −
                // 20) = 281.
                ligationStart = 1 + offset;
                if(from > to) {
                    // Looks like we have a reverse complement insert
                    ligationStart += (recordLength - to);
                }
            }
            // The running sum holds the offsets of the records already passed, so each start is
            // measured after the records before it in sorted order.
            offset += copyRecord.getOffset();
        }
    }

    public void createLigationRecord(Map<String, URN> importedURNs) throws DocumentOperationException {
        // buildLigations must run first; without records, or with an unmapped name, there is
        // nothing to record.
        if(ligations == null) {
            return;
        }
        URN sequenceDocURN = importedURNs.get(getName());
        // Replays the ligation and keeps the imported document's annotations that the replay does
        // not reproduce; a sequence mismatch throws.
        Set<SequenceAnnotation> differingAnnotations =
                ParentDescendantCalculator.findDifferingAnnotations(sequenceDocURN, ligations, ligationStart);
        Element recordElement = buildLigationXml(sequenceDocURN, differingAnnotations);
        // The ligated URNs go in as the first document list, and the record is timestamped with
        // this record's creation date.
        OperationRecordDocument recordDocument = new OperationRecordDocument(ligatedUrns,
                Collections.<URN>emptyList(), "PointLigation", ((FieldReader) this).getDateCreated().getTime(), recordElement);
        recordDocument.addOutputDocument(sequenceDocURN);
        recordDocument.linkDocumentsInDatabase(ProgressListener.EMPTY);
    }

    protected Element buildLigationXml(URN sequenceDocURN, Set<SequenceAnnotation> differingAnnotations) throws DocumentOperationException {
        // Serialises the ligations, the start position and the differing annotations as the
        // operation's options.
        return new PointLigationOptions(sequenceDocURN, ligations, differingAnnotations, ligationStart).toXML();
    }
}

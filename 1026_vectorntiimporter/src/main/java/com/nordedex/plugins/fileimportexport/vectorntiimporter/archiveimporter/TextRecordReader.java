/*
 * Reads one molecule record and builds a sequence document from it. parseField collects keyed
 * values into fields, annotations, notes, references and ligation records; nested annotation and
 * ligation records are read from the same reader. buildDocument takes the residues from inline
 * key-209 data or from a sibling "seq" file, validates them, and adds restriction sites from a
 * sibling "dsa" file for nucleotide sequences. After the documents exist, assemblePieces orders
 * the ligation records into steps, and recordPieceOperation links them as a PointLigation
 * operation. A missing or empty sequence file is reported through getSourceFileAndName, and
 * skipped annotations and enzymes through getWarnings.
 */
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
import com.nordedex.plugins.fileimportexport.vectorntiimporter.FieldLineType;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.ImportDocuments;
import com.nordedex.plugins.fileimportexport.vectorntiimporter.archiveimporter.parentdescendant.LigationRecordParser;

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

class TextRecordReader extends ArchiveRecordParser {

    /**
     * Kept separately so nested parsers for annotation and ligation records continue on the same
     * stream.
     */
    private final BufferedReader reader;
    private final File file;

    /**
     * Stays null unless key 209 appears; once it is non-null, the sibling sequence file is never
     * consulted, even if the buffer is empty.
     */
    private StringBuilder sequenceBuffer = null;
    private SequenceType sequenceType = null;
    /**
     * Index from the latest key 33, handed to the next annotation parser; -1 if none has been seen
     * yet.
     */
    private int featureIndex = -1;
    /**
     * From key 26; -1 until that key appears.
     */
    private int moleculeLength = -1;
    private final Map<DocumentField, String> fieldValues = new HashMap<DocumentField, String>();
    private final Set<SequenceAnnotation> annotations = new HashSet<SequenceAnnotation>();
    private final StringBuilder referencesBuffer = new StringBuilder();
    /**
     * Stored as the negation of key 27's parsed value.
     */
    private boolean circular = false;
    /**
     * Set by key 44; key-47 records only see the value if key 44 came earlier in the record.
     */
    private boolean translated = false;

    /**
     * Becomes null for good once a key-47 record rules out ligation, and every later ligation
     * record is then ignored.
     */
    private List<LigationRecordParser> parentDescendantRecords = new ArrayList<LigationRecordParser>();
    /**
     * Set when the sibling sequence file is absent or empty; getSourceFileAndName then reports it.
     */
    private File pendingSequenceFile = null;
    private List<String> warnings = new ArrayList<String>();
    /**
     * Lowercased first residue; stays 0 when there are no residues.
     */
    private char firstResidue = 0;

    TextRecordReader(BufferedReader reader, File file, int firstLine) {
        super(reader, file, firstLine, 25, 34);
        this.reader = reader;
        this.file = file;
    }

    @Override
    protected AnnotatedPluginDocument buildDocument() throws DocumentImportException, IOException {
        DefaultSequenceDocument sequence = createSequenceDocument(file);

        sequence.setCircular(circular);
        if(sequence.getSequenceLength() == 0) {
            int maxFeatureBase = 1;
            for(SequenceAnnotation annotation : annotations) {
                for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    maxFeatureBase = Math.max(maxFeatureBase, interval.getMaximumIndex());
                }
            }
            // With no residues, the sequence is padded with Ns up to the highest annotation end,
            // at least 1. For example, annotations ending at 120 and 340 give 340 Ns. The
            // annotations are attached here, so an empty list goes to createDocument.
            sequence.setSequenceAndAnnotations(StringUtils.repeat('N', maxFeatureBase), new ArrayList<SequenceAnnotation>(annotations));

            return   ImportDocuments.createDocument(sequence, getRecordInfo(), Collections.<SequenceAnnotation>emptyList(),
                    collectNotes(), fieldValues);
        }
        if(sequence instanceof NucleotideSequenceDocument) {
            // Restriction sites are added only for nucleotide sequences and only when residues
            // exist.
            annotations.addAll(findRestrictionAnnotations(file, (NucleotideSequenceDocument)sequence));
        }
        return ImportDocuments.createDocument(sequence, getRecordInfo(),
                new ArrayList<SequenceAnnotation>(annotations),
                collectNotes(), fieldValues);
    }

    private DefaultSequenceDocument createSequenceDocument(File file) throws DocumentImportException {
        try {
            return SequenceUtilities.createSequenceDocument(
                    sequenceType,
                    getPrimaryValue(),
                    getDescription(),
                    readSequenceText(file),
                    getCreationDate()
            );
        } catch (Throwable e) {
            // Any Throwable, including runtime errors from bad values, becomes a
            // DocumentImportException carrying the same message.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }


    private CharSequence readSequenceText(File file) throws IOException, DocumentImportException {
        if(sequenceBuffer == null) {
            final File sequenceFile = siblingFile(file, "Seq", "seq");
            // Null is reported as a file name without the 'name.extension' form.
            if(sequenceFile == null) {
                throw new DocumentImportException("\"" + file.getPath() + "\" is not a valid molecule file (it should be in the format 'name.extension'). Please rename or remove the file.");
            }
            if(!FileUtilities.exists(sequenceFile)) {
                // A missing file gives an empty sequence instead of an error; the file is
                // remembered for getSourceFileAndName.
                pendingSequenceFile = sequenceFile;
                return "";
            }
            String toReturn = FileUtilities.getTextFromFile(sequenceFile);
            // All whitespace is removed before validation, so line breaks in the file don't count
            // as residues.
            toReturn = toReturn.replaceAll("\\s+", "");
            // Checks against the nucleotide alphabet only for NUCLEOTIDE; any other type,
            // including null, is checked against the protein alphabet.
            String invalidResidue = SequenceUtilities.containsInvalidResidues(toReturn,
                    sequenceType == SequenceType.NUCLEOTIDE ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN,
                    false, false
            );
            if(invalidResidue != null) {
				throw new DocumentImportException(getPrimaryValue() + 
						" contains invalid residues: " + invalidResidue);
            }
            // An empty but existing file is recorded as pending, the same way as a missing one.
            if(toReturn.isEmpty()) {
                pendingSequenceFile = sequenceFile;
            }
            else {
                // Feeds startsWithMet in assemblePieces.
                firstResidue = Character.toLowerCase(toReturn.charAt(0));
            }
            return toReturn;
        }
        else {
            if(sequenceBuffer.length() > 0) {
                firstResidue = Character.toLowerCase(sequenceBuffer.charAt(0));
            }
            return sequenceBuffer;
        }
    }

    private String annotationError(String annotationName) {
        return "Annotation '" + annotationName + "' could not be imported onto sequence '" + getPrimaryValue() + "'";
    }

    private List<SequenceAnnotation> findRestrictionAnnotations(File file, NucleotideSequenceDocument documentToSearch) throws IOException, DocumentImportException {
        // The file exists only for some records; without it, or with a zero-length sequence, no
        // sites are added.
        final File restrictionSitesFile = siblingFile(file, "DS", "dsa");
        if(restrictionSitesFile != null && FileUtilities.exists(restrictionSitesFile) && documentToSearch.getSequenceLength() > 0) {
            RestrictionSiteParser restrictionSiteParser = new RestrictionSiteParser();
            EnzymeSet enzymes = restrictionSiteParser.parseEnzymeSet(restrictionSitesFile, documentToSearch.getSequenceLength());
            // Enzymes the parser could not import are noted as warnings instead of failing the
            // record.
            for(String failedAnnotation : restrictionSiteParser.getUnimportedNames()) {
                warnings.add("Restriction annotation '" + failedAnnotation + "' could not be imported onto sequence '" + getPrimaryValue() + "'");
            }
            try {
                return com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteAnnotator.annotate(documentToSearch, enzymes);
            } catch (DocumentOperationException e) {
                throw new DocumentImportException("Failed to annotate restriction sites", e);
            }
        }
        return Collections.emptyList();
    }

    public List<String> getWarnings() {
        // Returns a read-only view, so it reflects warnings added later.
        return Collections.unmodifiableList(warnings);
    }

    private static String normalizePipes(String inputString) throws DocumentImportException {
        if(inputString == null) {
            throw new DocumentImportException("null string");
        }
        // Pipes become semicolons, so "a|b" is stored as "a;b".
        return inputString.replace("|", ";");
    }

    static final int RECORD_END_KEY = 212;

    private static final int SEQUENCE_TYPE_KEY = 29;
    private static final int LENGTH_KEY = 26;
    private static final int CIRCULAR_KEY = 27;
    private static final int FEATURE_KEY = 33;
    private static final int SOURCE_KEY = 43;
    private static final int TRANSLATED_KEY = 44;
    private static final int ID_KEY = 42;
    private static final int FEATURE_RECORD_KEY = 45;
    private static final int COMMON_NAME_KEY = 1007;
    private static final int REFERENCES_KEY = 1009;
    private static final int ORGANISM_KEY = 1010;
    private static final int ORGANISM_ALT_KEY = 1015;
    private static final int TAXONOMY_KEY = 1018;
    private static final int SEQUENCE_DATA_KEY = 209;

    @Override
    protected void parseField(int key, String value) throws DocumentImportException, IOException {
        // The base parser sees every key first; the branches below add this reader's own handling
        // on top.
        super.parseField(key, value);
        if(key == SEQUENCE_TYPE_KEY) {
            // Key 29 must come before the sequence is read, since validation and document creation
            // use sequenceType.
            sequenceType = parseSequenceType(value);
        }
        else if(key == LENGTH_KEY) {
            moleculeLength = ImportDocuments.parseInteger(value);
        }
        else if(key == CIRCULAR_KEY) {
            circular = !ImportDocuments.parseBoolean(value);
        }
        else if(key == FEATURE_KEY) {
            featureIndex = ImportDocuments.parseInteger(value);
        }
        else if(key == SOURCE_KEY) {
            fieldValues.put(FieldLineType.SOURCE.getField(), normalizePipes(value));
        }
        else if (key == ID_KEY) {
            fieldValues.put(FieldLineType.ID.getField(), normalizePipes(value));
        }
        else if(key == COMMON_NAME_KEY) {
            fieldValues.put(DocumentField.createStringField("Common Name", "The common name of the organism", "commonName"), value);
        }
        else if(key == ORGANISM_KEY) {
            fieldValues.put(DocumentField.ORGANISM_FIELD, value);
            // References only become a note if key 1009 appeared before this key; references that
            // arrive later are not turned into a note here.
            if(referencesBuffer.length() > 0) {
                addNote(ImportDocuments.createTextNote("References", referencesBuffer.toString()));
            }
        }
        else if(key == TAXONOMY_KEY) {
            fieldValues.put(DocumentField.TAXONOMY_FIELD, normalizePipes(value));
        }
        else if(key == ORGANISM_ALT_KEY) {
            // Both organism keys write the same field, so whichever comes last wins.
            fieldValues.put(DocumentField.ORGANISM_FIELD, value);
        }
        else if(key == FEATURE_RECORD_KEY) {
            // The nested parser consumes the feature's own lines from the shared reader, tagged
            // with the latest feature index.
            AnnotationRecordParser annotationParser = new AnnotationRecordParser(reader, featureIndex);
            try {
                SequenceAnnotation annotation = annotationParser.buildAnnotation();
                if(annotation != null) {
                    annotations.add(annotation);
                }
                else {
                    // A feature that yields no annotation is kept as a note instead.
                    addNote(annotationParser.buildNote());
                }
            } catch (DocumentImportException e) {
                // Without a name there is nothing to report, so the error aborts the record; a
                // named feature is skipped with a warning.
                if(annotationParser.getName() == null) {
                    throw e;
                }
                else {
                    warnings.add(annotationError(annotationParser.getName()));
                }
            }
        }
        else if(key == SEQUENCE_DATA_KEY) {
            if(value != null) {
                if(sequenceBuffer == null) {
                    sequenceBuffer = new StringBuilder();
                }
                // Chunks are appended with whitespace removed; the buffer is created even when the
                // stripped chunk is empty.
                sequenceBuffer.append(value.replaceAll("\\s+", ""));
            }
        }
        else if(key == REFERENCES_KEY) {
            referencesBuffer.append(value.replace("|", "\n"));
        }
        else if(key == 47) {
            // A ligation record is read up to key 50 from the shared reader before it is
            // inspected.
            final LigationRecordParser recordParser = new LigationRecordParser(reader);
            recordParser.readUntil(50);
            if(recordParser.getPrimaryInterval().getMaximumIndex() == 0) {
                // zero-length parent: the document is built from its own sequence instead
                parentDescendantRecords = null;
            }
            else {
                // A record naming this molecule as its own parent rules out ligation unless the
                // sequence is translated.
                if(getPrimaryValue().equals(recordParser.getParentName()) && !translated) {
                    parentDescendantRecords = null;
                }
                else if(parentDescendantRecords != null) {
                    parentDescendantRecords.add(recordParser);
                }
            }
        }
        else if(key == TRANSLATED_KEY) {
            // Any value other than "TRANSLATED", in any letter case, clears the flag.
            translated = value.equalsIgnoreCase("TRANSLATED");
        }
    }

    private SequenceType parseSequenceType(String type) throws DocumentImportException {
        // Only "0" and "2" are accepted; any other code, including "1", fails the record.
        if("0".equals(type)) {
            return SequenceType.NUCLEOTIDE;
        }
        else if("2".equals(type)) {
            return SequenceType.AMINO_ACID;
        }
        throw new DocumentImportException("Unknown sequence type: " + type);
    }

    /**
     * Null until assemblePieces builds it, and set back to null when a record's steps can't be
     * built.
     */
    private List<com.nordedex.plugins.pointligation.LigationStep> pieces = null;
    private List<URN> pieceUrns = null;
    /**
     * Starts at 1 and is moved by each record through LigationUtilities.adjustStart.
     */
    private Integer pieceStart = null;

    /**
     * Must run after the record has been read, so the ligation records, molecule length, sequence
     * type and first residue are all set. It returns without building anything when there are no
     * ligation records or urnsById has no entry under the molecule length.
     */
    public void assemblePieces(Map<String, URN> urnsByName, Map<Integer, URN> urnsById, Map<String, URN> urnsByJointedId)
            throws DocumentOperationException {
        if(parentDescendantRecords == null || parentDescendantRecords.isEmpty()) {
            return;
        }
        if(urnsById.get(getMoleculeLength()) == null) {
            return;
        }

        pieces = new ArrayList<com.nordedex.plugins.pointligation.LigationStep>();
        pieceUrns = new ArrayList<URN>();
        final List<LigationRecordParser> sortedRecords = new ArrayList<LigationRecordParser>(parentDescendantRecords);

        pieceStart = 1;

        // Records are processed in order of where they start in the secondary interval.
        sortedRecords.sort(Comparator.comparingInt((LigationRecordParser r) -> r.getSecondaryInterval().getMinimumIndex()));
        int consumedBases = 0;
        boolean shouldSwap = false;
        // Example: a translated sequence whose residues begin with "M" or "m" sets this to true.
        boolean startsWithMet = translated && firstResidue == 'm';
        for (LigationRecordParser recordParser : sortedRecords) {
            // The current step count tells each record where its steps begin in the combined list.
            final List<com.nordedex.plugins.pointligation.LigationStep> records = recordParser.buildOperations(
                    pieces.size(),
                    urnsByName,
                    urnsByJointedId,
                    sequenceType,
                    translated,
                    startsWithMet);
            // One unresolved record discards every step built so far, so recordPieceOperation does
            // nothing.
            if(records == null) {
                pieces = null;
                // cannot proceed with pointligation because something wasn't found
                return;
            }
            for(com.nordedex.plugins.pointligation.LigationStep record : records) {
                pieces.add(record);
                // Only document steps contribute input URNs to the operation record.
                if(record instanceof com.nordedex.plugins.pointligation.DocumentLigationStep) {
                    pieceUrns.add(record.getDocumentUrn());
                }
            }

            MutableBoolean swapped = new MutableBoolean(false);
            pieceStart = LigationUtilities.adjustStart(pieceStart, recordParser.getSecondaryInterval().getFrom(), recordParser.getSecondaryInterval().getTo(), recordParser.getOffset(), consumedBases, swapped);
            if(swapped.getValue()) {
                // A second record with a swapped interval throws, so at most one swapped record is
                // accepted per molecule.
                if(shouldSwap) {
                    throw new IllegalStateException("Assumed that only one sequence could have from > to - this is wrong.");
                }
                shouldSwap = true;
            }
            // Offsets add up, so the third record sees the sum of the first two offsets.
            consumedBases += recordParser.getOffset();
        }
    }

    public void recordPieceOperation(Map<Integer, URN> urnsById) throws DocumentOperationException {
        // Checking pieces first means pieceUrns is non-null whenever it is read, because both are
        // assigned together.
        if(pieces == null || pieces.isEmpty() || pieceUrns.isEmpty()) {
            return;
        }
        // The output document is looked up in urnsById under the molecule length, the same key
        // that assemblePieces checked.
        URN result = urnsById.get(getMoleculeLength());
        final Element operationXml = buildOperationElement(
                result,
                LigationUtilities.collectAnnotations(LigationSequenceBuilder.build(result, pieces, pieceStart))
        );
        // Inputs are the document piece URNs; the record is named "PointLigation" and timestamped
        // with the creation date.
        final OperationRecordDocument operationRecord = new OperationRecordDocument(
                pieceUrns,
                Collections.<URN>emptyList(),
                "PointLigation",
                getCreationDate().getTime(),
                operationXml
        );
        operationRecord.addOutputDocument(result);
        try {
            operationRecord.linkDocumentsInDatabase(ProgressListener.EMPTY);
        } catch (IllegalStateException e) {
            // An IllegalStateException from linking is rethrown as a DocumentOperationException.
            throw new DocumentOperationException(e);
        }
    }

    @Override
    public int getMoleculeLength() {
        return moleculeLength;
    }

    protected Element buildOperationElement(URN result, Set<SequenceAnnotation> annotations) throws DocumentOperationException {
        return LigationUtilities.createOperationXml(result, pieces, annotations, pieceStart);
    }


    public Pair<File, String> getSourceFileAndName() {
        // Non-null only when the sequence file was missing or empty, pairing it with this record's
        // primary value.
        if(pendingSequenceFile != null) {
            return new Pair<File, String>(pendingSequenceFile, getPrimaryValue());
        }
        return null;
    }
}

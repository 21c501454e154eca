/*
 * Imports .dna and .prot sequence files by reading a stream of typed, length-prefixed segments
 * into a shared ImportState and turning it into an annotated sequence document, plus an optional
 * enzyme set document. The first segment is a description that fixes the alphabet. readSegments
 * then dispatches every later segment by type, recursing into compressed blocks, and parses
 * features and primers only once the whole stream is read so the sequence is known. buildDocuments
 * then replays any cloning history: each ancestral sequence stored in the file is parsed through
 * buildDocuments, placed on the product by history color ranges, and linked through fragment
 * annotations and an operation record. Files that the importer registered as gbFlat recognises are
 * handed to it instead.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationInput;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.privateApi.cloning.CloningMethod;
import com.nordedex.geneious.privateApi.cloning.FragmentType;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.UrnWithSequenceRegions;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteFinder;
import com.nordedex.utilities.BooleanHolder;
import com.nordedex.utilities.NoteUtilities;
import com.nordedex.utilities.PrimerQualifiers;
import com.nordedex.utilities.parsing.ByteArrayMatcher;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.commons.compress.compressors.xz.XZCompressorInputStream;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Works as a file importer. tentativeAutoDetect recognises the format, getOptions offers enzyme
 * choices when any selected file is nucleotide, and importDocuments builds the documents. Per-file
 * parsing state lives in an ImportState created by each buildDocuments call.
 */
public class SnapGeneFileImporter extends DocumentFileImporter {
    /* Stores the users preference for whether or not fragment annotations should be visible */
    static final String SHOW_FRAGMENT_ANNOTATIONS_KEY = "SnapGeneImporter.showFragmentAnnotations";

    /**
     * Five bytes expected at the very start of a file. tentativeAutoDetect requires them at offset
     * 0 with SNAPGENE_MAGIC immediately after, at offset 5.
     */
    private static final byte[] FILE_DESCRIPTION_HEADER = new byte[]{0x09, 0x00, 0x00, 0x00, 0x0E};
    /**
     * Eight ASCII bytes that must also open the payload of the description segment, checked again
     * by detectAlphabet.
     */
    private static final byte[] SNAPGENE_MAGIC = new byte[]{'S', 'n', 'a', 'p', 'G', 'e', 'n', 'e'};
    /**
     * Every segment starts with one type byte followed by a four-byte big-endian payload length,
     * so each header is five bytes.
     */
    private static final int SEGMENT_HEADER_LENGTH = 1 + 4; // type+length
    /**
     * Type bytes compared at offset 8 of the description payload, right after the magic. Only
     * PROTEIN_TYPE_BYTES changes the outcome; DNA_TYPE_BYTES is checked only in an assertion.
     */
    private static final byte[] DNA_TYPE_BYTES = new byte[]{0x00, 0x01};
    private static final byte[] PROTEIN_TYPE_BYTES = new byte[]{0x00, 0x02};
    /**
     * Document field that receives all parsed literature references as one HTML string.
     */
    private static final DocumentField PUBMED_REFERENCE_FIELD = DocumentField.createStringField("Reference", "Pubmed reference", "pubmedReference");
    /**
     * Lookup for 2-bit packed bases: a value of 0..3 indexes this array, so 0 is G, 1 A, 2 T and 3
     * C.
     */
    private static final char[] NUCLEOTIDE_CHARS = "GATC".toCharArray();
    /**
     * Lookup for 4-bit packed bases: the nibble value indexes this array, so 0 is G and 4 is N.
     */
    private static final char[] AMBIGUOUS_NUCLEOTIDE_CHARS = "GATCNBDHKMRSVWY".toCharArray();
    /**
     * Separator used both to split the notes text and to join the entries of the Other note field.
     */
    private static final char LINE_SEPARATOR = '\n';
    /**
     * Notes element whose text becomes the document name, but only when the
     * USE_CUSTOM_MAP_LABEL_KEY element says so.
     */
    private static final String CUSTOM_MAP_LABEL_KEY = "CustomMapLabel";
    private static final String USE_CUSTOM_MAP_LABEL_KEY = "UseCustomMapLabel";
    /**
     * Maps notes element names to standard document fields. readNotes stores any element not
     * listed here as a note value instead. Created and LastModified are parsed as dates; the rest
     * are stored as text.
     */
    private static final Map<String, DocumentField> FIELDS_BY_NAME = Stream.of(
            new AbstractMap.SimpleEntry<>("Created", DocumentField.CREATED_FIELD),
            new AbstractMap.SimpleEntry<>("LastModified", DocumentField.MODIFIED_DATE_FIELD),
            new AbstractMap.SimpleEntry<>(CUSTOM_MAP_LABEL_KEY, DocumentField.NAME_FIELD),
            new AbstractMap.SimpleEntry<>("Description", DocumentField.DESCRIPTION_FIELD),
            new AbstractMap.SimpleEntry<>("AccessionNumber", DocumentField.ACCESSION_FIELD),
            new AbstractMap.SimpleEntry<>("Organism", DocumentField.ORGANISM_FIELD)
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    /**
     * Parses Created and LastModified texts as year, month and day separated by dots, with one or
     * two digits for month and day.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy.M.d");
    /**
     * Fields of the note type built by createNote. A collected notes value fills a field when its
     * element name equals one of these codes; otherwise it is appended to the Other field.
     */
    private static final List<DocumentNoteField> SNAPGENE_NOTE_FIELDS = Arrays.asList(
            DocumentNoteField.createTextNoteField("Confirmed Experimentally", "Confirmed experimentally", "ConfirmedExperimentally", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Transformed Into", "Transformed into", "TransformedInto", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Sequence Class", "Sequence class", "SequenceClass", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("SnapGene UUID", "SnapGene identifier", "UUID", Collections.emptyList(), false),
            DocumentNoteField.createTextNoteField("Use Custom Sequence Name", "Use user-specified name for sequence. If present, this name will always be used in Geneious", "UseCustomMapLabel", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Sequence Type", "Sequence type", "Type", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Sequence Document Type", "SnapGene sequence class", "SequenceClass", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Other Notes", "Other notes", "Other", Collections.emptyList(), true)
    );

    @Override
    public String[] getPermissibleExtensions() {
        // Both extensions are also removed by stripExtension when naming the imported document.
        return new String[]{".dna", ".prot"};
    }

    @Override
    public String getFileTypeDescription() {
        return "SnapGene Sequence File";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstPartOfFileContent) {
        // Needs at least 13 characters, the header length plus the magic length. Shorter or null
        // previews are rejected before any byte comparison.
        if (firstPartOfFileContent == null || firstPartOfFileContent.length() < FILE_DESCRIPTION_HEADER.length + SNAPGENE_MAGIC.length) {
            return AutoDetectStatus.REJECT_FILE;
        }
        // The preview arrives as a String, so it is turned back into bytes before being matched
        // against the raw header and magic.
        byte[] fileBytes = firstPartOfFileContent.getBytes();
        if (!ByteArrayMatcher.matchesAt(fileBytes, FILE_DESCRIPTION_HEADER, 0)) {
            return AutoDetectStatus.REJECT_FILE;
        }
        if (!ByteArrayMatcher.matchesAt(fileBytes, SNAPGENE_MAGIC, FILE_DESCRIPTION_HEADER.length)) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.ACCEPT_FILE;
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.snapgene.DnaFileImporter";
    }

    /**
     * Returns one DnaFileOptions covering the whole batch as soon as any file is nucleotide.
     * Returns null when every file is protein; importFile then sees null options and neither
     * imports enzyme sets nor annotates restriction sites. Each file is opened and its description
     * segment read only to learn the alphabet.
     */
    @Override
    public Options getOptions(List<File> filesToImport, ProgressListener progressListener) throws DocumentImportException {
        // Show the options panel if we detect any nucleotide files
        for (File file : filesToImport) {
            try {
                if (isNucleotideFile(file)) {
                    return new DnaFileOptions(filesToImport);
                }
            } catch (IOException e) {
                throw new DocumentImportException("Couldn't read file " + file.getName(), e);
            }
        }
        return null;
    }

    /**
     * Reads only the first segment header and the description payload. detectAlphabet throws for
     * anything that is not a valid description, so a non-matching file fails here rather than
     * returning false.
     */
    private static boolean isNucleotideFile(File file) throws IOException, DocumentImportException {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            SegmentHeader segmentHeader = readSegmentHeader(in);
            if (segmentHeader == null) {
                throw new DocumentImportException("File appears truncated");
            }
            if (detectAlphabet(in, segmentHeader) == SequenceDocument.Alphabet.NUCLEOTIDE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void importDocuments(File file, ImportCallback documentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Before any parsing, asks the importer registered as gbFlat whether it auto-detects the
        // file from its first 512 characters. If it does, that importer imports the whole file
        // with the same callback and progress.
        DocumentFileImporter genBankImporter = PluginUtilities.getDocumentFileImporter("gbFlat");
        if (genBankImporter.tentativeAutoDetect(file, readFileStart(file)) == AutoDetectStatus.ACCEPT_FILE) {
            genBankImporter.importDocuments(file, documentCallback, progressListener);
        } else {
            // Otherwise builds default options for this one file when it is nucleotide, reopening
            // the file to learn the alphabet, and passes null options for protein files.
            importDocuments(isNucleotideFile(file) ? new DnaFileOptions(Collections.singletonList(file)) : null, file, documentCallback, progressListener);
        }
    }

    /**
     * Returns up to 512 characters of the file. For a compressed file the characters come from the
     * uncompressed content, so detection sees the real text.
     */
    private String readFileStart(File file) throws IOException {
        final int howMuch = 512;
        CompressionUtilities.CompressedFileWrapper compressedWrapper = CompressionUtilities.getCompressedFile(file);
        return compressedWrapper != null ? compressedWrapper.getFirstUncompressedCharacters(howMuch) :
                FileUtilities.getTextFromFile(file, howMuch);
    }

    @Override
    public void importDocuments(Options options, File file, ImportCallback documentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The sequence document is always added first; an enzyme set document follows only when
        // buildDocuments produced one.
        ImportResult result = importFile(options, file, progressListener);
        documentCallback.addDocument(result.document);
        if (result.enzymeSetDocument != null) {
            documentCallback.addDocument(result.enzymeSetDocument);
        }
    }

    /**
     * Options may be null, which turns off both enzyme behaviours. Reads the description segment
     * here, so buildDocuments starts on the first data segment with the alphabet already known.
     * The top-level document gets no extra annotations.
     */
    ImportResult importFile(Options options, File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        DnaFileOptions dnaOptions = (DnaFileOptions) options;

        String fileBaseName = getFileBaseName(file);
        boolean createEnzymeSets = (dnaOptions != null && dnaOptions.shouldImportEnzymeSets());
        boolean annotateRestrictionSites = (dnaOptions != null && dnaOptions.shouldAnnotateRestrictionSites());

        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            SegmentHeader segmentHeader = readSegmentHeader(inputStream);
            // An empty file yields no header at all and is reported as truncated.
            if (segmentHeader == null) {
                throw new DocumentImportException("File appears truncated");
            }
            SequenceDocument.Alphabet alphabet = detectAlphabet(inputStream, segmentHeader);

            return buildDocuments(inputStream, alphabet, fileBaseName, annotateRestrictionSites, createEnzymeSets, progressListener, Collections.emptyList());
        }
    }

    /**
     * Mutable accumulator filled while one stream of segments is read, including segments nested
     * in compressed blocks. buildDocuments then turns it into documents. Each ancestor in the
     * history gets its own instance.
     */
    private static class ImportState {
        /**
         * Raw bytes of the history segment, kept until all segments are read and decompressed only
         * in applyHistory.
         */
        byte[] historyXml;
        /**
         * Headers of every segment met, in reading order. SegmentHeader does not override equals,
         * so each header instance is kept even when two hold the same values.
         */
        Set<SegmentHeader> segments = new LinkedHashSet<>();
        /**
         * Set by each sequence segment; a later sequence segment replaces an earlier one.
         */
        DefaultSequenceDocument sequence = null;
        /**
         * Attributes of the LumaMetaData element, later written as hidden string fields prefixed
         * with lumaMetaData_.
         */
        Map<String, String> metaData = new LinkedHashMap<>();
        /**
         * Values for standard document fields, written in insertion order onto the finished
         * document.
         */
        Map<DocumentField, Object> fieldValues = new LinkedHashMap<>();
        /**
         * Notes elements without a standard field, keyed by element name and turned into one note
         * by createNote.
         */
        Map<String, String> noteValues = new LinkedHashMap<>();
        /**
         * Features, primers, restriction sites and fragment annotations, added to the sequence
         * together once all segments and the history are processed. findPrimer also searches this
         * list for the primers used in an amplification.
         */
        List<SequenceAnnotation> annotations = new LinkedList<>();
        /**
         * Stays null until an enzyme segment is read. readEnzymeSets returns an empty list, not
         * null, when no set has a known enzyme.
         */
        List<EnzymeSetDocument> enzymeSets = null;
        /**
         * Raw ancestor segment streams, keyed by the id that precedes them in their segment and
         * looked up by the ID attribute of history nodes.
         */
        Map<Integer, byte[]> ancestralSequences = new HashMap<>();
        /**
         * Starts from the import option, but the restriction-site failure dialog in readSegments
         * may switch it on.
         */
        boolean importEnzymeSets;
        /**
         * Created by applyHistory when the history yields fragments; null otherwise.
         */
        OperationRecordDocument operationRecord;
        /**
         * Generated once per state. Fragment annotations reference it, and the operation record
         * document is created under it, so both point at the same URN.
         */
        final URN localUrn = URN.generateUniqueLocalURN();
    }

    /**
     * Reads all remaining segments into a fresh ImportState, applies the history, then adds
     * annotations and copies fields, metadata and notes onto a new document. It also links the
     * operation record and wraps the enzyme sets. The method is reentrant: importAncestor calls it
     * on each ancestral byte stream, with enzyme sets off and the overhang annotations as
     * extraAnnotations, so a multi-generation history recurses once per generation.
     */
    private static ImportResult buildDocuments(BufferedInputStream inputStream, SequenceDocument.Alphabet alphabet, String fileBaseName, boolean annotateRestrictionSites, boolean createEnzymeSets, ProgressListener progressListener, List<SequenceAnnotation> extraAnnotations) throws IOException, DocumentImportException {
        // Progress is split into 60% for reading and 10% for each of the four later stages.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 0.60, 0.10, 0.10, 0.10, 0.10);

        compositeProgress.beginSubtask("Reading file...");

        // We have to save this up until the end because we need some state from the rest of the segments to construct the products
        ImportState importState = new ImportState();

        // Stored in the state because the failure dialog in readSegments may turn enzyme-set
        // import on.
        importState.importEnzymeSets = createEnzymeSets;

        readSegments(inputStream, alphabet, fileBaseName, annotateRestrictionSites, importState);

        if (importState.sequence == null) {
            throw new DocumentImportException("No sequence data found");
        }

        compositeProgress.beginSubtask("Reading history...");


        // History is applied only after all segments are read, because fragment placement uses the
        // product length and the primer annotations already in this state.
        if (importState.historyXml != null) {
            applyHistory(importState, alphabet, annotateRestrictionSites, compositeProgress);
        }

        compositeProgress.beginNextSubtask("Adding annotations...");
        // The file's own annotations go on first, then extraAnnotations, which for an ancestor are
        // its overhang markers.
        addAnnotations(importState.sequence, importState.annotations);
        addAnnotations(importState.sequence, extraAnnotations);

        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(importState.sequence);

        for (DocumentField field : importState.fieldValues.keySet()) {
            document.setFieldValue(field, importState.fieldValues.get(field));
        }

        // Each metadata entry becomes a hidden string field named after its key. For example, key
        // id becomes field code lumaMetaData_id.
        for (Map.Entry<String, String> metaDataEntry : importState.metaData.entrySet()) {
            String name = "lumaMetaData_" + metaDataEntry.getKey();
            String value = metaDataEntry.getValue();
            //noinspection unchecked
            document.setHiddenFieldValue(DocumentField.createStringField(name, "", name), value);
        }

        compositeProgress.beginNextSubtask();
        // All unmatched notes elements are combined into a single note, so no note is added when
        // there were none.
        if (!importState.noteValues.isEmpty()) {
            compositeProgress.setMessage("Adding notes...");
            NoteUtilities.addNotesToDocument(document, Collections.singletonList(createNote(importState.noteValues)));
        }

        // The record gets this document as its output and is wrapped in a document under the
        // state's localUrn. That document becomes this document's parent record, and each input
        // ancestor, looked up by URN, records it as a descendant operation.
        if (importState.operationRecord != null) {
            importState.operationRecord.addOutputDocument(document.getURN());
            AnnotatedPluginDocument operationAnnotatedDocument = DocumentUtilities.createAnnotatedPluginDocument(importState.operationRecord, importState.localUrn, ProgressListener.EMPTY);
            document.setParentOperationRecord(operationAnnotatedDocument.getURN());
            for (URN parentUrn : importState.operationRecord.getInputDocuments()) {
                DocumentUtilities.getDocumentByURN(parentUrn).addDescendantOperationRecord(operationAnnotatedDocument.getURN());
            }
        }

        compositeProgress.beginNextSubtask("Adding document to database...");

        AnnotatedPluginDocument enzymeSetDocument = null;
        // Enzyme documents are produced only when enzyme sets were read and importing them was
        // requested in the options or chosen in the dialog. Each description names the file the
        // enzymes came from.
        if (importState.enzymeSets != null && importState.importEnzymeSets) {
            for (EnzymeSetDocument enzymeSet : importState.enzymeSets) {
                enzymeSetDocument = DocumentUtilities.createAnnotatedPluginDocument(enzymeSet);
                enzymeSetDocument.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Enzymes imported from " + fileBaseName);
            }
        }
        return new ImportResult(document, enzymeSetDocument, importState.segments);
    }

    /**
     * Consumes segment headers until the stream ends and dispatches each one by type into
     * importState. Every branch reads exactly the segment's payload, so the next read lands on a
     * header. Features and primers are buffered in locals and parsed after the loop because they
     * need the finished sequence. A call on a decompressed block shares importState but keeps its
     * own feature and primer buffers. At its end it throws MissingDataException if the shared
     * state still has no sequence, and a sequence read before the block counts.
     */
    @Nonnull
    private static void readSegments(BufferedInputStream inputStream, SequenceDocument.Alphabet alphabet, String fileBaseName, boolean annotateRestrictionSites, ImportState importState) throws IOException, DocumentImportException {
        SegmentHeader segmentHeader;
        byte[] featuresXml = null;
        byte[] primersXml = null;
        while ((segmentHeader = readSegmentHeader(inputStream)) != null) {
            importState.segments.add(segmentHeader);
            switch (segmentHeader.getSegmentType()) {
                // The payload is decompressed when it carries an XZ or ZIP signature, then parsed
                // as a nested stream of segments into the same state.
                case COMPRESSED_DATA: {
                    byte[] data = readExactly(inputStream, segmentHeader.getLength());
                    byte[] decompressed = maybeDecompress(data);
                    readSegments(new BufferedInputStream(new ByteArrayInputStream(decompressed)), alphabet, fileBaseName, annotateRestrictionSites, importState);
                    break;
                }
                case ANCESTRAL_SEQUENCE: {
                    // Payload layout is a four-byte big-endian id followed by the ancestor's own
                    // segment stream, stored undecoded until applyHistory needs it. A segment
                    // length below 4 makes the second read fail as an invalid length.
                    byte[] idBytes = readExactly(inputStream, 4);
                    int id = readBigEndianInt(idBytes, 0);
                    byte[] sequenceData = readExactly(inputStream, segmentHeader.getLength() - 4);
                    importState.ancestralSequences.put(id, sequenceData);
                    break;
                }
                case COMPRESSED_DNA: {
                    importState.sequence = readCompressedDna(fileBaseName, inputStream, segmentHeader, alphabet);
                    break;
                }
                // Both uncompressed kinds share one reader, which chooses nucleotide or protein
                // from the file's alphabet, not from the segment type.
                case UNCOMPRESSED_DNA:
                case UNCOMPRESSED_PROTEIN:
                    importState.sequence = readUncompressedSequence(fileBaseName, inputStream, segmentHeader, alphabet);
                    break;
                case ENZYME_SETS:
                    importState.enzymeSets = readEnzymeSets(inputStream, segmentHeader);
                    // Protein files keep the enzyme list but never annotate restriction sites.
                    if (alphabet == SequenceDocument.Alphabet.PROTEIN) {
                        assert importState.enzymeSets.isEmpty(): "Enzyme sets should be empty for protein sequences, no enzyme set will be saved.";
                        break;
                    }
                    // Site finding runs as soon as this segment is read, so it needs a sequence
                    // segment earlier in the stream and throws otherwise.
                    if (!importState.enzymeSets.isEmpty() && annotateRestrictionSites) {
                        if (importState.sequence == null) {
                            throw new DocumentImportException("Unable to annotate restriction sites, sequence must come first.");
                        }
                        try {
                            // All sets are merged into one before the search, and sites found with
                            // no intervals are dropped.
                            EnzymeSet enzymeSet = EnzymeSet.union(importState.enzymeSets.stream().map(EnzymeSetDocument::getEnzymeSet).collect(Collectors.toList()));
                            List<SequenceAnnotation> annotations = RestrictionSiteFinder.findRestrictionSites((DefaultNucleotideSequence)importState.sequence, enzymeSet)
                                    .stream().filter(annotation -> annotation.getNumberOfIntervals() > 0).toList();
                            importState.annotations.addAll(annotations);
                        }
                        catch (DocumentOperationException e) {
                            // When the site search fails, the user chooses between importing the
                            // enzyme set, continuing without sites, or cancelling. The choice can
                            // be remembered under the preference key below.
                            String ENZYME_SET_BUTTON = "Import Enzyme Set";
                            String NON_ENZYME_SET_BUTTON = Dialogs.CONTINUE.getName();
                            String CANCEL_BUTTON = Dialogs.CANCEL.getName();
                            String pref = "SnapGeneImport.importRestrictionSitesAsSetUponFailure";
                            Object choice = Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(new String[] {ENZYME_SET_BUTTON, NON_ENZYME_SET_BUTTON, CANCEL_BUTTON}, "Couldn't Add Restriction Sites", null, Dialogs.DialogIcon.INFORMATION),
                                    "<html><b>Geneious can't import restriction sites from file '" + importState.sequence.getName() + ".dna'.</b><br><br>" +
                                    "The restriction sites annotated in this file couldn't be read by Geneious. You should be able to continue to import this file, " +
                                    "but the result will not include any restriction sites.<br><br>" +
                                    "If you choose to continue, you may wish to import an enzyme set from your file so that you can use Geneious to interactively add restriction sites later.</html>",
                                    pref, "Remember my preference");
                            if (choice.equals(CANCEL_BUTTON)) {
                                throw new DocumentImportException.Canceled();
                            }
                            // Cancel aborts the whole import. The enzyme-set button turns
                            // enzyme-set import on even if the options left it off; continuing
                            // leaves the option as it was.
                            importState.importEnzymeSets |= choice.equals(ENZYME_SET_BUTTON);
                        }
                    }
                    break;
                case FEATURES_XML:
                    // Only one features segment is accepted per call; a nested compressed block
                    // keeps its own count.
                    if (featuresXml != null) {
                        throw new DocumentImportException("Found multiple feature sections");
                    }
                    // We have to wait until we have the sequence before we can read the features
                    featuresXml = readExactly(inputStream, segmentHeader.getLength());
                    break;
                case PRIMERS:
                    if (primersXml != null) {
                        throw new DocumentImportException("Found multiple primer sections");
                    }
                    // We have to wait until we have the sequence before we can read the primers
                    primersXml = readExactly(inputStream, segmentHeader.getLength());
                    break;
                case NOTES:
                    readNotes(inputStream, segmentHeader, importState);
                    break;
                case HISTORY:
                    importState.historyXml = readExactly(inputStream, segmentHeader.getLength());
                    break;
                // Unrecognised segment types are read and discarded so the stream stays aligned on
                // the next header.
                default:
                    readExactly(inputStream, segmentHeader.getLength());
            }
        }
        // Thrown as MissingDataException so that, for an ancestral stream, applyHistory can drop
        // the history instead of failing the whole import.
        if (importState.sequence == null) {
            throw new MissingDataException("No sequence data found importing SnapGene sequence");
        }
        // Features are placed using only the sequence length; primers are built against the whole
        // sequence document.
        if (featuresXml != null) {
            importState.annotations.addAll(readFeatures(importState.sequence.getSequenceLength(), featuresXml));
        }
        if (primersXml != null) {
            importState.annotations.addAll(readPrimers(importState.sequence, primersXml));
        }
    }

    /**
     * Separate subtype so applyHistory can tell missing ancestor data apart from other import
     * errors and import the file without history.
     */
    private static class MissingDataException extends DocumentImportException {

        public MissingDataException(String message) {
            super(message);
        }
    }

    /**
     * Rebuilds the cloning step that produced this sequence. The first Node under the root is the
     * product. Its InputSummary and Node children are paired by position, and each child node is
     * imported as an ancestor document, placed on the product through createHistoryIntervals, and
     * marked with a fragment annotation. Finally an operation record with the ancestors as inputs
     * is stored in the state.
     */
    private static void applyHistory(ImportState importState, SequenceDocument.Alphabet alphabet, boolean annotateRestrictionSites, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The history may itself be XZ- or ZIP-compressed; plain bytes pass through unchanged and
        // are decoded as UTF-8 XML.
        byte[] decompressed = maybeDecompress(importState.historyXml);
        String xml = new String(decompressed, StandardCharsets.UTF_8);
        Element root;
        try {
            root = StringUtilities.parseElement(xml);
        } catch (JDOMException e) {
            throw new DocumentImportException("Invalid history: " + e.getMessage(), e);
        }
        // Without a product node there is nothing to link, so the import keeps no history.
        Element node = root.getChild("Node");
        if (node == null) {
            // The history has no nodes to import
            return;
        }
        String containerName = node.getAttributeValue("vector");
        String cloneTitle = node.getAttributeValue("fragments");
        boolean vectorPassed = false;
        // A non-empty vector or fragments attribute means the file names the roles itself, and
        // that takes precedence over color-based guessing when fragment roles are chosen below.
        if ((containerName != null && !containerName.isEmpty()) || (cloneTitle != null && !cloneTitle.isEmpty())) {
            vectorPassed = true;
        }
        String operation = node.getAttributeValue("operation");
        // Null for unrecognised operations; the operation name below then uses the raw attribute
        // instead.
        CloningMethod cloningMethod = cloningMethodFor(operation);
        List<Element> inputChildren = node.getChildren("InputSummary");
        List<Element> productChildren = node.getChildren("Node");
        // Input summary i describes the cloning site of child node i, so the two lists must have
        // the same length.
        if (inputChildren.size() != productChildren.size()) {
            throw new DocumentImportException("Input summaries and child nodes do not match. " +
                    "inputSummaries=" + inputChildren.size() + ", childNodes=" + productChildren.size());
        }
        List<ImportedFragment> fragmentDocuments = new ArrayList<>();
        // Progress is shared equally among the ancestors.
        CompositeProgressListener multiDocProgress = new CompositeProgressListener(progressListener, productChildren.size());
        for (int i = 0, childNodesSize = productChildren.size(); i < childNodesSize; i++) {
            multiDocProgress.beginSubtask();
            Element childNode = productChildren.get(i);
            Element siteElement = inputChildren.get(i);

            ImportedFragment docIntervalAndOp;
            try {
                // Each ancestor is parsed fully, including its own history, before the next one
                // starts.
                docIntervalAndOp = importAncestor(importState, alphabet, annotateRestrictionSites, childNode,  multiDocProgress, siteElement);
            } catch (MissingDataException e) {
                // Missing ancestral bytes anywhere in the chain abandon the whole history for this
                // file. No fragment annotation has been added yet, so the product imports as if it
                // had no history.
                String name = stripExtension(childNode.getAttributeValue("name"));
                Logs.info("SnapGene import: Missing data (" + e.getMessage() + ") when parsing ancestor: " + name + ". No SnapGene history will be recorded in Geneious for this file");
                return;
            }

            fragmentDocuments.add(docIntervalAndOp);
        }

        // Reached only when the product node has no child nodes.
        if (fragmentDocuments.isEmpty()) {
            return;
        }

        List<URN> inputUrns = new ArrayList<>();
        int sequenceLength = importState.sequence.getSequenceLength();
        boolean circular = importState.sequence.isCircular();
        // If true, then we expect this document only does partial coverage of the product.
        BooleanHolder partialCoverage = new BooleanHolder(false);
        // Product intervals, one per ancestor in the same order. partialCoverage is set when any
        // range is black or when one ancestor has to take the leftover span.
        List<SequenceAnnotationInterval> intervals = createHistoryIntervals(node, fragmentDocuments.size(), circular, sequenceLength, true, partialCoverage);

        for (int i = 0; i < fragmentDocuments.size(); i++) {
            ImportedFragment fragment = fragmentDocuments.get(i);
            // The interval is widened by the ancestor's offsets. For an amplified fragment with
            // offsets 100 and 100, a product interval 201..500 becomes 101..600. The offsets are
            // zero for other ancestors, which leaves the interval unchanged.
            SequenceAnnotationInterval intervalIncludingOverhangs = intervals.get(i);

            // SnapGene intervals don't include overhangs added by the cloning process
            SequenceAnnotationInterval intervalExcludingOverhangs = new SequenceAnnotationInterval(
                    intervalIncludingOverhangs.getMinimumIndex() - fragment.leftOffset,
                    intervalIncludingOverhangs.getMaximumIndex() + fragment.rightOffset,
                    intervalIncludingOverhangs.getDirection()
            );

            SequenceDocument sequenceDocument = (SequenceDocument) fragment.document.getDocumentOrCrash();

            inputUrns.add(fragment.document.getURN());

            // Role of the ancestor. With a vector attribute, the child whose ID equals it is the
            // backbone and the rest are inserts. With only a fragments attribute, every child is a
            // plain fragment and none is a backbone. Otherwise, under partial coverage, the first
            // child is the backbone and later ones are inserts; under full coverage all stay plain
            // fragments.
            FragmentType fragmentType = FragmentType.Fragment;
            boolean isBackbone;
            if (vectorPassed) {
                if (containerName == null || containerName.isEmpty()) {
                    isBackbone = false;
                } else {
                    isBackbone = containerName.equals(fragment.vectorName);
                    fragmentType = isBackbone ? FragmentType.Backbone : FragmentType.Insert;
                }
            } else {
                isBackbone = partialCoverage.get() && i == 0;
                if (partialCoverage.get()) {
                    if (i == 0) {
                        fragmentType = FragmentType.Backbone;
                    } else {
                        fragmentType = FragmentType.Insert;
                    }
                }
            }

            try {
                SequenceAnnotation anno = createFragmentAnnotation(importState, fragment, sequenceDocument, isBackbone, fragmentType, cloningMethod, i, fragmentDocuments.size(), intervalExcludingOverhangs);
                importState.annotations.add(anno);
            } catch (DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
        // The name comes from the cloning method when it is recognised, from the raw operation
        // text when it is not, and from a fixed label when the attribute is absent.
        String operationName;
        if (operation == null) {
            operationName = "SnapGene Operation";
        } else {
            operationName = "SnapGene " + (cloningMethod != null ? cloningMethod.getHumanReadableName() : operation);
        }
        // Ancestor URNs are the inputs; buildDocuments adds the output later, once the product
        // document exists.
        importState.operationRecord = new OperationRecordDocument(inputUrns, "FAKE_OPERATION_ID:" + operationName, 0);
    }

    /**
     * Builds the annotation that marks where one ancestor sits on the product. The concatenation
     * utilities create it from the whole ancestor sequence, and its intervals are then replaced by
     * the history-derived one. It gets a source qualifier, an optional group shared with the
     * primers used, and an Enzymes qualifier taken from the cloning site.
     */
    @Nonnull
    private static SequenceAnnotation createFragmentAnnotation(ImportState importState, ImportedFragment fragment, SequenceDocument sequenceDocument, boolean isBackbone, FragmentType fragmentType, CloningMethod cloningMethod, int i, int size, SequenceAnnotationInterval intervalExcludingOverhangs) throws DocumentOperationException {
        // The region always spans the full ancestor, from 0 up to its length.
        UrnWithSequenceRegions wholeSequenceRegion = new UrnWithSequenceRegions(fragment.document, 0, List.of(new Interval(0, sequenceDocument.getSequenceLength())));
        ConcatenationInput intervalDetails = new ConcatenationInput(sequenceDocument, wholeSequenceRegion, importState.localUrn, null, isBackbone, null, null, List.of(), cloningMethod, null);
        SequenceAnnotation anno = SequenceConcatenationUtilities.createAnnotation(intervalDetails, fragmentType, true, importState.sequence.getSequenceString(), i, size);
        anno.setIntervals(List.of(intervalExcludingOverhangs));
        // Reads the user preference and treats an absent setting as true. When the preference is
        // off, the type gets a prefix, so a type T becomes invisible_T.
        if (!UserEditablePreferences.getBooleanSettingIfNotPresent(SHOW_FRAGMENT_ANNOTATIONS_KEY, true)) {
            anno.setType("invisible_" + anno.getType());
        }

        anno.addQualifier("Produced By", "SnapGene Import");

        if (!fragment.oligoElements.isEmpty()) {
            // A fresh random id is written as the annotation group qualifier on this annotation
            // and on each primer annotation used to amplify the ancestor.
            String annotationGroup = UUID.randomUUID().toString();
            anno.setQualifier("annotation group", annotationGroup);

            for (Element oligoElement : fragment.oligoElements) {
                SequenceAnnotation primerAnno = findPrimerAnnotation(importState, oligoElement);
                // importAncestor keeps oligo elements only after allOligosFound has matched every
                // one, so each lookup here is expected to succeed.
                if (primerAnno == null) {
                    throw new IllegalStateException("null primer case should have been filtered out earlier when deciding whether to use the oligosElement");
                }
                primerAnno.setQualifier("annotation group", annotationGroup);
            }
        }

        String enzymeText;
        // The two attributes name the enzymes at the site; placeholders and repeats are skipped.
        // EcoRI with EcoRI gives EcoRI, Start with BamHI gives BamHI, and two distinct useful
        // names are joined with a comma.
        String enzyme1 = fragment.siteElement.getAttributeValue("name1");
        String enzyme2 = fragment.siteElement.getAttributeValue("name2");

        // Handles Blunt, and on occasion, only one enzyme reported in SnapGene file
        enzymeText = "";
        if (isUsefulName(enzyme1)) {
            enzymeText = enzyme1;
        }
        if (isUsefulName(enzyme2) && !enzyme2.equals(enzyme1)) {
            if (!enzymeText.isEmpty()) {
                enzymeText += ", ";
            }
            enzymeText += enzyme2;
        }

        // No qualifier is written when neither name is useful, for example Start with End.
        if (!enzymeText.isEmpty()) {
            anno.setQualifier("Enzymes", enzymeText);
        }
        return anno;
    }

    /**
     * Matches a history Oligo element to a primer annotation already imported for this document,
     * by its sequence attribute first and its name second.
     */
    private static SequenceAnnotation findPrimerAnnotation(ImportState importState, Element oligoElement) {
        String name = oligoElement.getAttributeValue("name");
        String sequence = oligoElement.getAttributeValue("sequence");
        return findPrimer(importState.annotations, sequence, name);
    }

    /**
     * Null, empty and the Start and End placeholders are not treated as enzyme names.
     */
    private static boolean isUsefulName(String enzyme1) {
        return enzyme1 != null && !enzyme1.isEmpty() && !enzyme1.equals("Start") && !enzyme1.equals("End");
    }

    /**
     * Imports one ancestor node as its own document. For an amplifyFragment node whose oligos all
     * match imported primers, the node is unwrapped to its single child and the amplified span
     * inside that parent becomes left and right offsets. The oligos are kept for grouping. If any
     * oligo is unmatched, the amplify node itself is imported. The ancestral bytes are found by
     * node ID and parsed by buildDocuments with the node's overhangs as extra annotations.
     */
    @Nonnull
    private static ImportedFragment importAncestor(ImportState importState, SequenceDocument.Alphabet alphabet, boolean annotateRestrictionSites, Element childNode, CompositeProgressListener compositeProgress, Element inputSummary) throws DocumentImportException, IOException {
        // The ID of the outer node is kept as the vector name even when an amplify node is
        // unwrapped, so backbone matching compares the vector attribute with it.
        String vectorName = childNode.getAttributeValue("ID");
        String operation = childNode.getAttributeValue("operation");

        List<Element> oligoElements = Collections.emptyList();
        int leftOffset = 0;
        int rightOffset = 0;
        // For amplifyFragment we import the parent of the amplified fragment and record the primers.
        if ("amplifyFragment".equals(operation)) {
            List<Element> oligos = childNode.getChildren("Oligo");
            if (allOligosFound(importState, oligos)) {
                oligoElements = oligos;

                List<Element> nested = childNode.getChildren("Node");
                List<Element> nested2 = childNode.getChildren("InputSummary");
                // Unwrapping needs exactly one parent node and one input summary.
                if (nested.size() != 1 || nested2.size() != 1) {
                    throw new DocumentImportException("Expected amplifyFragment to have 1 child node, but found " + nested.size() + " and " + nested2.size());
                }
                int seqLen = Integer.parseInt(childNode.getAttributeValue("seqLen"));

                // Input colors are read against the amplify node's own length, with the
                // product-only rules off. A single range, or the gap between two white ranges,
                // then gives the amplified span.
                List<SequenceAnnotationInterval> intervalRelativeToVector = createHistoryIntervals(childNode, 1, false, seqLen, false, new BooleanHolder(false));
                if (intervalRelativeToVector.size() == 1) {
                    SequenceAnnotationInterval interval = intervalRelativeToVector.get(0);
                    int leftEndInclusive = interval.getMinimumIndex();
                    int rightEndInclusive = interval.getMaximumIndex();
                    // Converts the 1-based span into trimmed lengths. With seqLen 500 and span
                    // 101..400, 100 bases lie left of it and 100 right of it.
                    leftOffset = leftEndInclusive - 1;
                    rightOffset = seqLen - rightEndInclusive;
                }
                // From here on, the parent of the amplified product stands for this ancestor.
                childNode = nested.get(0);
            }
        }

        String name = stripExtension(childNode.getAttributeValue("name"));
        int id = Integer.parseInt(childNode.getAttributeValue("ID"));
        // Ancestral segments read earlier in this file's stream are keyed by this ID. If none is
        // found, a MissingDataException lets the caller skip the history.
        byte[] data = importState.ancestralSequences.get(id);
        if (data == null) {
            throw new MissingDataException("Can't find ancestral data for id " + id);
        }
        // The ancestral bytes are parsed as a bare segment stream with the outer file's alphabet;
        // no description segment is read or checked. Restriction-site annotation follows the outer
        // option, enzyme documents are never created, and only the sequence document is kept.
        AnnotatedPluginDocument annotatedPluginDocument = buildDocuments(new BufferedInputStream(new ByteArrayInputStream(data)), alphabet, name, annotateRestrictionSites, false, compositeProgress, createOverhangAnnotations(childNode)).document;
        return new ImportedFragment(annotatedPluginDocument, vectorName, inputSummary, oligoElements, leftOffset, rightOffset);
    }

    /**
     * True only when every oligo resolves to a single primer through findPrimer. An empty list
     * counts as all found.
     */
    private static boolean allOligosFound(ImportState importState, List<Element> oligos) {
        for (Element oligo : oligos) {
            SequenceAnnotation annotation = findPrimerAnnotation(importState, oligo);
            if (annotation == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Marks the sticky ends of an ancestor as overhang annotations on its own sequence. The
     * upstream value covers the start: 4 annotates 1..4 left to right, and -4 the same span right
     * to left. The downstream value covers the end: with seqLen 100, 4 gives 97..100 right to left
     * and -4 gives 97..100 left to right.
     */
    private static List<SequenceAnnotation> createOverhangAnnotations(Element ancestorElement) {
        int seqLen = Integer.parseInt(ancestorElement.getAttributeValue("seqLen"));
        // The short attribute names are read when the long ones are absent.
        String stickyEnd5 = ancestorElement.getAttributeValue("downstreamStickiness");
        // Fallback name.
        if (stickyEnd5 == null) {
            stickyEnd5 = ancestorElement.getAttributeValue("downStick");
        }
        String stickyEnd3 = ancestorElement.getAttributeValue("upstreamStickiness");
        if (stickyEnd3 == null) {
            stickyEnd3 = ancestorElement.getAttributeValue("upStick");
        }

        List<SequenceAnnotation> overhangs = new ArrayList<>();
        if (stickyEnd3 != null && !stickyEnd3.isEmpty()) {
            int n = Integer.parseInt(stickyEnd3);
            if (n > 0) {
                //Sticky end is down-stream, above fragment
                overhangs.add(new SequenceAnnotation("", "overhang", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(1, n, SequenceAnnotationInterval.Direction.leftToRight)}));
            } else {
                //Sticky end is up-stream, below fragment
                overhangs.add(new SequenceAnnotation("", "overhang", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(1, Math.abs(n), SequenceAnnotationInterval.Direction.rightToLeft)}));
            }
        }
        if (stickyEnd5 != null && !stickyEnd5.isEmpty()) {
            int n = Integer.parseInt(stickyEnd5);
            if (n > 0) {
                //Sticky end is down-stream, below fragment
                overhangs.add(new SequenceAnnotation("", "overhang", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(seqLen - n + 1, seqLen, SequenceAnnotationInterval.Direction.rightToLeft)}));
            } else {
                //Sticky end is up-stream, above fragment
                overhangs.add(new SequenceAnnotation("", "overhang", new SequenceAnnotationInterval[] {new SequenceAnnotationInterval(seqLen - Math.abs(n) + 1, seqLen, SequenceAnnotationInterval.Direction.leftToRight)}));
            }
        }
        return overhangs;
    }

    /**
     * Turns a node's HistoryColors into 1-based intervals, one per ancestor. With
     * collapseConsecutiveWhite the Product strand colors are used and failures throw. Without it
     * the Input colors are used, and unusable layouts fall back to the whole sequence. Top and
     * bottom ranges are paired by position. foundBlack is set when any range is black or a
     * leftover interval has to be added.
     */
    private static List<SequenceAnnotationInterval> createHistoryIntervals(Element childNode, int parentCount, boolean circular, int sequenceLength, boolean collapseConsecutiveWhite, BooleanHolder foundBlack) throws DocumentImportException {
        if (parentCount == 0) {
            throw new DocumentImportException("No ancestors");
        }
        Element historyColors = childNode.getChild("HistoryColors");

        // With no colors, a single ancestor spans the whole sequence, while several ancestors
        // cannot be placed.
        if (historyColors == null) {
            if (parentCount == 1) {
                return List.of(new SequenceAnnotationInterval(1, sequenceLength));
            } else {
                throw new DocumentImportException("Can't find history colors for " + parentCount + " ancestors");
            }
        }

        List<Element> strandColors = historyColors.getChildren("StrandColors");

        String strandColorType = (collapseConsecutiveWhite ? "Product" : "Input");
        // Only strand colors of the requested type count, and exactly one such entry is accepted.
        strandColors = strandColors.stream().filter(e -> strandColorType.equals(e.getAttributeValue("type"))).toList();
        if (strandColors.isEmpty()) {
            if (collapseConsecutiveWhite) {
                throw new DocumentImportException("Can't find history product colors for " + parentCount + " ancestors");
            }
            // In input mode, missing colors of the requested type mean the whole sequence is the
            // span.
            return List.of(new SequenceAnnotationInterval(1, sequenceLength));
        } else if (strandColors.size() > 1) {
            throw new DocumentImportException("Found too many history product colors for " + parentCount + " ancestors: " + strandColors.size());
        }

        Element topColorRanges = strandColors.get(0).getChild("TopStrand");
        Element bottomColorRanges = strandColors.get(0).getChild("BottomStrand");

        if (topColorRanges == null || bottomColorRanges == null) {
            throw new DocumentImportException("Can't find strand history colors for " + parentCount + " ancestors");
        }

        List<Element> topBlocks = topColorRanges.getChildren("ColorRange");
        List<Element> bottomBlocks = bottomColorRanges.getChildren("ColorRange");
        // Top and bottom ranges must pair up one to one.
        if (topBlocks.size() != bottomBlocks.size()) {
            throw new DocumentImportException("Mismatched top/bottom strand color ranges: " + topBlocks.size() + " and " + bottomBlocks.size());
        }
        List<SequenceAnnotationInterval> unions = new ArrayList<>();
        List<SequenceAnnotationInterval> insersectionsUnused = new ArrayList<>();
        boolean allBlocksAreWhite = true;
        for (int i = 0; i < topBlocks.size(); i++) {
            Element topColorRange = topBlocks.get(i);
            Element bottomColorRange = bottomBlocks.get(i);

            // Only the top range's colors attribute decides black or white. allBlocksAreWhite
            // stays true only if every top range is white, and it is also true when there are no
            // ranges.
            boolean black = "black".equals(topColorRange.getAttributeValue("colors"));
            boolean white = "white".equals(topColorRange.getAttributeValue("colors"));
            if (black) {
                foundBlack.set(true);
            }
            allBlocksAreWhite &= white;

            // Each strand pair yields its union, used as the ancestor's span, and its
            // intersection, used only to locate leftovers and white gaps. For example, top 11..50
            // with bottom 15..54 gives union 11..54 and intersection 15..50.
            SequenceAnnotationInterval interval1 = parseRangeInterval(topColorRange, sequenceLength);
            SequenceAnnotationInterval interval2 = parseRangeInterval(bottomColorRange, sequenceLength);

            unions.add(new SequenceAnnotationInterval(
                    Math.min(interval1.getMinimumIndex(), interval2.getMinimumIndex()),
                    Math.max(interval1.getMaximumIndex(), interval2.getMaximumIndex())
            ));
            insersectionsUnused.add(new SequenceAnnotationInterval(
                    Math.max(interval1.getMinimumIndex(), interval2.getMinimumIndex()),
                    Math.min(interval1.getMaximumIndex(), interval2.getMaximumIndex())
            ));

        }

        // A single ancestor in product mode always spans the whole product, whatever its ranges
        // say.
        if (parentCount == 1 && collapseConsecutiveWhite) {
            // Inputs of type Fragment highlight the entire product.
            return List.of(new SequenceAnnotationInterval(1, sequenceLength));
        }

        // Either every ancestor has a range, or exactly one has none and gets the leftover span.
        // The leftover is placed first, so it pairs with the first child node.
        if (unions.size() == parentCount - 1 || unions.size() == parentCount) {
            List<SequenceAnnotationInterval> result = new ArrayList<>();
            if (unions.size() < parentCount) {
                // One of the ancestors has no color range; it covers the remaining part of the product.
                foundBlack.set(true);
                result.add(createLeftoverInterval(sequenceLength, circular, insersectionsUnused));
            }
            result.addAll(unions);
            return result;
        } else {
            if (collapseConsecutiveWhite) {
                throw new DocumentImportException("Found wrong number of history color ranges (" + unions.size() + ") for " + parentCount + " ancestors");
            } else {
                // Two white ranges: the interval lies between their intersections
                if (unions.size() == 2 && allBlocksAreWhite) {
                    // With intersections 1..100 and 401..500, the span returned is 101..400.
                    return List.of(new SequenceAnnotationInterval(insersectionsUnused.get(0).getMaximumIndex() + 1, insersectionsUnused.get(1).getMinimumIndex() - 1));
                }
                // Any other range count in input mode falls back to the whole sequence.
                return List.of(new SequenceAnnotationInterval(1, sequenceLength));
            }
        }
    }

    /**
     * Returns the span not covered by the given intervals. On a circular sequence it runs from
     * after the last interval, around the origin, to just before the first. With length 100, the
     * first starting at 11 and the last ending at 80, that is 81..110; it is shifted back by the
     * length only when its start passes the end. On a linear sequence it is everything before the
     * first interval.
     */
    private static SequenceAnnotationInterval createLeftoverInterval(int sequenceLength, boolean circular, List<SequenceAnnotationInterval> intervals) {
        if (circular) {
            SequenceAnnotationInterval first = intervals.get(0);
            SequenceAnnotationInterval last = intervals.get(intervals.size() - 1);
            SequenceAnnotationInterval result = new SequenceAnnotationInterval(last.getMaximumIndex() + 1, first.getMinimumIndex() - 1 + sequenceLength);
            if (result.getMinimumIndex() > sequenceLength) {
                result = result.offsetBy(-sequenceLength);
            }
            return result;
        } else {
            return new SequenceAnnotationInterval(1, intervals.get(0).getMinimumIndex() - 1);
        }
    }

    /**
     * Reads a range attribute written as start..end in 0-based inclusive coordinates and returns
     * it 1-based, so 3..10 becomes 4..11. A start above the end wraps across the origin: 95..4 on
     * a 100-base sequence becomes 96..105. A range without .. is rejected, and non-numeric parts
     * make parseInt throw.
     */
    @Nonnull
    private static SequenceAnnotationInterval parseRangeInterval(Element topColorRange, int sequenceLength) throws DocumentImportException {
        String rangeString = topColorRange.getAttributeValue("range");
        int separatorIndex = rangeString.indexOf("..");
        if (separatorIndex < 0) {
            throw new DocumentImportException("Invalid range for history ancestor: " + rangeString);
        }
        int start = Integer.parseInt(rangeString.substring(0, separatorIndex));
        int end = Integer.parseInt(rangeString.substring(separatorIndex + 2));
        if (start > end) {
            end += sequenceLength;
        }
        return new SequenceAnnotationInterval(start + 1, end + 1);
    }

    /**
     * Finds a primer among the imported annotations by its sequence key, compared ignoring case.
     * Only when several share that sequence is the exact name used to narrow them down. Returns
     * null when nothing matches or when the name still leaves several.
     */
    @Nullable
    private static SequenceAnnotation findPrimer(List<SequenceAnnotation> annotations, String sequence, String primerName) {
        List<SequenceAnnotation> candidates = annotations.stream().filter(annotation -> annotation.isPrimer() && getPrimerKey(annotation).equalsIgnoreCase(sequence)).collect(Collectors.toList());
        if (candidates.isEmpty()) {
            Logs.info("Can't find primer with sequence " + sequence);
            return null;
        } else if (candidates.size() == 1) {
            return candidates.get(0);
        }
        candidates = candidates.stream().filter(annotation -> annotation.isPrimer() && annotation.getName().equals(primerName)).toList();
        if (candidates.isEmpty()) {
            Logs.info("Can't find primer with name " + primerName);
            return null;
        } else if (candidates.size() > 1) {
            Logs.info("Found multiple primers called " + primerName);
            return null;
        }
        return candidates.get(0);
    }

    // Most reliable identification of unique primers is the actual sequence being unique
    private static String getPrimerKey(SequenceAnnotation annotation) {
        return annotation.getQualifierValue("Extension") + annotation.getQualifierValue(PrimerQualifiers.BINDING_SEQUENCE);
    }

    /**
     * Maps history operation names to cloning methods. The singular and plural insert names both
     * mean restriction cloning; null or any other name gives null.
     */
    private static CloningMethod cloningMethodFor(String cloneName) {
        if (cloneName == null) {
            return null;
        }
        switch (cloneName) {
            case "insertFragment":
            case "insertFragments":
                return CloningMethod.RestrictionCloning;
            case "inFusionCloning":
                return CloningMethod.InFusionCloning;
            case "gibsonAssembly":
                return CloningMethod.GibsonCloning;
            case "ligateFragments":
                return CloningMethod.Ligation;
            case "goldenGateAssembly":
                return CloningMethod.GoldenGateCloning;
            case "hifiAssembly":
                return CloningMethod.NEBuilderHifiCloning;
            default:
                return null;
        }
    }

    /**
     * One imported ancestor with what createFragmentAnnotation needs: its document, the
     * cloning-site summary, the node ID used for backbone matching, the oligos to group with, and
     * the amplified-span offsets. The offsets are zero unless an amplify node was unwrapped.
     */
    private static class ImportedFragment {
        AnnotatedPluginDocument document;
        Element siteElement; // InputSummary element describing the cloning site.
        String vectorName; // ID of the ancestor node
        private final List<Element> oligoElements;
        // Offset of crafted fragment relative to parent (does not include anchors added by cloning operation to parent)
        private final int leftOffset;
        private final int rightOffset;

        public ImportedFragment(AnnotatedPluginDocument annotatedPluginDocument, String vectorName, Element siteElement, List<Element> oligoElements, int leftOffset, int rightOffset) {
            this.document = annotatedPluginDocument;
            this.vectorName = vectorName;
            this.siteElement = siteElement;
            this.oligoElements = oligoElements;
            this.leftOffset = leftOffset;
            this.rightOffset = rightOffset;
        }
    }

    /**
     * Returns the payload decompressed when it starts with the XZ or ZIP signature, otherwise the
     * same array. For ZIP only the first file entry is returned, and a ZIP without file entries
     * falls back to the raw bytes.
     */
    private static byte[] maybeDecompress(byte[] data) {
        byte[] xzHeader = {(byte)0xFD, '7', 'z', 'X', 'Z', 0x00};
        byte[] compressedZipHeader = {0x50, 0x4B, 0x03, 0x04};
        try {
            if (startsWith(data, xzHeader)) {
                try (ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                     XZCompressorInputStream xzIn = new XZCompressorInputStream(inputStream)) {
                    return xzIn.readAllBytes();
                }
            } else if (startsWith(data, compressedZipHeader)) {
                byte[] extracted = unzipFirstEntry(data);
                if (extracted != null) {
                    return extracted;
                }
            }
        } catch (IOException ex) {
            // This should never happen when reading from ByteArrayInputStream
            throw new RuntimeException(ex);
        }

        return data;
    }

    /**
     * Directory entries are skipped. The first file entry is read in 1024-byte chunks and
     * returned, and later entries are ignored. Null means the archive held no file entry.
     */
    private static byte[] unzipFirstEntry(byte[] data) {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
                ZipInputStream zis = new ZipInputStream(inputStream)) {
            ZipEntry entry;

            byte[] buffer = new byte[1024];

            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int len;
                    while ((len = zis.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                    return outputStream.toByteArray();
                } else {
                    zis.closeEntry();
                }
            }
        } catch (IOException ex) {
            // This should never happen when reading from ByteArrayInputStream
            throw new RuntimeException(ex);
        }
        return null;
    }

    /**
     * False when the data is shorter than the prefix, so short payloads never match a signature.
     */
    private static boolean startsWith(byte[] data, byte[] offset) {
        return data.length >= offset.length && Arrays.equals(data, 0, offset.length, offset, 0, offset.length);
    }

    /**
     * Decodes the packed DNA segment. The layout is a 4-byte sequence length, a flag byte whose
     * low bit marks circular, a 4-byte block count and a 4-byte case-range count. Then come the
     * blocks from offset 13, each a type byte, a 4-byte base count and its packed bases, and last
     * the case ranges at 8 bytes each. Only nucleotide files may contain this segment.
     */
    private static DefaultSequenceDocument readCompressedDna(String fileBaseName, BufferedInputStream inputStream, SegmentHeader segmentHeader, SequenceDocument.Alphabet alphabet) throws DocumentImportException, IOException {
        if (alphabet != SequenceDocument.Alphabet.NUCLEOTIDE) {
            throw new DocumentImportException("Invalid file. Expected nucleotide for compressed DNA: " + alphabet);
        }
        byte[] raw = readExactly(inputStream, segmentHeader.getLength());

        int actualLength = readBigEndianInt(raw, 0);
        byte flag = raw[4];
        int numberOfBlocksOfBases = readBigEndianInt(raw, 5);
        int numberOfUppercaseBlocks = readBigEndianInt(raw, 9);
        int nextOffset = 13;

        // Bases from all blocks are written one after another into an array sized by the declared
        // length.
        char[] sequenceChars = new char[actualLength];
        int snapGenePosition = 0;
        for (int i = 0; i < numberOfBlocksOfBases; i++) {
            // Each block could be 2-bit (a,g,t,c), 4-bit (N,M,G,...) or N (using no bytes of the payload).
            byte blockType = raw[nextOffset];
            int blockLength = readBigEndianInt(raw, nextOffset + 1);
            nextOffset += 5;
            char[] possibleChars;
            int byteLengthOfBlock;
            // Type 1 packs four bases per byte, from the high bits down. A partial last byte keeps
            // its bases in the low bits. For 6 bases, 4 come from the first byte, the high 4 bits
            // of the second byte are skipped, and the last 2 are read at bit offsets 4 and 6,
            // using 2 bytes in all.
            if (blockType == 1) {
                possibleChars = NUCLEOTIDE_CHARS;
                byteLengthOfBlock = blockLength / 4 + ((blockLength % 4) > 0 ? 1 : 0);
                int bitPos = nextOffset * 8;
                int endBitPos = bitPos + (blockLength / 4) * 8;
                int alignmentPaddingInBits = 8 - (blockLength % 4) * 2;
                for (int block = 0; block < blockLength; block++) {
                    int charIndex = read2BitBase(raw, bitPos);
                    bitPos += 2;
                    if (bitPos == endBitPos) {
                        bitPos += alignmentPaddingInBits;
                    }
                    char c = possibleChars[charIndex];
                    sequenceChars[snapGenePosition++] = c;
                }

            } else if (blockType == 2) {
                // Type 2 packs two bases per byte, high nibble first. An odd count leaves the last
                // base in a low nibble: 3 bases read the first byte's high nibble, its low nibble,
                // then the second byte's low nibble, using 2 bytes.
                possibleChars = AMBIGUOUS_NUCLEOTIDE_CHARS;
                byteLengthOfBlock = blockLength / 2 + ((blockLength % 2) > 0 ? 1 : 0);
                int bitPos = nextOffset * 8;
                int endBitPos = bitPos + (blockLength / 2) * 8;
                int alignmentPaddingInBits = 8 - (blockLength % 2) * 4;
                for (int x = 0; x < blockLength; x++) {
                    int charIndex = readNibble(raw, bitPos);
                    bitPos += 4;
                    if (bitPos == endBitPos) {
                        bitPos += alignmentPaddingInBits;
                    }
                    char c = possibleChars[charIndex];
                    sequenceChars[snapGenePosition++] = c;
                }

            } else if (blockType == 3) {
                // Type 3 stores only a count and is filled with N, using no payload bytes.
                byteLengthOfBlock = 0;
                for (int x = 0; x < blockLength; x++) {
                    sequenceChars[snapGenePosition++] ='N';
                }
            } else {
                throw new IllegalStateException("Unknown chunk type: " + blockType);
            }
            // Advances past the payload by its rounded-up byte size, so the next block header
            // starts on a byte boundary.
            nextOffset += byteLengthOfBlock;
        }
        // Each case range is two 4-byte, 0-based inclusive positions, and the bases in it are
        // lowered. A range 0..2 over GATC gives gatC.
        for (int i = 0; i < numberOfUppercaseBlocks; i++) {
            // Each block holds the inclusive start and end index of a range shown in lower case
            int blockStart = readBigEndianInt(raw, nextOffset);
            int blockEnd = readBigEndianInt(raw, nextOffset + 4);
            nextOffset += 8;
            for (int pos = blockStart; pos <= blockEnd; pos++) {
                sequenceChars[pos] = Character.toLowerCase(sequenceChars[pos]);
            }
        }
        // Only the low bit of the flag byte is used, to set circular.
        DefaultNucleotideSequence documentToReturn = new DefaultNucleotideSequence(fileBaseName, new String(sequenceChars));
        setCircularFlag(documentToReturn, flag);
        return documentToReturn;
    }

    /**
     * Returns the 4-bit value at bit offset 0 or 4 within its byte; any other offset throws. A
     * byte of 0xB4 gives 11 at offset 0 and 4 at offset 4.
     */
    private static int readNibble(byte[] raw, int bitPos) {
        int byteValue = raw[bitPos / 8];
        if (byteValue < 0) {
            // Marshalled as a signed quantity. We want it as 0, 255
            byteValue += 256;
        }
        int n;
        if (bitPos % 8 == 0) {
            n = byteValue / 16;
        } else if (bitPos % 8 == 4) {
            n = byteValue % 16;
        } else {
            throw new IllegalStateException();
        }
        return n;
    }

    /**
     * Returns the 2-bit value at bit offset 0, 2, 4 or 6 within its byte, highest bits first. A
     * byte of 0xB4 gives 2, 3, 1 and 0, which are T, C, A and G through NUCLEOTIDE_CHARS.
     */
    private static int read2BitBase(byte[] raw, int bitPos) {
        int byteValue = raw[bitPos / 8];
        if (byteValue < 0) {
            // Marshalled as a signed quantity. We want it as 0, 255
            byteValue += 256;
        }
        int n;
        if (bitPos % 8 == 0) {
            n = byteValue / 64;
        } else if (bitPos % 8 == 2) {
            n = byteValue % 64 / 16;
        } else if (bitPos % 8 == 4) {
            n = byteValue % 16 / 4;
        } else if (bitPos % 8 == 6) {
            n = byteValue % 4;
        } else {
            throw new IllegalStateException();
        }
        return n;
    }

    /**
     * Reads four bytes at startIndex as a signed big-endian int; for example, 00 00 01 2C gives
     * 300. If fewer than four bytes remain, ByteBuffer.wrap throws IndexOutOfBoundsException.
     */
    private static int readBigEndianInt(byte[] data, int startIndex) {
        return ByteBuffer.wrap(data, startIndex, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Result of one buildDocuments call: the sequence document, an enzyme set document or null,
     * and the headers of all segments read.
     */
    static class ImportResult {
        AnnotatedPluginDocument document;
        AnnotatedPluginDocument enzymeSetDocument;
        Set<SegmentHeader> segments;

        public ImportResult(AnnotatedPluginDocument document, AnnotatedPluginDocument enzymeSetDocument, Set<SegmentHeader> segments) {
            this.document = document;
            this.enzymeSetDocument = enzymeSetDocument;
            this.segments = segments;
        }
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

    /**
     * Validates the description segment and reads its 14-byte payload. The first 8 bytes must be
     * the magic, and bytes 8 and 9 choose the alphabet: protein for PROTEIN_TYPE_BYTES, and
     * nucleotide for any other value when assertions are off. Leaves the stream at the next
     * segment header.
     */
    private static SequenceDocument.Alphabet detectAlphabet(BufferedInputStream inputStream, SegmentHeader segmentHeader) throws DocumentImportException, IOException {
        if (segmentHeader.getSegmentType() != FileSegmentType.FILE_DESCRIPTION) {
            throw new DocumentImportException("File doesn't begin with the expected header data, is this a SnapGene file?");
        }
        if (segmentHeader.getLength() != 14) {
            throw new DocumentImportException("File header is the wrong length: expected 14 bytes, got " + segmentHeader.getLength());
        }

        byte[] bytes = readExactly(inputStream, segmentHeader.getLength());

        if (!ByteArrayMatcher.matchesAt(bytes, SNAPGENE_MAGIC, 0)) {
            throw new DocumentImportException("File header does not begin with \"SnapGene\"");
        }

        SequenceDocument.Alphabet alphabet = ByteArrayMatcher.matchesAt(bytes, PROTEIN_TYPE_BYTES, 8) ?
                SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
        assert alphabet == SequenceDocument.Alphabet.PROTEIN || ByteArrayMatcher.matchesAt(bytes, DNA_TYPE_BYTES, 8) : String.format("Unknown SnapGene data type: 0x%2x 0x%2x", bytes[8], bytes[9]);

        return alphabet;
    }

    private String getFileBaseName(File file) {
        return stripExtension(file.getName());
    }

    /**
     * Removes a trailing .prot or .dna in any letter case, so Vector.DNA becomes Vector; other
     * names pass through unchanged.
     */
    @Nonnull
    private static String stripExtension(String fileName) {
        if (fileName.toLowerCase().endsWith(".prot")) {
            return fileName.substring(0, fileName.length() - 5);
        } else if (fileName.toLowerCase().endsWith(".dna")) {
            return fileName.substring(0, fileName.length() - 4);
        }
        return fileName;
    }

    private static void addAnnotations(DefaultSequenceDocument annotationDestination, Collection<SequenceAnnotation> annotations) {
        annotations.forEach(annotationDestination::addSequenceAnnotation);
    }

    /**
     * Null means the stream ended cleanly before a header; a header cut short throws as truncated.
     */
    private static SegmentHeader readSegmentHeader(InputStream inputStream) throws IOException, DocumentImportException {
        byte[] segmentHeaderBytes = readUpTo(inputStream, SEGMENT_HEADER_LENGTH);
        return segmentHeaderBytes != null ? new SegmentHeader(segmentHeaderBytes) : null;
    }

    @Nonnull
    // Returns the requested number of bytes, or throws Exception if it can't read that amount.
    private static byte[] readExactly(InputStream inputStream, int length) throws IOException, DocumentImportException {
        byte[] bytes = readUpTo(inputStream, length);
        if (bytes == null) {
            throw new DocumentImportException("File appears truncated");
        }
        return bytes;
    }

    @Nullable
    // Returns an empty array if 0 bytes requested. Returns null at the end of the stream.
    private static byte[] readUpTo(InputStream inputStream, int length) throws IOException, DocumentImportException {
        // Negative lengths, such as a length field with its top bit set, are rejected before any
        // read.
        if (length < 0) {
            throw new DocumentImportException("Invalid segment length: " + length);
        }
        // Reads incrementally so that the buffer only grows as far as the data actually present in the stream
        byte[] bytes = inputStream.readNBytes(length);
        // Zero bytes read for a non-zero request means a clean end of stream; any other short read
        // is truncation. A zero-length request returns an empty array, never null.
        if (bytes.length == 0 && length > 0) {
            return null;
        } else if (bytes.length < length) {
            throw new DocumentImportException("File appears truncated");
        }
        return bytes;
    }

    /**
     * The payload is one flag byte followed by the sequence text in UTF-8. A payload holding only
     * the flag gives an empty sequence, and an empty payload is rejected. For protein the flag is
     * read but not applied.
     */
    private static DefaultSequenceDocument readUncompressedSequence(String fileBaseName, InputStream
            inputStream, SegmentHeader segmentHeader, SequenceDocument.Alphabet alphabet) throws IOException, DocumentImportException {
        byte[] sequenceData = readExactly(inputStream, segmentHeader.getLength());
        if (sequenceData.length == 0) {
            throw new DocumentImportException("No sequence data read");
        }
        DefaultSequenceDocument sequenceDocumentToReturn;

        String sequenceText = decodeUtf8(sequenceData, 1, sequenceData.length - 1);

        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            DefaultNucleotideSequence nucleotideSequence = new DefaultNucleotideSequence(fileBaseName, sequenceText);
            setCircularFlag(nucleotideSequence, sequenceData[0]);
            sequenceDocumentToReturn = nucleotideSequence;
        } else {
            DefaultAminoAcidSequence proteinSequence = new DefaultAminoAcidSequence(fileBaseName, sequenceText);
            sequenceDocumentToReturn = proteinSequence;
        }
        return sequenceDocumentToReturn;
    }

    private static void setCircularFlag(DefaultSequenceDocument nucleotideSequence, byte flag) {
        boolean circular = (flag & 0x01) != 0;
        nucleotideSequence.setCircular(circular);
    }

    // Verifies the data is actually UTF-8 encoded. If it is not, this method will throw a DocumentImportException.
    private static String decodeUtf8(byte[] data, int offset, int length) throws DocumentImportException {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        ByteBuffer byteBuffer = ByteBuffer.wrap(data, offset, length);

        try {
            return decoder.decode(byteBuffer).toString();
        } catch (CharacterCodingException e) {
            throw new DocumentImportException("Couldn't decode character data");
        }
    }

    /**
     * Parses the enzyme XML into one document per CustomEnzymeSet element. The enzymeNames
     * attribute is split on single spaces, and each name is trimmed and looked up with
     * EnzymeSet.getEnzymeByName. Unknown names are dropped, and a set left with no known enzyme is
     * omitted. Sets without a name get a default name.
     */
    private static List<EnzymeSetDocument> readEnzymeSets(InputStream inputStream, SegmentHeader
            segmentHeader) throws IOException, DocumentImportException {

        byte[] enzymeXml = readExactly(inputStream, segmentHeader.getLength());

        List<EnzymeSetDocument> list = new ArrayList<>();
        Element root = SnapGeneXmlParser.parse(new ByteArrayInputStream(enzymeXml));
        for (Element enzymeSetElement : (List<Element>) root.getChildren("CustomEnzymeSet")) {
            Set<RestrictionEnzyme> enzymes = new LinkedHashSet<>();
            String name = enzymeSetElement.getAttributeValue("name");
            if (name == null) {
                name = "SnapGene enzymes";
            }
            String nameList = enzymeSetElement.getAttributeValue("enzymeNames");
            if (nameList != null && !nameList.isEmpty()) {
                String[] enzymeNames = nameList.split(" ");
                for (String enzymeName : enzymeNames) {
                    RestrictionEnzyme enzyme = EnzymeSet.getEnzymeByName(enzymeName.trim());
                    if (enzyme != null) {
                        enzymes.add(enzyme);
                    }
                }
            }
            if (!enzymes.isEmpty()) {
                list.add(new EnzymeSetDocument(enzymes, name));
            }
        }

        return list;
    }

    /**
     * One annotation per Feature element, each built by SnapGeneFeature against the sequence
     * length.
     */
    private static List<SequenceAnnotation> readFeatures(int sequenceLength, byte[] bytes) throws IOException, DocumentImportException {
        List<SequenceAnnotation> result = new LinkedList<>();
        Element root = SnapGeneXmlParser.parse(new ByteArrayInputStream(bytes));
        for (Element sequenceElement : (List<Element>) root.getChildren("Feature")) {
            SnapGeneFeature feature = new SnapGeneFeature(sequenceElement, sequenceLength);
            result.add(feature.toAnnotation());
        }
        return result;
    }

    /**
     * Null at end of stream, empty for length 0, otherwise the strictly decoded UTF-8 text.
     */
    private static String readString(InputStream inputStream, int length) throws IOException, DocumentImportException {
        byte[] data = readUpTo(inputStream, length);
        return data == null ? null : decodeUtf8(data, 0, data.length);
    }

    /**
     * Primers are built against the finished sequence document. SnapGenePrimer may return null for
     * a primer, and such primers are skipped.
     */
    private static List<SequenceAnnotation> readPrimers(SequenceDocument documentWeAreAddingTo, byte[] bytes) throws IOException, DocumentImportException {
        List<SequenceAnnotation> result = new LinkedList<>();
        Element root = SnapGeneXmlParser.parse(new ByteArrayInputStream(bytes));
        for (Element sequenceElement : (List<Element>) root.getChildren("Primer")) {
            SnapGenePrimer snapGenePrimer = new SnapGenePrimer(sequenceElement, documentWeAreAddingTo);
            SequenceAnnotation primerAnnotation = snapGenePrimer.create();
            if (primerAnnotation != null) {
                result.add(primerAnnotation);
            }
        }
        return result;
    }

    /**
     * Parses the notes XML into state. LumaMetaData attributes become metadata, References become
     * one HTML reference field, and elements named in FIELDS_BY_NAME become document fields. Every
     * other element with text becomes a note value, and elements with empty text are ignored.
     */
    private static void readNotes(InputStream inputStream, SegmentHeader segmentHeader, ImportState result) throws IOException, DocumentImportException {
        // A notes segment must be fully present, so reaching end of stream here is an error.
        String notes = readString(inputStream, segmentHeader.getLength());
        if (notes == null) {
            throw new DocumentImportException("Notes data not read, file may be truncated");
        }

        // Drop empty lines
        notes = String.join(String.valueOf(LINE_SEPARATOR), StringUtils.split(notes, LINE_SEPARATOR));

        // The cleaned text is turned back into UTF-8 bytes for the XML parser.
        StringReader notesReader = new StringReader(notes);
        Element root = SnapGeneXmlParser.parse(new ByteArrayInputStream(CharStreams.toString(notesReader).getBytes(StandardCharsets.UTF_8)));

        List<String> references = new LinkedList<>();
        for (Element element : (List<Element>) root.getChildren()) {
            String value = element.getText();
            if (element.getName().equals("LumaMetaData")) {
                addLumaMetaData(result, element);
            } else if (element.getName().equals("References")) {
                for (Element reference : (List<Element>) element.getChildren("Reference")) {
                    references.add(formatReference(cleanNoteText(reference.getAttributeValue("title")), cleanNoteText(reference.getAttributeValue("journal")), cleanNoteText(reference.getAttributeValue("authors")), cleanNoteText(reference.getAttributeValue("pmid"))));
                }
            } else {
                if (value != null && !value.isEmpty()) {
                    DocumentField field = FIELDS_BY_NAME.get(element.getName());
                    // CustomMapLabel is used as the name only when UseCustomMapLabel reads 1, or
                    // true in any letter case. UseCustomMapLabel itself has no standard field, so
                    // it lands in the notes, where it matches a note field code.
                    String useCustomMapLabelString = root.getChildText(USE_CUSTOM_MAP_LABEL_KEY);
                    boolean useCustomMapLabel = useCustomMapLabelString != null &&
                            (useCustomMapLabelString.trim().equals("1") || Boolean.parseBoolean(useCustomMapLabelString.trim()));
                    if (element.getName().equals(CUSTOM_MAP_LABEL_KEY) && !useCustomMapLabel) {
                        continue;
                    }
                    if (field != null) {  // Ideal scenario - we know the key is standard so we can use the more appropriate field type in DocumentField.
                        // A date that fails to parse is logged and the field left unset; with
                        // assertions enabled it stops the import instead.
                        if (field.equals(DocumentField.CREATED_FIELD) || field.equals(DocumentField.MODIFIED_DATE_FIELD)) {
                            try {
                                Date date = DATE_FORMAT.parse(value);
                                result.fieldValues.put(field, date);
                            } catch (ParseException e) {
                                assert false : "Unable to parse date: " + value;
                                Logs.info("Unable to parse date: " + value);
                            }
                        } else {
                            result.fieldValues.put(field, value);
                        }
                    } else { // Unknown field type, store it in the notes.
                        result.noteValues.put(element.getName(), value);
                    }
                }
            }
        }
        if (!references.isEmpty()) {
            // The references are shown as an HTML list in the reference field.
            String pubmedReference = "<html>" + String.join("<br>", references) + "</html>";
            result.fieldValues.put(PUBMED_REFERENCE_FIELD, pubmedReference);
        }
    }

    /**
     * Copies every attribute of the element into metadata. It renames sequence_id to id and
     * user_id to user, and strips surrounding braces from id and set_id, so {abc} becomes abc. A
     * repeated key overwrites the earlier value.
     */
    private static void addLumaMetaData(ImportState result, Element element) {
        for (Attribute attribute : (List<Attribute>) element.getAttributes()) {
            String key = attribute.getName();
            String value = attribute.getValue();
            if (key.equals("sequence_id")) {
                key = "id";
            }
            if (key.equals("user_id")) {
                key = "user";
            }
            if (key.equals("id") || key.equals("set_id")) {
                if (value.startsWith("{") && value.endsWith("}")) {
                    // Remove surrounding braces
                    value = value.substring(1, value.length() - 1);
                }
            }
            result.metaData.put(key, value);
        }
    }

    /**
     * Null becomes empty. Otherwise the text is trimmed, loses one trailing period, has &lt;
     * turned into < and has HTML tags stripped, so " Vectors for cloning. " becomes "Vectors for
     * cloning".
     */
    private static String cleanNoteText(String rahElementAttributeValue) {
        if (rahElementAttributeValue == null) {
            return "";
        }
        rahElementAttributeValue = rahElementAttributeValue.trim();
        if (rahElementAttributeValue.endsWith(".")) {
            rahElementAttributeValue = rahElementAttributeValue.substring(0, rahElementAttributeValue.length() - 1); // Strip trailing period
        }
        return StringUtilities.stripHtmlTags(rahElementAttributeValue.replace("&lt;", "<"), false);
    }

    /**
     * Joins the parts that are present, each ending in a period, with the authors in bold. Authors
     * A and pmid 42 alone give <b>A</b>. PMID 42. Missing parts add nothing.
     */
    private static String formatReference(String title, String journal, String authors, String pmid) {
        String reference = "";
        reference += authors.isEmpty() ? "" : "<b>" + authors + "</b>."; // Authors should be bolded
        reference += title.isEmpty() ? "" : " " + title + ".";
        reference += journal.isEmpty() ? "" : " " + journal + ".";
        reference += pmid.isEmpty() ? "" : " PMID " + pmid + ".";
        return reference;
    }

    /**
     * Builds one note from the collected values, creating and registering the note type the first
     * time. Values whose key is a field code of the type fill that field. The rest become key:
     * text lines with HTML stripped, joined into the Other field.
     */
    private static DocumentNote createNote(Map<String, String> noteContents) {
        DocumentNoteType type = DocumentNoteUtilities.getNoteType("snapGeneNotes");
        if (type == null) {
            type = DocumentNoteUtilities.createNewNoteType("SnapGene Notes", "snapGeneNotes",
                    "SnapGene Notes", SNAPGENE_NOTE_FIELDS, true);
            DocumentNoteUtilities.setNoteType(type);
        }
        // Applied on every call, including when the type already existed.
        type.setDefaultVisibleInTable(false);

        DocumentNote note = type.createDocumentNote();
        Set<String> allSnapGeneFieldCodes = SNAPGENE_NOTE_FIELDS.stream().map(DocumentNoteField::getCode).collect(Collectors.toSet());
        List<String> otherNotes = new LinkedList<>();
        for (String fieldCode : noteContents.keySet()) {
            if (allSnapGeneFieldCodes.contains(fieldCode)) {
                note.setFieldValue(fieldCode, noteContents.get(fieldCode));
            } else {
                otherNotes.add(String.format("%s: %s", fieldCode, StringUtilities.stripHtmlTags(noteContents.get(fieldCode), true)));
            }
        }
        if (!otherNotes.isEmpty()) {
            note.setFieldValue("Other", String.join(String.valueOf(LINE_SEPARATOR), otherNotes));
        }

        return note;
    }

    /**
     * Five-byte segment header: a type byte followed by a big-endian signed payload length.
     */
    static class SegmentHeader {
        private final byte type;
        private final int length;

        SegmentHeader(byte[] bytes) {
            if (bytes.length != SEGMENT_HEADER_LENGTH) {
                throw new IllegalArgumentException("Expected " + SEGMENT_HEADER_LENGTH + " bytes, but got " + bytes.length);
            }
            type = bytes[0];
            length = ByteBuffer.wrap(bytes, 1, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        }

        int getLength() {
            return length;
        }

        byte getType() {
            return type;
        }

        /**
         * Uses the type byte as an index into FileSegmentType's constants. Negative bytes (values
         * 0x80 and up) and indexes past the last constant give UNKNOWN.
         */
        FileSegmentType getSegmentType() {
            FileSegmentType[] segmentTypes = FileSegmentType.values();
            return type >= 0 && type < segmentTypes.length ? segmentTypes[type] : FileSegmentType.UNKNOWN;
        }
    }
}

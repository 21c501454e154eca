/*
 * Reads SnapGene sequence files and turns them into an annotated sequence document, plus an
 * optional enzyme set document. Each file is a chain of segments, each starting with a one-byte
 * type and a four-byte big-endian length. Files the importer registered as "gbFlat" accepts are
 * passed to it; otherwise readDocuments reads the leading description segment to pick the
 * alphabet, and buildDocuments runs readSegments over the remaining segments, gathering sequence,
 * primers, features, notes, enzyme sets and raw history into one ImportState. After the loop,
 * applyHistory parses the history XML, rebuilds each ancestor by calling buildDocuments
 * recursively on stored ancestral bytes, and adds clone fragment annotations and an operation
 * record linking the ancestors to the product. The sequence segment must come before primers,
 * features and restriction-site annotation, which throw otherwise.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.sequenceconcatenation.ConcatenationFragment;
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
import com.nordedex.utilities.NoteUtilities;
import com.nordedex.utilities.PrimerQualifiers;
import com.nordedex.utilities.BooleanHolder;
import com.nordedex.utilities.parsing.ByteUtilities;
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

import static com.nordedex.geneious.publicapi.documents.DocumentField.ACCESSION_FIELD;
import static com.nordedex.geneious.publicapi.documents.DocumentField.CREATED_FIELD;
import static com.nordedex.geneious.publicapi.documents.DocumentField.DESCRIPTION_FIELD;
import static com.nordedex.geneious.publicapi.documents.DocumentField.MODIFIED_DATE_FIELD;
import static com.nordedex.geneious.publicapi.documents.DocumentField.NAME_FIELD;
import static com.nordedex.geneious.publicapi.documents.DocumentField.ORGANISM_FIELD;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.toMap;

public class SnapGeneFileImporter extends DocumentFileImporter {

    /**
     * Preference key read in createFragmentAnnotation, defaulting to true when unset. When it is
     * false, each fragment annotation's type gets an "invisible_" prefix instead of being left
     * out.
     */
    static final String SHOW_FRAGMENT_ANNOTATIONS_KEY = "SnapGeneImporter.showFragmentAnnotations";
    /**
     * Five bytes a file must begin with for tentativeAutoDetect to accept it. MAGIC_SNAPGENE must
     * follow directly after them, at offset 5.
     */
    private static final byte[] HEADER_PREFIX = {0x9, 0x0, 0x0, 0x0, 0xe};
    /**
     * Signature checked twice: by tentativeAutoDetect right after HEADER_PREFIX, and by
     * readAlphabet at offset 0 of the 14-byte description segment payload.
     */
    private static final byte[] MAGIC_SNAPGENE = new byte[]{0x53, 0x6e, 0x61, 0x70, 0x47, 0x65, 0x6e, 0x65};
    /**
     * Serves two layouts of the same size. Every segment header is a type byte plus a four-byte
     * length (see SegmentHeader). Every chunk header inside compressed DNA data is a type byte
     * plus a four-byte base count.
     */
    private static final int CHUNK_HEADER_LENGTH = 5;
    /**
     * Only checked by an assertion in readAlphabet. Any marker other than PROTEIN_TYPE_MARKER at
     * offset 8 is treated as nucleotide, so with assertions off an unknown marker still imports as
     * DNA.
     */
    private static final byte[] NUCLEOTIDE_TYPE_MARKER = new byte[]{0x0, 0x1};
    private static final byte[] PROTEIN_TYPE_MARKER = new byte[]{0x0, 0x2};
    private static final DocumentField PUBMED_REFERENCE_FIELD = DocumentField.createStringField(
            "Reference",
            "Pubmed reference",
            "pubmedReference"
    );
    /**
     * Indexed by the two-bit codes of type-1 compressed DNA chunks: code 0 gives G, 1 gives A, 2
     * gives T and 3 gives C.
     */
    private static final char[] NUCLEOTIDE_LETTERS = "GATC".toCharArray();
    /**
     * Indexed by the four-bit codes of type-2 chunks. There are 15 letters, so codes 0 to 14 are
     * valid and readCompressedDna rejects code 15.
     */
    private static final char[] IUPAC_LETTERS = "GATCNBDHKMRSVWY".toCharArray();
    private static final char NEWLINE_CHAR = '\n';
    /**
     * Maps element names in the Notes XML to standard document fields. readNotes stores matching
     * elements as field values, with the two date fields parsed by DATE_FORMAT; every other
     * non-empty element becomes a note value instead.
     */
    private static final Map<String, DocumentField> HISTORY_FIELDS_BY_NAME = Stream.of(
            new AbstractMap.SimpleEntry<>("Created", CREATED_FIELD),
            new AbstractMap.SimpleEntry<>("LastModified", MODIFIED_DATE_FIELD),
            new AbstractMap.SimpleEntry<>("CustomMapLabel", NAME_FIELD),
            new AbstractMap.SimpleEntry<>("Description", DESCRIPTION_FIELD),
            new AbstractMap.SimpleEntry<>("AccessionNumber", ACCESSION_FIELD),
            new AbstractMap.SimpleEntry<>("Organism", ORGANISM_FIELD)
    ).collect(toMap(Map.Entry::getKey, Map.Entry::getValue));
    /**
     * Year, month and day separated by dots, with month and day allowed without zero padding; used
     * only for the Created and LastModified note elements.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy.M.d");
    /**
     * Fields of the "snapGeneNotes" note type that createNote creates on first use. A note key
     * equal to one of these field codes fills that field directly; every other key is folded into
     * the "Other" field as text.
     */
    private static final List<DocumentNoteField> NOTE_FIELDS = Arrays.asList(
            DocumentNoteField.createTextNoteField("Confirmed Experimentally", "Confirmed experimentally", "ConfirmedExperimentally", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Transformed Into", "Transformed into", "TransformedInto", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Sequence Class", "Sequence class", "SequenceClass", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("SnapGene UUID", "SnapGene identifier", "UUID", Collections.emptyList(), false),
            DocumentNoteField.createTextNoteField("Use Custom Sequence Name", "Use user-specified name for sequence. If present, this name will always be used in Geneious", "UseCustomMapLabel", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Sequence Type", "Sequence type", "Type", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Sequence Document Type", "SnapGene sequence class", "SequenceClass", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Other Notes", "Other notes", "Other", Collections.emptyList(), true)
    );

    /**
     * The same two extensions that stripSequenceExtension removes when naming the sequence.
     */
    public String[] getPermissibleExtensions() {
          return new String[] {".dna", ".prot"};
    }

    public String getFileTypeDescription() {
        return "SnapGene Sequence File";
    }

    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

    /**
     * Needs at least 13 characters of file start, enough for the prefix plus the eight signature
     * bytes. The text is turned back into bytes with the platform default charset before matching.
     * Null or shorter input is rejected outright rather than left undecided.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        if(fileContentsStart != null && fileContentsStart.length() >= HEADER_PREFIX.length + MAGIC_SNAPGENE.length) {
            byte[] bytes = fileContentsStart.getBytes();
            return ByteUtilities.matchesAt(bytes, HEADER_PREFIX, 0) && ByteUtilities.matchesAt(bytes, MAGIC_SNAPGENE, HEADER_PREFIX.length) ?
                    AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.snapgene.DnaFileImporter";
    }

    /**
     * @param progressListener Cancellation is not supported.
     */
    @Override
    public Options getOptions(List<File> filesToImport, ProgressListener progressListener) throws DocumentImportException {
        // Options are returned as soon as any file is nucleotide, so a mixed selection still gets
        // them. If every file is protein, null is returned and readDocuments then turns off both
        // enzyme import and site annotation. Each check opens the file but reads only its first
        // segment header and description segment.
        for(File file : filesToImport) {
            try {
                if(isNucleotideFile(file)) {
                    return new DnaFileOptions(filesToImport);
                }
            } catch(IOException e) {
                throw new DocumentImportException("Couldn't read file " + file.getName(), e);
            }
        }
        return null;
    }

    /**
     * Consumes only the first segment header and the description segment. An empty file makes
     * readSegmentHeader return null, which is reported as truncation rather than as "not
     * nucleotide".
     */
    private static boolean isNucleotideFile(File file) throws IOException, DocumentImportException {
        try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            SegmentHeader header = readSegmentHeader(in);
            if(header == null) {
                throw new DocumentImportException("File appears truncated");
            }
            return readAlphabet(in, header) == SequenceDocument.Alphabet.NUCLEOTIDE;
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The gbFlat check looks at up to 512 leading characters from readFileStart. A file it
        // accepts is imported entirely by that importer, and SnapGene parsing is skipped. This
        // entry point receives no options, so they are rebuilt here for the single file:
        // nucleotide files get DnaFileOptions, and protein files get null.
        DocumentFileImporter gbFlatImporter = PluginUtilities.getDocumentFileImporter("gbFlat");
        if(gbFlatImporter.tentativeAutoDetect(file, readFileStart(file)) == AutoDetectStatus.ACCEPT_FILE) {
            gbFlatImporter.importDocuments(file, callback, progressListener);
        } else {
            Options options = isNucleotideFile(file) ? new DnaFileOptions(Collections.singletonList(file)) : null;
            importDocuments(options, file, callback, progressListener);
        }
    }

    /**
     * Compressed files are peeked through their decompressed content, so the auto-detect check
     * sees the same text a plain file would give.
     */
    private String readFileStart(File file) throws IOException {
        String tentativeAutoDetectString;
        int maxCharsToRead = 512;
        CompressionUtilities.CompressedFileWrapper compressedFile = CompressionUtilities.getCompressedFile(file);
        if (compressedFile != null) {
            tentativeAutoDetectString = compressedFile.getFirstUncompressedCharacters(maxCharsToRead);
        } else {
            tentativeAutoDetectString = FileUtilities.getTextFromFile(file, maxCharsToRead);
        }
        return tentativeAutoDetectString;
    }

    @Override
    public void importDocuments(Options options, File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The sequence document is always added first. The enzyme document is added only when
        // enzyme import was requested, or turned on from the restriction-site failure dialog.
        ImportResult result = readDocuments(options, file, progressListener);
        callback.addDocument(result.primaryDocument);
        if(result.enzymeDocument != null) {
            callback.addDocument(result.enzymeDocument);
        }
    }

    ImportResult readDocuments(Options options, File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Options are null for protein files (see getOptions), so the cast is only dereferenced
        // after the null checks below.
        DnaFileOptions optionsCasted = (DnaFileOptions) options;
        String sequenceName = getSequenceName(file);
        boolean returnEnzymes = optionsCasted != null && optionsCasted.isImportEnzymeSets();
        boolean annotateSites = optionsCasted != null && optionsCasted.isAnnotateRestrictionSites();
        // The stream must be consumed in file order: the first segment header, then the
        // description payload in readAlphabet, then every remaining segment in buildDocuments. The
        // extra annotation list is empty here; only readAncestor supplies one, holding overhang
        // annotations.
        try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            SegmentHeader header = readSegmentHeader(in);
            if(header == null) {
                throw new DocumentImportException("File appears truncated");
            }
            SequenceDocument.Alphabet alphabet = readAlphabet(in, header);
            List<SequenceAnnotation> annotations = Collections.emptyList();
            return buildDocuments(in, alphabet, sequenceName, annotateSites, returnEnzymes, progressListener, annotations);
        }
    }

    /**
     * Mutable accumulator for one buildDocuments call, filled by readSegments, readNotes and
     * applyHistory. Each recursive ancestor build creates its own instance. SegmentHeader does not
     * override equals, so the set keeps every header read, in order, even two with identical
     * bytes.
     */
    private static class ImportState {
        /**
         * Raw, still-compressed history payload. It is processed only after every segment has been
         * read, because the ancestral sequences and primers it refers to may appear later in the
         * file.
         */
        byte[] historyBytes;
        Set<SegmentHeader> segments = new LinkedHashSet<>();
        DefaultSequenceDocument sequence = null;
        /**
         * Attributes of the LumaMetaData notes element, after renaming in readLumaMetaData.
         * buildDocuments stores them as hidden fields.
         */
        Map<String, String> lumaMetaData = new LinkedHashMap<>();
        Map<DocumentField, Object> fieldValues = new LinkedHashMap<>();
        Map<String, String> noteValues = new LinkedHashMap<>();
        List<SequenceAnnotation> annotations = new LinkedList<>();
        List<EnzymeSetDocument> enzymeSets = null;
        /**
         * Payloads of ancestral-sequence segments, keyed by the big-endian int that opens each
         * segment. readAncestor looks them up by the ID attribute of a history Node.
         */
        Map<Integer, byte[]> ancestralData = new HashMap<>();
        /**
         * Starts as the caller's choice. The restriction-site failure dialog can switch it on with
         * |= but never off.
         */
        boolean importEnzymes;
        //Operation record built from the file's history
        OperationRecordDocument operationRecord;
        /**
         * Generated once per state. It becomes both the operation record document's URN and the
         * URN handed to every ConcatenationFragment, so the fragment annotations and the record
         * refer to the same operation.
         */
        final URN urn = URN.generateUniqueLocalURN();
    }

    private static ImportResult buildDocuments(BufferedInputStream in, SequenceDocument.Alphabet alphabet, String sequenceName, boolean annotateRestrictionSites, boolean importEnzymes, ProgressListener progress, List<SequenceAnnotation> annotations) throws IOException, DocumentImportException {
        // Progress weights: 0.6 for reading segments, then 0.1 each for history, annotations,
        // notes and storing the document.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[] { 0.6, 0.1, 0.1, 0.1, 0.1});

        compositeProgress.beginSubtask("Reading file...");
        ImportState state = new ImportState();
        state.importEnzymes = importEnzymes;
        // Fills state from every segment after the description segment. When this returns, the
        // stream is at its end.
        readSegments(in, alphabet, sequenceName, annotateRestrictionSites, state);

        // A file can hold only notes or features, but without a sequence segment there is nothing
        // to attach them to.
        if(state.sequence == null) {
            throw new DocumentImportException("No sequence data found");
        }

        compositeProgress.beginSubtask("Reading history...");
        if (state.historyBytes != null) {
            // May recurse: each ancestor in the history is rebuilt by readAncestor through
            // buildDocuments, with its own progress slice.
            applyHistory(state, alphabet, annotateRestrictionSites, compositeProgress);
        }

        compositeProgress.beginNextSubtask("Adding annotations...");
        // Annotations from the file's own segments, which by now include fragment annotations from
        // history, go on first. The caller's list (overhangs for ancestors) follows.
        addAnnotations(state.sequence, state.annotations);
        addAnnotations(state.sequence, annotations);

        AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(state.sequence);

        // Note-derived values such as dates, accession and description are set on the annotated
        // document, not on the sequence document.
        for (DocumentField field : state.fieldValues.keySet()) {
            apd.setFieldValue(field, state.fieldValues.get(field));
        }
        // Each LumaMetaData attribute becomes a hidden string field whose code is "lumaMetaData_"
        // plus the attribute name. For example, a sequence_id attribute, renamed to id, is stored
        // under lumaMetaData_id.
        for (Map.Entry<String, String> entry : state.lumaMetaData.entrySet()) {
            String key = entry.getKey();
            String fieldCode = "lumaMetaData_" + key;
            String value = entry.getValue();
            DocumentField field = DocumentField.createStringField(fieldCode, "", fieldCode);
            apd.setHiddenFieldValue(field, value);
        }

        compositeProgress.beginNextSubtask();
        if (!state.noteValues.isEmpty()) {
            compositeProgress.setMessage("Adding notes...");
            NoteUtilities.addNotesToDocument(apd, Collections.singletonList(createNote(state.noteValues)));
        }

        // The product's URN exists only once the annotated document has been created, so the
        // output link is added here. The record is then wrapped in a document under state.urn.
        // Each input ancestor document, created during the recursive builds, is fetched by URN and
        // given a back link to that record.
        if (state.operationRecord != null) {
            state.operationRecord.addOutputDocument(apd.getURN());
            AnnotatedPluginDocument operation = DocumentUtilities.createAnnotatedPluginDocument(state.operationRecord, state.urn, ProgressListener.EMPTY);
            apd.setParentOperationRecord(operation.getURN());
            for (URN input : state.operationRecord.getInputDocuments()) {
                DocumentUtilities.getDocumentByURN(input).addDescendantOperationRecord(operation.getURN());
            }
        }

        compositeProgress.beginNextSubtask("Adding document to database...");
        AnnotatedPluginDocument enzymeDocument = null;
        // Enzyme sets are kept only when enzyme import is on. It stays off for every recursive
        // ancestor build, since readAncestor passes false and the dialog path does not run for
        // them unless site annotation fails there. Each set is wrapped in its own document
        // labelled with the source sequence name.
        if(state.enzymeSets != null && state.importEnzymes) {
            for (EnzymeSetDocument enzymeSet : state.enzymeSets) {
                enzymeDocument = DocumentUtilities.createAnnotatedPluginDocument(enzymeSet);
                enzymeDocument.setFieldValue(DESCRIPTION_FIELD, "Enzymes imported from " + sequenceName);
            }
        }
        return new ImportResult(apd, enzymeDocument, state.segments);
    }

    @Nonnull
    private static void readSegments(
            BufferedInputStream in,
            SequenceDocument.Alphabet alphabet,
            String sequenceName,
            boolean annotateRestrictionSites,
            ImportState state
    ) throws IOException, DocumentImportException {
        SegmentHeader header;
        // The loop ends only when readSegmentHeader meets a clean end of stream. Every case must
        // consume exactly its segment's length so that the next header lines up. That is why
        // unhandled types still read and discard their payload.
        while((header = readSegmentHeader(in)) != null) {
            state.segments.add(header);
            switch(header.getSegmentType()) {
                // A later sequence segment replaces an earlier one. Primers and features already
                // read stay positioned against the earlier sequence.
                case COMPRESSED_DNA:
                    state.sequence = readCompressedDna(sequenceName, in, header, alphabet);
                    break;
                case UNCOMPRESSED_PROTEIN:
                case UNCOMPRESSED_DNA:
                    state.sequence = readRawSequence(sequenceName, in, header, alphabet);
                    break;
                // Primers, features and restriction sites are positioned against the sequence
                // built so far, so a file listing them before its sequence segment is rejected.
                case PRIMERS:
                    if(state.sequence == null) {
                        throw new DocumentImportException("Unable to parse primers, sequence must come first.");
                    }
                    state.annotations.addAll(readPrimers(state.sequence, in, header));
                    break;
                case ENZYME_SETS:
                    state.enzymeSets = readEnzymeSets(in, header);
                    // Protein files never get restriction sites. The parsed sets are still stored,
                    // and the assertion only fires with assertions enabled.
                    if(alphabet == SequenceDocument.Alphabet.PROTEIN) {
                        assert state.enzymeSets.isEmpty() : "Enzyme sets should be empty for protein sequences, no enzyme set will be saved.";
                        break;
                    }
                    // Sites are searched with the union of every imported set. Site annotations
                    // with no intervals are dropped. The cast to DefaultNucleotideSequence holds
                    // because the protein case broke out above.
                    if(!state.enzymeSets.isEmpty() && annotateRestrictionSites) {
                        if (state.sequence == null) {
                            throw new DocumentImportException("Unable to annotate restriction sites, sequence must come first.");
                        }
                        //Restriction sites are computed from the imported enzyme sets
                        try {
                            EnzymeSet enzymeSet = EnzymeSet.union(state.enzymeSets.stream().map(EnzymeSetDocument::getEnzymeSet).collect(Collectors.toList()));
                            List<SequenceAnnotation> sites = RestrictionSiteFinder.findSites((DefaultNucleotideSequence) state.sequence, enzymeSet).stream().filter(anno -> anno.getNumberOfIntervals() > 0).collect(Collectors.toList());
                            state.annotations.addAll(sites);
                        } catch (DocumentOperationException e) {
                            // When site finding fails, the user chooses how to go on. The
                            // "remember my preference" key can make later imports skip the dialog.
                            // Cancel aborts the whole import. "Import Enzyme Set" turns enzyme
                            // import on. Continue goes on with no sites.
                            String importEnzymeSet = "Import Enzyme Set";
                            String[] dialogOptions = {
                                importEnzymeSet,
                                Dialogs.CONTINUE.getName(),
                                Dialogs.CANCEL.getName()
                            };
                            Dialogs.DialogOptions options = new Dialogs.DialogOptions(dialogOptions, "Couldn't Add Restriction Sites", null, Dialogs.DialogIcon.INFORMATION);
                            Object selectedOption = Dialogs.showDialogWithRememberMyPreference(options,
                                    "<html><b>Geneious can't import restriction sites from file '" + state.sequence.getName() + ".dna'.</b><br><br>" +
                                            "The restriction sites annotated in this file couldn't be read by Geneious. You should be able to continue to import this file, but the result will not include any restriction sites.<br><br>" +
                                            "If you choose to continue, you may wish to import an enzyme set from your file so that you can use Geneious to interactively add restriction sites later.</html>",
                                    "SnapGeneImport.importRestrictionSitesAsSetUponFailure", "Remember my preference");
                            if (selectedOption.equals(Dialogs.CANCEL.getName())) {
                                throw new DocumentImportException.Canceled();
                            }
                            state.importEnzymes |= selectedOption.equals(importEnzymeSet);
                        }
                    }
                    break;
                case HISTORY:
                    // Kept raw; applyHistory decompresses and parses it after the loop.
                    state.historyBytes = readExactBytes(in, header.getLength());
                    break;
                case COMPRESSED_DATA:
                    // The payload may be XZ-, zip- or un-compressed (see decompressPayload). The
                    // inner bytes are another segment stream, parsed recursively into the same
                    // state, so segments inside are handled exactly like top-level ones.
                    byte[] compressedData = readExactBytes(in, header.getLength());
                    byte[] uncompressedData = decompressPayload(compressedData);
                    readSegments(new BufferedInputStream(new ByteArrayInputStream(uncompressedData)), alphabet, sequenceName, annotateRestrictionSites, state);
                    break;
                case ANCESTRAL_SEQUENCE:
                    // The payload is a four-byte big-endian id followed by a complete nested
                    // segment stream of the remaining length, parsed later in readAncestor. A
                    // length below 4 gives a negative count, which readBytesOrNull rejects.
                    byte[] idBytes = readExactBytes(in, 4);
                    int id = readBigEndianInt(idBytes, 0);
                    byte[] ancestralBytes = readExactBytes(in, header.getLength() - 4);
                    state.ancestralData.put(id, ancestralBytes);
                    break;
                case FEATURES_XML:
                    if(state.sequence == null) {
                        throw new DocumentImportException("Unable to parse annotations, sequence must come first.");
                    } else {
                        // Feature positions are checked against the current sequence length by
                        // SnapGeneFeature.
                        state.annotations.addAll(readFeatures(state.sequence.getSequenceLength(), in, header));
                    }
                    break;
                case NOTES:
                    readNotes(in, header, state);
                    break;
                default:
                    readExactBytes(in, header.getLength());
            }
        }
    }

    /**
     * Uses only the first Node child of the history root, which describes this sequence. Its Node
     * children are the direct inputs, paired by index with its InputSummary children. Each input
     * is rebuilt as a document. One product interval per input is then taken from HistoryColors
     * and widened by that input's overhangs. A clone fragment annotation is added for each, and
     * finally an operation record lists the inputs.
     */
    private static void applyHistory(ImportState state, SequenceDocument.Alphabet alphabet, boolean annotateRestrictionSites, ProgressListener compositeProgress) throws IOException, DocumentImportException {
        byte[] uncompressedBytes = decompressPayload(state.historyBytes);
        // The history XML is always read as UTF-8 after optional decompression.
        String historyXml = new String(uncompressedBytes, UTF_8);
        Element root;
        try {
            root = StringUtilities.parseElement(historyXml);
        } catch(JDOMException e) {
            throw new DocumentImportException("Invalid history: " + e.getMessage(), e);
        }
        Element initialNode = root.getChild("Node");
        if(initialNode == null) {
            return;
        }
        // parseCloningMethod returns null for operations it doesn't map. The raw operation string
        // is then used in the record's reason instead of a readable method name.
        String operation = initialNode.getAttributeValue("operation");
        CloningMethod cloningMethod = parseCloningMethod(operation);
        List inputSummaries = initialNode.getChildren("InputSummary");
        List<Element> ancestorNodes = (List<Element>) initialNode.getChildren("Node");
        if(inputSummaries.size() != ancestorNodes.size()) {
            throw new DocumentImportException("Input summaries and child nodes do not match. inputSummaries=" + inputSummaries.size() + ", childNodes=" + ancestorNodes.size());
        }
        List<AncestorFragment> ancestors = new ArrayList<>();
        // One equal progress slice per ancestor; each recursive buildDocuments call subdivides its
        // slice again.
        CompositeProgressListener historySegmentProgress = new CompositeProgressListener(compositeProgress, ancestorNodes.size());
        for (int i = 0; i < ancestorNodes.size(); i++) {
            historySegmentProgress.beginSubtask();
            AncestorFragment ancestor = readAncestor(state, alphabet, annotateRestrictionSites, ancestorNodes.get(i), historySegmentProgress, (Element) inputSummaries.get(i));
            ancestors.add(ancestor);
        }

        if(ancestors.isEmpty()) {
            return;
        }
        List<URN> inputUrns = new ArrayList<>();
        int sequenceLength = state.sequence.getSequenceLength();
        boolean isCircular = state.sequence.isCircular();
        BooleanHolder hasBackbone = new BooleanHolder(false);
        // With isRootNode true, the result has exactly one interval per ancestor, or the call
        // throws, so intervals.get(i) lines up with ancestors.get(i). When the color ranges number
        // one fewer than the ancestors, a backbone interval is put first and hasBackbone is set.
        List<SequenceAnnotationInterval> intervals = getHistoryIntervals(initialNode, ancestors.size(), isCircular, sequenceLength, true, hasBackbone);
        for (int i = 0; i < ancestors.size(); i++) {
            AncestorFragment ancestor = ancestors.get(i);
            SequenceAnnotationInterval interval = intervals.get(i);
            // The product interval is widened by the template parts outside the amplified range.
            // For example, interval 21..980 with left overhang 5 and right overhang 7 gives
            // 16..987. Both overhangs are 0 for ancestors that were not amplified.
            SequenceAnnotationInterval isolatedFragmentInterval = new SequenceAnnotationInterval(interval.getMinimumIndex() - ancestor.leftOverhang, interval.getMaximumIndex() + ancestor.rightOverhang, interval.getDirection());
            SequenceDocument sequenceDocument = (SequenceDocument) ancestor.document.getDocumentOrCrash();
            inputUrns.add(ancestor.document.getURN());
            // With a backbone, the first fragment is the backbone and the rest are inserts;
            // otherwise every fragment is a plain Fragment. hasBackbone can also be set by any
            // "black" top-strand range, not only by a missing range.
            boolean isBackbone = hasBackbone.get() && i == 0;
            FragmentType type = FragmentType.Fragment;
            if(hasBackbone.get()) {
                if (i == 0) {
                    type = FragmentType.Backbone;
                } else {
                    type = FragmentType.Insert;
                }
            }
            try {
                SequenceAnnotation fragmentAnnotation = createFragmentAnnotation(state, ancestor, sequenceDocument, isBackbone, type, cloningMethod, i, ancestors.size(), isolatedFragmentInterval);
                state.annotations.add(fragmentAnnotation);
            } catch(DocumentOperationException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }

        String reason = "SnapGene " + (cloningMethod != null ? cloningMethod.getHumanReadableName() : operation);
        // The record's operation id is a fixed prefix plus the readable reason, and it carries a
        // zero timestamp.
        state.operationRecord = new OperationRecordDocument(inputUrns, "FAKE_OPERATION_ID:" + reason, 0L);
    }

    @Nonnull
    private static SequenceAnnotation createFragmentAnnotation(ImportState state, AncestorFragment ancestor, SequenceDocument sequenceDocument, boolean isBackbone, FragmentType type, CloningMethod cloningMethod, int i, int ancestorCount, SequenceAnnotationInterval isolatedFragmentInterval) throws DocumentOperationException, DocumentImportException {
        // The source region is the whole ancestor, from 0 to its length. createCloneAnnotation
        // builds the annotation against the product's sequence string. Its intervals are then
        // replaced by the widened product interval computed in applyHistory.
        UrnWithSequenceRegions regions = new UrnWithSequenceRegions(ancestor.document, 0, List.of(new Interval(0, sequenceDocument.getSequenceLength())));
        ConcatenationFragment temp = new ConcatenationFragment(sequenceDocument, regions, state.urn, null, isBackbone, null, null, List.of(), cloningMethod, null);
        SequenceAnnotation fragmentAnnotation = SequenceConcatenationUtilities.createCloneAnnotation(temp, type, true, state.sequence.getSequenceString(), i, ancestorCount);
        fragmentAnnotation.setIntervals(List.of(isolatedFragmentInterval));
        if(!UserEditablePreferences.getBooleanSettingIfNotPresent(SHOW_FRAGMENT_ANNOTATIONS_KEY, true)) {
            fragmentAnnotation.setType("invisible_" + fragmentAnnotation.getType());
        }
        fragmentAnnotation.addQualifier("Produced By", "SnapGene Import");
        // Oligos exist only for amplified ancestors. The fragment and each primer annotation on
        // the product matching an oligo get the same random "annotation group" id, which links
        // them. findPrimer throws when an oligo can't be matched, and that fails the whole import.
        if(!ancestor.oligos.isEmpty()) {
            String groupId = UUID.randomUUID().toString();
            fragmentAnnotation.setQualifier("annotation group", groupId);
            for (Element oligo : ancestor.oligos) {
                String name = oligo.getAttributeValue("name");
                String sequenceString = oligo.getAttributeValue("sequence");
                SequenceAnnotation primer = findPrimer(state.annotations, sequenceString, name);
                primer.setQualifier("annotation group", groupId);
            }
        }
        // Builds the Enzymes qualifier from the two input-summary names, skipping unusable names
        // and not repeating an identical second name. For example, name1 "EcoRI" and name2 "BamHI"
        // give "EcoRI, BamHI". Name1 "Start" and name2 "BamHI" give "BamHI". Two "EcoRI" names
        // give "EcoRI".
        String name1 = ancestor.inputSummary.getAttributeValue("name1");
        String name2 = ancestor.inputSummary.getAttributeValue("name2");
        String restrictionEnzymes = "";
        if(isUsableName(name1)) {
            restrictionEnzymes = name1;
        }
        if(isUsableName(name2)) {
            if(!name2.equals(name1)) {
                if(!restrictionEnzymes.isEmpty()) {
                    restrictionEnzymes += ", ";
                }
                restrictionEnzymes += name2;
            }
        }
        if(!restrictionEnzymes.isEmpty()) {
            fragmentAnnotation.setQualifier("Enzymes", restrictionEnzymes);
        }
        return fragmentAnnotation;
    }

    /**
     * Null, empty, "Start" and "End" are rejected; the last two stand in the summary where no
     * enzyme cut that end.
     */
    private static boolean isUsableName(String name1) {
        return name1 != null && !name1.isEmpty() && !name1.equals("Start") && !name1.equals("End");
    }

    @Nonnull
    private static AncestorFragment readAncestor(ImportState state, SequenceDocument.Alphabet alphabet, boolean annotateRestrictionSites, Element node, CompositeProgressListener compositeProgress, Element inputSummary) throws DocumentImportException, IOException {
        // An amplifyFragment node describes the amplification itself. It must have exactly one
        // child Node, the template, plus one InputSummary, and its Oligo children are the primers.
        // Overhangs are the template bases outside the amplified range. For example, seqLen 1000
        // with a history interval of 21..980 gives left 20 and right 20.
        String operation = node.getAttributeValue("operation");
        List<Element> ancestralNodes = Collections.emptyList();
        int leftOverhang = 0;
        int rightOverhang = 0;
        if("amplifyFragment".equals(operation)) {
            ancestralNodes = node.getChildren("Oligo");
            List<Element> childNodes = node.getChildren("Node");
            List inputSummaries = node.getChildren("InputSummary");
            if(childNodes.size() != 1 || inputSummaries.size() != 1) {
                throw new DocumentImportException("Expected amplifyFragment to have 1 child node, but found " + childNodes.size() + " and " + inputSummaries.size());
            }
            int ancestralSequenceLength = Integer.parseInt(node.getAttributeValue("seqLen"));
            int ancestorCount = 1;
            boolean addBackbone = false;
            // A non-root call returns a single interval in most branches, and can return more only
            // when this node's Input ranges number one or zero. Overhangs stay 0 unless exactly
            // one interval comes back.
            List<SequenceAnnotationInterval> historyIntervals = getHistoryIntervals(node, ancestorCount, addBackbone, ancestralSequenceLength, false, new BooleanHolder(false));
            if(historyIntervals.size() == 1) {
                SequenceAnnotationInterval interval = historyIntervals.get(0);
                int start = interval.getMinimumIndex();
                int end = interval.getMaximumIndex();
                leftOverhang = start - 1;
                rightOverhang = ancestralSequenceLength - end;
            }
            // From here on, name, ID and stickiness come from the template node, so the rebuilt
            // ancestor is the template rather than the amplified product.
            node = childNodes.get(0);
        }
        String name = stripSequenceExtension(node.getAttributeValue("name"));
        // ID must be an integer present as a key in ancestralData. A missing ID attribute or
        // non-numeric text throws NumberFormatException.
        int ancestorId = Integer.parseInt(node.getAttributeValue("ID"));
        byte[] ancestralBytes = state.ancestralData.get(ancestorId);
        if(ancestralBytes == null) {
            throw new DocumentImportException("Can't find ancestral data for id " + ancestorId);
        }
        List<SequenceAnnotation> annotations = createOverhangAnnotations(node);
        // The ancestor's stored segment stream is rebuilt recursively, with its overhang
        // annotations added and enzyme import off. Only its annotated document is kept.
        AnnotatedPluginDocument ancestralDocument = buildDocuments(new BufferedInputStream(new ByteArrayInputStream(ancestralBytes)), alphabet, name, annotateRestrictionSites, false, compositeProgress, annotations).primaryDocument;
        return new AncestorFragment(ancestralDocument, node, inputSummary, ancestralNodes, leftOverhang, rightOverhang);
    }

    private static List<SequenceAnnotation> createOverhangAnnotations(Element ancestralNode) {
        // The long attribute names are preferred, with the short names as fallback. The sign gives
        // the strand of a sticky end. Upstream uses 1..|v|, leftToRight when positive and
        // rightToLeft otherwise. Downstream covers the last |v| bases, rightToLeft when positive
        // and leftToRight otherwise. For example, seqLen 100 with downstream "-4" gives 97..100
        // leftToRight.
        int ancestralSequenceLength = Integer.parseInt(ancestralNode.getAttributeValue("seqLen"));
        String downstream = ancestralNode.getAttributeValue("downstreamStickiness");
        if(downstream == null) {
            downstream = ancestralNode.getAttributeValue("downStick");
        }
        String upstream = ancestralNode.getAttributeValue("upstreamStickiness");
        if(upstream == null) {
            upstream = ancestralNode.getAttributeValue("upStick");
        }


        List<SequenceAnnotation> annotations = new ArrayList<>();
        if(upstream != null && !upstream.isEmpty()) {
            int value = Integer.parseInt(upstream);
            if(value > 0) {
                annotations.add(new SequenceAnnotation("", "overhang", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, value, SequenceAnnotationInterval.Direction.leftToRight)}));
            } else {
                annotations.add(new SequenceAnnotation("", "overhang", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, Math.abs(value), SequenceAnnotationInterval.Direction.rightToLeft)}));
            }
        }

        if(downstream != null && !downstream.isEmpty()) {
            int value = Integer.parseInt(downstream);
            if(value > 0) {
                annotations.add(new SequenceAnnotation("", "overhang", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(ancestralSequenceLength - value + 1, ancestralSequenceLength, SequenceAnnotationInterval.Direction.rightToLeft)}));
            } else {
                annotations.add(new SequenceAnnotation("", "overhang", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(ancestralSequenceLength - Math.abs(value) + 1, ancestralSequenceLength, SequenceAnnotationInterval.Direction.leftToRight)}));
            }
        }
        return annotations;
    }

    /**
     * Returns one 1-based product interval per fragment from the node's HistoryColors, setting
     * hasBackbone when a backbone is found. Without HistoryColors, only a single fragment is
     * allowed, and it covers the whole sequence.
     */
    private static List<SequenceAnnotationInterval> getHistoryIntervals(Element node, int numberOfFragments, boolean isCircular, int ancestorSequenceLength, boolean isRootNode, BooleanHolder hasBackbone) throws DocumentImportException {
        if(numberOfFragments == 0) {
            throw new DocumentImportException("No ancestors");
        }
        Element historyColors = node.getChild("HistoryColors");
        if(historyColors == null) {
            if(numberOfFragments == 1) {
                return List.of(new SequenceAnnotationInterval(1, ancestorSequenceLength));
            } else {
                throw new DocumentImportException("Can't find history colors for " + numberOfFragments + " ancestors");
            }
        }
        List strandColors = historyColors.getChildren("StrandColors");


        // Root nodes use the StrandColors of type "Product"; amplification nodes use the one of
        // type "Input". Exactly one must match. A missing match is an error at the root but means
        // the whole sequence elsewhere.
        String type = isRootNode ? "Product" : "Input";
        List<Element> matches = (List<Element>) strandColors.stream().filter(e -> type.equals(((Element) e).getAttributeValue("type"))).collect(Collectors.toList());
        if(matches.isEmpty()) {
            if(isRootNode) {
                throw new DocumentImportException("Can't find history product colors for " + numberOfFragments + " ancestors");
            } else {
                return List.of(new SequenceAnnotationInterval(1, ancestorSequenceLength));
            }
        } else if(matches.size() > 1) {
            throw new DocumentImportException("Found too many history product colors for " + numberOfFragments + " ancestors: " + matches.size());
        }
        Element topStrandNode = matches.get(0).getChild("TopStrand");
        Element bottomStrandNode = matches.get(0).getChild("BottomStrand");
        // Each index pairs a top-strand and a bottom-strand ColorRange. Their union becomes the
        // fragment interval, and their intersection (the part both strands share) is kept for
        // locating a backbone. For example, top 11..50 and bottom 15..54 give union 11..54 and
        // intersection 15..50.
        if(topStrandNode != null && bottomStrandNode != null) {
            List<Element> topColorRanges = topStrandNode.getChildren("ColorRange");
            List<Element> bottomColorRanges = bottomStrandNode.getChildren("ColorRange");
            if(topColorRanges.size() != bottomColorRanges.size()) {
                throw new DocumentImportException("Mismatched top/bottom strand color ranges: " + topColorRanges.size() + " and " + bottomColorRanges.size());
            }
            List<SequenceAnnotationInterval> ancestorIntervals = new ArrayList<>();
            List<SequenceAnnotationInterval> backboneIntervals = new ArrayList<>();
            boolean allWhiteRanges = true;
            for (int i = 0; i < topColorRanges.size(); i++) {
                Element topColorRange = topColorRanges.get(i);
                Element bottomColorRange = bottomColorRanges.get(i);
                // A black top-strand range marks a backbone even when the range count equals the
                // fragment count.
                if("black".equals(topColorRange.getAttributeValue("colors"))) {
                    hasBackbone.set(true);
                }
                if(!"white".equals(topColorRange.getAttributeValue("colors"))) {
                    allWhiteRanges = false;
                }
                SequenceAnnotationInterval topInterval = parseRangeInterval(topColorRange, ancestorSequenceLength);
                SequenceAnnotationInterval bottomInterval = parseRangeInterval(bottomColorRange, ancestorSequenceLength);
                SequenceAnnotationInterval bothStrandIntervals = new SequenceAnnotationInterval(Math.min(topInterval.getMinimumIndex(), bottomInterval.getMinimumIndex()), Math.max(topInterval.getMaximumIndex(), bottomInterval.getMaximumIndex()));
                SequenceAnnotationInterval intersect = new SequenceAnnotationInterval(Math.max(topInterval.getMinimumIndex(), bottomInterval.getMinimumIndex()), Math.min(topInterval.getMaximumIndex(), bottomInterval.getMaximumIndex()));
                ancestorIntervals.add(bothStrandIntervals);
                backboneIntervals.add(intersect);
            }
            // A single-fragment product always covers the whole sequence, whatever its ranges say.
            if(numberOfFragments == 1 && isRootNode) {
                return List.of(new SequenceAnnotationInterval(1, ancestorSequenceLength));
            } else if(ancestorIntervals.size() != numberOfFragments - 1 && ancestorIntervals.size() != numberOfFragments) {
                if(!isRootNode) {
                    // For two all-white ranges, the region between the two overlaps is used. For
                    // example, intersections 1..10 and 91..100 give 11..90.
                    if(ancestorIntervals.size() == 2 && allWhiteRanges) {
                        //two all-white ranges: use the region between their overlaps
                        return List.of(new SequenceAnnotationInterval(backboneIntervals.get(0).getMaximumIndex() + 1, backboneIntervals.get(1).getMinimumIndex() - 1));
                    } else {
                        return List.of(new SequenceAnnotationInterval(1, ancestorSequenceLength));
                    }
                }
                throw new DocumentImportException("Found wrong number of history color ranges (" + ancestorIntervals.size() + ") for " + numberOfFragments + " ancestors");
            }
            List<SequenceAnnotationInterval> result = new ArrayList<>();
            // One range short means a backbone fragment with no range of its own. Its interval is
            // derived from the gaps around the other ranges and placed first, matching
            // FragmentType.Backbone for index 0 in applyHistory.
            if(ancestorIntervals.size() < numberOfFragments) {
                hasBackbone.set(true);
                result.add(getBackboneInterval(ancestorSequenceLength, isCircular, backboneIntervals));
            }
            result.addAll(ancestorIntervals);
            return result;
        } else {
            throw new DocumentImportException("Can't find strand history colors for " + numberOfFragments + " ancestors");
        }
    }

    /**
     * For circular products, the backbone runs from just after the last range's overlap to just
     * before the first range's overlap, across the origin. For example, with length 100, first
     * 11..40 and last 61..90, it is 91..110. For linear products, it runs from 1 to just before
     * the first overlap: first 11..40 gives 1..10.
     */
    private static SequenceAnnotationInterval getBackboneInterval(int ancestorSequenceLength, boolean isCircular, List<SequenceAnnotationInterval> backboneIntervals) {
        if(isCircular) {
            SequenceAnnotationInterval firstSegment = backboneIntervals.get(0);
            SequenceAnnotationInterval lastSegment = backboneIntervals.get(backboneIntervals.size() - 1);
            SequenceAnnotationInterval backboneFragment = new SequenceAnnotationInterval(lastSegment.getMaximumIndex() + 1, firstSegment.getMinimumIndex() - 1 + ancestorSequenceLength);
            if(backboneFragment.getMinimumIndex() > ancestorSequenceLength) {
                backboneFragment = backboneFragment.offsetBy(-ancestorSequenceLength);
            }
            return backboneFragment;
        } else {
            return new SequenceAnnotationInterval(1, backboneIntervals.get(0).getMinimumIndex() - 1);
        }
    }

    @Nonnull
    private static SequenceAnnotationInterval parseRangeInterval(Element historyColor, int ancestorSequenceLength) throws DocumentImportException {
        // The range attribute is "a..b" with 0-based inclusive ends and is converted to 1-based.
        // When a > b the range wraps the origin, so the end is pushed past the length. For
        // example, "90..9" on a 100-base sequence gives 91..110. A missing range attribute or
        // non-numeric parts throw unchecked exceptions.
        String rangeString = historyColor.getAttributeValue("range");
        int delimIndex = rangeString.indexOf("..");
        if(delimIndex < 0) {
            throw new DocumentImportException("Invalid range for history ancestor: " + rangeString);
        }
        int start = Integer.parseInt(rangeString.substring(0, delimIndex));
        int end = Integer.parseInt(rangeString.substring(delimIndex + 2));
        if(start > end) {
            end += ancestorSequenceLength;
        }
        return new SequenceAnnotationInterval(start + 1, end + 1);
    }

    /**
     * Primers are matched first by their key against the oligo sequence, ignoring case. Only when
     * several match is the name used to pick one. No match, no name match, or duplicate names all
     * throw.
     */
    private static SequenceAnnotation findPrimer(List<SequenceAnnotation> annotations, String sequenceString, String name) throws DocumentImportException {
        List<SequenceAnnotation> byKey = annotations.stream().filter(anno -> anno.isPrimer() && getPrimerKey(anno).equalsIgnoreCase(sequenceString)).collect(Collectors.toList());
        if(byKey.isEmpty()) {
            throw new DocumentImportException("Can't find primer with sequence " + sequenceString);
        }
        if(byKey.size() == 1) {
            return byKey.get(0);
        } else {
            List<SequenceAnnotation> byNameAndKey = byKey.stream().filter(sequenceAnnotation -> sequenceAnnotation.isPrimer() && sequenceAnnotation.getName().equals(name)).collect(Collectors.toList());
            if(byNameAndKey.isEmpty()) {
                throw new DocumentImportException("Can't find primer with name " + name);
            } else if(byNameAndKey.size() == 1) {
                return byNameAndKey.get(0);
            }
            throw new DocumentImportException("Found multiple primers called " + name);
        }
    }

    /**
     * Concatenates the Extension qualifier and the primer sequence qualifier, so an oligo whose
     * sequence is the extension followed by the binding part matches the primer carrying both.
     */
    private static String getPrimerKey(SequenceAnnotation anno) {
        return anno.getQualifierValue("Extension") + anno.getQualifierValue(PrimerQualifiers.SEQUENCE);
    }

    /**
     * Both insertFragment spellings map to restriction cloning. Operations not listed here return
     * null.
     */
    private static CloningMethod parseCloningMethod(String operation) {
        switch (operation) {
            case "gibsonAssembly":
                return CloningMethod.GibsonCloning;
            case "insertFragment":
            case "insertFragments":
                return CloningMethod.RestrictionCloning;
            case "inFusionCloning":
                return CloningMethod.InFusionCloning;
            case "hifiAssembly":
                return CloningMethod.NEBuilderHifiCloning;
            case "goldenGateAssembly":
                return CloningMethod.GoldenGateCloning;
            case "ligateFragments":
                return CloningMethod.Ligation;
        }
        return null;
    }

    /**
     * One rebuilt input of a history operation: its document, the template node, the paired
     * InputSummary, the oligo elements (empty unless amplified) and the overhang lengths used to
     * widen its product interval.
     */
    private static class AncestorFragment {
        AnnotatedPluginDocument document;
        Element inputSummary;
        Element node;
        private final List<Element> oligos;
        private final int leftOverhang;
        private final int rightOverhang;

        public AncestorFragment(AnnotatedPluginDocument document, Element node, Element inputSummary, List<Element> oligos, int leftOverhang, int rightOverhang) {
            this.document = document;
            this.node = node;
            this.inputSummary = inputSummary;
            this.oligos = oligos;
            this.leftOverhang = leftOverhang;
            this.rightOverhang = rightOverhang;
        }
    }

    /**
     * Checks the payload's leading bytes. The XZ signature is decompressed with
     * XZCompressorInputStream. The zip local-header signature yields the first file entry, or the
     * unchanged payload when there is none. Anything else is returned as is. IOExceptions become
     * unchecked RuntimeExceptions, so callers see no DocumentImportException for corrupt
     * compressed data.
     */
    private static byte[] decompressPayload(byte[] payload) {
        byte[] xz = {(byte) 0xfd, 0x37, 0x7a, 0x58, 0x5a, 0x00};
        byte[] zip = {0x50, 0x4b, 0x3, 0x4};
        try {
            if (startsWith(payload, xz)) {
                XZCompressorInputStream in = new XZCompressorInputStream(new ByteArrayInputStream(payload));
                return in.readAllBytes();
            } else if (startsWith(payload, zip)) {
                byte[] decompressed = extractZipEntry(payload);
                return decompressed != null ? decompressed : payload;
            } else {
                return payload;
            }
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] extractZipEntry(byte[] payload) {
        // Returns the bytes of the first non-directory entry only, ignoring any later entries.
        // Directory entries are skipped. Null means the archive had no file entry.
        try(ByteArrayInputStream bytes = new ByteArrayInputStream(payload); ZipInputStream zipStream = new ZipInputStream(bytes)) {
            byte[] buffer = new byte[1024];
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                if(!entry.isDirectory()) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    int len;
                    while ((len = zipStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }
                    return outputStream.toByteArray();
                } else {
                    zipStream.closeEntry();
                }
            }
            return null;
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static boolean startsWith(byte[] payload, byte[] startBytes) {
        // The length guard comes first because Arrays.equals with a range throws when the range
        // runs past the payload.
        return payload.length >= startBytes.length && Arrays.equals(payload, 0, startBytes.length, startBytes, 0, startBytes.length);
    }

    private static DefaultSequenceDocument readCompressedDna(String sequenceName, BufferedInputStream in, SegmentHeader header, SequenceDocument.Alphabet alphabet) throws DocumentImportException, IOException {
        if(alphabet != SequenceDocument.Alphabet.NUCLEOTIDE) {
            throw new DocumentImportException("Invalid file. Expected nucleotide for compressed DNA: " + alphabet);
        }
        // Payload layout: a four-byte sequence length, one flag byte (bit 0 means circular), a
        // four-byte count of base chunks and a four-byte count of case ranges, which makes the
        // 13-byte minimum. Base chunks follow, each with a five-byte header, then the case ranges,
        // eight bytes each.
        byte[] bytes = readExactBytes(in, header.getLength());
        if(bytes.length < 13) {
            throw new DocumentImportException("Compressed DNA data appears truncated");
        }

        int sequenceLength = readBigEndianInt(bytes, 0);
        if(sequenceLength < 0) {
            throw new DocumentImportException("Invalid sequence length: " + sequenceLength);
        }
        byte circularByte = bytes[4];
        int chunkCount = readBigEndianInt(bytes, 5);
        int caseChunkCount = readBigEndianInt(bytes, 9);
        int i = 13;
        char[] sequenceCharacters = new char[sequenceLength];
        int n = 0;
        while (true) {
            int chunksConsumed;
            int amount;
            // Base chunks are read until chunkCount reaches zero. The else branch then applies
            // every case range once and ends the loop.
            if(chunkCount > 0) {
                chunksConsumed = 0;
                chunkCount--;
                if(i > bytes.length - CHUNK_HEADER_LENGTH) {
                    throw new DocumentImportException("Compressed DNA data appears truncated");
                }
                byte type = bytes[i];
                amount = readBigEndianInt(bytes, i + 1);
                i += CHUNK_HEADER_LENGTH;
                // Bounding the base count by the characters still unfilled keeps n inside
                // sequenceCharacters across all chunks.
                if(amount < 0 || amount > sequenceLength - n) {
                    throw new DocumentImportException("Invalid compressed DNA chunk length: " + amount);
                }
                if (type == 1) {
                    //sequence (ie not IUPAC) data packed two bits per base
                    int lengthMod4 = amount % 4;
                    chunksConsumed += amount / 4 + (lengthMod4 > 0 ? 1 : 0);
                    if(chunksConsumed > bytes.length - i) {
                        throw new DocumentImportException("Compressed DNA data appears truncated");
                    }

                    // bitPos counts bits from the array start. maxBitPos marks the end of the
                    // whole bytes, and when bitPos reaches it, padding skips the unused bits of
                    // the final byte.
                    int bitPos = i * 8;
                    int maxBitPos = bitPos + 8 * (amount / 4);
                    int padding = 8 - 2 * (amount % 4);
                    for (int j = 0; j < amount; j++) {
                        int base = readTwoBitBase(bytes, bitPos);
                        bitPos += 2; //move on 2 bits
                        if (bitPos == maxBitPos) {
                            bitPos += padding; //if this is the last base of the word skip the padding to the next word
                        }
                        char nextBase = NUCLEOTIDE_LETTERS[base];
                        sequenceCharacters[n++] = nextBase;
                    }
                } else if(type == 2) {
                    //data holding IUPAC character for each base
                    int lengthMod2 = amount % 2;
                    chunksConsumed += amount / 2 + (lengthMod2 > 0 ? 1 : 0);
                    if(chunksConsumed > bytes.length - i) {
                        throw new DocumentImportException("Compressed DNA data appears truncated");
                    }
                    int bitPos = i * 8;
                    int maxBitPos = bitPos + 8 * (amount / 2);
                    int padding = 8 - 4 * (amount % 2);
                    for (int j = 0; j < amount; j++) {
                        int character = readNibble(bytes, bitPos);
                        if(character >= IUPAC_LETTERS.length) {
                            throw new DocumentImportException("Invalid IUPAC character code: " + character);
                        }
                        bitPos += 4; //move on 4 bits
                        if (bitPos == maxBitPos) {
                            bitPos += padding; //if this is the last base of the word skip the padding to the next word
                        }
                        char nextChar = IUPAC_LETTERS[character];
                        sequenceCharacters[n++] = nextChar;
                    }
                } else if(type == 3) {
                    //data representing runs of N
                    for (int j = 0; j < amount; j++) {
                        sequenceCharacters[n++] = 'N';
                    }
                } else {
                    throw new IllegalStateException("Unknown chunk type: " + type);
                }
                // Moves past the packed data of this chunk, ready for the next chunk header or the
                // case ranges.
                i += chunksConsumed;

            } else { //Chunk holding lower/upper case for each base
                // Each case range is a pair of 0-based inclusive indexes. Every base from the
                // first to the second is lowercased, and bases outside all ranges keep the
                // uppercase letters from the tables.
                for (int j = 0; j < caseChunkCount; j++) {
                    if(i > bytes.length - 8) {
                        throw new DocumentImportException("Compressed DNA data appears truncated");
                    }
                    int upperBound = readBigEndianInt(bytes, i);
                    int lowerBound = readBigEndianInt(bytes, i + 4);
                    i += 8;
                    if(upperBound <= lowerBound && (upperBound < 0 || lowerBound >= sequenceLength)) {
                        throw new DocumentImportException("Invalid case range: " + upperBound + ".." + lowerBound);
                    }
                    for (int k = upperBound; k <= lowerBound; k++) {
                        sequenceCharacters[k] = Character.toLowerCase(sequenceCharacters[k]);
                    }
                }
                break;
            }
        }

        DefaultNucleotideSequence sequence = new DefaultNucleotideSequence(sequenceName, new String(sequenceCharacters));
        setCircularFlag(sequence, circularByte);
        return sequence;
    }

    private static int readNibble(byte[] payload, int bitPos) {
        // Converts the signed byte to 0..255, then takes the high nibble at bit offset 0 or the
        // low nibble at offset 4. For example, byte value 79 gives 4 (index 4, 'N') at offset 0
        // and 15 at offset 4, which readCompressedDna then rejects. Any other offset is a caller
        // error.
        int byteValue = payload[bitPos / 8];
        if(byteValue < 0) {
            byteValue += 256;
        }
        int rem = bitPos % 8;
        int nibble;
        if(rem == 0) {
            nibble = byteValue / 16;
        } else if(rem == 4) {
            nibble = byteValue % 16;
        } else {
            throw new IllegalStateException();
        }
        return nibble;
    }

    private static int readTwoBitBase(byte[] payload, int bitPos) {
        // Takes two bits at bit offset 0, 2, 4 or 6 of an unsigned byte, high bits first. For
        // example, byte value 180 gives 2, 3, 1 and 0 at those offsets, which decode to T, C, A
        // and G.
        int byteValue = payload[bitPos / 8];
        if(byteValue < 0) {
            byteValue += 256;
        }
        int rem = bitPos % 8;
        int value2;
        if(rem == 0) {
            value2 = byteValue / 64;
        } else if(rem == 2) {
            value2 = byteValue % 64 / 16;
        } else if(rem == 4) {
            value2 = byteValue % 16 / 4;
        } else if(rem == 6) {
            value2 = byteValue % 4;
        } else {
            throw new IllegalStateException();
        }
        return value2;
    }

    private static int readBigEndianInt(byte[] bytes, int offset) {
        // Reads four bytes from offset as a signed big-endian int; ByteBuffer.wrap throws
        // IndexOutOfBoundsException if fewer than four bytes remain.
        return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.BIG_ENDIAN).getInt();
    }

    /**
     * Result of one buildDocuments call. enzymeSetsSeen receives every segment header that call
     * recorded, including those from compressed data segments.
     */
    static class ImportResult {
        AnnotatedPluginDocument primaryDocument;
        AnnotatedPluginDocument enzymeDocument;
        Set<SegmentHeader> enzymeSetsSeen;

        public ImportResult(AnnotatedPluginDocument primaryDocument, AnnotatedPluginDocument enzymeDocument, Set<SegmentHeader> segments) {
            this.primaryDocument = primaryDocument;
            this.enzymeDocument = enzymeDocument;
            this.enzymeSetsSeen = segments;
        }
    }

    private static SequenceDocument.Alphabet readAlphabet(BufferedInputStream in, SegmentHeader header) throws DocumentImportException, IOException {
        SequenceDocument.Alphabet alphabet;
        // The first segment must be the description segment, with exactly 14 payload bytes: the
        // signature at offset 0 and the type marker at offset 8. Reading it leaves the stream at
        // the next segment header.
        if(header.getSegmentType() != FileSegmentType.FILE_DESCRIPTION) {
            throw new DocumentImportException("File doesn't begin with the expected header data, is this a SnapGene file?");
        }
        if(header.getLength() != 14) {
            throw new DocumentImportException("File header is the wrong length: expected 14 bytes, got " + header.getLength());
        }
        byte[] bytes = readExactBytes(in, header.getLength());
        if(!ByteUtilities.matchesAt(bytes, MAGIC_SNAPGENE, 0)) {
            throw new DocumentImportException("File header does not begin with \"SnapGene\"");
        }
        alphabet = ByteUtilities.matchesAt(bytes, PROTEIN_TYPE_MARKER, 8) ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE;
        if (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            assert ByteUtilities.matchesAt(bytes, NUCLEOTIDE_TYPE_MARKER, 8) : String.format("Unknown SnapGene data type: 0x%2x 0x%2x", bytes[8], bytes[9]);
        }
        return alphabet;
    }

    private String getSequenceName(File file) {
        // Strips the extension from the file name, so "Plasmid.DNA" becomes "Plasmid". The same
        // helper names ancestors from the history name attribute.
        String name = file.getName();
        return stripSequenceExtension(name);
    }

    @Nonnull
    private static String stripSequenceExtension(String name) {
        // The extension match ignores case, and only one trailing extension is removed. Any other
        // name is returned unchanged.
        if(name.toLowerCase().endsWith(".prot")) {
            name = name.substring(0, name.length() - 5);
        } else if(name.toLowerCase().endsWith(".dna")) {
            name = name.substring(0, name.length() - 4);
        }
        return name;
    }

    /**
     * Adds in the collection's iteration order, which for the state's LinkedList is the order the
     * annotations were read.
     */
    private static void addAnnotations(DefaultSequenceDocument sequence, Collection<SequenceAnnotation> annotations) {
        annotations.forEach(sequence::addSequenceAnnotation);
    }

    /**
     * Returns null only at a clean end of stream, when no bytes are left. A header cut short
     * throws truncation instead.
     */
    private static SegmentHeader readSegmentHeader(InputStream in) throws IOException, DocumentImportException {
        byte[] headerBytes = readBytesOrNull(in, CHUNK_HEADER_LENGTH);
        return headerBytes != null ? new SegmentHeader(headerBytes) : null;
    }

    @Nonnull
    private static byte[] readExactBytes(InputStream in, int byteCount) throws IOException, DocumentImportException {
        byte[] bytes = readBytesOrNull(in, byteCount);
        if (bytes == null) {
            throw new DocumentImportException("File appears truncated");
        }
        return bytes;
    }

    @Nullable
    private static byte[] readBytesOrNull(InputStream in, int byteCount) throws IOException, DocumentImportException {
        if(byteCount < 0) {
            throw new DocumentImportException("Invalid segment length: " + byteCount);
        }
        byte[] bytes = in.readNBytes(byteCount);
        int bytesRead = bytes.length;
        if(bytesRead == 0 && byteCount > 0) {
            return null;
        }
        if(bytesRead < byteCount) {
            throw new DocumentImportException("File appears truncated");
        }
        return bytes;
    }

    private static DefaultSequenceDocument readRawSequence(String sequenceName, InputStream in, SegmentHeader header, SequenceDocument.Alphabet alphabet) throws IOException, DocumentImportException {
        // Payload layout: one flag byte, then the sequence text in UTF-8. An empty payload has no
        // flag byte and is rejected.
        byte[] bytes = readExactBytes(in, header.getLength());
        if(bytes.length == 0) {
            throw new DocumentImportException("No sequence data read");
        }
        String sequenceString = decodeUtf8(bytes, 1, bytes.length - 1);
        DefaultSequenceDocument sequence;
        // Only nucleotide sequences take the circular flag; protein documents ignore the flag
        // byte.
        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) {
            DefaultNucleotideSequence nucleotideSequence = new DefaultNucleotideSequence(sequenceName, sequenceString);
            setCircularFlag(nucleotideSequence, bytes[0]);
            sequence = nucleotideSequence;
        } else {
            DefaultAminoAcidSequence aminoAcidSequence = new DefaultAminoAcidSequence(sequenceName, sequenceString);
            sequence = aminoAcidSequence;
        }
        return sequence;
    }

    private static void setCircularFlag(DefaultSequenceDocument sequence, byte segmentFlags) {
        // Only bit 0 counts: flag 0x03 gives circular and 0x02 gives linear.
        boolean isCircular = 1 == (segmentFlags & 0x01);
        sequence.setCircular(isCircular);
    }

    private static String decodeUtf8(byte[] bytes, int offset, int len) throws DocumentImportException {
        // A fresh decoder from newDecoder reports malformed or unmappable input instead of
        // replacing it, so bad bytes fail the import here.
        CharsetDecoder decoder = UTF_8.newDecoder();
        ByteBuffer data = ByteBuffer.wrap(bytes, offset, len);
        try {
            return decoder.decode(data).toString();
        } catch(CharacterCodingException e) {
            throw new DocumentImportException("Couldn't decode character data");
        }
    }

    /**
     * Enzyme names in each CustomEnzymeSet are separated by single spaces and looked up by name.
     * Unknown names are dropped, and a set with no known enzymes is left out entirely. A set
     * without a name attribute gets a default name.
     */
    private static List<EnzymeSetDocument> readEnzymeSets(InputStream in, SegmentHeader header) throws IOException, DocumentImportException {
        byte[] xmlBytes = readExactBytes(in, header.getLength());
        Element root = SnapGeneXmlReader.readRootElement(new ByteArrayInputStream(xmlBytes));
        List<EnzymeSetDocument> enzymeSets = new ArrayList<>();
        for (Element enzymeSetNode : (List<Element>) root.getChildren("CustomEnzymeSet")) {
            Set<RestrictionEnzyme> enzymes = new LinkedHashSet<>();
            String setName = enzymeSetNode.getAttributeValue("name");
            if(setName == null) {
                setName = "SnapGene enzymes";
            }
            String enzymeNames = enzymeSetNode.getAttributeValue("enzymeNames");
            if(enzymeNames != null && !enzymeNames.isEmpty()) {
                for (String enzymeName : enzymeNames.split(" ")) {
                    enzymeName = enzymeName.trim();
                    RestrictionEnzyme enzyme = EnzymeSet.getEnzymeByName(enzymeName);
                    if(enzyme != null) {
                        enzymes.add(enzyme);
                    }
                }
            }
            if(!enzymes.isEmpty()) {
                enzymeSets.add(new EnzymeSetDocument(enzymes, setName));
            }
        }
        return enzymeSets;
    }

    /**
     * Each Feature element becomes one annotation, in document order. SnapGeneFeature receives the
     * sequence length so it can check positions.
     */
    private static List<SequenceAnnotation> readFeatures(int sequenceLength, InputStream in, SegmentHeader header) throws IOException, DocumentImportException {
        byte[] xmlBytes = readExactBytes(in, header.getLength());
        Element root = SnapGeneXmlReader.readRootElement(new ByteArrayInputStream(xmlBytes));
        List<SequenceAnnotation> annotations = new LinkedList<>();
        for (Element featureNode : (List<Element>) root.getChildren("Feature")) {
            SequenceAnnotation annotation = new SnapGeneFeature(featureNode, sequenceLength).toAnnotation();
            annotations.add(annotation);
        }
        return annotations;
    }

    /**
     * Unlike readExactBytes, returns null at a clean end of stream so the caller can give its own
     * message.
     */
    private static String readString(InputStream in, final int length) throws IOException, DocumentImportException {
        byte[] bytes = readBytesOrNull(in, length);
        if(bytes == null) {
            return null;
        }
        return decodeUtf8(bytes, 0, bytes.length);
    }

    /**
     * Each Primer element is converted against the current sequence. Elements for which the
     * factory returns null are skipped rather than failing the import.
     */
    private static List<SequenceAnnotation> readPrimers(SequenceDocument sequence, InputStream in, SegmentHeader header) throws IOException, DocumentImportException {
        byte[] xmlBytes = readExactBytes(in, header.getLength());
        Element root = SnapGeneXmlReader.readRootElement(new ByteArrayInputStream(xmlBytes));
        List<SequenceAnnotation> annotations = new LinkedList<>();
        for (Element primerNode : (List<Element>) root.getChildren("Primer")) {
            SequenceAnnotation annotation = new PrimerAnnotationFactory(primerNode, sequence).createAnnotation();
            if(annotation != null) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * Notes XML is one root element whose children are handled by name: LumaMetaData attributes go
     * to lumaMetaData, References become one HTML citation field, and known field names become
     * document field values. Any other child with text becomes a SnapGene note value.
     */
    private static void readNotes(InputStream in, SegmentHeader header, ImportState state) throws IOException, DocumentImportException {
        String notesXml = readString(in, header.getLength());
        if(notesXml == null) {
            throw new DocumentImportException("Notes data not read, file may be truncated");
        } else {
            // drop empty lines
            notesXml = String.join(Character.toString(NEWLINE_CHAR), StringUtils.split(notesXml, NEWLINE_CHAR));

            byte[] bytes = CharStreams.toString(new StringReader(notesXml)).getBytes(StandardCharsets.UTF_8);
            Element root = SnapGeneXmlReader.readRootElement(new ByteArrayInputStream(bytes));
            List<String> references = new LinkedList<>();
            for (Element node : (List<Element>) root.getChildren()) {
                String value = node.getText();
                if(node.getName().equals("LumaMetaData")) {
                    readLumaMetaData(state, node);
                } else if(node.getName().equals("References")) {
                    List<Element> referenceElements = node.getChildren("Reference");
                    for (Element referenceElement : referenceElements) {
                        String title = referenceElement.getAttributeValue("title");
                        String journal = referenceElement.getAttributeValue("journal");
                        String authors = referenceElement.getAttributeValue("authors");
                        String pubMed = referenceElement.getAttributeValue("pmid");
                        title = cleanCitationText(title);
                        journal = cleanCitationText(journal);
                        authors = cleanCitationText(authors);
                        pubMed = cleanCitationText(pubMed);
                        references.add(formatCitation(title, journal, authors, pubMed));
                    }
                } else if(value != null && !value.isEmpty()) {
                    DocumentField documentField = HISTORY_FIELDS_BY_NAME.get(node.getName());
                    if(documentField != null) {
                        if(documentField.equals(CREATED_FIELD) || documentField.equals(MODIFIED_DATE_FIELD)) {
                            try {
                                // A date that doesn't fit DATE_FORMAT is logged and dropped, so
                                // the import goes on without that field; the assertion only fires
                                // with assertions enabled.
                                Date time = DATE_FORMAT.parse(value);
                                state.fieldValues.put(documentField, time);
                            } catch(ParseException e) {
                                assert false : "Unable to parse date: " + value;
                                Logs.info("Unable to parse date: " + value);
                            }
                        } else {
                            state.fieldValues.put(documentField, value);
                        }
                    } else {
                        state.noteValues.put(node.getName(), value);
                    }
                }
            }
            if(!references.isEmpty()) {
                // Citations are joined into one HTML value, one per line, in file order.
                state.fieldValues.put(PUBMED_REFERENCE_FIELD, "<html>" + String.join("<br>", references) + "</html>");
            }
        }
    }

    private static void readLumaMetaData(ImportState state, Element node) {
        // Renames sequence_id to id and user_id to user. The braces around id and set_id values
        // are stripped, so "{abc}" becomes "abc". Later attributes with the same final name
        // overwrite earlier ones.
        List<Attribute> attributes = (List) node.getAttributes();
        for(Attribute attribute: attributes) {
            String name = attribute.getName();
            String value = attribute.getValue();
            if(name.equals("sequence_id")) {
                name = "id";
            }
            if(name.equals("user_id")) {
                name = "user";
            }
            if((name.equals("id") || name.equals("set_id")) && value.startsWith("{") && value.endsWith("}")) {
                value = value.substring(1, value.length() - 1);
            }
            state.lumaMetaData.put(name, value);
        }
    }

    /**
     * Null becomes an empty string, so formatCitation can test isEmpty without null checks. One
     * trailing period is removed so formatCitation can add its own. "&lt;" is unescaped before
     * tags are stripped, so escaped tags are removed too.
     */
    private static String cleanCitationText(String string) {
        if(string == null) {
            return "";
        }
        string = string.trim();
        if(string.endsWith(".")) {
            string = string.substring(0, string.length() - 1);
        }
        string = string.replace("&lt;", "<");
        string = StringUtilities.stripHtmlTags(string, false);
        return string;
    }

    /**
     * Each empty part is left out. For example, authors "A, B", title "T", an empty journal and
     * pmid "1" give "<b>A, B</b>. T. PMID 1."
     */
    private static String formatCitation(String title, String journal, String authors, String pubMed) {
        String citation = "";
        citation += authors.isEmpty() ? "" : "<b>" + authors + "</b>.";
        citation += title.isEmpty() ? "" : " " + title + ".";
        citation += journal.isEmpty() ? "" : " " + journal + ".";
        citation += pubMed.isEmpty() ? "" : " PMID " + pubMed + ".";
        return citation;
    }

    private static DocumentNote createNote(Map<String, String> notes) {
        // The note type is created and registered on first use, then reused. Its default table
        // visibility is forced off on every call.
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType("snapGeneNotes");
        if(noteType == null) {
            noteType = DocumentNoteUtilities.createNewNoteType("SnapGene Notes", "snapGeneNotes", "SnapGene Notes", NOTE_FIELDS, true);
            DocumentNoteUtilities.setNoteType(noteType);
        }
        noteType.setDefaultVisibleInTable(false);
        DocumentNote note = noteType.createDocumentNote();
        Set<String> keys = NOTE_FIELDS.stream().map(DocumentNoteField::getCode).collect(Collectors.toSet());
        List<String> otherLines = new LinkedList<>();
        // A key matching a NOTE_FIELDS code fills that field directly. Every other key becomes a
        // "key: value" line with HTML stripped, and all such lines are joined into the Other
        // field.
        for (String key : notes.keySet()) {
            if(keys.contains(key)) {
                note.setFieldValue(key, notes.get(key));
            } else {
                String value = notes.get(key);
                String formattedValue = String.format("%s: %s", key, StringUtilities.stripHtmlTags(value, true));
                otherLines.add(formattedValue);
            }
        }
        if(!otherLines.isEmpty()) {
            note.setFieldValue("Other", String.join("\n", otherLines));
        }
        return note;
    }

    /**
     * Five-byte segment header: a type code byte followed by a big-endian payload length. A
     * negative length is caught later by readBytesOrNull.
     */
    static class SegmentHeader {

        private final byte typeCode;
        private final int length;

        SegmentHeader(byte[] bytes) {
            if(bytes.length != 5) {
                throw new IllegalArgumentException("Expected 5 bytes, but got " + bytes.length);
            }
            this.typeCode = bytes[0];
            this.length = ByteBuffer.wrap(bytes, 1, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        }

        int getLength() {
            return length;
        }

        byte getTypeCode() {
            return typeCode;
        }

        /**
         * The type code is used as an index into FileSegmentType's declaration order. Codes
         * outside that range, including negative byte values, map to UNKNOWN, which readSegments
         * skips.
         */
        FileSegmentType getSegmentType() {
            FileSegmentType[] types = FileSegmentType.values();
            if(typeCode < 0 || typeCode >= types.length) {
                return FileSegmentType.UNKNOWN;
            }
            return types[typeCode];
        }
    }
}

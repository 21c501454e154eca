/*
 * Imports a chunked binary .dna file as one nucleotide sequence document, and optionally a second
 * enzyme-set document. Text files that the flat-file importer accepts are handed to that importer
 * instead. The binary file is a run of chunks, each a 5-byte header (a type byte, then a
 * big-endian length) followed by that many bytes. The main importDocuments checks the leading
 * header chunk and its tag, then reads chunk headers in a loop and sends sequence, restriction,
 * feature, primer and notes chunks to their parsers, skipping the rest. Annotations, document
 * fields and leftover notes are collected first and only applied once the whole file has been
 * read.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.common.diagnostics.Diagnostics;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionPattern;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.EnzymeAnnotations;
import com.nordedex.utilities.NoteUtilities;
import com.nordedex.utilities.parsing.ByteArrayUtilities;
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
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Each import clears and refills the instance-level chunks set, so getChunks reflects only the
 * most recent import run on this instance.
 */
public class DnaFileImporter extends DocumentFileImporter {

    /**
     * The file starts with the 5 byte chunk header of the header chunk.
     * <p/>
     * The first byte is the header type code 9, the next 4 are the big-endian length 14 of the header chunk, which begins with {@link #SNAPGENE_TAG_BYTES}.
     */
    private static final byte[] HEADER_PREFIX_BYTES = new byte[] { 9, 0, 0, 0, 14 };
    /**
     * The {@code SNAPGENE_TAG_BYTES} tag literally spells "SnapGene" in ASCII. This tag is important to verify that the
     * correct file type is being parsed(some files have the .dna file extension but are not SnapGene format).
     */
    private static final byte[] SNAPGENE_TAG_BYTES = new byte[] { 83, 110, 97, 112, 71, 101, 110, 101 };
    /**
     * One type byte plus a 4-byte length.
     */
    private static final int CHUNK_HEADER_LENGTH = 5;
    /**
     * Caps the first allocation in readExactBytes, so a huge declared chunk length does not
     * reserve memory before the bytes actually arrive.
     */
    private static final int READ_BUFFER_SIZE = 8192;

    /**
     * These codes are compared with the first byte of a sequence chunk. Only the two linear codes
     * give a linear sequence; every other value, including unexpected ones, is imported as
     * circular.
     */
    private static final byte CIRCULAR_TOPOLOGY_CODE = 0x1F;
    private static final byte LINEAR_TOPOLOGY_CODE = 0x1E;
    private static final byte LINEAR_TOPOLOGY_CODE_ALT = 0x02;

    /**
     * Keeps track of the {@link ChunkHeader}s that have been parsed from the file being imported.
     */
    private final Set<ChunkHeader> chunks = new LinkedHashSet<ChunkHeader>();
    /**
     * Only used in the assertion that allows 2-byte site counts to disagree with 4-byte counts on
     * long sequences.
     */
    private static final int MAX_TWO_BYTE_VALUE = 0xFFFF;

    public String[] getPermissibleExtensions() {
        return new String[] {".dna"};
    }

    public String getFileTypeDescription() {
        return "SnapGene sequence file";
    }

    /**
     * Needs at least 13 characters: the 5 header-prefix bytes, then the 8 tag bytes starting at
     * offset 5. Files with the right extension but without this prefix are rejected.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        if (fileContentsStart == null || fileContentsStart.length() < HEADER_PREFIX_BYTES.length + SNAPGENE_TAG_BYTES.length) {
            return AutoDetectStatus.REJECT_FILE;
        }
        // The start text is turned back into bytes with the platform default charset, so the byte
        // prefixes can be compared position by position.
        byte[] bytes = fileContentsStart.getBytes();
        if(!ByteArrayUtilities.regionMatches(bytes, HEADER_PREFIX_BYTES, 0)
                || !ByteArrayUtilities.regionMatches(bytes, SNAPGENE_TAG_BYTES, HEADER_PREFIX_BYTES.length)) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.ACCEPT_FILE;
    }

    /**
     * The files are not inspected; every import gets fresh default options.
     */
    public Options getOptions(List<File> filesToImport, ProgressListener progressListener) {
        return new DnaFileOptions();
    }

    /**
     * Entry point without user options. If the flat-file importer claims the file, it handles the
     * whole import; otherwise the binary parser runs with default DnaFileOptions.
     */
    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Some files with a .dna extension hold flat-file text rather than binary chunks, so the
        // "gbFlat" importer is asked about them first.
        DocumentFileImporter fastaImporter = PluginUtilities.getDocumentFileImporter("gbFlat");
        String fileContentsStart = readFileStart(file);
        AutoDetectStatus result = fastaImporter.tentativeAutoDetect(file, fileContentsStart);
        if (result.equals(AutoDetectStatus.ACCEPT_FILE)) {
            fastaImporter.importDocuments(file, callback, progressListener);
        } else {
            importDocuments(new DnaFileOptions(), file, callback, progressListener);
        }
    }

    /**
     * Returns up to 512 characters, taken from the decompressed content when the file is
     * compressed, for the other importer's detection check.
     */
    private String readFileStart(File file) throws IOException {
        String fileContentsStart;
        int maxCharacters = 512;
        CompressionUtilities.CompressedFileWrapper compressedFile = CompressionUtilities.getCompressedFile(file);
        if(compressedFile != null){
            fileContentsStart = compressedFile.getFirstUncompressedCharacters(maxCharacters);
        }else{
            fileContentsStart = FileUtilities.getTextFromFile(file, maxCharacters);
        }
        return fileContentsStart;
    }

    /**
     * importOptions must be a DnaFileOptions, because of the cast below. The chunk loop tolerates
     * chunks in any order, except where a chunk needs the sequence.
     */
    public void importDocuments(Options importOptions, File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        DnaFileOptions options = (DnaFileOptions)importOptions;
        // Four subtasks in order: reading the file (70%), adding annotations, adding notes, and
        // adding the document (10% each).
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, new double[] {0.7, 0.1, 0.1, 0.1});
        // Cleared before reading, so headers from an earlier import on this instance are not mixed
        // in.
        chunks.clear();
        try (
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))
        ) {
            // A null header here means the file is empty; a file of 1 to 4 bytes instead throws
            // from readExactBytes.
            ChunkHeader chunk = readChunkHeader(inputStream);
            if(chunk == null) {
                throw new DocumentImportException("File appears truncated");
            }
            chunks.add(chunk);
            if(!chunk.getChunkType().equals(ChunkType.Header)) {
                throw new DocumentImportException("File doesn't begin with the expected header data, is this a SnapGene .dna file?");
            }
            // The 14 header bytes start with the 8-byte tag; the other 6 are read but not
            // interpreted.
            if(chunk.getLength() != 14) {
                throw new DocumentImportException("File header is the wrong length: expected 14 bytes, got " + chunk.getLength());
            }
            byte[] bytes = readExactBytes(inputStream, chunk.getLength());
            if(!ByteArrayUtilities.regionMatches(bytes, SNAPGENE_TAG_BYTES, 0)) {
                throw new DocumentImportException("File header does not begin with \"SnapGene\"");
            }

            DefaultNucleotideSequence sequence = null;
            // The .dna suffix is removed case-insensitively, so "pUC19.DNA" becomes "pUC19". Other
            // names are kept whole.
            String sequenceName = file.getName().toLowerCase().endsWith(".dna") ? file.getName().substring(0, file.getName().length() - 4) : file.getName();
            Map<DocumentField, Object> documentFieldValues = new LinkedHashMap<DocumentField, Object>();
            Map<String, String> notesByTagName = new LinkedHashMap<String, String>();
            List<SequenceAnnotation> annotations = new LinkedList<SequenceAnnotation>();
            EnzymeSet enzymeSet = null;
            progress.beginSubtask("Reading file...");
            // The loop ends only when end of file falls exactly on a chunk boundary; a partial
            // header or a short chunk body throws from readExactBytes.
            while ((chunk = readChunkHeader(inputStream)) != null) {
                chunks.add(chunk);
                switch (chunk.getChunkType()) {
                    case Sequence:
                        // A later sequence chunk replaces the earlier one in this variable.
                        sequence = readSequence(sequenceName, inputStream, chunk);
                        break;
                    case RestrictionInfo:
                        // Restriction sites, features and primers are placed and checked against
                        // the sequence length and text, so the sequence chunk must come before
                        // them in the file.
                        if(sequence == null) {
                            throw new DocumentImportException("Unable to parse restriction information, sequence must come first.");
                        }
                        ParsedRestrictionData parsedRestrictionData = parseRestrictionInfo(sequence, inputStream, chunk, options);
                        annotations.addAll(parsedRestrictionData.annotations);
                        // Annotations from several restriction chunks accumulate, but only the
                        // last chunk's enzyme set is kept.
                        enzymeSet = parsedRestrictionData.enzymeSet;
                        break;
                    case Features:
                        if(sequence == null) {
                            throw new DocumentImportException("Unable to parse annotations, sequence must come first.");
                        }
                        annotations.addAll(parseFeatures(sequence, inputStream, chunk));
                        break;
                    case Primers:
                        if(sequence == null) {
                            throw new DocumentImportException("Unable to parse primers, sequence must come first.");
                        }
                        annotations.addAll(parsePrimers(sequence, inputStream, chunk));
                        break;
                    case Notes:
                        // Notes do not depend on the sequence, so they may appear anywhere in the
                        // file.
                        parseNotes(inputStream, chunk, documentFieldValues, notesByTagName);
                        break;
                    default:
                        // Unhandled chunk types, including a second Header chunk, are skipped by
                        // reading and discarding their bytes, which keeps the stream aligned on
                        // the next chunk header.
                        readExactBytes(inputStream, chunk.getLength());
                }
            }

            if(sequence == null) {
                throw new DocumentImportException("No sequence data found");
            }

            progress.beginNextSubtask("Adding annotations...");
            // Annotations from every chunk are attached in one pass, after all chunks are read.
            addAnnotations(sequence, annotations);

            AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(sequence);
            // Fields collected from the notes chunk, such as dates, name and description, are
            // applied to the wrapping document rather than to the sequence.
            for(DocumentField field : documentFieldValues.keySet()) {
                document.setFieldValue(field, documentFieldValues.get(field));
            }

            progress.beginNextSubtask();
            // A note is only created when some note tags did not map onto a document field.
            if(!notesByTagName.isEmpty()) {
                progress.setMessage("Adding notes...");
                NoteUtilities.addNotesToDocument(document, Collections.singletonList(createNote(notesByTagName)));
            }
            progress.beginNextSubtask("Adding document to database...");
            // The sequence document is added before the enzyme-set document, whose name is derived
            // from it.
            callback.addDocument(document);

            // Only non-null when the restriction parser was asked for a custom enzyme set.
            if(enzymeSet != null) {
                AnnotatedPluginDocument document1 = DocumentUtilities.createAnnotatedPluginDocument(new EnzymeSetDocument(enzymeSet));
                document1.setName(document.getName() + " - enzymes");
                document1.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Enzymes imported from SnapGene .dna file");
                callback.addDocument(document1);
            }
        }
    }

    /**
     * Adds the annotations in the order they were collected: restriction sites, features and
     * primers in file order.
     */
    private void addAnnotations(DefaultSequenceDocument sequence, Collection<SequenceAnnotation> annotations) {
        for(SequenceAnnotation annotation : annotations) {
            sequence.addSequenceAnnotation(annotation);
        }
    }

    /**
     * Unmodifiable view over the live set, so it also reflects later imports on this instance.
     */
    Set<ChunkHeader> getChunks() {
        return Collections.unmodifiableSet(chunks);
    }

    /**
     * Null only when the stream is already at end of file; otherwise the 5 bytes are decoded into
     * type and length.
     */
    private static ChunkHeader readChunkHeader(InputStream stream) throws IOException, DocumentImportException {
        byte[] header = readExactBytes(stream, CHUNK_HEADER_LENGTH);
        if(header == null) {
            return null;
        }
        return new ChunkHeader(header);
    }

    /**
     * Reads {@code byteCount} {@code bytes} from the {@code stream}. Unlike {@link InputStream#read(byte[])} this method
     * will throw an exception if {@code byteCount} {@code bytes} cannot be read from the {@code stream}.
     *
     *
     * @param stream The stream to read from.
     * @param byteCount The number of bytes to read.
     * @return A byte array of length {@code byteCount} or null if no bytes could be read.
     * @throws IOException If an error occurred reading bytes from the stream.
     * @throws DocumentImportException If fewer than {@code byteCount} bytes could be read.
     */
    private static byte[] readExactBytes(InputStream stream, int byteCount) throws IOException, DocumentImportException {
        // The chunk length is a signed 4-byte value, so a header with the high bit set arrives
        // here as a negative count.
        if(byteCount < 0) {
            throw new DocumentImportException("Invalid data length: " + byteCount);
        }
        // For byteCount 0 the buffer is empty, the loop never runs, and an empty array is returned
        // rather than null.
        int bufferSize = Math.min(byteCount, READ_BUFFER_SIZE);
        ByteArrayOutputStream out = new ByteArrayOutputStream(bufferSize);
        byte[] buffer = new byte[bufferSize];
        int totalRead = 0;
        while(totalRead < byteCount) {
            int bytesRead = stream.read(buffer, 0, Math.min(buffer.length, byteCount - totalRead));
            if(bytesRead == -1) {
                // End of file before any byte means "nothing there" (null); end of file after some
                // bytes means a short chunk, which throws below. For example, asking for 5 bytes
                // with 3 left throws.
                if(totalRead == 0) {
                    return null;
                }
                break;
            }
            out.write(buffer, 0, bytesRead);
            totalRead += bytesRead;
        }
        if(totalRead < byteCount) {
            throw new DocumentImportException("File appears truncated");
        }
        return out.toByteArray();
    }

    /**
     * Uses long arithmetic, so offset plus length cannot overflow int. For example, offset 16 and
     * length 8 need at least 24 bytes.
     */
    private static void checkRange(byte[] bytes, long offset, long length) throws DocumentImportException {
        if(offset < 0 || length < 0 || offset + length > bytes.length) {
            throw new DocumentImportException("Restriction info data is malformed, file may be corrupt");
        }
    }

    /**
     * A sequence chunk is one topology byte followed by the sequence text. An empty chunk is
     * rejected because the topology byte is required.
     */
    private DefaultNucleotideSequence readSequence(String name, InputStream inputStream, ChunkHeader chunk) throws IOException, DocumentImportException {
        byte[] bytes = readExactBytes(inputStream, chunk.getLength());
        if(bytes == null || bytes.length == 0) {
            throw new DocumentImportException("No sequence data read");
        }
        // Offset 1 skips the topology byte; all remaining bytes are the residues.
        String sequence = decodeUtf8(bytes, 1, bytes.length - 1);
        DefaultNucleotideSequence seq = new DefaultNucleotideSequence(name, sequence);
        // For example, bytes {0x1E, 'A', 'C', 'G', 'T'} give the linear sequence "ACGT"; a first
        // byte of 0x1F gives a circular sequence.
        seq.setCircular(bytes[0] != LINEAR_TOPOLOGY_CODE && bytes[0] != LINEAR_TOPOLOGY_CODE_ALT);
        assert bytes[0] == CIRCULAR_TOPOLOGY_CODE || !seq.isCircular() : String.format("Unknown topology code: 0x%X", bytes[0]);

        // Unknown codes trip the assertion only when assertions are enabled. Otherwise they are
        // reported, and the sequence stays circular.
        if (bytes[0] != CIRCULAR_TOPOLOGY_CODE && seq.isCircular()) {
            String error = String.format("Unknown topology code: 0x%X", bytes[0]);
            Diagnostics.reportError(error);
        }
        return seq;
    }

    /**
     * A fresh decoder reports malformed or unmappable bytes instead of replacing them, so invalid
     * UTF-8 fails the import.
     */
    private String decodeUtf8(byte[] bytes, int offset, int byteCount) throws DocumentImportException {
        Charset charset = Charset.forName("UTF-8");
        CharsetDecoder decoder = charset.newDecoder();
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes, offset, byteCount);
        try {
            return decoder.decode(byteBuffer).toString();
        } catch (CharacterCodingException e) {
            throw new DocumentImportException("Couldn't decode character data");
        }
    }

    /**
     * Layout: a nested 5-byte header whose length L covers comma-separated enzyme names at offset
     * 5; then N big-endian 4-byte counts; then N big-endian 2-byte counts; then 28 skipped bytes;
     * then little-endian 2-byte site positions, one per counted site, enzyme by enzyme.
     */
    private ParsedRestrictionData parseRestrictionInfo(NucleotideSequenceDocument sequence, InputStream stream, ChunkHeader chunk, DnaFileOptions options) throws IOException, DocumentImportException {
        byte[] bytes = readExactBytes(stream, chunk.getLength());
        if(bytes == null) {
            throw new DocumentImportException("No restriction info data read, file may be truncated");
        }
        // Only the length of this nested header is used; its type byte is ignored.
        byte[] chunkHeaderBytes = Arrays.copyOfRange(bytes, 0, 5);
        boolean representationSimplifyingWouldBeDestructive = false;
        // When this preference is set, an enzyme set is built from the chunk even when the sites
        // can be read.
        boolean customEnzymesRequired = UserEditablePreferences.getBooleanSettingIfNotPresent("SnapGene.importEnzymeSet", false);
        ChunkHeader section = new ChunkHeader(chunkHeaderBytes);
        checkRange(bytes, 5, section.getLength());
        String enzymeNamesString = decodeUtf8(bytes, 5, section.getLength());
        // StringUtils.split drops empty tokens, so "A,,B" yields two names. N is the number of
        // non-empty names.
        String[] enzymeNames = StringUtils.split(enzymeNamesString, ',');
        int[] recognitionCounts4Byte = new int[enzymeNames.length];
        long totalRestrictionSiteCount = 0;
        checkRange(bytes, section.getLength() + 5L, 4L * enzymeNames.length);
        ByteBuffer buffer4Byte = ByteBuffer.wrap(bytes, section.getLength() + 5, 4 * enzymeNames.length).order(ByteOrder.BIG_ENDIAN);
        for(int i = 0; i < enzymeNames.length; i++) {
            recognitionCounts4Byte[i] = buffer4Byte.getInt();
            // Negative counts add nothing to the total, so they reserve no position bytes.
            totalRestrictionSiteCount += Math.max(0, recognitionCounts4Byte[i]);
        }

        // The 2-byte counts must match the 4-byte counts, otherwise the restriction sites can't be read.
        checkRange(bytes, section.getLength() + 5L + 4L * enzymeNames.length, 2L * enzymeNames.length);
        ByteBuffer buffer2Byte = ByteBuffer.wrap(bytes, section.getLength() + 5 + 4 * enzymeNames.length, 2 * enzymeNames.length).order(ByteOrder.BIG_ENDIAN);
        for(int i = 0; i < enzymeNames.length; i++) {
            // The 2-byte counts are read as unsigned values, 0 to 65535.
            int twoByteCount = SequenceUtils.readUnsignedShort(buffer2Byte);
            // Any disagreement means the site data cannot be trusted, so no sites are read from
            // this chunk.
            if(twoByteCount != recognitionCounts4Byte[i]) {
                assert sequence.getSequenceLength() > MAX_TWO_BYTE_VALUE : "2-byte counts should match 4-byte counts unless sequence is longer than 65535 bases";

                // The dialog only appears in an interactive session; in tests or headless runs the
                // sites are dropped silently.
                if(!TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
                    String importEnzymeSet = "Import Enzyme Set";
                    String[] buttons = new String[10];
                    int numButtons = 0;
                    // The import-enzyme-set button is only offered when an enzyme set is not
                    // already going to be built.
                    if(!customEnzymesRequired) {
                        buttons[numButtons++] = importEnzymeSet;
                    }
                    buttons[numButtons++] = Dialogs.CONTINUE.getName();
                    buttons[numButtons++] = Dialogs.CANCEL.getName();
                    buttons = Arrays.copyOf(buttons, numButtons);
                    Object option = Dialogs.showDialog(new Dialogs.DialogOptions(buttons, "Couldn't Add Restriction Sites", null, Dialogs.DialogIcon.INFORMATION),
                            "<html><b>Geneious can't import restriction sites from file '" + sequence.getName() + ".dna'.</b><br><br>" +
                            "The restriction sites annotated in this file couldn't be read by Geneious. You should be able to continue to import this file, but the result will not include any restriction sites." +
                            (customEnzymesRequired ? "" : ("<br><br>If you choose to continue, you may wish to import an enzyme set from your file so that you can use Geneious to " +
                            "interactively add restriction sites later."))
                            + "</html>");
                    if(option.equals(Dialogs.CANCEL.getName())) {
                        throw new DocumentImportException.Canceled();
                    }
                    // Choosing to import the enzyme set switches on enzyme-set creation for this
                    // chunk only.
                    customEnzymesRequired |= option.equals(importEnzymeSet);
                }
                // The loop stops at the first mismatch, so the dialog is shown at most once per
                // chunk.
                representationSimplifyingWouldBeDestructive = true;
                break;
            }
        }

        // Names in the file are resolved against the full enzyme library.
        EnzymeSet fullEnzymeSet = EnzymeSet.getAllEnzymes();
        Set<RestrictionEnzyme> resultEnzymeSet = new LinkedHashSet<RestrictionEnzyme>();

        List<SequenceAnnotation> annotations = new LinkedList<SequenceAnnotation>();
        if(!representationSimplifyingWouldBeDestructive) {
            // For example, with names "EcoRI,BamHI" (L = 11, N = 2), the counts occupy 16..24, the
            // 2-byte counts 24..28, and the positions start at 56.
            int recognitionSiteIndexesOffset = section.getLength() + 5 + 4 * enzymeNames.length + 2 * enzymeNames.length + 28; // skip 28 bytes of unknown data
            checkRange(bytes, recognitionSiteIndexesOffset, 2L * totalRestrictionSiteCount);
            // Positions are little-endian, unlike the big-endian counts; each is a 0-based start
            // offset.
            ByteBuffer recognitionSiteIndexes = ByteBuffer.wrap(bytes, recognitionSiteIndexesOffset, (int) (2L * totalRestrictionSiteCount)).order(ByteOrder.LITTLE_ENDIAN);
            // sequences are zero indexed in SnapGene
            String sequenceString = sequence.getSequenceString();
            // Doubling a circular sequence lets a site that starts near the end and wraps past the
            // origin be read as one contiguous substring.
            if (sequence.isCircular())  //Ensure sites spanning the origin of a circular sequence fit
                sequenceString = sequenceString+sequenceString;
            // Combines counts of entries that share a name: an entry whose alternative name is
            // already a key adds its count there; otherwise its count is stored under its own
            // name.
            Map<String, Integer> enzymesInRecord = new LinkedHashMap<String, Integer>();
            for (int i = 0; i < recognitionCounts4Byte.length; i++) {
                RestrictionPattern pattern = new RestrictionPattern(enzymeNames[i]);
                Integer enzCount = enzymesInRecord.get(pattern.getAlternativeName());
                if (enzCount == null)
                    enzymesInRecord.put(pattern.getName(), recognitionCounts4Byte[i]);
                else
                    enzymesInRecord.put(pattern.getAlternativeName(), recognitionCounts4Byte[i] + enzCount);
            }

            // Sites are only annotated for enzymes whose combined count lies within these
            // inclusive limits.
            int upperLimit = options.getMaxSiteCount();
            int lowerLimit = options.getMinSiteCount();
            for (int enzymeNumber = 0; enzymeNumber < recognitionCounts4Byte.length; enzymeNumber++) {
                int recognitionSiteCount = recognitionCounts4Byte[enzymeNumber];
                RestrictionPattern pattern = new RestrictionPattern(enzymeNames[enzymeNumber]);
                List<RestrictionEnzyme> enzymes = findEnzymes(pattern, fullEnzymeSet);
                // Every matched enzyme joins the result set, even enzymes with no sites or counts
                // outside the limits.
                resultEnzymeSet.addAll(enzymes);
                if (recognitionSiteCount > 0) {
                    // Looked up by name first, then by alternative name, matching the keys used in
                    // the merge above.
                    Integer enzSiteCount = enzymesInRecord.get(pattern.getName());
                    if (enzSiteCount == null)
                        enzSiteCount = enzymesInRecord.get(pattern.getAlternativeName());

                    int cutSite;
                    int maxLength = pattern.getLength();
                    SequenceAnnotationInterval.Direction dir = SequenceAnnotationInterval.Direction.leftToRight;
                    List<SequenceAnnotation> annotationsForEnzymes = EnzymeAnnotations.createTemplates(enzymes);
                    for(int n = 0; n < recognitionSiteCount; n++) {
                        // The position is read before any skip below, so the positions of unknown
                        // enzymes are still consumed and later enzymes stay aligned with their own
                        // positions.
                        cutSite = SequenceUtils.readUnsignedShort(recognitionSiteIndexes);

                        // Determine the direction of the site by matching it against the sequence.
                        if(enzymes.isEmpty()) {
                            continue; // Not a known restriction enzyme
                        } else if(pattern.isNonDirectional()) {
                            dir = SequenceAnnotationInterval.Direction.none;
                        } else {
                            // Out-of-range positions are reported; a site is only dropped when its
                            // substring would run past the end of sequenceString.
                            if (cutSite<0 || cutSite+maxLength>=sequenceString.length()) {
                                Diagnostics.reportError(
                                        "Got out of range indices" +
                                                " position=" + cutSite +
                                                " pattern.length=" + pattern.getLength() +
                                                " count " + n + "/" + recognitionSiteCount +
                                                " sequence length=" + sequence.getSequenceLength() + " circular=" + sequence.isCircular() +
                                                (annotations.isEmpty() ? " (no annotations)" : (n > 0 ? " previous annotation=" + annotations.get(annotations.size() - 1).toString() : "")));
                                if (cutSite < 0 || cutSite + maxLength > sequenceString.length()) {
                                    continue; // Site lies outside the sequence
                                }
                            }

                            // The site text is upper-cased before being matched against the
                            // forward and reverse patterns, which decide the annotation's
                            // direction.
                            String recognizedSite = sequenceString.substring(cutSite, cutSite + maxLength).toUpperCase();
                            if (recognizedSite.matches(pattern.getForwardRegex()))
                                dir = SequenceAnnotationInterval.Direction.leftToRight;
                            else if (recognizedSite.matches(pattern.getReverseRegex()))
                                dir = SequenceAnnotationInterval.Direction.rightToLeft;
                            else {
                                assert false : "Invalid restriction site match";
                                Diagnostics.reportError("Invalid restriction site match");
                                continue; // Not a valid recognition site
                            }
                        }
                        // Checked for each site, but it depends only on the enzyme's combined
                        // count, so either all sites of an enzyme are kept or none.
                        if(enzSiteCount >= lowerLimit && enzSiteCount <= upperLimit) {
                            for (SequenceAnnotation template : annotationsForEnzymes) {
                                SequenceAnnotation annotation = new SequenceAnnotation(template);
                                // Converts the 0-based start to a 1-based inclusive interval:
                                // start 0 with a 6-base pattern gives 1..6.
                                annotation.addInterval(cutSite + 1, cutSite + pattern.getLength(), dir); // intervals are 1-based
                                annotations.add(annotation);
                            }
                        }
                    }
                }
            }
        }

        EnzymeSet enzymeSet = null;
        if(customEnzymesRequired) {
            // When the sites were skipped, the annotation loop never filled resultEnzymeSet, so
            // every listed name is resolved here instead.
            if(representationSimplifyingWouldBeDestructive) {
                for(String enzymeName : enzymeNames) {
                    resultEnzymeSet.addAll(findEnzymes(new RestrictionPattern(enzymeName), fullEnzymeSet));
                }
            }
            enzymeSet = new EnzymeSet(sequence.getName() + " - enzymes", resultEnzymeSet);
        }

        return new ParsedRestrictionData(annotations, enzymeSet);
    }

    /**
     * Looks up the pattern in the given set and falls back to the pattern's alternative name when
     * nothing matches; may return an empty list.
     */
    private List<RestrictionEnzyme> findEnzymes(RestrictionPattern pattern, EnzymeSet enzymeSet) {
        List<RestrictionEnzyme> enzymes = enzymeSet.getEnzymesForPattern(pattern);
        if(enzymes.isEmpty()) {
            // try again with the pattern's alternative name
            enzymes = enzymeSet.getEnzymesForPattern(new RestrictionPattern(pattern.getAlternativeName()));
        }
        return enzymes;
    }

    /**
     * The chunk body is an XML document. Each direct "Feature" child of the root becomes one
     * annotation, with the sequence length passed so positions can be interpreted against it.
     */
    private List<SequenceAnnotation> parseFeatures(SequenceDocument sequence, InputStream stream, ChunkHeader chunkHeader) throws IOException, DocumentImportException {
        byte[] xmlBytes = readExactBytes(stream, chunkHeader.getLength());
        if(xmlBytes == null) {
            throw new DocumentImportException("File may be truncated");
        }
        List<SequenceAnnotation> annotations = new LinkedList<SequenceAnnotation>();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlBytes);
        Element xml = parseXml(inputStream);
        for(Element feature : ((List<Element>)xml.getChildren("Feature")))
        annotations.add(new FeatureParser(feature, sequence.getSequenceLength()).toAnnotation());
        return annotations;
    }

    /**
     * Returns null only when the stream is already at end of file; otherwise the bytes are decoded
     * strictly as UTF-8.
     */
    private String readString(InputStream stream, int stringLength) throws IOException, DocumentImportException {
        byte[] stringBytes = readExactBytes(stream, stringLength);
        if(stringBytes == null) {
            return null;
        }
        return decodeUtf8(stringBytes, 0, stringBytes.length);
    }

    /**
     * Returns the root element. Malformed XML becomes a DocumentImportException, while stream
     * errors propagate as IOException.
     */
    private static Element parseXml(InputStream stream) throws IOException, DocumentImportException {
        SAXBuilder builder = new SAXBuilder();
        // don't resolve external entities or DTDs referenced by imported files
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            return builder.build(stream).getRootElement();
        } catch (JDOMException e) {
            throw new DocumentImportException("Failed to read xml", e);
        }
    }

    /**
     * Like parseFeatures, but over "Primer" children; primers the parser turns into null are left
     * out.
     */
    private List<SequenceAnnotation> parsePrimers(SequenceDocument sequence, InputStream stream, ChunkHeader chunkHeader) throws IOException, DocumentImportException {
        byte[] xmlBytes = readExactBytes(stream, chunkHeader.getLength());
        if(xmlBytes == null) {
            throw new DocumentImportException("File may be truncated");
        }
        List<SequenceAnnotation> annotations = new LinkedList<SequenceAnnotation>();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlBytes);
        Element xml = parseXml(inputStream);
        for(Element primer : ((List<Element>)xml.getChildren("Primer"))) {
            SequenceAnnotation annotation = new PrimerParser(primer, sequence.getSequenceLength()).toAnnotation();
            if(annotation != null) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * Note tags whose text is copied into standard document fields; every other non-empty tag goes
     * to the separate notes map.
     */
    private static final Map<String, DocumentField> FIELD_BY_NOTE_NAME = Stream.of(
            new AbstractMap.SimpleEntry<String, DocumentField>("Created", DocumentField.CREATED_FIELD),
            new AbstractMap.SimpleEntry<String, DocumentField>("LastModified", DocumentField.MODIFIED_DATE_FIELD),
            new AbstractMap.SimpleEntry<String, DocumentField>("CustomMapLabel", DocumentField.NAME_FIELD),
            new AbstractMap.SimpleEntry<String, DocumentField>("Description", DocumentField.DESCRIPTION_FIELD),
            new AbstractMap.SimpleEntry<String, DocumentField>("AccessionNumber", DocumentField.ACCESSION_FIELD),
            new AbstractMap.SimpleEntry<String, DocumentField>("Organism", DocumentField.ORGANISM_FIELD)).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    /**
     * Dotted year, month and day; single-digit months and days are accepted.
     */
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy.M.d");
    /**
     * Fills documentFields and otherNotes in place. A tag name repeated in the file overwrites the
     * earlier value in either map.
     */
    private void parseNotes(InputStream inputStream, ChunkHeader chunkHeader, Map<DocumentField, Object> documentFields, Map<String, String> otherNotes) throws IOException, DocumentImportException {
        String xmlString = readString(inputStream, chunkHeader.getLength());
        if(xmlString == null) {
            throw new DocumentImportException("Notes data not read, file may be truncated");
        }
        // Remove empty lines
        xmlString = String.join("\n", StringUtils.split(xmlString, '\n'));
        // Re-encodes the cleaned text as UTF-8 bytes for the XML parser.
        ByteArrayInputStream noteInputStream = new ByteArrayInputStream(CharStreams.toString(new StringReader(xmlString)).getBytes(StandardCharsets.UTF_8));
        Element note = parseXml(noteInputStream);
        List<String> references = new LinkedList<String>();
        // Only the root's direct children are examined; nested elements are only read under
        // "References".
        for(Element noteTag : ((List<Element>)note.getChildren())) {
            String noteTagValue = noteTag.getText();
            // Each Reference element's title, journal, authors and pmid attributes are cleaned,
            // then formatted into one line.
            if(noteTag.getName().equals("References")) {
                List<Element> referenceElements = noteTag.getChildren("Reference");
                for (Element reference : referenceElements) {
                    references.add(formatReference(cleanCitationText(reference.getAttributeValue("title")),
                            cleanCitationText(reference.getAttributeValue("journal")),
                            cleanCitationText(reference.getAttributeValue("authors")),
                            cleanCitationText(reference.getAttributeValue("pmid"))));
                }
            } else if(noteTagValue != null && !noteTagValue.isEmpty()) {
                // Tags with empty text are skipped entirely, including tags that only hold child
                // elements.
                DocumentField documentField = FIELD_BY_NOTE_NAME.get(noteTag.getName());
                if(documentField != null) {
                    // Dates are parsed into Date values; an unparseable date is reported, and the
                    // field is left unset.
                    if(documentField.equals(DocumentField.CREATED_FIELD) || documentField.equals(DocumentField.MODIFIED_DATE_FIELD)) {
                        try {
                            documentFields.put(documentField, DATE_FORMAT.parse(noteTagValue));
                        } catch (ParseException e) {
                            assert false : "Unable to parse date: " + noteTagValue;
                            Diagnostics.reportError("Unable to parse date: " + noteTagValue);
                        }
                    } else {
                        documentFields.put(documentField, noteTagValue);
                    }
                } else {
                    otherNotes.put(noteTag.getName(), noteTagValue);
                }
            }
        }
        // All references are combined into one HTML value, joined by line breaks.
        if(!references.isEmpty()) {
            documentFields.put(PUBMED_REFERENCE_FIELD, "<html>" + String.join("<br>", references) + "</html>");
        }
    }

    /**
     * SnapGene HTML encodes their citation references in the {@code .dna} notes chunk. This method strips the results of the HTML encoding and any other "excess" characters in the references.
     *
     * @param citationText HTML encoded citation text.
     * @return The citation text with extraneous characters removed and HTML decoded.
     */
    private String cleanCitationText(String citationText) {
        if(citationText == null) {
            return "";
        }
        // Only one trailing full stop is removed, and only "&lt;" is decoded before the tags are
        // stripped. For example, " Nature. " becomes "Nature".
        citationText = citationText.trim();
        if(citationText.endsWith(".")) {
            // Formatting the citation references will cause a full stop after every citation piece
            citationText = citationText.substring(0, citationText.length() - 1);
        }
        citationText = citationText.replace("&lt;", "<");
        return StringUtilities.stripHtmlTags(citationText, false);
    }

    /**
     * For example, authors "A", title "T", no journal and pmid "123" give "<b>A</b>. T. PMID
     * 123.". When authors is empty, the result starts with a space.
     */
    private String formatReference(String title, String journal, String authors, String pmid) {
        String formattedReference = authors.isEmpty() ? "" : ("<b>" + authors + "</b>.");
        formattedReference += title.isEmpty() ? "" : (" " + title + ".");
        formattedReference += journal.isEmpty() ? "" : (" " + journal + ".");
        formattedReference += pmid.isEmpty() ? "" : (" PMID "+ pmid + ".");

        return formattedReference;
    }

    private static final char NEWLINE_CHAR = '\n';
    /**
     * Holds the combined reference HTML built in parseNotes.
     */
    private static final DocumentField PUBMED_REFERENCE_FIELD = DocumentField.createStringField("Reference", "Pubmed reference", "pubmedReference");
    /**
     * Each field's code is a note tag name from the file; createNote uses these codes to decide
     * which tags get their own field. "Other" collects the rest.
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
     * Combines the notes read from the {@code .dna} file, that are not document fields such as name, description, accession etc. into one note to be returned to the document.
     *
     * @param notesByTagName A map of tag name to tag value for a note read from the {@code .dna} file.
     * @return A {@link DocumentNote} that wraps the tag names and values read from the {@code .dna} file.
     */
    private DocumentNote createNote(Map<String, String> notesByTagName) {
        // The note type is registered on first use and reused on later imports.
        String noteTypeCode = "snapGeneNotes";
        DocumentNoteType noteType = DocumentNoteUtilities.getNoteType(noteTypeCode);
        if(noteType == null) {
            noteType = DocumentNoteUtilities.createNewNoteType("SnapGene Notes", noteTypeCode, "SnapGene Notes", NOTE_FIELDS, true);
            DocumentNoteUtilities.setNoteType(noteType);
        }

        noteType.setDefaultVisibleInTable(false); // Hidden in the document table by default
        DocumentNote note = noteType.createDocumentNote();
        // Tags whose name equals a field code are stored as-is; the others are summarised in the
        // "Other" field.
        Set<String> recognizedTags = NOTE_FIELDS.stream().map(DocumentNoteField::getCode).collect(Collectors.toSet());
        List<String> otherNotes = new LinkedList<String>();
        for(String key : notesByTagName.keySet()) {
            if(recognizedTags.contains(key)) {
                note.setFieldValue(key, notesByTagName.get(key));
            } else {
                // For example, tag "Foo" with text "<b>bar</b>" becomes "Foo: bar".
                otherNotes.add(String.format("%s: %s", key, StringUtilities.stripHtmlTags(notesByTagName.get(key), true)));
            }
        }
        if(!otherNotes.isEmpty()) {
            note.setFieldValue("Other", String.join(String.valueOf(NEWLINE_CHAR), otherNotes));
        }
        return note;
    }

    /**
     * Parsed from exactly 5 bytes; any other size is a programming error rather than bad file
     * data.
     */
    static class ChunkHeader {
        private final byte typeCode;
        private final int length;

        ChunkHeader(byte[] chunkData) {
            if(chunkData.length != CHUNK_HEADER_LENGTH) {
                throw new IllegalArgumentException("Expected " + CHUNK_HEADER_LENGTH + " bytes, but got " + chunkData.length);
            }
            this.typeCode = chunkData[0];
            // Read as a signed big-endian int, so a set high bit gives a negative length. For
            // example, {9, 0, 0, 0, 14} is a Header chunk of length 14.
            length = ByteBuffer.wrap(chunkData, 1, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        }

        int getLength() {
            return length;
        }

        byte getTypeCode() {
            return typeCode;
        }

        ChunkType getChunkType() {
            return ChunkType.forByteCode(typeCode);
        }
    }

    /**
     * Chunk kinds by their type byte. Only Header, Sequence, RestrictionInfo, Features, Primers
     * and Notes are parsed; the others are skipped.
     */
    enum ChunkType {
        Header,
        Sequence,
        Repeats,
        RestrictionInfo,
        RecognitionSequences,
        AdditionalSequenceProperties,
        Features,
        Primers,
        Notes,
        Unknown;

        /**
         * Any type byte not listed maps to Unknown, so unrecognised chunks are skipped instead of
         * failing the import.
         */
        public static ChunkType forByteCode(byte typeCode) {
            switch (typeCode) {
                case 0x09:
                    return Header;
                case 0x00:
                    return Sequence;
                case 0x02:
                    return Repeats;
                case 0x03:
                    return RestrictionInfo;
                case 0x01:
                    return RecognitionSequences;
                case 0x08:
                    return AdditionalSequenceProperties;
                case 0x0A:
                    return Features;
                case 0x05:
                    return Primers;
                case 0x06:
                    return Notes;
                default:
                    return Unknown;
            }
        }
    }

    /**
     * Result of one restriction chunk: the site annotations, plus an enzyme set that is null
     * unless one was requested.
     */
    private static class ParsedRestrictionData {
        private final List<SequenceAnnotation> annotations;
        private final EnzymeSet enzymeSet;

        ParsedRestrictionData(List<SequenceAnnotation> annotations, EnzymeSet enzymeSet) {
            this.annotations = annotations;
            this.enzymeSet = enzymeSet;
        }
    }
}

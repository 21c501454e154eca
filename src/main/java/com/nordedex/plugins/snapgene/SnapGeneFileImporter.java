/*
 * Reads a SnapGene binary file as a series of chunks and turns it into one sequence document plus
 * optional enzyme set documents. Each chunk is a one-byte type code, a four-byte big-endian
 * length, and that many bytes of payload. The first chunk must be the header, which fixes the
 * alphabet; later chunks are dispatched by type, and the sequence chunk must come before features,
 * primers or restriction-site annotation because those need the sequence. Features, primers,
 * enzyme sets and notes are XML payloads parsed through SnapGeneUtils, gathered in local
 * collections during the chunk loop, and applied only after it ends. Each chunk header read is
 * recorded in processedChunks, which is cleared at the start of every import.
 */
package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentNoteField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteType;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteFinder;
import com.nordedex.utilities.NoteUtilities;
import com.nordedex.utilities.parsing.BytePatterns;
import com.google.common.io.CharStreams;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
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

public class SnapGeneFileImporter extends DocumentFileImporter {
    /**
     * Autodetection signature: read as a chunk header, these five bytes give type 0x09, which
     * forByteCode maps to Header, and big-endian length 0x0000000e = 14, the only header length
     * readAlphabet accepts.
     */
    private static final byte[] headerPrefix = new byte[] { 0x09, 0x00, 0x00, 0x00, 0x0e, };
    /**
     * Expected right after headerPrefix in the file, which is offset 0 of the header payload as
     * checked in readAlphabet.
     */
    private static final byte[] snapGeneTag = new byte[] { 'S', 'n', 'a', 'p', 'G', 'e', 'n', 'e' };
    /**
     * One type byte plus four length bytes; ChunkHeader rejects an array of any other length.
     */
    private static final int chunkHeaderLength = 5;

    /**
     * Data-type bytes at offsets 8 and 9 of the header payload. Only proteinTypeBytes changes the
     * result; nucleotideTypeBytes is checked only by an assertion.
     */
    private static final byte[] nucleotideTypeBytes = new byte[] { 0x00, 0x01 };
    private static final byte[] proteinTypeBytes = new byte[] { 0x00, 0x02 };

    /**
     * Headers of every chunk read by the last call to the options-taking importDocuments, in file
     * order. It is instance state, cleared at the start of each such call and exposed read-only
     * through getProcessedChunks.
     */
    private final Set<ChunkHeader> processedChunks = new LinkedHashSet<>();

    //field IDs
    private static final DocumentField referenceField = DocumentField.createStringField("Reference", "Pubmed reference", "pubmedReference");

    /**
     * Separator used by readNotes to split the notes text before rejoining it.
     */
    private static final char newlineChar = '\n';
    /**
     * Maps XML element names found in the Notes chunk to document fields. Elements not listed
     * here, other than References, become entries in the SnapGene note instead. Created and
     * LastModified values are parsed as dates before being stored.
     */
    private static final Map<String, DocumentField> xmlFieldMap = Stream.of(
            new AbstractMap.SimpleEntry<>("Created", DocumentField.CREATED_FIELD),
            new AbstractMap.SimpleEntry<>("LastModified", DocumentField.MODIFIED_DATE_FIELD),
            new AbstractMap.SimpleEntry<>("CustomMapLabel", DocumentField.NAME_FIELD),
            new AbstractMap.SimpleEntry<>("Description", DocumentField.DESCRIPTION_FIELD),
            new AbstractMap.SimpleEntry<>("AccessionNumber", DocumentField.ACCESSION_FIELD),
            new AbstractMap.SimpleEntry<>("Organism", DocumentField.ORGANISM_FIELD)
    ).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

    public String[] getPermissibleExtensions() {
        return new String[] { ".dna", ".prot" };
    }

    @Override
    public String getFileTypeDescription() {
        return "SnapGene Sequence File";
    }

    /**
     * Accepts only when the start of the file, taken as bytes, begins with headerPrefix followed
     * by the SnapGene tag. Null input, or input shorter than those 13 characters, is rejected
     * before any matching.
     */
    public AutoDetectStatus tentativeAutoDetect(File importFile, String firstFewCharacters) {
        if (firstFewCharacters == null || firstFewCharacters.length() < headerPrefix.length + snapGeneTag.length) {
            return AutoDetectStatus.REJECT_FILE;
        }
        byte[] buffer = firstFewCharacters.getBytes();

        if (BytePatterns.matchesAt(buffer, headerPrefix, 0) &&
                BytePatterns.matchesAt(buffer, snapGeneTag, headerPrefix.length) ) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public String getUniqueId() {
        return "com.nordedex.plugins.snapgene.DnaFileImporter";
    }

    @Override
    public Options getOptions(List<File> filesToImport, ProgressListener progressListener) throws DocumentImportException {
        // Returns options as soon as one nucleotide file is found. If no file is nucleotide, null
        // is returned and the import runs with no options. A read failure is wrapped as an import
        // exception, while a truncated or malformed header propagates from isNucleotideFile
        // unchanged.
        for (File file : filesToImport) {
            try {
                if (!isNucleotideFile(file)) continue;
            } catch (IOException e) {
                throw new DocumentImportException("Couldn't read file " + file.getName(), e);
            }
            return new DnaFileOptions(filesToImport);
        }
        return null;
    }

    /**
     * Opens its own stream and reads only the header chunk, so it can be called independently of a
     * full import; try-with-resources closes the stream.
     */
    private static boolean isNucleotideFile(File file) throws IOException, DocumentImportException {
        try(BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
            ChunkHeader firstChunk = readChunkHeader(inputStream);
            if (firstChunk == null) {
                throw new DocumentImportException("File appears truncated");
            }
            SequenceDocument.Alphabet alphabet = readAlphabet(inputStream, firstChunk);
            return alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE);
        }
    }

    @Override
    public void importDocuments(File fileToImport, ImportCallback documentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // A file that the importer registered as gbFlat accepts is handed to it entirely; only
        // files it rejects are parsed here as SnapGene binary.
        DocumentFileImporter dnaImporter = PluginUtilities.getDocumentFileImporter("gbFlat");

        if (dnaImporter.tentativeAutoDetect(fileToImport, readFirstCharacters(fileToImport)).equals(AutoDetectStatus.ACCEPT_FILE)) {
            dnaImporter.importDocuments(fileToImport, documentCallback, progressListener);
        } else {
            // Options are built here only for nucleotide files, mirroring getOptions. Protein
            // files are imported with null options, which disables enzyme set import and
            // restriction-site annotation.
            importDocuments(isNucleotideFile(fileToImport) ? new DnaFileOptions(Collections.singletonList(fileToImport)) : null,
                    fileToImport, documentCallback, progressListener);
        }
    }

    /**
     * Gets up to 512 leading characters for the gbFlat autodetection, reading through
     * decompression when CompressionUtilities recognises the file as compressed.
     */
    private String readFirstCharacters(File file) throws IOException {
        String firstFewCharacters;
        int numberOfCharactersToRead = 512;
        CompressionUtilities.CompressedFileWrapper compressedFile = CompressionUtilities.getCompressedFile(file);
        if(compressedFile != null) {
            firstFewCharacters = compressedFile.getFirstUncompressedCharacters(numberOfCharactersToRead);
        } else {
            firstFewCharacters = FileUtilities.getTextFromFile(file, numberOfCharactersToRead);
        }
        return firstFewCharacters;
    }

    @Override
    public void importDocuments(Options options, File fileToImport, ImportCallback documentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {

        // Cast without a type check: options may be null for protein files or when getOptions
        // found no nucleotide file, and every use below tests for null first.
        DnaFileOptions dnaFileOptions = (DnaFileOptions) options;

        //there is no estimate for "processing..." so we just guess
        CompositeProgressListener progress = new CompositeProgressListener(progressListener,
                0.7, /*reading*/ 0.1, /*annotations*/ 0.1, /*notes*/ 0.1 /*database*/);

        // Reset so getProcessedChunks reflects only this file, including the header chunk added
        // just below.
        processedChunks.clear();

        try(BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fileToImport))) {
            ChunkHeader firstChunk = readChunkHeader(inputStream);
            if (firstChunk == null) {
                throw new DocumentImportException("File appears truncated");
            }
            processedChunks.add(firstChunk);
            // Consumes the 14-byte header payload, which leaves the stream at the next chunk
            // header for the loop below.
            SequenceDocument.Alphabet alphabet = readAlphabet(inputStream, firstChunk);
            DefaultSequenceDocument importedSequence = null;
            String documentName = stripAlphabetExtension(fileToImport, alphabet);
            // Results gathered during the chunk loop and applied after it. metaData becomes
            // document field values, notes becomes one SnapGene note, and annotations are added to
            // the sequence. enzymeSets stays null unless an EnzymeSet chunk appears.
            Map<DocumentField, Object> metaData = new LinkedHashMap<>();
            Map<String, String> notes = new LinkedHashMap<>();
            List<SequenceAnnotation> annotations = new LinkedList<>();
            List<EnzymeSetDocument> enzymeSets = null;
            // The weights give the chunk loop 70% and each of the three later stages 10%. Each
            // beginNextSubtask below moves to the next share, even when its stage has nothing to
            // do.
            progress.beginSubtask("Reading file...");

            // Starts from the user's option; the restriction-site failure dialog can switch it on
            // later.
            boolean importEnzymeSets = dnaFileOptions != null && dnaFileOptions.getImportEnzymeSets();

            ChunkHeader chunkHeader;
            // Reads chunks until readBytes reports end of stream exactly at a chunk boundary; end
            // of stream partway through a header or payload throws instead. Every case must
            // consume exactly getLength bytes so the next header is read at the right position.
            while ((chunkHeader = readChunkHeader(inputStream)) != null) {
                processedChunks.add(chunkHeader);
                switch (chunkHeader.getChunkType()) {
                    case NucleotideSequence:
                    case ProteinSequence:
                        // A second sequence chunk replaces the earlier sequence, but annotations
                        // already read for the earlier one stay in the list.
                        importedSequence = readSequence(documentName, inputStream, chunkHeader, alphabet);
                        break;
                    case Features:
                        // Features are converted using the sequence length, so a Features chunk
                        // that comes before the sequence chunk aborts the import.
                        if (importedSequence == null) {
                            throw new DocumentImportException("Unable to parse annotations, sequence must come first.");
                        }
                        List<SequenceAnnotation> importedFeatures = readFeatures(importedSequence, inputStream, chunkHeader);
                        annotations.addAll(importedFeatures);
                        break;
                    case Primers:
                        if (importedSequence == null) {
                            throw new DocumentImportException("Unable to parse primers, sequence must come first.");
                        }
                        // PrimerBinding may yield null for a primer, and readPrimers leaves those
                        // out.
                        annotations.addAll(readPrimers(importedSequence, inputStream, chunkHeader));
                        break;
                    case Notes:
                        readNotes(inputStream, chunkHeader, metaData, notes);
                        break;
                    case EnzymeSet:
                        // Only sets with at least one recognised enzyme are returned, and a later
                        // EnzymeSet chunk replaces the earlier list.
                        enzymeSets = readEnzymeSets(inputStream, chunkHeader);
                        if(alphabet.equals(SequenceDocument.Alphabet.PROTEIN)){
                            // Assertions run only when enabled. Otherwise the list is kept and may
                            // still be added as documents at the end.
                            assert enzymeSets.isEmpty() : "Enzyme sets should be empty for protein sequences, no enzyme set will be saved.";
                        } else {
                            // Sites are annotated only for nucleotide files that have the annotate
                            // option on and at least one usable set.
                            if(enzymeSets.size() >= 1 && dnaFileOptions != null && dnaFileOptions.getAnnotateEnzymes()) {
                                if (importedSequence == null) {
                                    throw new DocumentImportException("Unable to annotate restriction sites, sequence must come first.");
                                }
                                try {
                                    // All sets are merged into one enzyme set so each site is
                                    // found once, and sites with no intervals are then dropped.
                                    // The cast holds because readSequence builds a nucleotide
                                    // sequence whenever the alphabet is not protein.
                                    EnzymeSet usedEnzymes = EnzymeSet.union(
                                            enzymeSets.stream().map(EnzymeSetDocument::enzymes).collect(Collectors.toList())
                                    );

                                    annotations.addAll(RestrictionSiteFinder.findSites(
                                            (DefaultNucleotideSequence) importedSequence, usedEnzymes
                                    ).stream().filter(annotation -> annotation.getNumberOfIntervals() > 0).collect(Collectors.toList()));
                                } catch (DocumentOperationException e) {
                                    // The dialog's first button is labelled with the title, so
                                    // choosing it matches title below and turns on enzyme set
                                    // import. Continue leaves that setting unchanged.
                                    String title = "Import Enzyme Set";
                                    String[] optionse = {title, Dialogs.CONTINUE.getName(), Dialogs.CANCEL.getName()};
                                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(optionse,
                                            "Couldn't Add Restriction Sites",
                                            null, Dialogs.DialogIcon.INFORMATION);
                                    String dialogMessage = "<html><b>Geneious can't import restriction sites from file '" +
                                            importedSequence.getName() + ".dna'.</b><br><br>" +
                                            "The restriction sites annotated in this file couldn't be read by Geneious. " +
                                            "You should be able to continue to import this file, but the result will not " +
                                            "include any restriction sites.<br><br>If you choose to continue, you " +
                                            "may wish to import an enzyme set from your file so that you can use " +
                                            "Geneious to interactively add restriction sites later.</html>";
                                    String preferenceKey = "SnapGeneImport.importRestrictionSitesAsSetUponFailure";
                                    String remember = "Remember my preference";
                                    // The returned choice is compared against the button names, so
                                    // any change to optionse must keep those comparisons in step.
                                    Object choice = Dialogs.showDialogWithRememberMyPreference(dialogOptions,
                                            dialogMessage, preferenceKey, remember);
                                    // Cancel aborts the whole file, so neither the sequence nor
                                    // any enzyme set is added.
                                    if (choice.equals(Dialogs.CANCEL.getName())) {
                                        throw new DocumentImportException.Canceled();
                                    }
                                    importEnzymeSets |= choice.equals(title);
                                }
                            }
                        }
                        break;
                    // Skipped types include Repeats, RestrictionInfo, RecognitionSequences,
                    // AdditionalSequenceProperties, any byte code that forByteCode maps to
                    // Unknown, and a second Header chunk.
                    default:
                        // skip chunks that are not imported
                        readBytes(inputStream, chunkHeader.getLength());
                }
            }
            // A file with only a header, or only skipped chunks, reaches this point without a
            // sequence.
            if (importedSequence == null) {
                throw new DocumentImportException("No sequence data found");
            }
            progress.beginNextSubtask("Adding annotations...");
            // Annotations go onto the sequence before it is wrapped, whereas field values are set
            // on the wrapper.
            addAnnotations(importedSequence, annotations);
            AnnotatedPluginDocument annotatedPluginDocument = DocumentUtilities.createAnnotatedPluginDocument(importedSequence);
            // Field values are applied in the order readNotes stored them, including the reference
            // field if any references were found.
            for (DocumentField documentField : metaData.keySet()) {
                annotatedPluginDocument.setFieldValue(documentField, metaData.get(documentField));
            }
            // No message is given for this step because notes may be empty.
            progress.beginNextSubtask();
            if(!notes.isEmpty()) {
                progress.setMessage("Adding notes...");
                NoteUtilities.addNotesToDocument(annotatedPluginDocument, Collections.singletonList(buildNote(notes)));
            }
            progress.beginNextSubtask("Adding document to database...");
            // The sequence document is added before any enzyme set documents.
            documentCallback.addDocument(annotatedPluginDocument);
            // Enzyme set documents are added only if an EnzymeSet chunk was seen and import was
            // requested, by the option or by the failure dialog. Each one gets a description
            // naming the source file.
            if(enzymeSets != null && importEnzymeSets) {
                for (EnzymeSetDocument setDocument : enzymeSets) {
                    AnnotatedPluginDocument enzymeDoc = DocumentUtilities.createAnnotatedPluginDocument(setDocument);
                    enzymeDoc.setFieldValue(DocumentField.DESCRIPTION_FIELD, "Enzymes imported from " + fileToImport.getName());
                    documentCallback.addDocument(enzymeDoc);
                }
            }
        }
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }

    /**
     * Validates the header chunk and consumes its payload. The type must be Header and the length
     * 14; bytes 0 to 7 must be the SnapGene tag, and bytes 8 and 9 choose the alphabet. Any pair
     * other than proteinTypeBytes yields nucleotide, so an unknown type is imported as DNA unless
     * assertions are enabled.
     */
    private static SequenceDocument.Alphabet readAlphabet(BufferedInputStream fileInputStream, ChunkHeader headerChunk) throws DocumentImportException, IOException {
        if (!headerChunk.getChunkType().equals(ChunkType.Header)) {
            throw new DocumentImportException("File doesn't begin with the expected header data, is this a SnapGene file?");
        }
        final int expectedHeaderLength = 14;
        if (headerChunk.getLength() != expectedHeaderLength) {
            throw new DocumentImportException("File header is the wrong length: expected "+expectedHeaderLength + " bytes, got "+headerChunk.getLength());
        }
        byte[] headerData = readBytes(fileInputStream, headerChunk.getLength());
        if (!BytePatterns.matchesAt(headerData, snapGeneTag, 0)) {
            throw new DocumentImportException("File header does not begin with \"SnapGene\"");
        }
        SequenceDocument.Alphabet alphabet =
                BytePatterns.matchesAt(headerData, proteinTypeBytes, 8) ? SequenceDocument.Alphabet.PROTEIN :
                        SequenceDocument.Alphabet.NUCLEOTIDE;
        if (alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE)) {
            assert BytePatterns.matchesAt(headerData, nucleotideTypeBytes, 8): String.format("Unknown SnapGene data type: 0x%2x 0x%2x", headerData[8], headerData[9]);
        }
        return alphabet;
    }

    /**
     * Removes the suffix that matches the file's alphabet, ignoring case. Vector.DNA gives Vector,
     * while a protein file named x.dna keeps its full name because only .prot is stripped for
     * proteins.
     */
    private String stripAlphabetExtension(File input, SequenceDocument.Alphabet alphabet) {
        String possibleSuffix = alphabet.equals(SequenceDocument.Alphabet.PROTEIN) ? ".prot" : ".dna";
        return input.getName().toLowerCase().endsWith(possibleSuffix) ?
                input.getName().substring(0, input.getName().length() - possibleSuffix.length()) :
                input.getName();
    }

    private void addAnnotations(DefaultSequenceDocument sequence, Collection<SequenceAnnotation> annotations) {
        annotations.forEach(sequence::addSequenceAnnotation);
    }

    /**
     * Read-only view for callers in this package. It reflects the most recent import and changes
     * if another import runs.
     */
    Set<ChunkHeader> getProcessedChunks() {
        return Collections.unmodifiableSet(processedChunks);
    }

    /**
     * Returns null only when the stream ends before the first header byte, which marks the normal
     * end of the file; a partial header throws from readBytes.
     */
    private static ChunkHeader  readChunkHeader(InputStream inputStream) throws IOException, DocumentImportException {
        byte[] headerData = readBytes(inputStream, chunkHeaderLength);
        if (headerData == null) return null;
        return new ChunkHeader(headerData);
    }

    /**
     * Reads exactly length bytes, looping because a single read may return fewer. Returns an empty
     * array for zero and null if the stream is already at its end. Throws for a negative length,
     * or if the stream ends after some bytes were read.
     */
    private static byte[] readBytes(InputStream inputStream, int length) throws IOException, DocumentImportException {
        if (length < 0) throw new DocumentImportException("File appears corrupt: invalid chunk length " + length);
        if (length == 0) return new byte[0];
        // grow the buffer as data arrives so the declared length is only honoured if the data is really there
        byte[] bytes = new byte[Math.min(length, 8192)];
        int totalRead = 0;
        while (totalRead < length) {
            // The buffer doubles up to the declared length, so a huge corrupt length fails on
            // truncation instead of being allocated at once. For length 20000 the sizes are 8192,
            // then 16384, then 20000.
            if (totalRead == bytes.length) {
                bytes = Arrays.copyOf(bytes, (int) Math.min((long) length, (long) bytes.length * 2));
            }
            int bytesRead = inputStream.read(bytes, totalRead, bytes.length - totalRead);
            if (bytesRead == -1) {
                if (totalRead == 0) return null;
                throw new DocumentImportException("File appears truncated");
            }
            totalRead += bytesRead;
        }
        return bytes;
    }

    /**
     * The first payload byte holds flags and the rest is the residue text decoded as UTF-8. A
     * payload holding only the flag byte gives an empty sequence.
     */
    private DefaultSequenceDocument readSequence(String sequenceName, InputStream inputStream, ChunkHeader chunkHeader, SequenceDocument.Alphabet alphabet)
            throws  IOException, DocumentImportException {
        byte[] sequenceData = readBytes(inputStream, chunkHeader.getLength());
        if (sequenceData == null || sequenceData.length == 0) {
            throw new DocumentImportException("No sequence data read");
        }

        String sequenceText = decodeUtf8(sequenceData, 1 /*the first byte contains other information*/, sequenceData.length - 1);
        DefaultSequenceDocument importSequence;
        if (alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE)) {
            DefaultNucleotideSequence nucleotideSequence = new DefaultNucleotideSequence(sequenceName, sequenceText);

            // Bit 0 of the flag byte sets the topology: a first byte of 0x01 or 0x03 gives a
            // circular sequence, and 0x00 or 0x02 a linear one. Protein sequences ignore the
            // flags.
            boolean isCircular = (sequenceData[0] & 0x01) != 0;
            nucleotideSequence.setCircular(isCircular);

            importSequence = nucleotideSequence;
        } else {
            DefaultAminoAcidSequence aminoAcidSequence = new DefaultAminoAcidSequence(sequenceName, sequenceText);
            importSequence = aminoAcidSequence;
        }
        return importSequence;
    }

    /**
     * A fresh decoder from newDecoder reports malformed input as an exception rather than
     * substituting replacement characters, so bad bytes abort the import.
     */
    private String decodeUtf8(byte[] bytes, int offset, int length) throws DocumentImportException {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length);
        try {
            return decoder.decode(buffer).toString();
        } catch (CharacterCodingException e) {
            throw new DocumentImportException("Couldn't decode character data");
        }
    }

    /**
     * Parses CustomEnzymeSet elements. enzymeNames is split on single spaces, and each trimmed
     * name is looked up with EnzymeSet.getEnzymeByName, dropping unknown names. For enzymeNames "X
     * Y" where only X is known, the set holds X alone; a set left empty is not returned.
     */
    private List<EnzymeSetDocument> readEnzymeSets(InputStream inputStream,
                                                   ChunkHeader header) throws IOException, DocumentImportException {
        byte[] enzymeSetData = readBytes(inputStream, header.getLength());
        if(enzymeSetData == null) throw new DocumentImportException("File may be truncated");

        Element xml = SnapGeneUtils.parseXml(new ByteArrayInputStream(enzymeSetData));
        List<EnzymeSetDocument> result = new ArrayList<>();
        for(Element child : (List<Element>) xml.getChildren("CustomEnzymeSet")){
            final Set<RestrictionEnzyme> set = new LinkedHashSet<>();
            String name = child.getAttributeValue("name");
            // Sets without a name attribute all share this default name.
            if(name == null) {
                name = "SnapGene enzymes";
            }
            String enzymeCsv = child.getAttributeValue("enzymeNames");

            if(enzymeCsv != null && !enzymeCsv.isEmpty()) {
                for (String enzymeName : enzymeCsv.split(" ")) {

                    RestrictionEnzyme enzyme = EnzymeSet.getEnzymeByName(enzymeName.trim());
                    if(enzyme != null){
                        set.add(enzyme);
                    }
                }
            }
            if(!set.isEmpty()) {
                result.add(new EnzymeSetDocument(set, name));
            }
        }
        return result;
    }

    /**
     * Each top-level Feature element is converted with the sequence length available, which is why
     * importDocuments requires the sequence chunk first. Other top-level elements are ignored.
     */
    private List<SequenceAnnotation> readFeatures(SequenceDocument sequence, InputStream inputStream, ChunkHeader chunkHeader) throws IOException, DocumentImportException {
        byte[] featureData = readBytes(inputStream, chunkHeader.getLength());
        if (featureData == null) throw new DocumentImportException("File may be truncated");

        Element xml = SnapGeneUtils.parseXml(new ByteArrayInputStream(featureData));
        List<SequenceAnnotation> result = new LinkedList<>();
        for(Element featureElement : (List<Element>) xml.getChildren("Feature")) {
            result.add(new SnapGeneFeature(
                    featureElement, sequence.getSequenceLength()).toAnnotation());
        }
        return result;
    }

    /**
     * Null means the stream ended before any byte; decoding is strict UTF-8, as in decodeUtf8.
     */
    private String readString(InputStream inputStream, int length) throws IOException, DocumentImportException {
        byte[] bytes = readBytes(inputStream, length);
        if (bytes == null) return null;
        return decodeUtf8(bytes, 0, bytes.length);
    }

    /**
     * Primer elements are converted against the sequence itself, and null annotations from
     * PrimerBinding are left out.
     */
    private List<SequenceAnnotation> readPrimers(SequenceDocument sequence, InputStream inputStream, ChunkHeader chunkHeader)
            throws IOException, DocumentImportException {
        byte[] primerData = readBytes(inputStream, chunkHeader.getLength());
        if (primerData == null) throw new DocumentImportException("File may be truncated");

        Element xml = SnapGeneUtils.parseXml(new ByteArrayInputStream(primerData));
        List<SequenceAnnotation> result = new LinkedList<>();
        for(Element featureElement : (List<Element>) xml.getChildren("Primer")) {
            SequenceAnnotation annotation = new PrimerBinding(featureElement, sequence).toSequenceAnnotation();
            if(annotation != null) result.add(annotation);
        }
        return result;
    }

    /**
     * Splits the Notes XML into three outputs. References become one HTML field value, elements
     * named in xmlFieldMap become document field values, and all other non-empty elements become
     * notes keyed by element name. Elements with empty text are ignored, and a repeated element
     * name keeps its last value.
     */
    private void readNotes(InputStream inputStream, ChunkHeader chunkHeader, Map<DocumentField, Object> metaData, Map<String, String> notes) throws IOException, DocumentImportException {
        String xmlString = readString(inputStream, chunkHeader.getLength());
        if(xmlString == null) throw new DocumentImportException("Notes data not read, file may be truncated");
        // StringUtils.split drops empty tokens, so rejoining removes blank lines and leading or
        // trailing newlines: a, two newlines, b becomes a, one newline, b.
        xmlString = String.join("\n", StringUtils.split(xmlString, newlineChar));
        // The cleaned text is encoded back to UTF-8 bytes for the parser; the StringReader round
        // trip returns the same string.
        Element xml = SnapGeneUtils.parseXml(new ByteArrayInputStream(CharStreams.toString(new StringReader(xmlString)).getBytes(StandardCharsets.UTF_8)));
        List<String> extractedReferences = new LinkedList<>();

        for (Object childObject : xml.getChildren()) {
            Element child = (Element) childObject;
            String textContent = child.getText();
            if(child.getName().equals("References")) {
                // The title, journal, authors and pmid attributes of each Reference are cleaned
                // and formatted into one line. Missing attributes become empty and are left out.
                for (Element referenceElement : (List<Element>) child.getChildren("Reference")) {
                    extractedReferences.add(formatReference(
                            cleanReferenceText(referenceElement.getAttributeValue("title")),
                            cleanReferenceText(referenceElement.getAttributeValue("journal")),
                            cleanReferenceText(referenceElement.getAttributeValue("authors")),
                            cleanReferenceText(referenceElement.getAttributeValue("pmid"))));
                }
            } else if (textContent != null && !textContent.isEmpty()) {
                DocumentField metaDataField = xmlFieldMap.get(child.getName());
                if (metaDataField != null) {
                    // Dates are parsed with dateFormat as year.month.day. A value that does not
                    // parse fails an assertion when assertions are enabled; otherwise it is logged
                    // and omitted.
                    if (metaDataField.equals(DocumentField.CREATED_FIELD) || metaDataField.equals(DocumentField.MODIFIED_DATE_FIELD)) {
                        try {
                            metaData.put(metaDataField, dateFormat.parse(textContent));
                        } catch (ParseException e) {
                            assert false : "Unable to parse date: " + textContent;
                            Logs.info("Unable to parse date: " + textContent);
                        }
                    } else {
                        metaData.put(metaDataField, textContent);
                    }
                } else {
                    notes.put(child.getName(), textContent);
                }
            }
        }

        if(!extractedReferences.isEmpty()) {
            // References are joined with line breaks into one HTML value for referenceField.
            metaData.put(referenceField, "<html>" + String.join("<br>", extractedReferences) + "</html>");
        }
    }

    /**
     * Trims the text, drops one trailing period, turns the &lt; entity into < and then strips HTML
     * tags. For " Some title. " the result is "Some title". Null becomes an empty string so
     * formatReference can test isEmpty.
     */
    private String cleanReferenceText(String text) {
        if(text == null) return "";
        text = text.trim();
        if(text.endsWith(".")) {
            text = text.substring(0, text.length() - 1);
        }
        text = text.replace("&lt;", "<");
        text = StringUtilities.stripHtmlTags(text, /* ensureNewlineBetweenTags */ false);

        return text;
    }

    /**
     * Builds "<b>authors</b>. title. journal. PMID id." and leaves out each empty part. For
     * authors A, title T, an empty journal and pmid 7 the result is "<b>A</b>. T. PMID 7."; with
     * no authors the text starts with a space.
     */
    private String formatReference(String title, String journal, String authors, String pubmedId){
        String authorsAndTitle = (authors.isEmpty() ? "" : ("<b>" + authors + "</b>.")) + (title.isEmpty() ? "" : (" " + title + "."));
        String journalAndPubmed = authorsAndTitle + (journal.isEmpty() ? "" : (" " + journal + ".")) + (pubmedId.isEmpty() ? "" : " PMID " + pubmedId + ".");
        return journalAndPubmed;
    }

    /**
     * FastDateFormat is immutable and can be shared across imports. The pattern has dot-separated
     * fields, with month and day unpadded.
     */
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy.M.d");
    /**
     * Fields of the SnapGene note type. The third argument is the code that buildNote matches
     * against note element names, so a notes element gets its own field only if its name equals
     * one of these codes.
     */
    private static final List<DocumentNoteField> noteFields = Arrays.asList(
            DocumentNoteField.createTextNoteField("Confirmed Experimentally",   "Confirmed experimentally",             "ConfirmedExperimentally", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Transformed Into",           "Transformed into",                     "TransformedInto",         Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Sequence Class",             "Sequence class",                       "SequenceClass",           Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("SnapGene UUID",              "SnapGene identifier",                  "UUID",                    Collections.emptyList(), false),
            DocumentNoteField.createTextNoteField("Use Custom Sequence Name",   "Use user-specified name for sequence. If present, this name will always be used in Geneious",
                    "UseCustomMapLabel", Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Sequence Type",              "Sequence type",                        "Type",                    Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Sequence Document Type",      "SnapGene sequence class",             "SequenceClass",           Collections.emptyList(), true),
            DocumentNoteField.createTextNoteField("Other Notes",                "Other notes",                          "Other",                   Collections.emptyList(), true)
    );

    /**
     * Looks up the snapGeneNotes type and registers it from noteFields on first use, so later
     * imports reuse the registered type. Known names set their field directly. Every other entry
     * is written as "name: text" with HTML stripped, and these are joined by newlines into the
     * Other field.
     */
    private DocumentNote buildNote(Map<String, String> notes) {
        DocumentNoteType type = DocumentNoteUtilities.getNoteType("snapGeneNotes");
        if(type == null){
            type = DocumentNoteUtilities.createNewNoteType(
                    "SnapGene Notes",
                    "snapGeneNotes",
                    "SnapGene Notes",
                    noteFields,
                    true
            );
            DocumentNoteUtilities.setNoteType(type);
        }
        // Applied on every call, including when the type was already registered.
        type.setDefaultVisibleInTable(false);

        DocumentNote note = type.createDocumentNote();

        Set<String> presetNoteFields = noteFields.stream().map(DocumentNoteField::getCode).collect(Collectors.toSet());

        List<String> unknownNotes = new LinkedList<>();

        // Example: notes {Type: X, Color: red} sets field Type to X and field Other to "Color:
        // red".
        for (String noteTitle : notes.keySet()) {
            if(presetNoteFields.contains(noteTitle)) {
                note.setFieldValue(noteTitle, notes.get(noteTitle));
            } else {
                unknownNotes.add(String.format("%s: %s", noteTitle, StringUtilities.stripHtmlTags(notes.get(noteTitle), true)));
            }
        }
        // An entry literally named Other is set in the loop and then replaced here when any
        // unknown notes exist.
        if(!unknownNotes.isEmpty()) {
            note.setFieldValue("Other", String.join("\n", unknownNotes));
        }

        return note;
    }


    /**
     * Five header bytes: byte 0 is the type code and bytes 1 to 4 a big-endian signed length. For
     * {0x0a, 0x00, 0x00, 0x01, 0x00} the type is Features and the length 256. A length of 2^31 or
     * more reads as negative, and readBytes rejects the chunk.
     */
    static class ChunkHeader {
        private final byte typeCode;
        private final int length;

        ChunkHeader(byte[] chunkHeaderData) {
            if (chunkHeaderData.length != chunkHeaderLength) {
                throw new IllegalArgumentException("Expected "+chunkHeaderLength+" bytes, but got "+chunkHeaderData.length);
            }
            this.typeCode = chunkHeaderData[0];
            this.length = ByteBuffer.wrap(chunkHeaderData, 1, 4).order(ByteOrder.BIG_ENDIAN).getInt();
        }

        int getLength() {
            return length;
        }

        byte getTypeCode() {
            return typeCode;
        }

        /**
         * Codes with no mapping give Unknown rather than failing, so unrecognised chunks are
         * skipped by their length.
         */
        ChunkType getChunkType() {
            return ChunkType.forByteCode(typeCode);
        }
    }

    /**
     * Kinds of chunk distinguished by their type byte. Several of them, such as Repeats and
     * RestrictionInfo, are recognised only to be skipped during import.
     */
    enum ChunkType {
        Header, NucleotideSequence, ProteinSequence, Repeats, RestrictionInfo,
        RecognitionSequences, AdditionalSequenceProperties, Features, EnzymeSet, Primers, Notes, Unknown;

        public static ChunkType forByteCode(byte chunkTypeByte) {
            switch (chunkTypeByte) {
                case 0x09:
                    return Header;
                case 0x00:
                    return NucleotideSequence;
                case 0x15:
                    return ProteinSequence;
                case 0x02:
                    return Repeats;
                case 0x03:
                    return RestrictionInfo;
                case 0x05:
                    return Primers;
                case 0x06:
                    return Notes;
                case 0x01:
                    return RecognitionSequences;
                case 0x08:
                    return AdditionalSequenceProperties;
                case 0x0a:
                    return Features;
                case 0x0e:
                    return EnzymeSet;
                default:
                    return Unknown;
            }
        }
    }
}

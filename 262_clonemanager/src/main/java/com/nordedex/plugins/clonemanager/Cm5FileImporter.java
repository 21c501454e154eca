/*
 * Reads a .cm5 file into one sequence document. importDocuments checks a four-byte header and
 * skips a four-byte record count. It then reads an index of (block id, length) pairs up to a fixed
 * terminator, reads each block body in index order, and dispatches on the id to collect the
 * sequence, length, topology, name, description, notes and annotations. Annotation blocks go to
 * AnnotationBlockParser, and for nucleotide sequences adjustIntervals rewrites the intervals of
 * the annotations that parser flags. The collected values are then validated, and one document is
 * built and handed to the import callback. The stream is only read forward, so the index must be
 * consumed before any block body.
 */
package com.nordedex.plugins.clonemanager;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Keeps no per-file state in fields; everything read from a file lives in local variables of
 * importDocuments.
 */
public class Cm5FileImporter extends DocumentFileImporter {


    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".cm5"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Clone Manager sequence";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        // Fewer than four characters cannot hold the four-byte header, so such input is rejected
        // before any comparison.
        if(fileContentsStart == null || fileContentsStart.length() < 4) {
            return AutoDetectStatus.REJECT_FILE;
        }

        byte[] header = fileContentsStart.getBytes();
        // Only the result of this check against SES_HEADER at offset 0 decides acceptance; no
        // other content is inspected.
        if(com.nordedex.utilities.parsing.b.a(header, SES_HEADER, 0)) {
            return AutoDetectStatus.ACCEPT_FILE;
        }

        return AutoDetectStatus.REJECT_FILE;
    }

    /**
     * Bytes expected at the very start of a .cm5 file; both hasSesHeader and tentativeAutoDetect
     * test against them.
     */
    private static final byte[] SES_HEADER = new byte[]{0x1a, 'S', 'E', 'S'};
    /**
     * The topology block doubles as the data type. 0 means amino acid, 1 linear nucleotide and 7
     * circular nucleotide; any other value is rejected by isValidTopology.
     */
    private static final int CIRCULAR_TOPOLOGY = 7;
    private static final int TYPE_AMINO_ACID = 0;
    private static final int TYPE_NUCLEOTIDE = 1;
    private static final String TRUNCATED_MESSAGE = "File appeared truncated.";
    /**
     * Block ids as they appear in the file's block index; importDocuments switches on these to
     * pick how each block body is read.
     */
    private static final int BLOCK_ANNOTATIONS = 0x0408;
    private static final int BLOCK_SEQUENCE = 0x0800;
    private static final int BLOCK_LENGTH = 0x08f0;
    private static final int BLOCK_TOPOLOGY = 0x0900;
    private static final int BLOCK_SEQUENCE_LENGTH = 0x0901;
    private static final int BLOCK_NAME = 0x0C00;
    private static final int BLOCK_DESCRIPTION = 0x0C01;
    private static final int BLOCK_NOTES = 0x0C02;


    @Override
    public void importDocuments(File file,ImportCallback importCallback,
                                    ProgressListener progressListener) throws IOException, DocumentImportException {
        // The stream is read strictly in order: header, record count, block index, then block
        // bodies. Try-with-resources closes it on every exit, including a thrown import error.
        try(BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file))) {
            //Beginning of <SES Header> of <id> block
            boolean hasSesHeader = hasSesHeader(stream);
            if(!hasSesHeader) {
                throw new DocumentImportException("SES header not present. File might not be a CM5 file.");
            }
            //end of <SES Header> of <id> block

            //read <recordCount> of <id> block
            readExactly(stream, 4); //read but don't use this data

            // Returns the bytes up to and including the eight-byte terminator, which leaves the
            // stream at the first block body; parseBlockIndex then turns those bytes into (id,
            // length) pairs.
            byte[] headerData = readBlockData(stream);
            List<Pair<Integer, Integer>> blocks = parseBlockIndex(headerData, 0);
            int numberOfBlocks = blocks.size();

            // One subtask per block plus one for building the document; for example, 5 blocks give
            // 6 progress steps.
            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, numberOfBlocks + 1);
            // Defaults stand for blocks that may be missing. An empty sequence and -1 for length
            // and topology make the final checks fail if those blocks never appear, while empty
            // name, description and notes are allowed.
            String sequence = "";
            String name = "";
            String description = "";
            String notes = "";
            int sequenceLength = -1;
            int topology = -1;
            // annotations collects every parsed feature for the document. parsedAnnotations
            // collects only those the parser flagged, whose intervals adjustIntervals later
            // replaces in place; the same objects can sit in both lists.
            List<SequenceAnnotation> annotations = new ArrayList<>();
            List<SequenceAnnotation> parsedAnnotations = new ArrayList<>();

            for(Pair<Integer, Integer> block : blocks) {
                compositeProgressListener.beginSubtask("Parsing CM5 File");
                // Cancellation is checked once per block, before that block's bytes are read.
                if(compositeProgressListener.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }

                int blockId = block.getItemA();
                int recordLength = block.getItemB();
                // The length comes from the file itself, so a negative value, or one larger than
                // the whole file, is treated as truncation before a buffer of that size is
                // allocated. For example, a 2,000-byte file claiming a 1,000,000-byte block stops
                // here.
                if (recordLength < 0 || recordLength > file.length()) {
                    throw new DocumentImportException(TRUNCATED_MESSAGE);
                }
                // Every block body is consumed, even for ids that are ignored, so the stream stays
                // aligned with the next index entry.
                byte[] blockData = readExactly(stream, recordLength);

                switch (blockId) {
                    case BLOCK_ANNOTATIONS:
                        // The annotation block starts with its own index of field tags and
                        // lengths, which describes every annotation record that follows it.
                        List<Pair<Integer, Integer>> annotationBlocks = parseBlockIndex(blockData, 0);
                        AnnotationBlockParser parser = new AnnotationBlockParser(annotationBlocks);
                        // For example, 9 tags give 4 + 72 + 8 = 84, so the first record starts at
                        // byte 84 of the block.
                        int annotationDataStartIndex = 4 + 8*annotationBlocks.size() + 8;   // 4 for the block count, 8 per table entry and 8 for the terminator
                        annotations.addAll(parser.parseAnnotations(blockData, annotationDataStartIndex));
                        parsedAnnotations.addAll(parser.getAnnotations());
                        break;
                    case BLOCK_SEQUENCE:
                        sequence = readString(blockData).toString();
                        break;
                    case BLOCK_NAME:
                        name = ParsingUtilities.decodeString(blockData);
                        break;
                    case BLOCK_DESCRIPTION:
                        description = ParsingUtilities.decodeString(blockData);
                        break;
                    case BLOCK_NOTES:
                        notes = ParsingUtilities.decodeString(blockData);
                        break;
                    case BLOCK_SEQUENCE_LENGTH:
                        // Length and topology are read as four-byte little-endian ints, after
                        // checkLength is given 4 and the record length.
                        ParsingUtilities.checkLength(4, recordLength);
                        sequenceLength = readSequenceLength(blockData);
                        break;
                    case BLOCK_TOPOLOGY:
                        ParsingUtilities.checkLength(4, recordLength);
                        topology = readTopology(blockData);
                        break;
                    case BLOCK_LENGTH:
                        //this block is ignored
                        break;
                    // Blocks with unknown ids are skipped; their bytes were already consumed by
                    // readExactly above.
                    default:
                        //fail silently
                }
            }

            compositeProgressListener.beginSubtask("Creating document");
            // The sequence block is the only mandatory content; name, description, notes and
            // annotations may all be absent.
            if (sequence.length() == 0) {
                throw new DocumentImportException("Sequence was not found in file. Cannot import a file that is missing a sequence.");
            }
            // A missing length block leaves -1, which can never equal the length of the non-empty
            // sequence that passed the previous check.
            if (sequence.length() != sequenceLength) {
                throw new DocumentImportException("Parsed sequence length was not the same as the reported sequence length.");
            }
            // A missing topology block leaves -1, which is rejected here like any unknown code.
            if (!isValidTopology(topology)) {
                throw new DocumentImportException("Unable to determine topology or data type.");
            }
            // Both name and description present gives name plus description. Only one present
            // makes it the name. Neither present keeps the file name, such as plasmid.cm5, with an
            // empty description.
            String sequenceName = file.getName();
            String sequenceDescription = "";
            if (!name.isEmpty() && !description.isEmpty()) {
                sequenceName = name;
                sequenceDescription = description;
            } else if (!name.isEmpty()) {
                sequenceName = name;
            } else if (!description.isEmpty()) {
                sequenceName = description;
            }

            PluginDocument pluginDocument;
            // Topology 0 builds an amino acid document, which gets no circular flag and no
            // interval adjustment; topologies 1 and 7 build a nucleotide document.
            if (topology == TYPE_AMINO_ACID) { //amino acid seq
                pluginDocument = new DefaultAminoAcidSequence(sequenceName, sequenceDescription, sequence, new Date());
            } else {
                DefaultNucleotideSequence ntSequence = new DefaultNucleotideSequence(sequenceName, sequenceDescription, sequence, new Date());
                ntSequence.setCircular(topology == CIRCULAR_TOPOLOGY);
                for (SequenceAnnotation annotation : parsedAnnotations) {
                    // Only flagged annotations are rewritten. Because the objects are shared with
                    // the annotations list, the change shows up when they are attached below.
                    adjustIntervals(annotation, topology == CIRCULAR_TOPOLOGY, sequenceLength);
                }
                pluginDocument = ntSequence;
            }
            // Every annotation is attached here, adjusted or not; the cast requires both document
            // kinds to be DefaultSequenceDocument instances.
            annotations.forEach(((DefaultSequenceDocument)pluginDocument)::addSequenceAnnotation);
            AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(pluginDocument);
            // The notes field is set only when a notes block supplied non-empty text.
            if (!notes.isEmpty()) {
                apd.setFieldValue(DocumentField.NOTES, notes);
            }
            // Each successful import yields exactly one document.
            importCallback.addDocument(apd);
        }
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }


    /**
     * Replaces the annotation's single interval in place. On a circular sequence it becomes one
     * interval that crosses the origin; on a linear sequence it becomes two pieces that cover the
     * ends of the sequence outside the original range.
     */
    private static void adjustIntervals(SequenceAnnotation annotation, boolean circular, int sequenceLength) {
        if(circular) {
            SequenceAnnotationInterval originalInterval = annotation.getInterval();
            // For example, with min 10, max 90 and length 100, a left-to-right interval becomes
            // 90..110, running past the origin to position 10 of the next lap, while a
            // right-to-left one becomes -10..10.
            SequenceAnnotationInterval newInterval = originalInterval.getDirection().equals(SequenceAnnotationInterval.Direction.leftToRight) ?
                    new SequenceAnnotationInterval(originalInterval.getMaximumIndex(), originalInterval.getMinimumIndex() + sequenceLength, SequenceAnnotationInterval.Direction.leftToRight) :
                    new SequenceAnnotationInterval(originalInterval.getMaximumIndex() - sequenceLength, originalInterval.getMinimumIndex(), SequenceAnnotationInterval.Direction.rightToLeft);
            annotation.setIntervals(Collections.singletonList(newInterval));
        }
        else {
            // For example, min 10, max 90 and length 100 give pieces 0..10 and 90..100, both
            // keeping the original direction, with the extra constructor flags set true and false
            // on the first piece and false and true on the second.
            SequenceAnnotationInterval originalInterval = annotation.getInterval();
            //create a minimum interval on the zero index
            SequenceAnnotationInterval minimumInterval = new SequenceAnnotationInterval(0, originalInterval.getMinimumIndex(), originalInterval.getDirection(), true, false);
            //create a maximum interval on the sequence length
            SequenceAnnotationInterval maximumInterval = new SequenceAnnotationInterval(originalInterval.getMaximumIndex(), sequenceLength, originalInterval.getDirection(), false, true);
            annotation.setIntervals(Arrays.asList(minimumInterval, maximumInterval));
        }
    }

    /**
     * Accepts exactly the three topology codes that importDocuments knows how to build a document
     * for.
     */
    private static boolean isValidTopology(int topology) {
        return topology == CIRCULAR_TOPOLOGY || topology == TYPE_NUCLEOTIDE || topology == TYPE_AMINO_ACID;
    }

    /**
     * Consumes the first four bytes whether or not they match. A short read or an IOException both
     * report false, which makes importDocuments reject the file.
     */
    private static boolean hasSesHeader(BufferedInputStream stream) {
        byte[] header = new byte[4];
        try {
            int read = stream.read(header);
            return read == 4 && Arrays.equals(header, SES_HEADER);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * parseBlockIndex treats an id equal to END_MARKER_VALUE only as a candidate end and confirms
     * it by matching this whole array at that position.
     */
    private static final byte[] HEADER_TERMINATOR = new byte[]{-1, -1, 0, 0, 4, 0, 0, 0}; //a delimiter to indicate the end of an id block list
    private static final int END_MARKER_VALUE = 0xFFFF;

    /**
     * Collects bytes one at a time. When a byte of value -1 is seen and
     * ParsingUtilities.nextBytesMatch accepts the rest of HEADER_TERMINATOR, the next seven bytes
     * are read and appended, and everything from the start through the terminator is returned. If
     * that never happens, reading continues until read returns -1.
     */
    private static byte[] readBlockData(BufferedInputStream stream) throws IOException {
        List<Byte> bytes = new LinkedList<>();
        int octet;
        do {
            octet = stream.read();
            byte value = (byte) octet;
            bytes.add(value);
            if (value == -1 && ParsingUtilities.nextBytesMatch(7, Arrays.copyOfRange(HEADER_TERMINATOR, 1, HEADER_TERMINATOR.length), stream)) {
                for (int header = 0; header < 8 - 1; header++) {
                    bytes.add((byte) stream.read());
                }
                return ParsingUtilities.toByteArray(bytes);
            }
        } while (octet != -1);
        return ParsingUtilities.toByteArray(bytes);
    }

    /**
     * Uses a single read call, and any shorter result, including -1 at end of stream, is reported
     * as truncation; for numBytes 0 the read returns 0 and passes.
     */
    private static byte[] readExactly(InputStream stream, int numBytes) throws IOException, DocumentImportException {
        byte[] result = new byte[numBytes];
        int read = stream.read(result);
        if (read < numBytes) {
            throw new DocumentImportException(TRUNCATED_MESSAGE);
        }
        return result;
    }

    /**
     * The layout from startIndex is two skipped bytes, a little-endian 16-bit count, then 8-byte
     * entries of a little-endian int id and int length, ending at the terminator. For example,
     * entries start at startIndex + 4, and with two entries the terminator begins at startIndex +
     * 20.
     */
    private static List<Pair<Integer, Integer>> parseBlockIndex(byte[] blockData, int startIndex) {
        //the number of ids is stored in the 2 bytes at startIndex + 2
        byte[] numberOfBlocksBytes = new byte[2];
        System.arraycopy(blockData, startIndex + 2, numberOfBlocksBytes, 0, numberOfBlocksBytes.length);
        short numberOfBlocks = ByteBuffer.wrap(numberOfBlocksBytes).order(ByteOrder.LITTLE_ENDIAN).getShort();

        List<Pair<Integer, Integer>> blocks = new ArrayList<>();
        int byteOffset = startIndex + 4;
        ByteBuffer byteBuffer = ByteBuffer.wrap(blockData, byteOffset, blockData.length - byteOffset).order(ByteOrder.LITTLE_ENDIAN);

        while(byteBuffer.hasRemaining()) {
            int blockId = byteBuffer.getInt();

            // An id equal to END_MARKER_VALUE ends the table only when the full eight-byte
            // terminator sits there; position minus 4 points back at the id just read.
            if(blockId == END_MARKER_VALUE && com.nordedex.utilities.parsing.b.a(blockData, HEADER_TERMINATOR, byteBuffer.position() - 4)) {
                //This indicates the end of the block table. At this point the stream should be in a position to read the next block
                break;
            }

            // If the buffer ends without a terminator, the loop stops when no bytes remain, and
            // getInt throws if fewer than four bytes are left.
            int blockLength = byteBuffer.getInt();
            blocks.add(new Pair<>(blockId, blockLength));
        }

        // The stored count includes the terminator entry, so N pairs expect a count of N + 1; this
        // check runs only when assertions are enabled.
        assert numberOfBlocks - 1 == blocks.size() : "Number of blocks specified by CM5 file header was not the number of blocks that were parsed form the header";
        return blocks;
    }

    private static CharSequence readString(byte[] blockData) {
        return ParsingUtilities.decodeString(blockData);
    }

    /**
     * Reads only the first four bytes of the block as a little-endian int; importDocuments
     * compares the result with the decoded sequence length.
     */
    private static int readSequenceLength(byte[] blockData) {
        return ByteBuffer.wrap(blockData).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    /**
     * Reads only the first four bytes of the block as a little-endian int; the value is the
     * combined topology and data-type code checked by isValidTopology.
     */
    private static int readTopology(byte[] blockData) {
        return ByteBuffer.wrap(blockData).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

}

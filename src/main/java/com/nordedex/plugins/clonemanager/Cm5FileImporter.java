/*
 * Imports a Clone Manager .cm5 binary file as one sequence document. importDocuments checks the
 * four-byte SES magic and reads a block table up to an eight-byte end marker. It then reads each
 * listed block's data in table order from the same stream, collecting the sequence, names, notes,
 * topology, expected length and annotations. After the loop it validates these values, builds an
 * amino-acid or nucleotide document, rewrites annotation intervals for nucleotides and hands one
 * document to the callback. The same table layout is parsed again inside the annotations block.
 */
package com.nordedex.plugins.clonemanager;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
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

public class Cm5FileImporter extends DocumentFileImporter {

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] {".cm5"};
    }

    @Override
    public String getFileTypeDescription() {
        return "Clone Manager binary molecule file format";
    }


    /*
     * The magic that indicates that this file is an SES file and should be passed to the SES parser
     */
    private static final byte[] SES_MAGIC = {0x1A, 0x53, 0x45, 0x53};

    /**
     * Values of the topology block; AMINO_ACID_TYPE comes from the same block and marks a protein
     * sequence instead.
     */
    private static final int CIRCULAR_TOPOLOGY = 0x7;
    private static final int LINEAR_TOPOLOGY = 0x1;

    private static final int AMINO_ACID_TYPE = 0x0;

    private static final String TRUNCATED_MESSAGE = "File appeared truncated.";

    /**
     * Block type codes found in table entries; any other code is read past and ignored by the
     * switch in importDocuments.
     */
    private static final int BLOCK_ANNOTATIONS = 0x408;
    private static final int BLOCK_SEQUENCE = 0x800;
    private static final int BLOCK_SKIPPED = 0x8F0;  // Block of unknown meaning; ignored
    private static final int BLOCK_TOPOLOGY = 0x900;
    private static final int BLOCK_LENGTH = 0x901;

    private static final int BLOCK_NAME = 0xC00;
    private static final int BLOCK_ALT_NAME = 0xC01;
    private static final int BLOCK_NOTES = 0xC02;

    /**
     * Accepts only when the first four bytes of the start text, converted with the platform
     * default charset, equal SES_MAGIC; null or too-short text is rejected first, so matchesAt
     * cannot index past the array.
     */
    @Override
    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File file, String fileContentsStart) {
        if (fileContentsStart == null || fileContentsStart.length() < SES_MAGIC.length) {
            return DocumentFileImporter.AutoDetectStatus.REJECT_FILE;
        }
        byte[] bytes = fileContentsStart.getBytes();

        // There isn't much we can do to determine the type but we do know what contents the file cannot have which
        // is non-SES data
        if (Cm5Utils.matchesAt(bytes, SES_MAGIC, 0)) {
            return DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE;
        }
        return DocumentFileImporter.AutoDetectStatus.REJECT_FILE; // Contains non-SES data at start of file
    }

    /**
     * Read as a table entry, the first four bytes give the little-endian int 0xFFFF
     * (END_MARKER_VALUE) and the last four give 4.
     */
    private static final byte[] BLOCK_END_MARKER = {(byte) 0xFF, (byte)0xFF, 0, 0, 4, 0, 0, 0};
    private static final int END_MARKER_VALUE = 0xFFFF;

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {

        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            if (!hasSesHeader(in)) {
                throw new DocumentImportException("SES header not present. File might not be a CM5 file.");
            }
            readBytes(in, 4);  // Skip the 4 bytes following the header

            // The returned table includes the end marker; each pair's size says how many bytes
            // that block occupies, in order, right after the table.
            List<Pair<Integer, Integer>> blocks = parseBlockTable(readUntilMarker(in), 0);

            CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progress, blocks.size() + 1);

            List<SequenceAnnotation> annotations = new ArrayList<>();
            List<SequenceAnnotation> blockAnnotations = new ArrayList<>(); // Sequence annotations from the annotations block whose intervals get adjusted for the topology
            CharSequence sequence = "";
            // Stays at -1 if the length block is missing; topology likewise, so the checks after
            // the loop fail.
            int expectedSequenceLength = -1;
            String name="", alternateName="", notes="";
            int topology = -1;

            for (Pair<Integer, Integer> blockMetaData : blocks) {
                compositeProgressListener.beginSubtask("Parsing CM5 File");

                if (compositeProgressListener.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }

                int blockType = blockMetaData.getItemA();
                int blockLength = blockMetaData.getItemB();
                // Rejects a declared size larger than the whole file before a buffer is allocated
                // for it.
                if (blockLength > file.length()) {
                    throw new DocumentImportException(TRUNCATED_MESSAGE);
                }

                byte[] blockData = readBytes(in, blockLength);

                // Later blocks of the same type overwrite earlier values, except annotations,
                // which accumulate.
                switch (blockType) {
                    case BLOCK_ANNOTATIONS:
                        List<Pair<Integer, Integer>> annotationTypes = parseBlockTable(blockData, 0);
                        AnnotationBlockParser annotationsBlocksParser = new AnnotationBlockParser(annotationTypes);
                        // Annotation data starts after the nested table: 4 header bytes, 8 per
                        // entry and the 8-byte end marker; with 3 entries the offset is 4 + 24 + 8
                        // = 36.
                        annotations.addAll(annotationsBlocksParser.parseAnnotations(blockData, annotationTypes.size() * 8 + 8 + 4));
                        // These are the annotations that adjustAnnotation rewrites later; only the
                        // list filled on the line above is added to the document.
                        blockAnnotations.addAll(annotationsBlocksParser.getAnnotations());
                        break;
                    case BLOCK_SEQUENCE:
                        sequence = readSequence(blockData);
                        break;
                    case BLOCK_NAME:
                        name = Cm5Utils.readString(blockData);
                        break;
                    case BLOCK_ALT_NAME:
                        alternateName = Cm5Utils.readString(blockData);
                        break;
                    case BLOCK_SKIPPED:
                        break;
                    case BLOCK_TOPOLOGY:
                        // Topology and length blocks must be exactly four bytes, each holding one
                        // little-endian int.
                        Cm5Utils.expectLength(4, blockLength);
                        topology = readTopology(blockData);
                        break;
                    case BLOCK_LENGTH:
                        Cm5Utils.expectLength(4, blockLength);
                        expectedSequenceLength = readSequenceLength(blockData);
                        break;
                    case BLOCK_NOTES:
                        notes = Cm5Utils.readString(blockData);
                        break;
                    default:
                        // We will just ignore any blocks we don't understand for now
                }
            }

            compositeProgressListener.beginSubtask("Creating document");

            // Covers both a missing sequence block and one that reads as empty after control
            // characters are removed and whitespace trimmed.
            if (sequence.length() == 0) {
                throw new DocumentImportException("Sequence was not found in file. Cannot import a file that is missing a sequence.");
            }
            // Without a length block, expectedSequenceLength is still -1 and never equals a
            // non-empty sequence's length, so the import fails here.
            if (sequence.length() != expectedSequenceLength) {
                throw new DocumentImportException("Parsed sequence length was not the same as the reported sequence length.");
            }

            if (!isValidTopology(topology)) {
                throw new DocumentImportException("Unable to determine topology or data type.");
            }

            //Use filename as the name of the document if there are no names found in the headers
            String finalName = file.getName();
            String description = "";
            // Example: name "A" and alternate "B" give title A with description B; only alternate
            // "B" gives title B; neither keeps the file name.
            if(!name.isEmpty() && !alternateName.isEmpty()) {
                //If there are two names use them both
                finalName = name;
                description = alternateName;
            } else if(!name.isEmpty()) {
                finalName = name;
            } else if(!alternateName.isEmpty()) {
                finalName = alternateName;
            }

            DefaultSequenceDocument doc;
            // Protein sequences skip the circular flag and the interval adjustment.
            if(topology == AMINO_ACID_TYPE) {
                doc = new DefaultAminoAcidSequence(finalName, description, sequence, new Date());
            } else {
                doc = new DefaultNucleotideSequence(finalName, description, sequence, new Date());
                doc.setCircular(topology == CIRCULAR_TOPOLOGY);

                for (SequenceAnnotation annotation : blockAnnotations) {
                    adjustAnnotation(annotation, topology == CIRCULAR_TOPOLOGY, expectedSequenceLength);
                }
            }

            annotations.forEach(doc::addSequenceAnnotation);

            AnnotatedPluginDocument apd = DocumentUtilities.createAnnotatedPluginDocument(doc);
            // Notes stay unset when the notes block is missing or reads as empty.
            if (!notes.isEmpty()) {
                apd.setFieldValue(DocumentField.NOTES, notes);
            }

            callback.addDocument(apd);
        }
    }

    /**
     * Replaces the interval with the region outside its stored minimum and maximum. With length
     * 100 and a stored 10..20: circular left-to-right becomes 20 to 110 and right-to-left becomes
     * -80 to 10, one interval across the origin; linear becomes two pieces, 0..10 and 20..100,
     * with boolean flags true,false on the first and false,true on the second.
     */
    private static void adjustAnnotation(SequenceAnnotation annotation, boolean isCircular, int sequenceLength) {
        if (isCircular) {
            SequenceAnnotationInterval interval = annotation.getInterval();
            SequenceAnnotationInterval newInterval;
            if(interval.getDirection().equals(SequenceAnnotationInterval.Direction.leftToRight)) {
                newInterval = new SequenceAnnotationInterval(interval.getMaximumIndex(), interval.getMinimumIndex() + sequenceLength, SequenceAnnotationInterval.Direction.leftToRight);
            } else {
                newInterval = new SequenceAnnotationInterval(interval.getMaximumIndex() - sequenceLength, interval.getMinimumIndex(), SequenceAnnotationInterval.Direction.rightToLeft);
            }
            annotation.setIntervals(Collections.singletonList(newInterval));
        } else {
            SequenceAnnotationInterval interval = annotation.getInterval();
            SequenceAnnotationInterval leftInterval = new SequenceAnnotationInterval(0, interval.getMinimumIndex(), interval.getDirection(), true, false);
            SequenceAnnotationInterval rightInterval = new SequenceAnnotationInterval(interval.getMaximumIndex(), sequenceLength, interval.getDirection(), false, true);
            annotation.setIntervals(Arrays.asList(leftInterval, rightInterval));
        }
    }

    /**
     * Only the three codes pass; -1 (no topology block) and any other value fail.
     */
    private static boolean isValidTopology(int topology) {
        return topology == CIRCULAR_TOPOLOGY || topology == LINEAR_TOPOLOGY || topology == AMINO_ACID_TYPE;
    }

    /**
     * Consumes the first four bytes; returns false if one read yields fewer than four, the bytes
     * differ from SES_MAGIC, or reading throws.
     */
    private static boolean hasSesHeader(BufferedInputStream in) {

        byte[] buf = new byte[4];
        try {
            return (in.read(buf) == 4 && Arrays.equals(buf, SES_MAGIC));
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Each 0xFF byte triggers a seven-byte look-ahead for the rest of the marker without consuming
     * it; on a match those seven bytes are then read. At end of stream the -1 is stored as a 0xFF
     * byte and the bytes so far are returned with no marker.
     */
    private static byte[] readUntilMarker(BufferedInputStream in) throws IOException {
        List<Byte> bytes = new LinkedList<>();

        //Read until we encounter the 8 byte end marker, or the end of the stream
        while (true) {
            int tempByte = in.read();
            bytes.add((byte) tempByte);
            if (tempByte == 0xFF && Cm5Utils.peekMatches(7, Arrays.copyOfRange(BLOCK_END_MARKER, 1, BLOCK_END_MARKER.length), in)) {
                break;
            }
            if (tempByte == -1) {
                return Cm5Utils.toByteArray(bytes);
            }
        }

        //Include the remaining 7 bytes of the end marker
        for (int i = 0; i < 7; i++) {
            bytes.add((byte) in.read());
        }

        return Cm5Utils.toByteArray(bytes);
    }

    /**
     * Reads the specified number of bytes out of the stream into a byte array
     *
     * @param in    stream to read from
     * @param bytes number of bytes to read
     * @return the byte array containing the bytes
     * @throws IOException
     * @throws DocumentImportException if there was a problem reading the bytes
     */
    private static byte[] readBytes(InputStream in, int bytes) throws IOException, DocumentImportException {
        // A negative size from a table is reported as malformed rather than failing at array
        // creation.
        if (bytes < 0) {
            throw new DocumentImportException("File appears malformed: Invalid block length " + bytes + ".");
        }
        byte[] result = new byte[bytes];
        // One read call; any shortfall is treated as truncation.
        if (in.read(result) < bytes) {
            throw new DocumentImportException(TRUNCATED_MESSAGE);
        }
        return result;
    }

    /**
     * Bytes 2-3 hold a little-endian count; 8-byte entries of little-endian type and size follow
     * from offset 4 until the end marker or end of data, and the marker is not added.
     */
    private static List<Pair<Integer, Integer>> parseBlockTable(byte[] data, int startPos) {

        // The number of blocks is stored in 2 bytes after the first 2 bytes of the table
        short blocks = ByteBuffer.wrap(data, startPos + 2, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();

        List<Pair<Integer, Integer>> blockAndDataList = new ArrayList<>();

        startPos += 4;
        ByteBuffer bb = ByteBuffer.wrap(data, startPos, data.length - startPos).order(ByteOrder.LITTLE_ENDIAN);

        while (bb.hasRemaining()) {
            // Stop once the end marker is reached instead of reading further entries
            int blockValue = bb.getInt();
            // A type of 0xFFFF alone is not enough; all eight marker bytes must start at this
            // entry, four bytes before the current position.
            if (blockValue == END_MARKER_VALUE && Cm5Utils.matchesAt(data, BLOCK_END_MARKER, bb.position()  - 4)) {
                break;
            }
            int size = bb.getInt();
            blockAndDataList.add(new Pair<>(blockValue, size));
        }

        // Checked only when assertions are enabled; the stored count is expected to be one more
        // than the entries returned.
        assert blocks - 1 == blockAndDataList.size() : "Number of blocks specified by CM5 file header was not the number of blocks that were parsed form the header";

        return blockAndDataList;
    }

    private static CharSequence readSequence(byte[] bytes) {
        return Cm5Utils.readString(bytes);
    }

    /**
     * Reads the first four bytes as a little-endian int; the caller has already checked the block
     * is four bytes long.
     */
    private static int readSequenceLength(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    private static int readTopology(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

}

/*
 * Parses version 1 sff data from a DataInput one record at a time. The constructor checks the
 * magic number, version and flowgram format, keeps the read and flow counts, and consumes the
 * global header. Each later readRecord call consumes exactly one read record. It either skips the
 * record's data and returns the read name, or builds a nucleotide sequence with per-base qualities
 * and with trim annotations taken from the clip points. Records must be read in file order on one
 * stream, so the importer uses one reader for names and a fresh one for documents pulled through
 * computeNext.
 */
package com.nordedex.plugins.nextGenSequencing.gsflx;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import unnamed.Lookahead;

/**
 * Reads the reads of an sff file one record at a time.
 */
class SffReader extends Lookahead {
    /**
     * Caps the first allocation in readBytes; larger lengths grow the buffer by doubling as data
     * arrives.
     */
    private static final int READ_CHUNK_SIZE = 8192;
    private final DataInput input;
    /**
     * Counts only records built as documents; readName leaves it unchanged, so it matters solely
     * for readDocument's end check.
     */
    private int recordCount=0;
    private int readCount;
    private int flowCount;
    private final int flowValueSize;

    public SffReader(DataInput input) throws IOException, DocumentImportException {
        this.input = input;
        int magicNumber = input.readInt();
        // Any other leading int stops the import before anything else is read.
        if(magicNumber != 779314790) {
            throw new DocumentImportException("This doesn't look like an sff file. Incorrect magic number: " + magicNumber);
        }
        int version = input.readInt();
        if(version != 1) {
            throw new DocumentImportException("Unsupported sff file version: " + version);
        }
        long indexOffset = input.readLong();
        int indexLength = input.readInt();
        readCount = input.readInt();

        int globalHeaderLength = input.readUnsignedShort();
        int keyLength = input.readUnsignedShort();
        flowCount = input.readUnsignedShort();
        int formatCode = input.readUnsignedByte();
        if(formatCode == 1) {
            flowValueSize = 2;
        } else {
            throw new DocumentImportException("Can't import sff file. Unknown flowgram format code: " + formatCode);
        }
        String flowChars = readAscii(flowCount, input);
        String keyBases = readAscii(keyLength, input);

        // Skips whatever the header length covers beyond the 31 fixed bytes, the flow characters
        // and the key. For example, a length of 440 with 400 flows and a 4-byte key skips 5 bytes.
        int padding = globalHeaderLength - (4 + 4 + 8 + 4 + 4 + 2 + 2 + 2 + 1 + flowCount + keyLength);
        skipFully(padding, input);

        boolean hasIndex = indexOffset != 0 || indexLength != 0;
    }

    public String readName() throws IOException, IllegalDataException {
        return (String)readRecord(true);
    }

    private Object readRecord(boolean onlyReadName) throws IOException, IllegalDataException {
        int readHeaderLength = input.readUnsignedShort();
        int nameLength = input.readUnsignedShort();
        int numberOfBases = input.readInt();
        if (numberOfBases < 0) {
            throw new IllegalDataException("Invalid number of bases: "
                    + numberOfBases);
        }
        int clipQualLeft = input.readUnsignedShort();
        int clipQualRight = input.readUnsignedShort();
        int clipAdapterLeft = input.readUnsignedShort();
        int clipAdapterRight = input.readUnsignedShort();
        String name = readAscii(nameLength, input);

        // The fixed record header fields take 16 bytes, so a 14-character name with a header
        // length of 32 leaves 2 padding bytes to skip.
        int padding = readHeaderLength - (2 + 2 + 4 + 2 + 2 + 2 + 2 + nameLength);
        if (padding < 0) {
            throw new IllegalDataException("readHeaderLength "
                    + readHeaderLength + " too small (nameLength was "
                    + nameLength + ")");
        }
        skipFully(padding, input);

        int dataBytes = 3 * numberOfBases + flowCount * flowValueSize;
        // Each record's data is padded to a multiple of 8 bytes: 100 bases with 400 two-byte flows
        // give 1100 data bytes, so 4 padding bytes follow.
        int padding2 = (8 - dataBytes % 8) % 8;
        if (onlyReadName) {
            skipFully(dataBytes + padding2, input);
            return name;
        }
        // Note that clip measurements are given 1-bases (so need decrement by one)
        int left = Math.max(clipQualLeft, clipAdapterLeft);
        // Takes the larger of the two left clips as a zero-based count of leading bases to trim: a
        // quality clip of 5 and an adapter clip of 0 give 4, and both 0 give 0.
        left = Math.max(1, left) - 1;

        int right1 = clipQualRight == 0 ? numberOfBases : clipQualRight;
        int right2 = clipAdapterRight == 0 ? numberOfBases : clipAdapterRight;
        // A right clip of 0 means no clip, so it stands for the read length, and the smaller clip
        // wins: clips of 0 and 90 on a 100-base read give 90.
        int right = Math.min(right1, right2);

        int[] flowAmplitudes = new int[flowCount];
        for (int flow = 0; flow < flowCount; flow++) {
            if (flowValueSize == 1) {
                flowAmplitudes[flow] = input.readUnsignedShort();
            } else if (flowValueSize == 2) {
                flowAmplitudes[flow] = input.readUnsignedShort();
            } else if (flowValueSize == 4) {
                flowAmplitudes[flow] = input.readInt();
            }
        }
        byte[] flowIndexBytes = readBytes(numberOfBases, input);
        int[] flowIndices = new int[numberOfBases];
        int offset = -1;
        for (int base = 0; base < numberOfBases; base++) {
            // Each byte is the flow increment from the previous base, summed from -1 into
            // zero-based flow positions: bytes 1, 3, 1 give 0, 3, 4.
            offset += flowIndexBytes[base] & 0xff;
            flowIndices[base] = offset;
        }
        final String bases = readAscii(numberOfBases, input);
        final byte[] qualityScores = readBytes(numberOfBases, input);
        skipFully(padding2, input);

        recordCount++;

        NucleotideGraph g = new NucleotideGraph() {

            public int getChromatogramValue(int i, int i1) throws IndexOutOfBoundsException {
                throw new UnsupportedOperationException();
            }

            public boolean hasChromatogramValues(int i) {
                return false;
            }

            public int getChromatogramPositionForResidue(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
                throw new UnsupportedOperationException();
            }

            public boolean hasChromatogramPositionsForResidues() {
                return false;
            }

            public int getSequenceQuality(int i) throws IndexOutOfBoundsException, UnsupportedOperationException {
                // Java bytes are signed, so adding 256 and taking the remainder maps them to
                // 0..255; for example, -56 becomes 200.
                return (qualityScores[i]+256)%256;
            }

            public boolean hasSequenceQualities() {
                return true;
            }

            public int getSequenceLength() {
                return bases.length();
            }

            public int getChromatogramLength() {
                return 0;
            }
        };
        DefaultNucleotideGraphSequence seq =  new DefaultNucleotideGraphSequence(name, null, bases, null, g);
        // Trim annotations use one-based inclusive ranges: a left value of 4 trims bases 1 to 4,
        // and a right value of 90 on 100 bases trims 91 to 100.
        if(left > 0) {
            seq.addSequenceAnnotation(SequenceAnnotation.createTrimAnnotation(1, left));
        }
        if(right < numberOfBases) {
            seq.addSequenceAnnotation(SequenceAnnotation.createTrimAnnotation(right+1, numberOfBases));
        }
        return seq;
    }

    public NucleotideSequenceDocument readDocument() throws IOException, IllegalDataException {
        // Returns null once the header's read count has been reached as documents, and computeNext
        // passes that null on as the end signal.
        if(recordCount >= readCount) {
            return null;
        }
        return (NucleotideSequenceDocument)readRecord(false);
    }

    public int getReadCount() {
        return readCount;
    }

    public int getFlowCount() {
        return flowCount;
    }

    private static String readAscii(int length, DataInput in) throws IOException {
        byte[] bytes = readBytes(length, in);
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (bytes[i] & 0xff);
        }
        return new String(chars);
    }

    private static byte[] readBytes(int length, DataInput in) throws IOException {
        byte[] bytes = new byte[Math.min(length, READ_CHUNK_SIZE)];
        in.readFully(bytes);
        while (bytes.length < length) {
            int read = bytes.length;
            // Grows by doubling up to the requested length: 20000 bytes are read as 8192, then
            // 8192 more, then the last 3616.
            bytes = Arrays.copyOf(bytes, (int) Math.min(length, 2L * read));
            in.readFully(bytes, read, bytes.length - read);
        }
        return bytes;
    }

    private static void skipFully(int c, DataInput x) throws IOException {
        int skippedBytes = x.skipBytes(c);
        // skipBytes may stop short at the end of input, so a short count is turned into an
        // EOFException.
        if (skippedBytes != c) {
            throw new EOFException("Attempted to skip " + c + " bytes, but EOF encountered after " + skippedBytes + " bytes");
        }
    }

    @Override
    public Object computeNext() throws IOException, IllegalDataException {
        return readDocument();
    }
}

/*
 * Parses an SFF stream strictly in order. The constructor reads the common header: it checks the
 * magic number, accepts only version 1 and only flowgram format 1 (two bytes per flow value), then
 * reads the flow characters and key and skips padding so the stream sits at the first read. Each
 * computeNext call consumes exactly one read record through readSequence, and returns null once
 * numReads records have been read. The stream position is shared state, so records must be read
 * one after another and never out of order. The helpers throw EOFException when the input ends
 * early.
 */
package com.nordedex.plugins.nextGenSequencing.gsflx;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

import unnamed.PrefetchIterable;

/**
 * A parser for SFF files.
 */
class SffReader extends PrefetchIterable<NucleotideSequenceDocument> {
    private final DataInput input;
    /**
     * Counts the records fully consumed, and computeNext compares it with numReads.
     */
    private int recordsRead = 0;
    private int numReads;
    private int flowCount;
    private final int flowValueBytes;

    public SffReader(final DataInput input) throws IOException {
        this.input = input;
        final int magic = input.readInt();
        if (magic != 0x2e736666) {
            throw new IllegalArgumentException("Incorrect magic number: " + magic);
        }
        final int version = input.readInt();
        if (version != 1) {
            throw new IllegalArgumentException("Unsupported file version: " + version);
        }
        long indexOffset = input.readLong();
        int indexLength = input.readInt();
        numReads = input.readInt();
        int commonHeaderLength = input.readUnsignedShort();
        int keyLength = input.readUnsignedShort();
        flowCount = input.readUnsignedShort();
        int flowgramFormatCode = input.readUnsignedByte();
        if (flowgramFormatCode == 1) {
            flowValueBytes = 2;
        } else {
            throw new IllegalArgumentException("Unknown flowgram format code: " + flowgramFormatCode);
        }
        final String flowChars = readString(flowCount, input);
        final String keySequence = readString(keyLength, input);
        // The 31 is the fixed header size: 4+4+8+4+4+2+2+2+1 bytes. For example, with
        // commonHeaderLength 440, flowCount 400 and keyLength 4, 5 padding bytes are skipped.
        final int paddingLength = commonHeaderLength - (31 + flowCount + keyLength);
        skipFully(paddingLength, input);
        boolean hasIndex = (indexOffset != 0) || (indexLength != 0);
    }

    private NucleotideSequenceDocument readSequence() throws IOException, IllegalDataException {
        int indexPerBases[];
        final int readHeaderLength = input.readUnsignedShort();
        final int nameLength = input.readUnsignedShort();
        final int numBases = input.readInt();
        // readInt is signed, and the count is later used as an array length, so a negative value
        // is rejected here rather than failing on allocation.
        if (numBases < 0) {
            throw new IllegalDataException("Invalid number of bases: " + numBases);
        }
        final int clipQualLeft = input.readUnsignedShort();
        final int clipQualRight = input.readUnsignedShort();
        final int clipAdapterLeft = input.readUnsignedShort();
        final int clipAdapterRight = input.readUnsignedShort();
        final String name = readString(nameLength, input);
        // The 16 is the fixed read-header size: 2+2+4 plus four 2-byte clip fields. With
        // readHeaderLength 32 and nameLength 14, 2 bytes are skipped.
        final int paddingLength = readHeaderLength - (16 + nameLength);
        if (paddingLength < 0) {
            throw new IllegalDataException("readHeaderLength " + readHeaderLength + " too small (nameLength was " + nameLength + ")");
        }
        skipFully(paddingLength, input);
        final int qClipStartIdx = Math.max(1, Math.max(clipQualLeft, clipAdapterLeft)) - 1;
        final int qClipEndIdx = Math.min(clipQualRight == 0 ? numBases : clipQualRight, clipAdapterRight == 0 ? numBases : clipAdapterRight);
        // Reads flowCount flow values; under format 1 each is an unsigned 2-byte big-endian value.
        final int[] flowgramValues = new int[flowCount];
        for (int i = 0; i < flowgramValues.length; i++) {
            if (flowValueBytes == 1) {
                flowgramValues[i] = input.readUnsignedShort();
            } else if (flowValueBytes == 2) {
                flowgramValues[i] = input.readUnsignedShort();
            } else if (flowValueBytes == 4) {
                flowgramValues[i] = input.readInt();
            }
        }
        // One flow-index byte per base must be consumed here so the stream reaches the bases that
        // follow.
        final byte[] flowIndexes = readBytes(numBases, input);
        indexPerBases = new int[flowIndexes.length];
        {
            int pos = -1;
            for (int i = 0; i < indexPerBases.length; i++) {
                final int k = flowIndexes[i] & 0xff;
                pos += k;
                indexPerBases[i] = pos;
            }
        }
        // The bases are read one byte per character, so numBases characters are read.
        final String bases = readString(numBases, input);
        final byte[] qualities = readBytes(numBases, input);
        // Skip the padding that aligns each read to 8 bytes
        skipFully((8 - ((flowCount * flowValueBytes + 3 * numBases) % 8)) % 8, input);
        // Incremented only after the whole record, padding included, has been consumed, so the
        // count matches the stream position.
        recordsRead += 1;
        // Exposes per-base qualities only: every chromatogram query reports none or throws.
        final NucleotideGraph graph = new NucleotideGraph() {
            public int getChromatogramValue(int channelIndex, int baseIndex) throws IndexOutOfBoundsException {
                throw new UnsupportedOperationException();
            }

            public boolean hasChromatogramValues(int baseIndex) {
                return false;
            }

            public int getChromatogramPositionForResidue(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
                throw new UnsupportedOperationException();
            }

            public boolean hasChromatogramPositionsForResidues() {
                return false;
            }

            public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
                // Maps the signed byte to 0..255; for example a stored -56 yields 200.
                return (qualities[index] + 256) % 256;
            }

            public int getSequenceLength() {
                return bases.length();
            }

            public int getChromatogramLength() {
                return 0;
            }

            public boolean hasSequenceQualities() {
                return true;
            }
        };
        final NucleotideSequenceDocument dseq = new DefaultNucleotideGraphSequence(name, null, bases, null, graph);
        return dseq;
    }

    @Override
    public NucleotideSequenceDocument computeNext() throws IOException, IllegalDataException {
        // Stops after the header's read count even if bytes remain in the stream, so anything
        // stored after the reads is never parsed as a record.
        if (recordsRead >= numReads) {
            return null;
        }
        return readSequence();
    }

    public int getNumReads() {
        return numReads;
    }

    /**
     * Each byte becomes the char with the same value 0..255, so no charset decoding takes place.
     */
    private static String readString(final int length, final DataInput input) throws IOException {
        final byte[] bytes = readBytes(length, input);
        final char[] arr = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            arr[i] = (char) (bytes[i] & 0xff);
        }
        return new String(arr);
    }

    /**
     * Copies in chunks of at most 8192 bytes, with the initial capacity capped at that size, so a
     * huge length does not preallocate up front. readFully throws EOFException if the input ends
     * early, and a length of zero or less yields an empty array.
     */
    private static byte[] readBytes(final int length, final DataInput input) throws IOException {
        final byte[] buffer = new byte[8192];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
        int remaining = length;
        while (remaining > 0) {
            final int n = Math.min(remaining, buffer.length);
            input.readFully(buffer, 0, n);
            out.write(buffer, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    private static void skipFully(int nbytes, final DataInput input) throws IOException {
        // skipBytes may skip fewer bytes than asked at end of input, so any shortfall is turned
        // into an EOFException.
        final int skipped = input.skipBytes(nbytes);
        if (skipped != nbytes) {
            throw new EOFException("Attempted to skip " + nbytes + " bytes, but EOF encountered after " + skipped + " bytes");
        }
    }
}

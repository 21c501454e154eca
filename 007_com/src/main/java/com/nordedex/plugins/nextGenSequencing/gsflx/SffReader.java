/*
 * Parses the binary sff layout from a DataInput. The constructor consumes and checks the common
 * header; after that, each readRecord call consumes one read record, either as just its name or as
 * a full sequence with qualities and trim annotations. flowCount and bytesPerFlowValue fix the
 * size of every record's flowgram section. Records must be read strictly in order, because the
 * reader never seeks.
 */
package com.nordedex.plugins.nextGenSequencing.gsflx;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

import unnamed.LazyIterator;

class SffReader extends LazyIterator {
    private final DataInput input;
    private int recordsRead = 0;
    private int numberOfReads;
    private int flowCount;
    /**
     * Only 2 is ever assigned, since every other format code is rejected.
     */
    private final int bytesPerFlowValue;

    public SffReader(DataInput input) throws IOException, DocumentImportException {
        this.input = input;
        int magic_number = input.readInt();
        if (magic_number != 0x2e736666) throw new DocumentImportException("This doesn't look like an sff file. Incorrect magic number: " + magic_number);
        int versionNumber = input.readInt();
        if (versionNumber != 1) throw new DocumentImportException("Unsupported sff file version: " + versionNumber);
        
        long indexOffset = input.readLong();
        int indexLength = input.readInt();
        numberOfReads = input.readInt();
        int headerSize = input.readUnsignedShort();
        int nameLength = input.readUnsignedShort();
        flowCount = input.readUnsignedShort();
        int flowgramFormatCode = input.readUnsignedByte();
        if (flowgramFormatCode == 1) {
            bytesPerFlowValue = 2;
        } else {
            throw new DocumentImportException("Can't import sff file. Unknown flowgram format code: " + flowgramFormatCode);
        }
        // flow characters and key sequence are read but not used
        readString(flowCount, input);
        readString(nameLength, input);
        // The fixed header fields read above total 31 bytes, and the rest of headerSize is
        // padding. For example, headerSize 440, flowCount 400 and nameLength 4 skip 5 bytes.
        skipBytes(headerSize - (31 + flowCount + nameLength), input);
        boolean indexPresent = indexOffset != 0 || indexLength != 0;
    }

    public String readName() throws IOException, IllegalDataException {
        return (String) readRecord(true);
    }

    /**
     * Consumes exactly one record in both modes. headerOnly returns the name as a String;
     * otherwise a DefaultNucleotideGraphSequence is returned, and only this full case advances
     * recordsRead.
     */
    private Object readRecord(boolean headerOnly) throws IOException, IllegalDataException {
        int readHeaderLength = input.readUnsignedShort();
        int readNameLength = input.readUnsignedShort();
        int numberOfBases = input.readInt();
        if (numberOfBases < 0) throw new IllegalDataException("Invalid number of bases: " + numberOfBases);
        int clipQualityLeft = input.readUnsignedShort();
        int clipQualityRight = input.readUnsignedShort();
        int clipAdapterLeft = input.readUnsignedShort();
        int clipAdapterRight = input.readUnsignedShort();

        String read_name = readString(readNameLength, input);
        // The fixed part of a read header is 16 bytes: two shorts, an int and four clip shorts.
        // For example, readHeaderLength 32 with a 14-byte name skips 2 bytes.
        int distanceToFlowgramData = readHeaderLength - (16 + readNameLength);

        if (distanceToFlowgramData < 0) throw new IllegalDataException("readHeaderLength " + readHeaderLength + " too small (nameLength was " + readNameLength + ")");
        skipBytes(distanceToFlowgramData, input);

        // Each base takes three bytes (flow index, base, quality) on top of the flowgram, and the
        // section is padded to a multiple of 8. For example, 100 bases and 400 two-byte flows give
        // 1100 bytes and 4 bytes of padding. The outer % 8 makes an aligned section pad 0 rather
        // than 8.
        int basesPadding = (8 - (numberOfBases * 3 + flowCount * bytesPerFlowValue) % 8) % 8;

        if (headerOnly) {
            skipBytes(numberOfBases * 3 + flowCount * bytesPerFlowValue + basesPadding, input);
            return read_name;
        }

        // Clip values are 1-based and 0 means unset. This gives the number of bases to trim on the
        // left; quality 5 with adapter 0 trims 4 bases.
        clipQualityLeft = Math.max(1, Math.max(clipQualityLeft, clipAdapterLeft)) - 1;
        // A zero right clip counts as the full length, and the tighter clip wins. For example, 100
        // bases with quality 90 and adapter 0 give 90.
        clipQualityRight = Math.min(clipQualityRight == 0 ? numberOfBases : clipQualityRight, clipAdapterRight == 0 ? numberOfBases : clipAdapterRight);

        int[] flowgram = new int[flowCount];

        for (int i = 0; i < flowCount; i++) {
            if (bytesPerFlowValue == 1) {
                flowgram[i] = input.readUnsignedShort();
            } else if (bytesPerFlowValue == 2) {
                flowgram[i] = input.readUnsignedShort();
            } else if (bytesPerFlowValue == 4) {
                flowgram[i] = input.readInt();
            }
        }

        byte[] flowIndexes = readBytes(numberOfBases, input);
        int[] peakNumbers = new int[numberOfBases];
        // Each flow index is an increment from the previous base's flow, so the running sum minus
        // one gives each base's 0-based flow. Increments 1, 0, 2 give 0, 0, 2.
        int index = -1;
        for (int i = 0; i < numberOfBases; i++) {
            index += flowIndexes[i] & 0xff;
            peakNumbers[i] = index;
        }

        final String bases = readString(numberOfBases, input);
        final byte[] qualityValues = readBytes(numberOfBases, input);

        skipBytes(basesPadding, input);

        recordsRead++;

        NucleotideGraph nucleotideGraph = new NucleotideGraph() {
            public int getChromatogramValue(int index, int peakNumber) throws IndexOutOfBoundsException {
                throw new UnsupportedOperationException();
            }

            public boolean hasChromatogramValues(int peakNumber) {
                return false;
            }

            public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
                throw new UnsupportedOperationException();
            }

            public boolean hasChromatogramPositionsForResidues() {
                return false;
            }

            public int getSequenceQuality(int index) throws IndexOutOfBoundsException, UnsupportedOperationException {
                // Maps the signed byte into 0 to 255, so byte -56 becomes 200.
                return (qualityValues[index] + 256) % 256;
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

        DefaultNucleotideGraphSequence seq = new DefaultNucleotideGraphSequence(read_name, null, bases, null, nucleotideGraph);
        if (clipQualityLeft > 0) {
            // Trim positions are 1-based and inclusive, so clipQualityLeft 4 trims bases 1 to 4,
            // and a right clip of 90 of 100 trims bases 91 to 100.
            seq.addSequenceAnnotation(SequenceAnnotation.createTrimAnnotation(1, clipQualityLeft));
        }
        if (clipQualityRight < numberOfBases) {
            seq.addSequenceAnnotation(SequenceAnnotation.createTrimAnnotation(clipQualityRight + 1, numberOfBases));
        }


        return seq;
    }

    public NucleotideSequenceDocument readSequence() throws IOException, IllegalDataException {
        // Returns null without touching the stream once the header's read count of full records
        // has been read.
        if (recordsRead >= numberOfReads) return null;
        return (NucleotideSequenceDocument) readRecord(false);
    }

    public int getReadCount() {
        return numberOfReads;
    }

    public int getFlowCount() {
        return flowCount;
    }

    private static String readString(int length, DataInput input) throws IOException {
        byte[] bytes = readBytes(length, input);
        char[] string = new char[length];
        for (int i = 0; i < length; i++) {
            // Each byte becomes the char with the same 0 to 255 value, so no charset decoding
            // takes place.
            string[i] = (char) (bytes[i] & 0xff);
        }
        return new String(string);
    }

    private static byte[] readBytes(int length, DataInput input) throws IOException {
        // Reads in chunks of at most 8192 bytes, which bounds the buffer whatever the length. A
        // zero length yields an empty array, and readRecord rejects negative base counts before
        // they get here.
        byte[] buffer = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int chunk = Math.min(remaining, buffer.length);
            input.readFully(buffer, 0, chunk);
            out.write(buffer, 0, chunk);
            remaining -= chunk;
        }
        return out.toByteArray();
    }

    private static void skipBytes(int number, DataInput input) throws IOException {
        // DataInput.skipBytes may skip fewer bytes than asked without any error, so a short skip
        // is reported as an EOFException.
        int bytesSkipped = input.skipBytes(number);
        if (bytesSkipped != number) throw new EOFException("Attempted to skip " + number + " bytes, but EOF encountered after " + bytesSkipped + " bytes");
    }

    @Override
    public Object load() throws IOException, IllegalDataException {
        return readSequence();
    }
}

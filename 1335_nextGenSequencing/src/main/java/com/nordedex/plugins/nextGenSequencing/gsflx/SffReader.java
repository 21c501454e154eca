/*
 * Parses a binary flowgram file in stream order: the constructor consumes and checks the file
 * header, then each nextSequence or readName call consumes exactly one read record from the shared
 * DataInput. A full record becomes a nucleotide sequence whose graph exposes only per-base
 * qualities, with trim annotations marking the clipped ends. The input's position is the only
 * state the calls share, so records must be read in order, and a record passed over with readName
 * can't be read again. sequencesRead counts records returned by nextSequence against the header's
 * sequenceCount to decide when to return null.
 */
package com.nordedex.plugins.nextGenSequencing.gsflx;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;
import com.nordedex.plugins.nextGenSequencing.util.DocumentStreamReader;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads data from a 454 flx sff file. The data is streamed so all of the sequences may not
 * be in memory at once.
 */
class SffReader extends DocumentStreamReader {
    private final DataInput input;
    private int sequencesRead = 0;
    /**
     * Total reads declared in the header; nextSequence returns null once sequencesRead reaches it.
     */
    private int sequenceCount;
    private int flowCount;
    /**
     * Bytes per flow value, set from the header code; only code 1, meaning two bytes, is accepted.
     */
    private final int flowValueSize;


    public SffReader(DataInput input) throws IOException, DocumentImportException {
        this.input = input;

        // The first int must equal a fixed value and the second must be 1, otherwise the file is
        // refused before any other field is read.
        final int magicNumber = input.readInt();
        if (magicNumber != 0x2e736666) {
            throw new DocumentImportException("This doesn't look like an sff file. Incorrect magic number: "+magicNumber);
        }
        final int sffVersion = input.readInt();
        if (sffVersion != 1) {
            throw new DocumentImportException("Unsupported sff file version: " + sffVersion);
        }
        final long indexOffset = input.readLong();
        final int indexLength = input.readInt();
        sequenceCount = input.readInt();
        final int readHeaderLength = input.readUnsignedShort();
        final int keyLength = input.readUnsignedShort();
        flowCount = input.readUnsignedShort();
        int flowValueSizeCode= input.readUnsignedByte();
        if (flowValueSizeCode == 1) {
            flowValueSize = 2;
        } else {
            throw new DocumentImportException("Can't import sff file. Unknown flowgram format code: "+flowValueSizeCode);
        }
        String flowChars = readAscii(flowCount, input);
        String keySequence = readAscii(keyLength, input);

        // The fixed header fields take 31 bytes (4+4+8+4+4+2+2+2+1), followed by the flow and key
        // strings, and the rest of readHeaderLength is padding. For example, a 440-byte header
        // with 400 flows and a 4-base key skips 5 bytes, leaving the stream at the first record.
        skipFully(readHeaderLength-(31+flowCount+keyLength), input);

        // Skip over index for now.
        final boolean hasIndex = indexOffset != 0 || indexLength != 0;
    }

    /**
     * Advances past one whole record but returns only its name; it doesn't add to sequencesRead.
     */
    public String readName() throws IOException, IllegalDataException {
        return (String)readRecord(true);
    }

    /**
     * Reads a single record. If nameOnly is set only reads the name.
     * @param nameOnly if set this method will only parse / return the name of the sequence.
     */
    private Object readRecord(boolean nameOnly) throws IOException, IllegalDataException {
        final int readHeaderLength = input.readUnsignedShort();
        final int nameLength = input.readUnsignedShort();
        final int numBases = input.readInt();
        if (numBases < 0) {
            throw new IllegalDataException("Invalid number of bases: "+numBases);
        }
        final int clipQualLeft = input.readUnsignedShort();
        final int clipQualRight = input.readUnsignedShort();
        final int clipAdapterLeft = input.readUnsignedShort();
        final int clipAdapterRight = input.readUnsignedShort();
        final String name = readAscii(nameLength, input);
        // The fixed record fields take 16 bytes (2+2+4 plus four 2-byte clips), and what is left
        // of readHeaderLength after the name is padding. A negative result means the header is
        // inconsistent.
        final int padding = readHeaderLength - (16 + nameLength);
        if (padding < 0) {
            throw new IllegalDataException("readHeaderLength "+readHeaderLength+" too small (nameLength was "+nameLength+")");
        }
        skipFully(padding, input);

        // The record data holds the flow values, then one index byte, one base and one quality
        // byte per base, and endPadding rounds it up to a multiple of 8. For example, 400 flows
        // and 100 bases give 800+300=1100 bytes; 1100 % 8 = 4, so 4 padding bytes follow. A length
        // already divisible by 8 gives (8-0)%8 = 0.
        final int dataLength = flowCount * flowValueSize + 3 * numBases;
        final int endPadding =  (8 - ((dataLength)%8))%8;
        if (nameOnly) {
            // Skip over the data to the point where the next read record call would start.
            skipFully(dataLength+endPadding, input);
            return name;
        }

        // Clip values are 1-based, and 0 means unset; the larger left clip wins. With clipQualLeft
        // 5 and clipAdapterLeft 0 this gives 4, so bases 1 to 4 are trimmed.
        final int clipQualLeftStart = Math.max(1, Math.max(clipQualLeft, clipAdapterLeft)) - 1;
        // On the right, 0 is treated as numBases and the smaller clip wins. With numBases 100,
        // clipQualRight 90 and clipAdapterRight 0 the end is 90, so bases 91 to 100 are trimmed.
        final int clipQualRightEnd = Math.min(clipQualRight==0 ? numBases : clipQualRight, clipAdapterRight==0 ? numBases : clipAdapterRight);

        final int[] rawFlows = new int[flowCount];
        for (int i=0; i<flowCount; i++) {
            if (flowValueSize == 1) {
                rawFlows[i] = input.readUnsignedShort();
            }
            else if (flowValueSize == 2) {
                rawFlows[i] = input.readUnsignedShort();
            }
            else if (flowValueSize == 4) {
                rawFlows[i] = input.readInt();
            }
        }
        final int[] indexes = new int[numBases];
        // Each index byte is the flow offset from the previous base. Starting at -1 makes a first
        // offset of 1 land on flow 0, giving 0-based cumulative flow positions.
        int position = -1;
        for (int i=0; i < numBases; i++) {
            int value = input.readUnsignedByte();
            position += value;
            indexes[i] = position;
        }
        final String basesString = readAscii(numBases, input);
        final byte[] qualityValues = new byte[numBases];
        input.readFully(qualityValues);
        // Consuming the padding leaves the stream exactly at the next record header.
        skipFully(endPadding, input);
        sequencesRead++;
        // Graph that serves only the quality bytes captured above; chromatogram queries report
        // absence or throw.
        NucleotideGraph graph = new NucleotideGraph() {
            public int getChromatogramValue(int nucleotideStateNumber, int graphPosition) throws IndexOutOfBoundsException {
                throw new UnsupportedOperationException();
            }

            public boolean hasChromatogramValues(int nucleotideStateNumber) {
                return false;
            }

            public int getChromatogramPositionForResidue(int residueIndex) throws IndexOutOfBoundsException, UnsupportedOperationException {
                throw new UnsupportedOperationException();
            }

            public boolean hasChromatogramPositionsForResidues() {
                return false;
            }

            // Qualities are held as signed bytes. Adding 256 and taking the remainder maps -1 back
            // to 255 and leaves 0 to 127 unchanged.
            public int getSequenceQuality(int residueIndex)  throws IndexOutOfBoundsException, UnsupportedOperationException {
                return (qualityValues[residueIndex] + 256) % 256;
            }

            public boolean hasSequenceQualities() {
                return true;
            }

            @Override
            public int getSequenceLength() {
                return basesString.length();
            }

            public int getChromatogramLength() {
                return 0;
            }
        };
        DefaultNucleotideGraphSequence sequence = new DefaultNucleotideGraphSequence(name, null, basesString, null, graph);
        // Trim ranges are 1-based and inclusive; a side that isn't clipped gets no annotation.
        if (clipQualLeftStart > 0) {
            sequence.addSequenceAnnotation(SequenceAnnotation.createTrimAnnotation(1, clipQualLeftStart));
        }
        if (clipQualRightEnd < numBases) {
            sequence.addSequenceAnnotation(SequenceAnnotation.createTrimAnnotation(clipQualRightEnd + 1, numBases));
        }
        return sequence;
    }

    public NucleotideSequenceDocument nextSequence() throws IOException, IllegalDataException {
        // Returns null once the header's count is reached, even if bytes remain, and this null is
        // how callers detect the end.
        if (sequencesRead >= sequenceCount) {
            return null;
        }
        return (NucleotideSequenceDocument)readRecord(false);
    }

    public int getSequenceCount() {
        return sequenceCount;
    }

    public int getFlowCount() {
        return flowCount;
    }

    /**
     * Maps each byte to the char with the same 0 to 255 value, so no charset decoding is applied.
     */
    private static String readAscii(int length, DataInput input) throws IOException {
        char[] chars = new char[length];
        for (int i=0; i<length; i++) {
            chars[i] = (char)input.readUnsignedByte();
        }
        return new String(chars);
    }

    private static void skipFully(int count, DataInput input) throws IOException {
        // skipBytes can stop short; any shortfall is raised as end of file, so a truncated record
        // fails at once instead of misaligning later reads.
        int skipped = input.skipBytes(count);
        if (skipped != count) {
            throw new EOFException("Attempted to skip "+count+" bytes, but EOF encountered after "+skipped+" bytes");
        }
    }

    @Override
    public Object nextDocument() throws IOException, IllegalDataException {
        return nextSequence();
    }
}

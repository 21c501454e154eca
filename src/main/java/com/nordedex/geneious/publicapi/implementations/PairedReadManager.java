/*
 * Keeps, for a numbered list of sequences, which sequence is each one's mate and the expected
 * distance to it, in several forms that trade memory for flexibility. The forms are implicit pairs
 * (2k with 2k+1) carrying two interlaced distances, one common distance, a small distance table
 * indexed by bytes, one int per sequence, or a read-only temp file written by Builder and read
 * through a seek-and-cache layer. getMateIndex and getMateExpectedDistance pick an answer from
 * whichever form is present. Mutators first expand compact forms through
 * convertInterlacedToExplicit and materialiseMates, then setDistanceIndex moves distance storage
 * to a roomier form when needed. File-backed or copy-on-write instances never change; their
 * mutators return a modified in-memory copy, so callers must keep the returned manager.
 */
package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.FileAccessStatistics2;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.implementations.sequence.SequencePropertiesStorage;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.InputStreamFromRandomAccessFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.jdom.Element;

/**
 * Provides efficient and flexible storage of mate pair information.
 * Supports two modes of operation - a compact in memory mode and a "copy-on-write" file based mode
 */
public final class PairedReadManager implements PairedReads {
    /**
     * Upper bound on the size of the byte-indexed distance table. Past it, setDistanceIndex
     * switches to one int per sequence, and Builder falls back to its 8-byte record file.
     */
    static int maxDistances = 8;

    /**
     * Explicit mate of each sequence, -1 for none. Null means mates are implied by position (2k
     * pairs with 2k+1). After addSequence it may be longer than numberOfSequences until compact
     * trims it.
     */
    private int[] mateIndices;
    /**
     * Byte index into variableMateDistances for each sequence, or for each pair when mateIndices
     * is null. Null when distances are stored directly or as commonMateDistance.
     */
    private byte [] variableMateDistanceIndices;
    /**
     * The distance table when variableMateDistanceIndices is set, otherwise one distance per
     * sequence (or per pair). For a file-backed manager it is the table that the file's byte
     * indices point into, and null when the file holds int distances.
     */
    private int [] variableMateDistances;

    private int numberOfSequences;
    /**
     * Distance shared by every pair when neither distance array exists; 0 means no distance data.
     * Under implicit pairing, odd sequences read it negated.
     */
    private int commonMateDistance;
    /**
     * When true, every mutator leaves this instance unchanged and applies the change to a new
     * in-memory copy, which it returns.
     */
    private boolean copyOnWrite;
    /**
     * One record per sequence after the offset: an int mate index relative to the file, then a
     * byte table index when variableMateDistances is set or an int distance when it is null.
     */
    private File dataFile; // local temp file containing the mate data

    // kept open so the data file doesn't have to be reopened every time data is needed
    private RandomAccessFile dataRandomAccessFile;
    /**
     * Buffered stream over dataRandomAccessFile, opened at the last seek and positioned at
     * nextDataPosition.
     */
    private DataInputStream dataInputStream;
    /**
     * Byte position in the data file that dataInputStream will read next. -1 means unknown
     * (nothing read yet, or a read stopped partway), and that forces a seek.
     */
    private long nextDataPosition = -1;

    /**
     * Distances of the even and odd member of each implicit pair, set by setInterlaced; both are 0
     * when not interlaced. A non-zero value takes priority over every other form in the getters.
     */
    private int interlacedDistance1 = 0;
    private int interlacedDistance2 = 0;

    /**
     * Indices below it get no mate and distance 0 without the file being read. Mate indices read
     * from the file are shifted up by it.
     */
    private int offset; // number of leading sequences that are not in the data file and have no mate


    /**
     * Kept in step by setMatesInternal, which adds or removes 2 per pair. It is read from the
     * stream or XML, or recounted by countSequencesWithMates for older formats.
     */
    private int numberOfSequencesWithMates;

    /**
     * In-memory manager with no pairs.
     */
    public PairedReadManager(int numberOfSequences) {
        this(numberOfSequences, 0, null, null, 0);
    }

    /**
     * Returns a manager with one extra sequence that has no mate.
     * When there is a data file it is shared and the extra sequence is counted in the offset.
     * @return the manager with the extra sequence
     * @throws IllegalStateException if there is no data file but there are paired reads
     */
    PairedReadManager withExtraSequence() {
        // A file-backed copy opens its own RandomAccessFile on the same file and shares the same
        // distance table array. The extra sequence joins the leading offset region, so every file
        // record now maps to an index one higher.
        if (dataFile != null) {
            return new PairedReadManager(numberOfSequences+1, numberOfSequencesWithMates, dataFile, variableMateDistances, offset+1);
        } else {
            // Without a file, the sequence is appended through addSequence, which returns a copy
            // if this instance is copy-on-write. In-memory pairs have no path here, so they throw.
            if (!hasAnyPairedReads()) {
                return addSequence();
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Used by Builder and withExtraSequence. Offset and copyOnWrite are only set when a file is
     * given; otherwise they stay 0 and false.
     */
    private PairedReadManager(int numberOfSequences, int numberOfSequencesWithMates, File dataFile, int [] mateDistances, int offset) {
        this.numberOfSequences = numberOfSequences;
        this.numberOfSequencesWithMates = numberOfSequencesWithMates;
        this.dataFile = dataFile;
        this.variableMateDistances = mateDistances;
        if (dataFile != null) {
            try {
                dataRandomAccessFile = FileUtilities.newRandomAccessFileWithRetry(dataFile, "r");
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Can't read data from local file "+dataFile, e);
            }
            this.offset = offset;
            copyOnWrite = true; // the file data is never modified in place
        }
    }

    /**
     * The bucket is chosen from the low bits of the index. For example, 4100 & 4095 = 4, so
     * indices 4 and 4100 share a bucket.
     */
    static int cacheBucketCount = 4096; // must be a power of two for the mask
    static int cacheBucketMask = cacheBucketCount - 1;
    /**
     * Cache of this instance only; each bucket is created on first use in getCachedValue.
     */
    private final CacheBucket[] cacheBuckets = new CacheBucket[cacheBucketCount];

    // writing a file backed manager to a stream is not expected
    static boolean dataFileOutputDisallowed = true;


    /**
     * Each name maps to a sign pair for the even (first) and odd (second) interlaced distance; see
     * setInterlaced.
     */
    public static enum Orientation {
        ForwardForward,
        ForwardReverse,
        ReverseForward,
        ReverseReverse
    }

    /**
     * Special method that allows you to specify that the sequences are interlaced
     * @return this
     * @throws IllegalArgumentException if the number of sequences isn't even.
     * @param expectedDistance params to setMates()
     * @param orientation params to setMates()
     */
    public PairedReadManager setInterlaced(int expectedDistance, Orientation orientation) {
        if (copyOnWrite) {
            // The change is applied to a fresh mutable copy, and that copy is what gets returned.
            return new PairedReadManager(this).setInterlaced(expectedDistance, orientation);
        }
        // Pairs are (0,1), (2,3) and so on, so an odd count would leave the last sequence with no
        // partner.
        if (numberOfSequences % 2 != 0) {
            throw new IllegalArgumentException("Number of sequence isn't even");
        }
        if (expectedDistance <= 0) {
            throw new IllegalArgumentException("Invalid expected distance " + expectedDistance);
        }
        this.interlacedDistance1 = expectedDistance;
        this.interlacedDistance2 = expectedDistance;
        // Sign table for distance 300: ForwardReverse gives (300,300), ForwardForward (300,-300),
        // ReverseForward (-300,-300), ReverseReverse (-300,300).
        if (orientation == Orientation.ReverseReverse || orientation == Orientation.ReverseForward) {
            interlacedDistance1 = -expectedDistance;
        }
        if (orientation == Orientation.ForwardForward || orientation == Orientation.ReverseForward) {
            interlacedDistance2 = -expectedDistance;
        }

        // Every sequence counts as having a mate in interlaced form.
        numberOfSequencesWithMates = numberOfSequences;
        
        return this;
    }

    /**
     * Get mate pair orientation of interlaced sequences.
     * @return null if can't determine orientation
     */
    public Orientation getInterlacedOrientation() {
        // Reverses setInterlaced's sign table. Null when either distance is 0, which means the
        // manager is not in interlaced form.
        if (interlacedDistance1 == 0 || interlacedDistance2 == 0) {
            return null;
        }
        if (interlacedDistance1 > 0 && interlacedDistance2 < 0) {
            return Orientation.ForwardForward;
        }
        if (interlacedDistance1 > 0 && interlacedDistance2 > 0) {
            return Orientation.ForwardReverse;
        }
        if (interlacedDistance1 < 0 && interlacedDistance2 < 0) {
            return Orientation.ReverseForward;
        }
        if (interlacedDistance1 < 0 && interlacedDistance2 > 0) {
            return Orientation.ReverseReverse;
        }
        // The four checks above cover every sign combination of two non-zero values.
        throw new IllegalStateException();
    }

    /**
     * Get expected distance between mated pairs of interlaced sequences.
     * @return the distance or 0 if can't determine
     */
    public int getInterlacedExpectedDistance() {
        if (interlacedDistance1 == 0 || interlacedDistance2 == 0) {
            return 0;
        }
        // setInterlaced gives both distances the same magnitude, so the absolute value of the
        // first is returned.
        return interlacedDistance1 < 0 ? -interlacedDistance1 : interlacedDistance1;
    }

    public PairedReadManager(Element root) {
        // A missing attribute reads as 0, so XML written without interlaced distances comes back
        // non-interlaced.
        numberOfSequences = readIntAttribute(root, "numberOfSequences");
        interlacedDistance1 = readIntAttribute(root, "interlacedDistance1");
        interlacedDistance2 = readIntAttribute(root, "interlacedDistance2");

        String commonMateDistanceS = root.getAttributeValue("commonMateDistance");
        commonMateDistance = commonMateDistanceS != null ? Integer.parseInt(commonMateDistanceS) : 0;
        mateIndices = SequencePropertiesStorage.integerArrayFromXML(root.getChild("mateIndices"));
        variableMateDistanceIndices = SequencePropertiesStorage.byteArrayFromXML(root.getChild("variableMateDistanceIndices"));
        variableMateDistances = SequencePropertiesStorage.integerArrayFromXML(root.getChild("variableMateDistances"));
        String xmlFileData = root.getAttributeValue("xmlFileData");
        // The XML holds only the file path, so reading reopens that same file. If the file cannot
        // be opened, the error reports whether it exists and its size.
        if (xmlFileData != null) {
            copyOnWrite = true;
            dataFile = new File(xmlFileData);
            offset = readIntAttribute(root, "offset");
            try {
                dataRandomAccessFile = FileUtilities.newRandomAccessFileWithRetry(dataFile, "r");
            } catch (FileNotFoundException e) {
                throw new RuntimeException(new XMLSerializationException("Can't read data from local file "+dataFile+" exists="+dataFile.exists()+" size="+dataFile.length(), e));
            }
        }
        // Older XML lacks the count, so it is rebuilt from the data.
        String numberOfSequencesWithMatesS = root.getAttributeValue("numberOfSequencesWithMates");
        if (numberOfSequencesWithMatesS != null) {
            numberOfSequencesWithMates = Integer.parseInt(numberOfSequencesWithMatesS);
        } else {
            countSequencesWithMates();
        }
    }

    /**
     * In interlaced form the count is half the sequence count. A file-backed manager cannot be
     * recounted here and throws. Otherwise getMateIndex is tested for every sequence.
     */
    private void countSequencesWithMates() {
        numberOfSequencesWithMates = 0;
        if (interlacedDistance1 != 0) {
            numberOfSequencesWithMates = numberOfSequences / 2;
        } else if (dataFile != null) {
            throw new RuntimeException("probably created using pre 5.4 dev version");
        } else {
            for (int i = 0; i < numberOfSequences; i++) {
                if (getMateIndex(i) >= 0) {
                    numberOfSequencesWithMates++;
                }
            }
        }
    }

    private int readIntAttribute(Element root, String name) {
        String str = root.getAttributeValue(name);
        return str != null ? Integer.parseInt(str) : 0;
    }

    public PairedReadManager(GeneiousObjectInputStream in) throws IOException {
        // Stream layout, in order: version, count, two interlaced distances (v2+), common
        // distance, three arrays, file flag plus offset plus records (v2+), and the count with
        // mates (v3+). This matches what toOutputStream writes as version 3.
        int version = in.readInt();
        if (version > 3) { // can't read future versions
            throw new IOException("Core Geneious should have prevented access to future versions of data. Got version=" + version);
        }
        numberOfSequences = in.readInt();

        if (version >= 2) {
            interlacedDistance1 = in.readInt();
            interlacedDistance2 = in.readInt();
        } else {
            interlacedDistance1 = 0;
            interlacedDistance2 = 0;
        }
        commonMateDistance = in.readInt();
        mateIndices = in.readIntArray();
        variableMateDistances = in.readIntArray();
        variableMateDistanceIndices = in.readByteArray();

        // Short-circuiting means the file flag is read only for version 2 and later. The read
        // order must mirror the writer exactly.
        if (version >= 2 && in.readBoolean()) {
            copyOnWrite = true;
            // The streamed records go into a new temp file rather than into memory. Each record is
            // 4+1 bytes when a distance table exists, otherwise 4+4, the same rule that
            // CacheBucket.lookup uses for seeking.
            dataFile = FileUtilities.createTempFile("PairedReadData.", "", true);
            offset = in.readInt();
            DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(dataFile)));
            boolean hasVariableMateDistanceIndices = variableMateDistances != null;
            // Only numberOfSequences - offset records exist, because leading offset sequences have
            // none.
            for (int i = 0; i < numberOfSequences - offset; i++) {
                dataOut.writeInt(in.readInt());
                if (hasVariableMateDistanceIndices) {
                    dataOut.writeByte(in.readByte());
                } else {
                    dataOut.writeInt(in.readInt());
                }
            }
            dataOut.close();
            try {
                dataRandomAccessFile = FileUtilities.newRandomAccessFileWithRetry(dataFile, "r");
            } catch (FileNotFoundException e) {
                throw new RuntimeException(new XMLSerializationException("Can't read data from local file "+dataFile, e));
            }
        }
        if (version >= 3) {
            numberOfSequencesWithMates = in.readInt();
        } else {
            countSequencesWithMates();
        }
    }

    private PairedReadManager(PairedReadManager that) {
        // Arrays are copied so that changing the copy cannot alter the source. A file-backed
        // source is read in full below.
        this.mateIndices = copyIntArray(that.mateIndices);
        this.variableMateDistanceIndices = copyByteArray(that.variableMateDistanceIndices);
        this.variableMateDistances = copyIntArray(that.variableMateDistances);
        this.numberOfSequences = that.numberOfSequences;
        this.commonMateDistance = that.commonMateDistance;
        this.numberOfSequencesWithMates = that.numberOfSequencesWithMates;
        this.interlacedDistance1 = that.interlacedDistance1;
        this.interlacedDistance2 = that.interlacedDistance2;
        this.commonMateDistance = that.commonMateDistance;
        this.copyOnWrite = false;
        if (that.dataFile != null) {
            // The file is expanded into per-sequence arrays: byte indices if a table exists,
            // otherwise int distances. Mate indices are shifted by the source offset, and leading
            // offset sequences get mate -1.
            mateIndices = new int[numberOfSequences];
            DataInputStream sourceDataInputStream = null;
            try {
                sourceDataInputStream = new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(that.dataFile)));

                boolean hasVariableMateDistanceIndices = variableMateDistances != null;
                if (hasVariableMateDistanceIndices) {
                    variableMateDistanceIndices = new byte[numberOfSequences];
                } else {
                    variableMateDistances = new int[numberOfSequences];
                }
                for (int i = 0; i < numberOfSequences; i++) {
                    if (i < that.offset) {
                        mateIndices[i] = -1;
                    } else {
                        mateIndices[i] = sourceDataInputStream.readInt();
                        if (mateIndices[i] >= 0) {
                            mateIndices[i] += that.offset;
                        }
                        if (hasVariableMateDistanceIndices) {
                            variableMateDistanceIndices[i] = sourceDataInputStream.readByte();
                        } else {
                            variableMateDistances[i] = sourceDataInputStream.readInt();
                        }
                    }
                }
                // Leading offset sequences have no record. Clearing them through setMates gives
                // each a stored distance of 0, which with a table means the index of 0, appended
                // to the table if it is not already there.
                for (int i = 0; i < that.offset; i++) {
                    this.setMates(i, -1, 0);
                }
            } catch (IOException e) {
                throw new RuntimeException("Failed to read from local file " + that.dataFile + " for " + offset, e);
            }
        }
    }

    /**
     * Mark this sequence as a mate with another sequence.
     * @param sequenceIndex index of one of the sequences
     * @param mateIndex index of their mate. If <code>-1</code> then clear any mate relationship for this sequence
     * @param expectedDistance expected distance between the sequences
     * @return this
     * @throws IndexOutOfBoundsException if sequenceIndex is out of range or if mateIndex is < -1 or >= sequence count
     * @throws IllegalArgumentException if the sequence (or mate) is already paired with a difference sequence
     */
    public PairedReadManager setMates(int sequenceIndex, int mateIndex, int expectedDistance) {
        return setMatesInternal(sequenceIndex, mateIndex, expectedDistance, false);
    }

    private PairedReadManager setMatesInternal(int sequenceIndex, int mateIndex, int expectedDistance, boolean assumeCleared) {
        // The checks run in this order: copy if needed, bounds, then expansion to explicit arrays.
        // The expansion lets the mate's entry be set to the negated distance.
        if (copyOnWrite) {
            return new PairedReadManager(this).setMatesInternal(sequenceIndex, mateIndex, expectedDistance, assumeCleared);
        }
        if (sequenceIndex < 0 || sequenceIndex >= numberOfSequences) {
            throw new IndexOutOfBoundsException("sequence index is " + sequenceIndex + " but expected in range [0," + numberOfSequences + ")");
        }
        if (mateIndex < -1 || mateIndex >= numberOfSequences) {
            throw new IndexOutOfBoundsException("mate index is " + mateIndex + " but expected in range [-1," + numberOfSequences + ")");
        }
        convertInterlacedToExplicit();

        // we materialise right now so we can reciprocate the mate distance
        materialiseMates(true);

        // Clearing path: both sides go back to mate -1 and distance 0.
        if (mateIndex == -1) {
            if (expectedDistance != 0) {
                throw new IllegalArgumentException("Expected mate distance should be 0 when clearing mates, but got "+expectedDistance);
            }
            int oldMate = mateIndices[sequenceIndex];
            setDistanceIndex(sequenceIndex, 0);
            // The count drops by 2 only when a pair actually existed.
            if (oldMate != -1) {
                setDistanceIndex(oldMate, 0);
                mateIndices[oldMate] = -1;
                mateIndices[sequenceIndex] = -1;
                numberOfSequencesWithMates -= 2;
            }
            return this;
        }
        // Re-pairing the same two sequences is allowed; pairing either with a third sequence
        // raises.
        if (mateIndices[sequenceIndex] != -1 && mateIndices[sequenceIndex] != mateIndex) {
            throw new IllegalArgumentException("Sequence "+sequenceIndex+" is already paired with "+mateIndices[sequenceIndex]);
        }
        if (mateIndices[mateIndex] != -1 && mateIndices[mateIndex] != sequenceIndex) {
            throw new IllegalArgumentException("mate "+mateIndex+" is already paired with "+mateIndices[mateIndex]);
        }
        // Example: pairing 3 with 7 at distance 250 when both are free sets 3→7 and 7→3, adds 2 to
        // the count, and stores 250 for 3 and -250 for 7. If they were already paired, only 3's
        // distance becomes 250.
        boolean hadMate = mateIndices[sequenceIndex] != -1;
        mateIndices[sequenceIndex] = mateIndex;
        mateIndices[mateIndex] = sequenceIndex;
        if (!hadMate) {
            numberOfSequencesWithMates += 2;
        }
        setDistanceIndex(sequenceIndex, expectedDistance);
        if (assumeCleared || !hadMate) {
            setDistanceIndex(mateIndex, -expectedDistance);
        }
        return this;
    }

    private void convertInterlacedToExplicit() {
        // Interlaced distances d1,d2 become the table [d1,d2], with even sequences at index 0 and
        // odd ones at index 1. Zeroing the interlaced fields then makes the getters read the
        // arrays. The loop writes i+1, so it relies on the even count that setInterlaced enforces.
        if (interlacedDistance1 != 0 || interlacedDistance2 != 0) {
            variableMateDistances = new int[2];
            variableMateDistances[0] = interlacedDistance1;
            variableMateDistances[1] = interlacedDistance2;
            mateIndices = new int[numberOfSequences];
            variableMateDistanceIndices = new byte[numberOfSequences];
            for (int i = 0; i < numberOfSequences; i+=2) {
                mateIndices[i] = i+1;
                mateIndices[i+1] = i;
                variableMateDistanceIndices[i] = 0;
                variableMateDistanceIndices[i+1] = 1;
            }
            this.interlacedDistance1 = 0;
            this.interlacedDistance2 = 0;
        }
    }

    private void materialiseMates(boolean ensureFullInfoCreated) {
        // Explicit mates already exist, so every per-sequence array is assumed to be in place.
        if (mateIndices != null) {
            return;
        }
        // Per-pair table case. For example, table [300,-200] (oldLen 2) becomes
        // [300,-200,-300,200], and pair k with index j gives sequence 2k index j and sequence 2k+1
        // index j+2.
        if (variableMateDistanceIndices != null) {
            int oldLen = variableMateDistances.length;
            int[] newMateDistances = new int[oldLen * 2];
            for (int i = 0; i < oldLen; i++) {
                newMateDistances[i] = variableMateDistances[i];
                newMateDistances[i + oldLen] = -variableMateDistances[i];
            }
            variableMateDistances = newMateDistances;
            byte[] newMateDistanceIndices = new byte[numberOfSequences];
            for (int i = 0; i < numberOfSequences; i++) {
                newMateDistanceIndices[i] = variableMateDistanceIndices[i / 2];
                if (i % 2 == 1) {
                    newMateDistanceIndices[i] += oldLen;
                }
            }
            variableMateDistanceIndices = newMateDistanceIndices;
        } else if (variableMateDistances != null) {
            int[] newMateDistances = new int[numberOfSequences];
            for (int i = 0; i < numberOfSequences; i += 2) {
                newMateDistances[i] = variableMateDistances[i / 2];
                if (i + 1 < numberOfSequences) {
                    newMateDistances[i + 1] = -variableMateDistances[i / 2];
                }
            }
            variableMateDistances = newMateDistances;
        } else if (commonMateDistance != 0) {
            variableMateDistanceIndices = new byte[numberOfSequences];
            for (int i = 0; i < numberOfSequences; i++) {
                variableMateDistanceIndices[i] = (byte) (i % 2 == 0 ? 0 : 1);
            }
            variableMateDistances = new int[]{commonMateDistance, -commonMateDistance};
        } else if (!ensureFullInfoCreated) {
            return;
        }
        if (mateIndices == null) {
            mateIndices = new int[numberOfSequences];
            Arrays.fill(mateIndices, -1);
            // A sequence with a non-zero distance gets its positional partner: even i maps to i+1,
            // odd i to i-1. Sequences with distance 0 stay at -1.
            for (int i = 0; i < mateIndices.length; i++) {
                if (getMateExpectedDistance(i) != 0) {
                    mateIndices[i] = i % 2 == 0 ? i + 1 : i - 1;
                }
            }
        }
    }

    private void setDistanceIndex(int sequenceIndex, int mateDistance) {
        // Table form: reuse an existing entry, append while the table is below maxDistances, and
        // otherwise expand to per-sequence ints. For example, with table [300,-300], storing 500
        // appends it as index 2.
        if (variableMateDistanceIndices != null) {
            for (int i = 0; i < variableMateDistances.length; i++) {
                if (variableMateDistances[i] == mateDistance) {
                    variableMateDistanceIndices[sequenceIndex] = (byte)i;
                    return;
                }
            }
            if (variableMateDistances.length < maxDistances) {
                int[] tmp = new int[variableMateDistances.length+1];
                System.arraycopy(variableMateDistances, 0, tmp, 0, variableMateDistances.length);
                tmp[variableMateDistances.length] = mateDistance;
                variableMateDistances = tmp;
                variableMateDistanceIndices[sequenceIndex] = (byte)(variableMateDistances.length-1);
                return;
            }
            // Expansion: each sequence's byte index is resolved to its value, then the byte array
            // is dropped and the int array takes over.
            int[] newMateDistances = new int[variableMateDistanceIndices.length];
            for (int i = 0; i < variableMateDistanceIndices.length; i++) {
                newMateDistances[i] = variableMateDistances[variableMateDistanceIndices[i]];
            }
            variableMateDistances = newMateDistances;
            variableMateDistanceIndices = null;
            variableMateDistances[sequenceIndex] = mateDistance;
        } else if (variableMateDistances != null) {
            variableMateDistances[sequenceIndex] = mateDistance;
        } else if (mateDistance != commonMateDistance) {
            variableMateDistances = new int[2];
            variableMateDistances[0] = commonMateDistance;
            variableMateDistances[1] = mateDistance;
            variableMateDistanceIndices = new byte[explicitDistanceCount()];
            variableMateDistanceIndices[sequenceIndex] = (byte)1;
        }
    }

    private int explicitDistanceCount() {
        if (hasInterlacedMates()) {
            // One entry per pair when mates are implicit, rounded up, so 7 sequences need 4
            // entries; otherwise one entry per sequence.
            return numberOfSequences / 2 + numberOfSequences % 2;
        }
        return numberOfSequences;
    }

    private synchronized int getCachedValue(int sequenceIndex, boolean mateDistance, boolean okayToSeek) {
        // Synchronized because the buckets, the stream and nextDataPosition are shared mutable
        // state. lookup can call back in here for skipped records, which Java's reentrant monitor
        // allows on the same thread.
        CacheBucket bucket = cacheBuckets[sequenceIndex & cacheBucketMask];
        if (bucket == null) {
            bucket = new CacheBucket(10);
            cacheBuckets[sequenceIndex & cacheBucketMask] = bucket;
        }
        return bucket.lookup(sequenceIndex, this, mateDistance, okayToSeek);
    }


    /**
     * 
     * @param sequenceIndex index of sequence required
     * @return expected distance of the sequences mate. 0 means no mate
     */
    public int getMateExpectedDistance(int sequenceIndex) {
        if (sequenceIndex < 0 || sequenceIndex >= numberOfSequences) {
            throw new IllegalArgumentException("sequence index " + sequenceIndex + " out of range 0->" + numberOfSequences);
        }
        // Lookup order: file first, then interlaced distances, then arrays or the common distance.
        // Per-pair forms use index/2 and negate odd sequences. For example, with implicit mates,
        // sequence 5 uses pair 2 with sign -1.
        if (dataRandomAccessFile != null) {
            return getCachedValue(sequenceIndex, true, true);
        } else if (interlacedDistance1 != 0) {
            if (sequenceIndex % 2 == 0) {
                return interlacedDistance1;
            } else {
                return interlacedDistance2;
            }
        } else {
            int i = hasInterlacedMates() ? sequenceIndex / 2 : sequenceIndex;
            int sign = hasInterlacedMates() && sequenceIndex % 2 == 1 ? -1 : 1;
            if (variableMateDistanceIndices != null) {
                int mdi = variableMateDistanceIndices[i];
                return sign * variableMateDistances[mdi];
            } else if (variableMateDistances != null) {
                return sign * variableMateDistances[i];
            } else {
                return sign * commonMateDistance;
            }
        }
    }

    /**
     *
     * @param sequenceIndex index of sequence required
     * @return index of the sequences mate. -1 means no mate
     */
    public int getMateIndex(int sequenceIndex) {
        if (sequenceIndex < 0 || sequenceIndex >= numberOfSequences) {
            throw new IllegalArgumentException("sequence index " + sequenceIndex + " out of range 0->" + numberOfSequences);
        }
        // Same lookup order as getMateExpectedDistance. With distance data but implicit mates, a
        // partner exists only where the distance is non-zero. With no distance data at all, the
        // answer is -1.
        if (dataRandomAccessFile != null) {
            return getCachedValue(sequenceIndex, false, true);
        } else if (interlacedDistance1 != 0) {
            if (sequenceIndex % 2 == 0) {
                return sequenceIndex + 1;
            } else {
                return sequenceIndex - 1;
            }
        } else if (commonMateDistance != 0 || variableMateDistances != null) {
            if (hasInterlacedMates()) {
                if (getMateExpectedDistance(sequenceIndex) != 0) {
                    if (sequenceIndex % 2 == 0) {
                        return sequenceIndex + 1;
                    } else {
                        return sequenceIndex - 1;
                    }
                } else {
                    return -1;
                }
            } else if (mateIndices != null) {
                return mateIndices[sequenceIndex];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * @return true if there are no explicit mate indices, so mates are implied by interlacing
     */
    public boolean hasInterlacedMates() {
        // File-backed managers also leave mateIndices null, but the getters consult the file
        // before testing this.
        return mateIndices == null;
    }

    /**
     *
     * @return true if there are no per-sequence mate distances
     */
    public boolean isInterlacedWithAllReadsHavingSameExpectedDistance() {
        // Also true for the common-distance form and for a manager with no mates.
        return variableMateDistanceIndices == null && variableMateDistances == null;
    }

    /**
     * Reorder the sequences
     * @param mapToNewIndex array of ints specifying the new index of the i'th original sequence for all i.
     *                      For example: for i = 0; mapToNewIndex[i] = 12 means that sequence i should be mapped
     *                      to index 12
     * @return this
     */
    public PairedReadManager reorderSequences(int[] mapToNewIndex) {
        if (copyOnWrite) {
            // A copy-on-write instance reorders a fresh copy and returns it.
            return new PairedReadManager(this).reorderSequences(mapToNewIndex);
        }
        // Expands per-pair distance forms to per-sequence ones, so the reorder below permutes one
        // entry per sequence.
        materialiseMates(false);
        if (mateIndices != null) {
            // Inverse map, mapToOldIndex[new] = old. For example, map [2,0,1] gives inverse
            // [1,2,0]. Each stored mate value goes through it, and then the array itself is
            // permuted by GeneralUtilities.reorder with the original map.
            int[] mapToOldIndex = new int[mapToNewIndex.length];
            for (int i = 0; i < mapToNewIndex.length; i++) {
                mapToOldIndex[mapToNewIndex[i]] = i;
            }
            int[] newMateIndices = new int[mateIndices.length];
            for (int i = 0; i < mateIndices.length; i++) {
                int oldMateIndex = mateIndices[i];
                newMateIndices[i] = oldMateIndex == -1 ? -1 : mapToOldIndex[oldMateIndex];
            }

            GeneralUtilities.reorder(newMateIndices, mapToNewIndex);
            mateIndices = newMateIndices;
        }
        // Only one per-sequence distance form exists at a time. The table, when present, is left
        // as it is because indices into it don't change.
        if (variableMateDistanceIndices != null) {
            GeneralUtilities.reorder(variableMateDistanceIndices, mapToNewIndex);
        }
        else if (variableMateDistances != null) {
            GeneralUtilities.reorder(variableMateDistances, mapToNewIndex);
        }
        return this;
    }

    /**
     * Adds a sequence with no mates at the end of this PairedReadManager
     * @return this
     */
    public PairedReadManager addSequence()
    {
        if (copyOnWrite) {
            // A copy-on-write instance appends to a fresh copy and returns it.
            return new PairedReadManager(this).addSequence();
        }
        // The count grows first so that the grow helpers see the new length. Arrays are
        // over-allocated by half, and the new slot gets mate -1 and distance 0 or byte index 0.
        numberOfSequences++;
        mateIndices = growIntArray(mateIndices, getNumberOfSequences(), -1);

        if (variableMateDistanceIndices != null) {
            variableMateDistanceIndices = growByteArray(variableMateDistanceIndices, getNumberOfSequences(), (byte) 0);
        } else { // this includes no sequences having mates
            // growIntArray leaves a null array null, so the common-distance form and no-data
            // managers store nothing here.
            variableMateDistances = growIntArray(variableMateDistances, getNumberOfSequences(), 0);
        }
        return this;
    }

    /**
     * number of sequences
     * @return the number of sequences in this run
     */
    public int getNumberOfSequences() {
        return numberOfSequences;
    }

    private static int[] growIntArray(int[] origArray, int newLength, int fillValue) {
        // Grows only when the array is too short, to newLength*3/2 slots. For example, newLength
        // 10 with length 9 gives 15 slots, with the new ones set to fillValue. A null array stays
        // null.
        if (origArray != null && origArray.length < newLength) {
            int newCapacity = newLength * 3 / 2;
            int[] tmp = new int[newCapacity];
            System.arraycopy(origArray, 0, tmp, 0, origArray.length);
            if (fillValue != 0) {
                Arrays.fill(tmp, origArray.length, newCapacity, fillValue);
            }
            return tmp;
        }
        return origArray;
    }

    private static byte[] growByteArray(byte[] origArray, int newLength, byte fillValue) {
        // Byte counterpart of growIntArray with the same 1.5x growth and fill.
        if (origArray != null && origArray.length < newLength) {
            int newCapacity = newLength * 3 / 2;
            byte[] tmp = new byte[newCapacity];
            System.arraycopy(origArray, 0, tmp, 0, origArray.length);
            if (fillValue != 0) {
                Arrays.fill(tmp, origArray.length, newCapacity, fillValue);
            }
            return tmp;
        }
        return origArray;
    }

    private static int[] resizeIntArray(int[] origArray, int newLength) {
        // Returns an array of exactly newLength, holding the first newLength entries. The same
        // array comes back when it is null or already that length.
        if (origArray != null && origArray.length != newLength) {
            int[] tmp = new int[newLength];
            System.arraycopy(origArray, 0, tmp, 0, newLength);
            return tmp;
        }
        return origArray;
    }

    private static byte[] resizeByteArray(byte[] origArray, int newLength) {
        if (origArray != null && origArray.length != newLength) {
            byte[] tmp = new byte[newLength];
            System.arraycopy(origArray, 0, tmp, 0, newLength);
            return tmp;
        }
        return origArray;
    }

    private static int[] copyIntArray(int[] origArray) {
        // Null stays null; otherwise a new array, so the copy constructor shares no storage with
        // its source.
        if (origArray == null) {
            return null;
        }
        int[] tmp = new int[origArray.length];
        System.arraycopy(origArray, 0, tmp, 0, origArray.length);
        return tmp;
    }

    private static byte[] copyByteArray(byte[] origArray) {
        if (origArray == null) {
            return null;
        }
        byte[] tmp = new byte[origArray.length];
        System.arraycopy(origArray, 0, tmp, 0, origArray.length);
        return tmp;
    }

    /**
     * Stream out the paired data
     */
    public void toOutputStream(GeneiousObjectOutputStream out) throws IOException {
        // compact trims the arrays and collapses a uniform table first; it does nothing for a
        // file-backed manager. The field order must mirror the stream constructor.
        compact();
        int version = 3;
        out.writeInt(version);
        out.writeInt(numberOfSequences);
        out.writeInt(interlacedDistance1);
        out.writeInt(interlacedDistance2);
        out.writeInt(commonMateDistance);
        out.writeIntArray(mateIndices);
        out.writeIntArray(variableMateDistances);
        out.writeByteArray(variableMateDistanceIndices);
        out.writeBoolean(dataFile != null);
        if (dataFile != null) {
            // When assertions are enabled, writing a file-backed manager fails here.
            if (dataFileOutputDisallowed) {
                assert false;
            }
            out.writeInt(offset);
            // The records are re-read from the start of the file and copied to the stream. Record
            // width is chosen by whether a distance table exists, as in CacheBucket.lookup.
            DataInputStream dataInputStream = new DataInputStream(new BufferedInputStream(FileUtilities.newFileInputStreamWithRetry(dataFile)));
            boolean hasVariableMateDistanceIndices = variableMateDistances != null;
            for (int i = 0; i < numberOfSequences - offset; i++) {
                out.writeInt(dataInputStream.readInt());
                if (hasVariableMateDistanceIndices) {
                    out.writeByte(dataInputStream.readByte());
                } else {
                    out.writeInt(dataInputStream.readInt());
                }
            }
        }
        // Version 3 trailer, so the reader need not recount.
        out.writeInt(numberOfSequencesWithMates);
    }


    boolean hasNoDataFile() {
        // True for managers whose data is held entirely in memory.
        return dataFile == null;
    }

    public Element toXml(String elementName)
    {
        // Interlaced form writes only its two distances and no arrays. The mate count is always
        // written, so reading back never recounts. Offset is omitted when 0, and it reads back as
        // 0.
        compact();

        Element element = new Element(elementName);

        element.setAttribute("numberOfSequences", "" + numberOfSequences);
        element.setAttribute("numberOfSequencesWithMates", "" + numberOfSequencesWithMates);

        if (dataFile != null) {
            element.setAttribute("xmlFileData", dataFile.toString());
            if (offset != 0) {
                element.setAttribute("offset", ""+offset);
            }
        }

        if (interlacedDistance1 != 0 || interlacedDistance2 != 0) {
            element.setAttribute("interlacedDistance1", "" + interlacedDistance1);
            element.setAttribute("interlacedDistance2", "" + interlacedDistance2);
        } else {
            if (commonMateDistance != 0) {
                element.setAttribute("commonMateDistance", "" + commonMateDistance);
            }
            if (mateIndices != null) {
                element.addContent(SequencePropertiesStorage.integerArrayToXML("mateIndices", mateIndices));
            }
            if (variableMateDistances != null) {
                element.addContent(SequencePropertiesStorage.integerArrayToXML("variableMateDistances", variableMateDistances));
            }
            if (variableMateDistanceIndices != null) {
                element.addContent(SequencePropertiesStorage.byteArrayToXML("variableMateDistanceIndices", variableMateDistanceIndices));
            }
        }

        return element;

    }

    /**
     * Remove a sequence
     * @param moveSequence index of the sequence to remove
     * @return this
     */
    public PairedReadManager removeSequence(int moveSequence) {
        if (copyOnWrite) {
            // A copy-on-write instance removes from a fresh copy and returns it.
            return new PairedReadManager(this).removeSequence(moveSequence);
        }
        // Steps: clear the pair, permute so the cleared slot sits last, then shrink the count.
        setMatesInternal(moveSequence, -1, 0, true);
        // Example: 4 sequences with 1 removed builds the map [0,2,3,1]. No permutation is needed
        // when there is no paired data or the sequence is already last, because the decrement
        // alone drops it. Array lengths stay as they are until compact.
        if (hasAnyPairedReads() && moveSequence != numberOfSequences - 1) {
            int[] mapToNewIndex = new int[numberOfSequences];
            for (int i = 0; i < moveSequence; i++) {
                mapToNewIndex[i] = i;
            }
            for (int i = moveSequence; i < numberOfSequences - 1; i++) {
                mapToNewIndex[i] = i + 1;
            }
            mapToNewIndex[numberOfSequences - 1] = moveSequence;
            this.reorderSequences(mapToNewIndex);
        }
        numberOfSequences--;
        return this;
    }

    /**
     * This will reduce the size of the arrays to only those actually required.
     * Also replaces the distance tables with commonMateDistance if all sequences share one distance
     */
    private void compact() {
        // File-backed data is never rewritten.
        if (dataFile != null) {
            return;
        }
        // Trims to exact sizes; per-pair forms are trimmed to explicitDistanceCount.
        mateIndices = resizeIntArray(mateIndices, numberOfSequences);
        if (variableMateDistanceIndices != null) {
            variableMateDistanceIndices = resizeByteArray(variableMateDistanceIndices, explicitDistanceCount());
        } else if (variableMateDistances != null) {
            variableMateDistances = resizeIntArray(variableMateDistances, explicitDistanceCount());
        }
        // When every byte index is equal, that one table value becomes commonMateDistance and both
        // arrays are dropped. For example, indices [1,1,1,1] with table [0,300] give common
        // distance 300. The per-sequence int form is never collapsed.
        if (variableMateDistanceIndices != null) {
            byte mateDistanceIndex0 = variableMateDistanceIndices[0];
            for (byte distanceIndex : variableMateDistanceIndices) {
                if (distanceIndex != mateDistanceIndex0) {
                    return;
                }
            }
            commonMateDistance = variableMateDistances[mateDistanceIndex0];
            variableMateDistanceIndices = null;
            variableMateDistances = null;
        }
    }

    public boolean hasAnyPairedReads() {
        // True when any form holds data or the tracked count is positive.
        return commonMateDistance != 0 || variableMateDistanceIndices != null || variableMateDistances != null || mateIndices != null || interlacedDistance1 != 0 || numberOfSequencesWithMates > 0;
    }

    public void setCopyOnWrite() {
        // No method clears the flag on this instance; copies made from it start with the flag
        // false.
        copyOnWrite = true;
    }

    public PairedReadManager getImmutablePairedReadManager() {
        // The same instance is returned, now flagged so that its mutators return copies.
        setCopyOnWrite();
        return this;
    }

    // release the random access file on the data file
    @Override
    protected void finalize() throws Throwable {
        // Closes the file handle opened by the constructors. dataInputStream reads through this
        // handle, so it has no source of its own afterwards.
        if (dataRandomAccessFile != null) {
            try {
                dataRandomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataRandomAccessFile = null;
        }
        super.finalize();
    }

    public int getNumberOfSequencesWithMates() {
        return numberOfSequencesWithMates;
    }

    /**
     * Move-to-front cache of file records for the sequences sharing one bucket. entries holds flat
     * triples (file-relative index, mate, distance), most recent first; once full, each new record
     * evicts the last triple.
     */
    private static class CacheBucket {
        private int size;
        private int [] entries;

        private CacheBucket(int depth) {
            // Three ints per entry, so depth 10 gives 30 ints.
            entries = new int[depth*3];
        }

        /**
         * okayToSeek false is used only for sequential catch-up reads. Those skip the cache search
         * and must land exactly at nextDataPosition.
         */
        int lookup(int sequenceIndex, PairedReadManager pairedReadManager, boolean mateDistance, boolean okayToSeek) {
            // Leading offset sequences have no record: distance 0, mate -1.
            if (pairedReadManager.offset != 0 && sequenceIndex < pairedReadManager.offset) {
                return mateDistance ? 0 : -1;
            }
            int realSequenceIndex = sequenceIndex - pairedReadManager.offset;
            int target = 0;
            if (okayToSeek) {
                for (int i = 0; i < size; i++, target+=3) {
                    if (entries[target] == realSequenceIndex) {
                        int mate = entries[target+1];
                        int distance = entries[target+2];
                        // A hit moves the entry to the front, so recently used records survive
                        // eviction.
                        if (i > 0) { // do in place move to front
                            insertAt(i, realSequenceIndex, mate, distance);
                        }
                        return mateDistance ? distance : mate;
                    }
                }
            }
            try {
                boolean variableRefLen = pairedReadManager.variableMateDistances != null;
                // each entry is an int mate index followed by a byte distance index or an int distance
                long seekPosition = realSequenceIndex * (5 + (variableRefLen ? 0 : 3));
                int readAheadSize = 4096;
                if (!okayToSeek) {
                    if (seekPosition != pairedReadManager.nextDataPosition) {
                        throw new IllegalStateException("sequenceIndex="+realSequenceIndex+" "+"seekPosition="+seekPosition+" nextPositionInBufferedReaderFromRandomAccessFile="+pairedReadManager.nextDataPosition);
                    }
                }
                // A short forward jump within the 4096-byte read-ahead reads the records in
                // between sequentially and caches them, instead of seeking and discarding the
                // buffer. For example, with stream at 40, target 80 and 5-byte records, it reads
                // records 8 to 15 and then lands at 80.
                if (pairedReadManager.nextDataPosition != -1 && seekPosition > pairedReadManager.nextDataPosition && seekPosition < pairedReadManager.nextDataPosition+readAheadSize) {
                    // Record index from the byte position: 40/5 = 8.
                    int previousSequenceIndex = (int) (pairedReadManager.nextDataPosition / (variableRefLen ? 5 : 8));
                    for (int i = previousSequenceIndex; i < realSequenceIndex; i++) {
                        // "read" but ignore any skipped over sequences
                        pairedReadManager.getCachedValue(i+pairedReadManager.offset, mateDistance, false);
                    }
                    // After catch-up, the stream must sit exactly at the target record.
                    if (pairedReadManager.nextDataPosition != seekPosition) {
                        throw new IllegalStateException("previousSequenceIndex="+previousSequenceIndex+" sequenceIndex="+realSequenceIndex+" seekPosition="+seekPosition+" nextPositionInBufferedReaderFromRandomAccessFile="+pairedReadManager.nextDataPosition);
                    }
                    
                } 
                // Any other position needs a seek and a new buffered stream. nextDataPosition is
                // reset first, so a failed seek leaves it unknown.
                if (seekPosition != pairedReadManager.nextDataPosition) {
                    if (okayToSeek) {
                        pairedReadManager.nextDataPosition = -1; // just-in-case of exception
                        FileAccessStatistics2.recordRandomAccessFileSeek("PairedReadManager.file");
                        pairedReadManager.dataRandomAccessFile.seek(seekPosition);

                        pairedReadManager.dataInputStream = new DataInputStream(new BufferedInputStream(new InputStreamFromRandomAccessFile(pairedReadManager.dataRandomAccessFile), readAheadSize));
                        pairedReadManager.nextDataPosition = seekPosition;
                    } else {
                           throw new IllegalStateException();
                    }
                }
                // Cleared while reading, so that a partial read leaves the position unknown and
                // the next call seeks.
                pairedReadManager.nextDataPosition = -1; // just-in-case of exception
                long nextPosition = seekPosition;
                FileAccessStatistics2.recordFileRead("PairedReadManager.data", variableRefLen ? 5 : 8);
                int mateIndex = pairedReadManager.dataInputStream.readInt();
                nextPosition += 4;
                // Converts the file-relative mate to this manager's index; -1 stays -1.
                if (mateIndex >= 0) {
                    mateIndex += pairedReadManager.offset;
                }
                int distance;
                if (variableRefLen) {
                    byte distanceIndex = pairedReadManager.dataInputStream.readByte();
                    nextPosition += 1;
                    // The byte read from the file selects a value from the distance table.
                    distance = pairedReadManager.variableMateDistances[distanceIndex];
                } else {
                    distance = pairedReadManager.dataInputStream.readInt();
                    nextPosition += 4;
                }
                pairedReadManager.nextDataPosition = nextPosition;
                // Grows until the depth is reached. After that, insertAt(size-1) overwrites the
                // last, least recently used triple as it shifts.
                if (size < entries.length/3) {
                    size++;
                }
                insertAt(size-1, realSequenceIndex, mateIndex, distance);
                return mateDistance ? distance : mateIndex;
            } catch (IOException e) {
                throw new RuntimeException("Error reading from local file "+pairedReadManager.dataFile.getName(), e);
            }
        }

        private void insertAt(int i, int sequenceIndex, int mateIndex, int distance) {
            // Shifts triples 0..i-1 down one slot, overwriting slot i, then writes the new triple
            // at the front. For example, with i=2, slot 1 moves to 2, slot 0 moves to 1, and the
            // new triple goes to 0.
            int target; // implement generic in-place move to front
            target = i*3;
            while (i > 0) {
                entries[target] = entries[target-3];
                entries[target+1] = entries[target-2];
                entries[target+2] = entries[target-1];
                i--;
                target-=3;
            }
            assert target == 0;
            entries[0] = sequenceIndex;
            entries[1] = mateIndex;
            entries[2] = distance;
        }
    }

    /**
     * Writes one record per sequence, in order, to two temp files at once, because the number of
     * distinct distances is known only at the end. File 1 has 8-byte records (int mate, int
     * distance); file 2 has 5-byte records (int mate, byte table index) as long as there are no
     * more than maxDistances distinct distances. toPairedReadManager keeps one file, deletes the
     * other and can be called only once.
     */
    public static class Builder {
        private File tempFile1;
        private DataOutputStream out1;
        private File tempFile2;
        private DataOutputStream out2;

        private int sequenceCount = 0;
        /**
         * Distinct distances in first-seen order, which become the distance table. This includes 0
         * from sequences without mates.
         */
        private int [] recentDistances;
        /**
         * Counts up to maxDistances+1; reaching that means file 2 has been abandoned.
         */
        private int distinctDistanceCount;
        private boolean finished = false;

        private boolean anyMates = false;
        private int maxMateIndex = -1;
        /**
         * Counts sequences with a mate, not pairs; it becomes numberOfSequencesWithMates.
         */
        private int mateCount=0;

        public Builder() throws DocumentOperationException {
            try {
                tempFile1 = FileUtilities.createTempFile("PairedReadData1.", "", true);
                tempFile2 = FileUtilities.createTempFile("PairedReadData2.", "", true);
                out1 = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile1)));
                out2 = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile2)));
                recentDistances = new int[PairedReadManager.maxDistances];
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        public void addSequenceWithMate(int mateIndex, int distance) throws DocumentOperationException {
            if (finished) {
                throw new IllegalStateException("toPairedReadManager has already been called");
            }
            if (mateIndex < 0) {
                throw new IllegalArgumentException("mateIndex must not < 0");
            }
            // The entry being added gets index sequenceCount. Mate indices may point forward, and
            // their range is checked only in toPairedReadManager through maxMateIndex.
            if (mateIndex == sequenceCount) {
                throw new IllegalArgumentException("a sequence cannot be its own mate "+mateIndex);
            }
            if (distance == 0) {
                throw new IllegalArgumentException("expectedDistance must not be 0");
            }
            if (mateIndex > maxMateIndex) {
                maxMateIndex = mateIndex;
            }
            anyMates = true;
            writeEntry(mateIndex, distance);
            sequenceCount++;
            mateCount++;
        }

        public void addSequenceWithoutMate() throws DocumentOperationException {
            // A record with mate -1 and distance 0; the 0 takes a table slot like any other
            // distance.
            writeEntry(-1, 0);
            sequenceCount++;
        }

        private void writeEntry(int mateIndex, int distance) throws DocumentOperationException {
            try {
                out1.writeInt(mateIndex);
                out1.writeInt(distance);
                // Example with maxDistances 8: the ninth distinct distance raises the count to 9
                // without a slot, so mappedDistance stays -1. From then on, that record and every
                // later one skip file 2.
                if (distinctDistanceCount <= PairedReadManager.maxDistances) {
                    int mappedDistance = -1;
                    for (int i = 0; i < distinctDistanceCount; i++) {
                        if (distance == recentDistances[i]) {
                            mappedDistance = i;
                            break;
                        }
                    }
                    if (mappedDistance < 0) {
                        if (distinctDistanceCount < PairedReadManager.maxDistances) {
                            mappedDistance = distinctDistanceCount;
                            recentDistances[distinctDistanceCount] = distance;
                        }
                        distinctDistanceCount++;
                    }
                    if (mappedDistance >= 0) {
                        out2.writeInt(mateIndex);
                        out2.writeByte(mappedDistance);
                    }
                }
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
        }

        public PairedReadManager toPairedReadManager() throws DocumentOperationException {
            if (finished) {
                throw new IllegalStateException("toPairedReadManager has already been called");
            }
            // Forward mate references beyond the final count are rejected before the streams are
            // closed.
            if (maxMateIndex >= sequenceCount) {
                throw new IllegalStateException("One of the sequences had a mate with index " + maxMateIndex + " but only " + sequenceCount + " sequences were provided");
            }
            finished = true;
            try {
                out1.close();
                out2.close();
            } catch (IOException e) {
                throw new DocumentOperationException(e.getMessage(), e);
            }
            // With no mates, both temp files are removed and a plain in-memory manager is
            // returned.
            if (!anyMates) {
                tempFile1.delete();
                tempFile2.delete();
                return new PairedReadManager(sequenceCount);
            }
            // If the table fits, file 2 is used with a copy of the table. Otherwise file 1 is used
            // with a null table, which tells readers that the records hold int distances. The
            // offset is 0 either way.
            if (distinctDistanceCount <= PairedReadManager.maxDistances) {
                int [] distances = new int[distinctDistanceCount];
                System.arraycopy(recentDistances, 0, distances, 0, distinctDistanceCount);
                tempFile1.delete();
                return new PairedReadManager(sequenceCount, mateCount, tempFile2, distances, 0);
            } else {
                tempFile2.delete();
                return new PairedReadManager(sequenceCount, mateCount, tempFile1, null, 0);
            }
        }
    }
}

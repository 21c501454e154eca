/*
 * Decodes data written by GeneiousObjectOutputStream. The first string or pattern read consumes a
 * header holding the data version, at most 3, and the recent-string limit; the version picks the
 * built-in pattern list. Strings arrive either literally, taking the next index, or as
 * back-references to earlier indexes. Patterns and generated class properties are defined inline
 * on first use and referenced by index afterwards. Tables fill in read order, so reads must follow
 * the writer's call order exactly.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneiousObjectInputStream extends ObjectInputStream {

    /**
     * Strings that have been back-referenced at least once; entries here survive rotation of the
     * recent and older maps.
     */
    private Map<Integer, String> stringTable = new HashMap<Integer, String>();
    /**
     * Literal strings by index. When this map exceeds recentLimit it becomes olderStrings and the
     * previous older map is dropped, matching the writer's rotation under the same limit.
     */
    private Map<Integer, String> recentStrings = new HashMap<Integer, String>();
    private Map<Integer, String> olderStrings = new HashMap<Integer, String>();
    private List<CompactString.Pattern> standardPatterns;
    private boolean headerRead = false;
    private int stringCount = 0;
    private int recentLimit = 0;


    public GeneiousObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    private List<CompactString.Pattern> patterns = null;
    private List<ImmutableSequenceManager.GeneratedClassProperties> generatedProperties = null;

    ImmutableSequenceManager.GeneratedClassProperties readGeneratedClassProperties(int index) throws IOException {
        if(generatedProperties == null) {
            generatedProperties = new ArrayList<ImmutableSequenceManager.GeneratedClassProperties>();
        }
        // A negative index means the caller has not read it, so it is read here as an int.
        if(index < 0) {
            index = readInt();
        }
        ImmutableSequenceManager.GeneratedClassProperties toReturn;
        // An index equal to the list size announces a new definition that follows inline; a larger
        // index means the stream is out of step.
        if(index >= generatedProperties.size()) {
            if(index > generatedProperties.size()) {
                throw new IOException("Got index=" + index + " but number of generatedClassProperties=" + generatedProperties.size());
            }
            toReturn = ImmutableSequenceManager.GeneratedClassProperties.readObject(this);
            generatedProperties.add(toReturn);
        } else {
            toReturn = generatedProperties.get(index);
        }
        return toReturn;
    }

    CompactString.Pattern readPattern() throws IOException {
        readHeader();
        if(patterns == null) {
            patterns = new ArrayList<CompactString.Pattern>();
        }
        int index = readInt();
        // With 10 built-ins, index 12 is custom pattern 2, which is read now if 2 custom patterns
        // are already known.
        if(index < standardPatterns.size()) {
            return standardPatterns.get(index);
        } else {
            index -= standardPatterns.size();
            CompactString.Pattern toReturn;
            if(index >= patterns.size()) {
                if(index > patterns.size()) {
                    throw new IOException("Got index=" + index + " but number of patterns=" + patterns.size());
                }
                toReturn = CompactString.Pattern.readObject(this);
                patterns.add(toReturn);
            } else {
                toReturn = patterns.get(index);
            }
            return toReturn;
        }
    }

    private void readHeader() throws IOException {
        if(!headerRead) {
            int dataVersion = readInt();
            if(dataVersion > 3) {
                throw new IllegalStateException("Core Geneious shouldn't have granted access to a stream written by a future version. " +
                        "Data version=" + dataVersion + " Geneious data version=" + 3);
            }
            recentLimit = readInt();
            headerRead = true;
            // Older data only knows the basic pattern list, so its indexes resolve against that.
            if(dataVersion < 3) {
                standardPatterns = CompactString.basicPatterns;
            } else {
                standardPatterns = CompactString.standardPatterns;
            }
        }
    }

    @Override
    public String readUTF() throws IOException {
        return readValue().toString();
    }

    Object readValue() throws IOException {
        readHeader();
        int flag = readByte();
        if(flag == 8) { 
            // CompactString
            return CompactString.readObject(this);
        }
        // Literal flags 0, 4 and 8 have both low bits clear, which separates them from
        // back-references whose low two bits are 1, 2 or 3.
        if(flag == 0 || flag == 4) {  // 0: String is shorter than 21843 chars, 4: huge string - 21843 chars or longer
            String decoded;
            if(flag == 0) {
                decoded = super.readUTF();
            } else {
                try {
                    decoded = (String) super.readObject();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
            recentStrings.put(stringCount++, decoded);
            if(recentStrings.size() > recentLimit) {
                olderStrings = recentStrings;
                recentStrings = new HashMap<Integer, String>();
            }
            return decoded;
        }
        // readByte is signed, so flags above 127 come back negative: 253 reads as -3 and is
        // restored here.
        if(flag < 0) {
            flag = 256 + flag;
        }
        int type = flag & 3;

        int i;
        // Type 1 keeps the index in the upper six bits (0 to 63). Type 2 takes the high part from
        // the flag and the low 8 bits from the next byte: flag 6 and byte 44 give (1 << 8) + 44 =
        // 300. Type 3 reads a full int.
        if(type == 1) {
            i = flag >> 2;
        } else if(type == 2) {
            i = readByte();
            if(i < 0) {
                i += 256;
            }
            i = ((flag >> 2) << 8) + i;

        } else {
            i = readInt();
        }
        String fromTable = stringTable.get(i);
        // A string found in the recent or older maps is promoted to stringTable so later
        // references still resolve after rotation; the writer promotes the same string at the same
        // point.
        if(fromTable == null) {
            fromTable = recentStrings.get(i);
            if(fromTable == null) {
                fromTable = olderStrings.get(i);
            }
            if(fromTable == null) {
                throw new IllegalStateException();
            }
            stringTable.put(i, fromTable);
        }
        return fromTable;
    }

    public int[] readIntArray() throws IOException {
        return readIntArrayFrom(this);
    }

    static int[] readIntArrayFrom(DataInput in) throws IOException {
        int numIntervals = in.readInt();
        // -1 encodes a null array.
        if(numIntervals == -1) {
            return null;
        }
        int[] toReturn;
        try {
            // An allocation failure from a huge length is reported as an IOException.
            toReturn = new int[numIntervals];
        } catch(OutOfMemoryError e) {
            throw new IOException(e.getMessage());
        }
        for (int i = 0; i < numIntervals; i++) {
            int aStartInclusive = in.readInt();
            toReturn[i] = aStartInclusive;
        }
        return toReturn;
    }

    public byte[] readByteArray() throws IOException {
        int length = readInt();
        if(length == -1) {
            return null;
        }
        byte[] toReturn;
        try {
            toReturn = new byte[length];
        } catch(OutOfMemoryError e) {
            throw new IOException(e.getMessage());
        }
        for (int i = 0; i < length; i++) {
            toReturn[i] = readByte();
        }
        return toReturn;
    }

    public SequenceDocument readSequence() throws IOException {
        return DataInputOutputUtilities.readSequence(this);
    }

    @Override
    public int readInt() throws IOException {
        return super.readInt();
    }

    @Override
    public byte readByte() throws IOException {
        return super.readByte();
    }
}

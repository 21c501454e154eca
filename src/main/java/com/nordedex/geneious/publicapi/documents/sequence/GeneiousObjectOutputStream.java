/*
 * Adds compact encodings to ObjectOutputStream for data read back by GeneiousObjectInputStream.
 * Before the first string or pattern, it writes a header of data version 3 and maxRecentSize.
 * writeUTF replaces repeated strings with one- to five-byte back-references. Patterns and
 * generated class properties are written in full on first use and as an index afterwards. The
 * index maps belong to the stream, so one reader must consume exactly what one writer produced.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.utilities.DataInputOutputUtilities;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class GeneiousObjectOutputStream extends ObjectOutputStream {

    public GeneiousObjectOutputStream(OutputStream out, int maxRecentSize) throws IOException {
        super(out);
        this.maxRecentSize = maxRecentSize;
    }
    private final int maxRecentSize;


    /**
     * stringIndex holds strings that have been referenced again and never drops them; recentIndex
     * and olderIndex hold first-time strings, and only these two newest generations stay
     * referenceable.
     */
    private Map<String, Integer> stringIndex = new HashMap<String, Integer>();
    private Map<String, Integer> recentIndex = new HashMap<String, Integer>();
    private Map<String, Integer> olderIndex = new HashMap<String, Integer>();

    private int nextStringIndex = 0;
    private boolean headerWritten = false;
    private List<CompactString.Pattern> patterns = null;
    private List<ImmutableSequenceManager.GeneratedClassProperties> generatedProperties = null;

    void writeGeneratedClassProperties(ImmutableSequenceManager.GeneratedClassProperties gcp) throws IOException {
        if(generatedProperties == null) {
            generatedProperties = new ArrayList<ImmutableSequenceManager.GeneratedClassProperties>();
        }
        // Lookup uses equals. A new entry writes its index, which equals the reader's list size,
        // followed by the full definition.
        int index = generatedProperties.indexOf(gcp);
        if(index < 0) {
            assert generatedProperties.size() < 1000;
            generatedProperties.add(gcp);
            ImmutableSequenceImplementation.writeClassIndex(this, generatedProperties.size()-1);
            gcp.writeObject(this);
        } else {
            ImmutableSequenceImplementation.writeClassIndex(this, index);
        }
    }

    void writePattern(CompactString.Pattern pattern) throws IOException {
        writeHeader();
        if(patterns == null) {
            patterns = new ArrayList<CompactString.Pattern>();
        }
        int standardIndex = pattern.getStandardPatternIndex();
        if(standardIndex < 0) {
            int index = patterns.indexOf(pattern);
            if(index < 0) {
                assert index <= 100;
                patterns.add(pattern);
                int patternSize = CompactString.standardPatterns.size();
                // Custom patterns are numbered after the built-in list, so the reader can tell
                // them apart from standard indexes.
                writeInt(patterns.size() - 1 + patternSize);

                pattern.writeObject(this);
            } else {
                writeInt(index + CompactString.standardPatterns.size());
            }
        } else {
            writeInt(standardIndex);
        }
    }

    public void writeStringOrCompactString(Object val) throws IOException {
        writeHeader();
        if(val == null) {
            throw new NullPointerException();
        }
        if(val instanceof String) {
            writeUTF((String) val);
        } else if(val instanceof CompactString) {
            writeByte(8);
            ((CompactString) val).writeObject(this);
        } else {
            throw new IllegalArgumentException("Object must be a String or CompactString but it is a " + val.getClass());
        }
    }

    private void writeHeader() throws IOException {
        if(!headerWritten) {
            writeInt(3);
            writeInt(maxRecentSize);
            headerWritten = true;
        }
    }

    @Override
    public void writeUTF(String string) throws IOException {
        writeHeader();
        // A string found in the recent or older maps is promoted so it stays referenceable after
        // rotation; the reader promotes it when decoding this same reference.
        Integer index = stringIndex.get(string);
        if(index == null) {
            index = recentIndex.get(string);
            if(index == null) {
                index = olderIndex.get(string);
            }
            if(index != null) {
                stringIndex.put(string, index);
            }
        }
        if(index != null) {
            // Index 10 becomes the single byte 41; index 300 becomes bytes 6 and 44; 16384 and
            // above take byte 3 plus a four-byte int.
            if(index < 64) {  // (index * 4 + 1) < 256
                writeByte((index << 2) + 1);
            } else if(index < 16384) { // ((index/256 * 4 + 2) < 256
                writeByte(((index/256 << 2) + 2));
                writeByte((index & 255));
            } else {
                writeByte(3);
                writeInt(index);
            }
        } else {
            // Modified UTF can need three bytes per char, and writeUTF allows at most 65535 bytes,
            // so longer strings go through writeObject under flag 4.
            if(string.length() >= 21843) {
                writeByte(4);
                super.writeObject(string);
            } else {
                writeByte(0);
                super.writeUTF(string);
            }
            index = nextStringIndex++;

            recentIndex.put(string, index);
            // Strings left only in the dropped map are written literally again under a new index.
            if(recentIndex.size() > maxRecentSize) {
                olderIndex = recentIndex;
                recentIndex = new HashMap<String, Integer>();
            }
        }
    }

    public void writeIntArray(int[] intArray) throws IOException {
        writeIntArrayTo(this, intArray);
    }

    static void writeIntArrayTo(DataOutput out, int[] intArray) throws IOException {
        if(intArray == null) {
            // -1 marks null, which readIntArrayFrom turns back into null.
            out.writeInt(-1);
        } else {
            out.writeInt(intArray.length);
            for (int i1 : intArray) {
                out.writeInt(i1);
            }

        }
    }

    public void writeByteArray(byte[] byteArray) throws IOException {
        if(byteArray == null) {
            writeInt(-1);
        } else {
            writeInt(byteArray.length);
            for(byte b : byteArray) {
                writeByte(b);
            }
        }
    }

    public void writeSequence(SequenceDocument sequence, ProgressListener optionalProgressListener) throws IOException {
        DataInputOutputUtilities.writeSequence(this, sequence, optionalProgressListener);
    }

    @Override
    public void writeInt(int i) throws IOException {
        super.writeInt(i);
    }

    @Override
    public void writeByte(int i) throws IOException {
        super.writeByte(i);
    }
}

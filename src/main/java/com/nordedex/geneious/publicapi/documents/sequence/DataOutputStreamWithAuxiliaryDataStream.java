/*
 * Writes the main data stream while putting each distinct pattern and property definition once
 * into a separate auxiliary stream, writing only its index into the main stream. The auxiliary
 * stream starts with the magic int and TYPE_MODEL_VERSION that
 * DataInputStreamWithAuxiliaryDataStream checks. Each definition record is a type byte followed by
 * the serialised object. Indices are assigned in first-use order, which matches the order in which
 * the reader appends records to its lists.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

class DataOutputStreamWithAuxiliaryDataStream extends DataOutputStream {

    /**
     * Readers reject auxiliary streams whose version is higher than their own copy of this value.
     */
    static final int TYPE_MODEL_VERSION = 1;

    private static class AuxiliaryOutData {
        private AuxiliaryOutData(OutputStream out) throws IOException {
            this.stream = new DataOutputStream(out);
            this.stream.writeInt(0x4502A6);
            this.stream.writeInt(TYPE_MODEL_VERSION);
        }

        private DataOutputStream stream;
        private List<CompactString.Pattern> patterns = null;
        private List<ImmutableSequenceManager.GeneratedClassProperties> properties = null;

        /**
         * Gets the index for this pattern.  If it is new then it is added and written to the stream.
         *
         * @param pattern the pattern to be added
         * @return The index of the pattern in the list of patterns
         * @throws IOException If an error occurs when writing to the stream
         */
        private synchronized int getOrAddPatternIndex(CompactString.Pattern pattern) throws IOException {
            if(patterns == null) {
                patterns = new ArrayList<CompactString.Pattern>();
            }

            // Standard patterns are written as their own index and are never stored in the
            // auxiliary stream.
            int standardPatternIndex = pattern.getStandardPatternIndex();
            if(standardPatternIndex < 0) {
                // Finds duplicates through equals via indexOf, so an equal pattern reuses the
                // first index.
                int index = patterns.indexOf(pattern);
                if(index < 0) {
                    assert index <= 100;
                    patterns.add(pattern);
                    stream.writeByte(TYPE_PATTERN);
                    pattern.writeObject(stream);
                    index = patterns.size() - 1;
                }
                return index + CompactString.standardPatterns.size();   //these are a constant offset after the standard patterns which are predefined in code
            } else {
                return standardPatternIndex;
            }

        }
    }

    /**
     * Record type bytes; the reader compares against these same constants.
     */
    static final byte TYPE_PROPERTY = 2;
    static final byte TYPE_PATTERN = 1;
    private AuxiliaryOutData auxiliaryOutData;
    private DataOutputStreamWithAuxiliaryDataStream auxiliaryDataStream;

    public DataOutputStreamWithAuxiliaryDataStream(OutputStream main, OutputStream auxiliary) throws IOException {
        super(main);
        this.auxiliaryOutData = new AuxiliaryOutData(auxiliary);
        // Second writer over the auxiliary stream, sharing auxiliaryOutData, so definitions
        // written there can themselves contain pattern references.
        auxiliaryDataStream = new DataOutputStreamWithAuxiliaryDataStream(auxiliaryOutData);
    }

    private DataOutputStreamWithAuxiliaryDataStream(AuxiliaryOutData data) {
        super(data.stream);
        this.auxiliaryOutData = data;
        // On the auxiliary writer, nested definitions go to its own stream.
        this.auxiliaryDataStream = this;
    }

    void writePatternReference(CompactString.Pattern pattern) throws IOException {
        writeInt(auxiliaryOutData.getOrAddPatternIndex(pattern));
    }

    void writeProperties(ImmutableSequenceManager.GeneratedClassProperties properties) throws IOException {
        if(auxiliaryOutData.properties == null) {
            auxiliaryOutData.properties = new ArrayList<ImmutableSequenceManager.GeneratedClassProperties>();
        }
        int index = auxiliaryOutData.properties.indexOf(properties);
        if(index < 0) {
            assert auxiliaryOutData.properties.size() < 1000;

            auxiliaryOutData.properties.add(properties);
            // The index goes to the main stream (this); the definition goes to the auxiliary
            // stream.
            ImmutableSequenceImplementation.writeClassIndex(this, auxiliaryOutData.properties.size() - 1);
            // Registers the name pattern before the property record starts. If the property's
            // serialisation refers to that pattern, no pattern record is then emitted in the
            // middle of it.
            auxiliaryOutData.getOrAddPatternIndex(properties.namePattern);
            auxiliaryOutData.stream.writeByte(TYPE_PROPERTY);
            properties.writeObject(auxiliaryDataStream);    //writes to the auxiliary data stream
        } else {
            ImmutableSequenceImplementation.writeClassIndex(this, index);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        // Closes the auxiliary stream after the main one.
        auxiliaryOutData.stream.close();
    }

}

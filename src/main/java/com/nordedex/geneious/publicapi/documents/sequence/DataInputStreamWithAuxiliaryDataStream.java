/*
 * Reads the main data stream and resolves pattern and property numbers against definitions held in
 * a separate auxiliary stream. AuxiliaryData checks the auxiliary header, then reads definition
 * records lazily, only as far as the highest index requested so far, and appends them to in-memory
 * lists. readPattern and readImmutableSequence hold the shared AuxiliaryData lock around loading
 * and lookup, so streams sharing one AuxiliaryData work from the same sequentially read lists.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

class DataInputStreamWithAuxiliaryDataStream extends DataInputStream {
    private boolean ownsAuxiliaryStream;
    private final AuxiliaryData auxiliaryData;

    static class AuxiliaryData {
        private DataInputStream input;
        private List<CompactString.Pattern> patterns = null;
        private List<ImmutableSequenceManager.GeneratedClassProperties> properties = null;
        /**
         * Reader over the auxiliary stream itself, passed to property definitions so they can read
         * pattern references from the same auxiliary data.
         */
        private DataInputStreamWithAuxiliaryDataStream dataStream;

        public AuxiliaryData(InputStream auxiliaryDataStream) throws IOException {
            input = new DataInputStream(auxiliaryDataStream);
            // The header must match what DataOutputStreamWithAuxiliaryDataStream writes: the magic
            // int, then a type model version no newer than the writer's.
            int magic = input.readInt();
            if(magic != 0x4502A6)   {
                throw new RuntimeException("Auxiliary data stream is not a valid auxiliary stream");
            }
            int typeModelVersion = input.readInt();
            if(typeModelVersion > DataOutputStreamWithAuxiliaryDataStream.TYPE_MODEL_VERSION) {
                throw new RuntimeException("Auxiliary data stream is from a future version (core code should have blocked access to it)");
            }
            dataStream = new DataInputStreamWithAuxiliaryDataStream(this);
        }

        /**
         * Load all property and pattern definitions up to and including those referenced from the given index
         * @param maxPatternIndexToLoad The largest pattern index to load
         * @param maxPropertyIndexToLoad The largest property index to load
         * @throws java.io.IOException If an error occurs while reading from the stream
         */
        private synchronized void loadUpTo(int maxPatternIndexToLoad, int maxPropertyIndexToLoad) throws IOException {
            if(patterns == null) {
                patterns = new ArrayList<CompactString.Pattern>();
            }
            if(properties == null) {
                properties = new ArrayList<ImmutableSequenceManager.GeneratedClassProperties>();
            }
            // Reads records in stream order until both lists are long enough; passing -1 for
            // either limit places no requirement on that list. Each record starts with a type
            // byte. If the stream ends first, readByte throws EOFException.
            while(patterns.size() <= maxPatternIndexToLoad || properties.size() <= maxPropertyIndexToLoad) {
                byte what = input.readByte();
                if(what == DataOutputStreamWithAuxiliaryDataStream.TYPE_PATTERN) {
                    patterns.add(CompactString.Pattern.readObject(input));
                } else if(what == DataOutputStreamWithAuxiliaryDataStream.TYPE_PROPERTY) {
                    // Reads through dataStream, which shares input, so a nested pattern reference
                    // continues from the current position. Java monitors are reentrant, so a
                    // nested readPattern on this thread can extend patterns without deadlock.
                    properties.add(ImmutableSequenceManager.GeneratedClassProperties.readObject(dataStream));
                } else {
                    throw new RuntimeException("Unknown type " + what);
                }
            }
        }
    }

    private DataInputStreamWithAuxiliaryDataStream(AuxiliaryData inputData) {
        super(inputData.input);
        this.auxiliaryData = inputData;
    }

    DataInputStreamWithAuxiliaryDataStream(InputStream main, AuxiliaryData auxiliaryData) {
        super(main);
        this.auxiliaryData = auxiliaryData;
    }

    CompactString.Pattern readPattern() throws IOException {
        int patternNumber = readInt();
        // Numbers below the built-in count name standard patterns; higher numbers are offsets into
        // the auxiliary list. Example: with 4 standard patterns, number 6 loads auxiliary patterns
        // up to index 2 and returns that one.
        if(patternNumber < CompactString.standardPatterns.size()) {
            return CompactString.standardPatterns.get(patternNumber);
        } else {
            patternNumber -= CompactString.standardPatterns.size();
            synchronized (auxiliaryData) {
                auxiliaryData.loadUpTo(patternNumber, -1);
                return auxiliaryData.patterns.get(patternNumber);
            }
        }
    }

    ImmutableSequenceImplementation readImmutableSequence(int classIndex) throws IOException {
        // A negative argument means the class index has not been read yet, so it is read next from
        // the stream as an int.
        if(classIndex < 0) {
            classIndex = readInt();
        }
        ImmutableSequenceManager.GeneratedClassProperties properties;
        // The lock covers both the load and the get, because another reader sharing this
        // AuxiliaryData may be appending to the list.
        synchronized (auxiliaryData) {
            auxiliaryData.loadUpTo(-1, classIndex);
            properties = auxiliaryData.properties.get(classIndex);
        }
        return ImmutableSequenceManager.createImplementation(properties);
    }

    @Override
    public void close() throws IOException {
        super.close();
        if(ownsAuxiliaryStream) {
            auxiliaryData.input.close();    //the input stream to the DataInputStream referenced by this.
        }
    }
}

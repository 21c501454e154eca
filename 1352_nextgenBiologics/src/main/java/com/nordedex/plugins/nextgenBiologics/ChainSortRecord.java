/*
 * Defines the record sorted by an ExternalSort of chain counts: a sequence name, a SingleCellChain
 * and a count. It holds the serializer that writes records to the sort and reads them back, and
 * the order that puts higher counts first and breaks ties by name ignoring case. create joins both
 * with a progress listener and an in-memory record limit.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.ExternalSort;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;

import java.io.IOException;
import java.util.Comparator;

import jebl.util.ProgressListener;

class ChainSortRecord {
    String sequenceName;
    SingleCellChain chain;
    int count;

    public ChainSortRecord(String sequenceName, SingleCellChain chain, int count) {
        this.sequenceName = sequenceName;
        this.chain = chain;
        this.count = count;
    }

    /**
     * Each record is written as the name, then the chain ordinal, then the count, and read back in
     * that order. Because the chain is stored by ordinal, reordering the SingleCellChain constants
     * would change how records written earlier decode.
     */
    private static final ExternalSort.Serializer<ChainSortRecord> SERIALIZER = new ExternalSort.Serializer<ChainSortRecord>() {
        public void writeRecord(GeneiousObjectOutputStream out, ChainSortRecord record) throws IOException {
            out.writeUTF(record.sequenceName);
            out.writeInt(record.chain.ordinal());
            out.writeInt(record.count);
        }

        public ChainSortRecord readRecord(GeneiousObjectInputStream in) throws IOException {
            String sequenceName = in.readUTF();
            SingleCellChain chain = SingleCellChain.values()[in.readInt()];
            int count = in.readInt();
            return new ChainSortRecord(sequenceName, chain, count);
        }

        @Override
        public Object read(GeneiousObjectInputStream in) throws IOException {
            return readRecord(in);
        }

        @Override
        public void write(GeneiousObjectOutputStream out, Object object) throws IOException {
            writeRecord(out, (ChainSortRecord)object);
        }
    };

    private static final Comparator<ChainSortRecord> ORDER = (lhs, rhs) -> {
        // For example, counts 5 and 3 give 2, which is negated to -2, so the record with count 5
        // sorts first.
        int countCompare = lhs.count - rhs.count;
        if (countCompare != 0) {
            // We are sorting descending, so return -ve if lhs.count is bigger
            return -countCompare;
        }

        // Equal counts are ordered by name, ignoring case.
        return lhs.sequenceName.compareToIgnoreCase(rhs.sequenceName);
    };

    public static ExternalSort<ChainSortRecord> create(ProgressListener progressListener, int recordsInMemory) {
        return new ExternalSort<ChainSortRecord>(SERIALIZER, ORDER, progressListener, recordsInMemory);
    }

    /**
     * A rough size estimate: name length plus a fixed 100, so a 20-character name gives 120.
     */
    public int estimatedSize() {
        return sequenceName.length() + 100;
    }
}

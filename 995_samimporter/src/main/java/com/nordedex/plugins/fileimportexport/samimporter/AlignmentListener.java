/*
 * Receives the reads parsed from SAM records, grouped by reference name, and turns them into
 * documents when finished. The calls come in a fixed order. First startReferences runs with the
 * contig builders gathered before any record is parsed. Then addSequence runs for each unpaired
 * read and addAlignment for each paired read, and finish comes last.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.contig.ContigWithReferenceSequenceBuilder;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.Map;

import jebl.util.CompositeProgressListener;

public abstract class AlignmentListener {
    /**
     * Discards every read and does nothing on finish.
     */
    static AlignmentListener EMPTY = new AlignmentListener() {
        @Override
        void addSequence(String reference, AlignedRead record) throws DocumentImportException {

        }

        @Override
        void addAlignment(String reference, ReadGroupInfo original, boolean first, AlignedRead record) throws DocumentImportException {

        }

        @Override
        void finish(CompositeProgressListener progress) {

        }
    };

    abstract void addSequence(String reference, AlignedRead record) throws DocumentImportException;

    abstract void addAlignment(String reference, ReadGroupInfo original, boolean first, AlignedRead record) throws DocumentImportException;

    abstract void finish(CompositeProgressListener progress) throws DocumentImportException.Canceled;

    /**
     * Does nothing by default; anyIndirect asks for handling of reads that have no reference name,
     * which ReferenceSink does with an importer under the null key.
     */
    void startReferences(Map<String, ContigWithReferenceSequenceBuilder> builders, boolean anyIndirect)
            throws DocumentImportException
    {}
}

/*
 * Turns each exported document into SAM records and hands them to a shared SAMFileWriter.
 * writeDocument picks a record builder by document kind, then createRecordIterator either streams
 * records straight from the sequences or, for alignments, sorts them by coordinate through a
 * SamRecordSorter. The sorter writes temporary files, and FileRecordIterator reads them back in
 * that order. Each record gets the writer's header and a reference index before it is added. The
 * instance counts the alignment documents it has already written, so the nth alignment passed in
 * is written against reference index n-1, whatever other documents came between.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.SubtaskProgress;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.fileimportexport.samimporter.ReferencePositions;
import com.nordedex.plugins.fileimportexport.samimporter.SamRecordSorter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMRecordCoordinateComparator;
import net.sf.samtools.SAMRecordIterator;

class AlignmentWriter {
    private final BamExportOptions options;
    private final SAMFileWriter writer;
    private final SAMFileHeader header;
    /**
     * Reference index used by the next alignment document's records. It starts at 0 and rises by
     * one after each alignment document; sequence and list documents leave it unchanged.
     */
    private int referenceIndex = 0;

    AlignmentWriter(BamExportOptions options, SAMFileWriter writer, SAMFileHeader header) {
        this.options = options;
        this.writer = writer;
        this.header = header;
    }

    /**
     * readGroupIndices is this document's read-group map. It goes to the builder for alignments
     * and lists, but a lone sequence gets an empty map instead. Progress steps once for every
     * record taken from the iterator, including null ones.
     */
    void writeDocument(AnnotatedPluginDocument annotatedPluginDocument, Map<Integer, ReadGroupInfo> readGroupIndices, SubtaskProgress subtaskProgress) throws IOException {
        List<? extends SequenceDocument> unalignedSequences;

        PluginDocument pluginDocument = annotatedPluginDocument.getDocumentOrThrow(IOException.class);

        SequenceRecordBuilder alignedRecords;
        boolean alignmentExists = DocumentType.isAlignment(pluginDocument);
        if (alignmentExists) {
            SequenceAlignmentDocument document = (SequenceAlignmentDocument) pluginDocument;
            alignedRecords = new ReferenceAlignmentRecords(options, document, readGroupIndices, header);
            // getSequences includes the reference row; SequenceRecordIterator leaves it out by its
            // contig reference index.
            unalignedSequences = document.getSequences();
        } else if(DocumentType.isSequenceList(pluginDocument)){
            SequenceListDocument list = (SequenceListDocument) pluginDocument;
            // Only a list that is also PairedReads passes pairing to the builder; any other list
            // passes null.
            PairedReads pairedReads = pluginDocument instanceof PairedReads ? (PairedReads)pluginDocument : null;
            alignedRecords = new UnreferencedRecords(pairedReads, list, readGroupIndices, header);
            unalignedSequences = list.getNucleotideSequences();
        } else {
            assert DocumentType.isSequence(pluginDocument);
            // A single sequence has no list and no pairing, so both are null and no read groups
            // apply.
            alignedRecords = new UnreferencedRecords(null, null /* list*/, Collections.<Integer, ReadGroupInfo>emptyMap(), header);
            unalignedSequences = Collections.singletonList((SequenceDocument)pluginDocument);
        }

        SequenceAlignmentDocument alignment = alignmentExists ? (SequenceAlignmentDocument) pluginDocument : null;
        Iterator<SAMRecord> iterator = createRecordIterator(
                options,
                alignedRecords,
                alignment,
                unalignedSequences,
                subtaskProgress,
                header
        );

        while(iterator.hasNext()) {
            SAMRecord next = iterator.next();
            // Records are given the header object the writer holds, not the local field.
            SAMFileHeader h = writer.getFileHeader();
            // A builder may return null for a sequence; such entries are dropped but still count
            // toward progress.
            if(next != null) {
                next.setHeader(h);
                // Non-alignment documents get -1, so their records carry no reference.
                next.setReferenceIndex(alignmentExists ? referenceIndex : -1);
                writer.addAlignment(next);
            }
            subtaskProgress.step();
        }

        if(alignmentExists) {
            referenceIndex++;
        }
    }

    /**
     * Walks the document's sequences in order, building one record per sequence and leaving out
     * the row at the contig reference index.
     */
    private static class SequenceRecordIterator implements Iterator<SAMRecord> {
        private final SequenceRecordBuilder alignedRecords;
        private final List<? extends SequenceDocument> unalignedSequences;
        /**
         * -1 when there is no alignment or the alignment has no reference row; in that case no row
         * is skipped.
         */
        private final int referenceIndex;
        private int position = 0;

        SequenceRecordIterator(SequenceRecordBuilder alignedRecords,
                               List<? extends SequenceDocument> unalignedSequences,
                               SequenceAlignmentDocument alignment
        ) {
            this.alignedRecords = alignedRecords;
            this.unalignedSequences = unalignedSequences;
            this.referenceIndex = alignment == null ? -1 : alignment.getContigReferenceSequenceIndex();
        }

        public boolean hasNext() {
            // When the reference is the last row, the limit drops by one so next() never steps
            // past it; a reference row elsewhere is jumped over inside next(). With 4 rows,
            // reference 3 gives limit 3 and rows 0,1,2, while reference 1 gives limit 4 and rows
            // 0,2,3.
            return position < (referenceIndex == unalignedSequences.size() - 1 ? unalignedSequences.size() - 1 : unalignedSequences.size());
        }

        public SAMRecord next() {
            // The skip only happens for a reference before the last row, so the position after it
            // is still a valid row.
            if(position == referenceIndex) {
                ++position;
            }
            SAMRecord next = alignedRecords.build(unalignedSequences.get(position));
            ++position;
            return next;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Chains the sorted temporary SAM files from the sorter into one iterator, opening each file
     * in turn and passing over files with no records.
     */
    private static class FileRecordIterator implements Iterator<SAMRecord> {
        private int fileIndex = 0;
        private final List<File> files;

        private Iterator<SAMRecord> currentIterator;

        FileRecordIterator(List<File> files) throws DocumentImportException {
            this.files = files;
            // Opened at construction so that output with no records at all fails here with an
            // import exception.
            currentIterator = nextReaderIterator();
            if(currentIterator == null) {
                throw new DocumentImportException("No reads in files");
            }
        }

        private Iterator<SAMRecord> nextReaderIterator() {
            SAMRecordIterator iterator = null;
            // Keeps opening files until one has a record, and returns null once every file has
            // been tried.
            while(iterator == null || !iterator.hasNext()) {
                if(fileIndex == files.size()) {
                    return null;
                } else {
                    SAMFileReader reader = new SAMFileReader(files.get(fileIndex++));
                    iterator = reader.iterator();
                }
            }
            return iterator;
        }

        public boolean hasNext() {
            if(currentIterator == null) {
                return false;
            }
            if(!currentIterator.hasNext()) {
                // The current file is used up, so move to the next non-empty one; the result may
                // be null.
                currentIterator = nextReaderIterator();
            }
            return currentIterator != null && currentIterator.hasNext();
        }

        public SAMRecord next() {
            // Relies on hasNext having been called first, because that is where the move to the
            // next file happens.
            return currentIterator.next();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Without an alignment, records are built lazily in sequence order. With one, every record is
     * built and added to the sorter first, and the returned iterator reads the sorted files back.
     * In that case each non-reference sequence steps progress three times: in the span pass, in
     * the sort pass, and in writeDocument's write loop. This matches the caller's budget of three
     * steps per sequence.
     */
    private static Iterator<SAMRecord> createRecordIterator(
            BamExportOptions options,
            SequenceRecordBuilder alignedRecords,
            SequenceAlignmentDocument alignment,
            List<? extends SequenceDocument> unalignedSequences,
            SubtaskProgress subtaskProgress,
            SAMFileHeader header) throws IOException {
        SequenceRecordIterator iterator = new SequenceRecordIterator(alignedRecords, unalignedSequences, alignment);
        if(alignment == null) {
            return iterator;
        }

        // The reference or consensus name keys the position table, and its length goes to the
        // sorter.
        SequenceDocument reference = options.getSanitizedReference(alignment);
        ReferencePositions chunkStarts = new ReferencePositions(reference.getName());
        int referenceIndex = alignment.getContigReferenceSequenceIndex();

        // Record the span of every sequence in the alignment except the reference
        for(int i = 0; i < unalignedSequences.size(); i++) {
            if(i != referenceIndex) {
                SequenceDocument unalignedSequence = unalignedSequences.get(i);
                SequenceCharSequence sequence = unalignedSequence.getCharSequence();
                // The leading gap count and the index where trailing gaps start give the read's
                // span in gapped alignment columns.
                chunkStarts.addPosition(SequenceUtilities.getLeadingGapsLength(sequence), SequenceUtilities.getTrailingGapsStartIndex(sequence), unalignedSequence.getName());
                subtaskProgress.step();
            }
        }

        try {
            // Records are ordered with the samtools coordinate comparator, using the chunk starts
            // gathered from those spans.
            SamRecordSorter sorter = SamRecordSorter.create(header, reference.getSequenceLength(), chunkStarts.getChunkStarts(), new SAMRecordCoordinateComparator());

            while (iterator.hasNext()) {
                SAMRecord next = iterator.next();
                if(next != null) {
                    sorter.add(next);
                }
                subtaskProgress.step();
            }
            // finish is called after the last add and before the files are read back.
            sorter.finish();

            return new FileRecordIterator(sorter.getFiles());
        } catch (DocumentImportException e) {
            throw new IOException(e.getMessage());
        }
    }
}

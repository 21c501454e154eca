/*
 * Builds one contig document from reads already placed on a reference, plus a separate document
 * for reads that did not map. addAlignment files each read as mapped or unmapped, records its
 * index in that list, and pairs it with its mate by name. placeRead applies the read's CIGAR
 * through the shared gap builder and remembers where the read begins in gapped coordinates.
 * writeDocuments runs at the end: it emits the unmapped reads, pads the gapped reference (if any)
 * and every read to a common width, sets the mate links and passes the contig to the import
 * callback.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.contig.ContigWithReferenceSequenceBuilder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.ArrayListInteger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class ContigImporter {
    private DocumentFileImporter.ImportCallback callback;

    private final SequenceDocument referenceDocument;
    /**
     * The width every padded read is stretched to. It is -1 when a reference document is given,
     * until writeDocuments sets it from the gapped reference.
     */
    private int referenceLength;
    private ImportProgress progress;
    private final ContigWithReferenceSequenceBuilder builder;

    // these two lists contain sequences that are either all mapped or not mapped at all, they wont be mixed
    private List<ImmutableSequence> sequences = new ArrayList<ImmutableSequence>();
    List<ImmutableSequence> unmapped = new ArrayList<ImmutableSequence>();

    // these fields relate to the places (indexes) in the aligned sequences that the unaligned sequences above should be pasted
    private ArrayListInteger insertPositions = new ArrayListInteger();

    // these lists refer to the actual index of each sequence in the lists above
    private List<ArrayListInteger> mates = new ArrayList<ArrayListInteger>();
    /**
     * Each entry holds two indexes into unmapped followed by the insert size.
     */
    private List<ArrayListInteger> unmappedMates = new ArrayList<ArrayListInteger>();

    /**
     * Used when the reference sequence is known; its gapped form becomes row 0 of the contig.
     */
    ContigImporter(DocumentFileImporter.ImportCallback callback, SequenceDocument referenceDocument, ImportProgress progress,
                   ContigWithReferenceSequenceBuilder builder)
            throws DocumentImportException
    {
        this.callback = callback;
        this.referenceDocument = referenceDocument;
        referenceLength = -1;
        this.progress = progress;
        this.builder = builder;
    }

    /**
     * Used without a reference document. Here length is the final width of every contig row, and
     * no reference row is added.
     */
    ContigImporter(DocumentFileImporter.ImportCallback callback, int length, ImportProgress progress, ContigWithReferenceSequenceBuilder builder)
            throws DocumentImportException
    {
        this.callback = callback;
        referenceDocument = null;
        referenceLength = length;
        this.progress = progress;
        this.builder = builder;
    }

    // reads waiting for their mate, by name without the /1 or /2 suffix
    private Map<String, MatePair> pending = new HashMap<String, MatePair>();

    /**
     * The mate key is the read name minus its last two characters. The read's index is taken
     * before addRead, so it equals the read's position in sequences or unmapped. The first read of
     * a name opens a MatePair, and the mate that arrives later fills the other slot. The pair is
     * recorded only if both reads are mapped or both are unmapped, using stats.total() at that
     * moment as the insert size. When total() is -1, the read opens a new pair instead and
     * replaces any pending one.
     */
    public void addAlignment(ReadStats stats, boolean firstInPair, AlignedRead read) throws DocumentImportException.Canceled {

        // e.g. @SimSeq_12/1
        String basename = read.sequence.getName().substring(0, read.sequence.getName().length() - 2);

        read.index = isMapped(read) ? sequences.size() : unmapped.size();
        addRead(read);
        int insertSize = stats.total();

        if(pending.containsKey(basename) && insertSize != -1) {
            MatePair pair = pending.get(basename);
            if(firstInPair){
                pair.first = read;
            } else {
                pair.second = read;
            }
            if(isMapped(pair.first) && isMapped(pair.second)) {
                addMappedMates(pair, insertSize);
            } else if(!isMapped(pair.first) && !isMapped(pair.second)){
                addUnmappedMates(pair, insertSize);
            }
            pending.remove(basename);
        } else {
            MatePair pair = new MatePair(basename, stats);
            pending.put(basename, pair);
            if(firstInPair) {
                pair.first = read;
            } else {
                pair.second = read;
            }
        }
    }

    /**
     * Mapped reads are placed at once. Unmapped reads only advance progress and join unmapped, and
     * a null sequence is not stored.
     */
    void addRead(AlignedRead alignedRead) throws DocumentImportException.Canceled {
        if(isMapped(alignedRead)) {
            placeRead(alignedRead);
        } else if(alignedRead != null) {
            progress.increment2();
            if(alignedRead.sequence != null) {
                unmapped.add(alignedRead.sequence);
            }
        }
    }

    private void addUnmappedMates(MatePair pair, int insertSize) {
        if(pair.first != null && pair.second != null) {
            unmappedMates.add(new ArrayListInteger(pair.first.index, pair.second.index, insertSize));
        }
    }

    private void addMappedMates(MatePair pair, int insertSize) {
        // the mate that starts first on the reference is listed first
        boolean firstStrand = pair.first.placement.start < pair.second.placement.start;
        AlignedRead mate1 = firstStrand ? pair.first : pair.second;
        AlignedRead mate2 = firstStrand ? pair.second : pair.first;
        // These indexes point into sequences; writeDocuments shifts them by the reference row
        // offset.
        mates.add(new ArrayListInteger(mate1.index, mate2.index, insertSize));
    }

    /**
     * applyToSequence receives the zero-based start. The stored position stays one-based but moves
     * right by the gaps the builder has inserted before it: start 50 with 3 gaps before it gives
     * 53.
     */
    private void placeRead(AlignedRead read) {
        ImmutableSequence seq = read.placement.cigar.applyToSequence(read.sequence, builder, read.placement.start - 1);
        sequences.add(seq);

        // SAM positions are one-based
        int position = read.placement.start + builder.gapsBefore(read.placement.start);
        insertPositions.add(position);
    }

    /**
     * A single unmapped read is emitted as its own document. Two or more become one list with mate
     * links, named after the reference. The list is cleared in every case.
     */
    private void flushUnmapped() {
        if(unmapped.size() == 1) {
            callback.addDocument((PluginDocument) unmapped.get(0));
        }
        else if(unmapped.size() > 1) {
            DefaultSequenceListDocument unmappedDoc = DefaultSequenceListDocument.forBothSequenceTypes(unmapped, ProgressListener.EMPTY);
            for(ArrayListInteger pair : unmappedMates) {
                unmappedDoc.setMates(pair.get(0), pair.get(1), pair.get(2));
            }
            unmappedDoc.setName("Unmapped sequences" + (referenceDocument == null ? "" : " from " + referenceDocument.getName()));
            callback.addDocument(unmappedDoc);
        }

        unmapped.clear();
    }

    void writeDocuments(ProgressListener optionalListener) throws DocumentImportException.Canceled {
        CompositeProgressListener progressListener = new CompositeProgressListener(optionalListener, 2);

        flushUnmapped();

        // When a reference is present it occupies row 0, so read rows and mate indexes start at
        // offset.
        int offset = referenceDocument == null ? 0 : 1;
        int length = sequences.size();
        // With no mapped reads, only the unmapped document is produced.
        if(length == 0) {
            return;
        }
        SequenceDocument[] toAlign;
        if(referenceDocument == null) {
            toAlign = new SequenceDocument[length];
        }
        else {
            toAlign = new SequenceDocument[length + 1];
            SequenceCharSequence gappedRef = builder.createGappedReferenceSequence(referenceDocument.getCharSequence())
                    .asSequenceCharSequence();
            // This must be set before padSequence runs below, because every read is padded to this
            // width.
            referenceLength = gappedRef.length();
            toAlign[0] = new DefaultNucleotideSequence(referenceDocument.getName(), gappedRef);
        }

        for(int i = 0; i < length; i++) {
            progress.increment2();
            toAlign[i + offset] = padSequence(i, sequences.get(i));
        }

        String name = referenceDocument == null ? null : "Assembly to " + referenceDocument.getName();
        progressListener.setMessage("creating contig");
        DefaultAlignmentDocument contig = new DefaultAlignmentDocument(toAlign, null, null, name);
        if(progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        for(ArrayListInteger entry : mates) {
            contig.setMates(entry.get(0) + offset, entry.get(1) + offset, entry.get(2));
        }
        // These lists are released here, so writeDocuments is meant to run once per importer.
        mates = null;
        sequences = null;
        insertPositions = null;
        if(progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        contig.setContig(true);
        if(referenceDocument != null) {
            contig.setContigReferenceSequenceIndex(0);
        }
        progressListener.beginSubtask();
        // A null document is treated as cancellation.
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(contig, progressListener);
        if(document == null) {
            throw new DocumentImportException.Canceled();
        }
        progressListener.beginSubtask();
        progressListener.setMessage("Adding document to database");
        callback.addDocument(document, progressListener);
    }

    /**
     * Pads a read so that the leading gaps, the read and the trailing gaps together span
     * referenceLength. For example, position 11 gives 10 leading gaps, and a 20-long read in a
     * 100-wide contig gets 100 - 10 - 20 = 70 trailing gaps.
     */
    private ImmutableSequence padSequence(int sequenceIndex, ImmutableSequence input) {
        // SAM positions are one-based
        int insertPos = insertPositions.get(sequenceIndex);

        insertPos--;

        int trailingLength = referenceLength - insertPos - input.getSequenceLength();

        return input.insertGaps(insertPos, trailingLength, new int[0], new int[0]);
    }

    /**
     * A read counts as mapped only when it is non-null and has a placement.
     */
    private static boolean isMapped(AlignedRead alignedRead) {
        return alignedRead != null && alignedRead.placement != null;
    }
}

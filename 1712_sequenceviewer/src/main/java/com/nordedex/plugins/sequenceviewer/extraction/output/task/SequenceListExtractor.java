package com.nordedex.plugins.sequenceviewer.extraction.output.task;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
* Compiles extracted elements into a Collection of AnnotatedPluginDocuments
*/
public class SequenceListExtractor {
    /**
     * Indexed by output position; the order follows addDocument calls, with a mate pair taking two
     * slots at once.
     */
    private boolean[] selected;
    private int[] referencedIndexes;
    private final SequenceListBuilder builder;

    /**
     * Counts only documents handed to the builder; an entry still waiting for its mate is not
     * counted.
     */
    private int count = 0;

    private static class PendingEntry {
        private final boolean selected;
        private final int position;
        private final int mate;
        private final SequenceDocument document;

        PendingEntry(boolean selected, SequenceDocument document, int position, int mate) {
            this.selected = selected;
            this.document = document;
            this.position = position;
            this.mate = mate;
        }
    }
    private Map<Integer,PendingEntry> pendingEntries = new HashMap<Integer, PendingEntry>();

    public int size() {
        return count;
    }

    /**
     * Constructor
     *
     * @param expectedCount the maximum number of documents that can be added
     * @param createSequenceListAction the result actions for adding intervals
     * @throws DocumentOperationException at out of memory errors
     */
    public SequenceListExtractor(int expectedCount, SequenceListBuilder.CreateSequenceListAction createSequenceListAction) throws DocumentOperationException {
        // The arrays are sized to expectedCount up front; adding more documents than that
        // overflows them.
        try {
            selected = new boolean[expectedCount];
            referencedIndexes = new int[expectedCount];
        }
        catch (OutOfMemoryError e) {
            // An allocation failure from a huge expectedCount is reported as a document operation
            // failure.
            throw new DocumentOperationException(e.getMessage(), e);
        }
        this.builder = new SequenceListBuilder(createSequenceListAction);
    }

    /**
     * Add a document to the extraction
     * @param referencedIndex index of the document this document was extracted from
     * @param document the extracted document
     * @param mateRange the mate information of the document ({@code null} if not paired).  The expected format is:
     *                  <ol>
     *                      <li>The key under which this document waits for its mate</li>
     *                      <li>The key of the mate to pair this document with</li>
     *                      <li>The position of this document within the mate pair</li>
     *                  </ol>
     * @param selected  if {@code true} the sequence will be selected when the extraction is finished
     * @return always {@code false}
     * @throws DocumentOperationException if the document could not be added
     */
    public boolean addDocument(int referencedIndex, SequenceDocument document, int[] mateRange, boolean selected) throws DocumentOperationException {

        // A null range or a mate key of -1 means the document is unpaired and is added right away.
        int mateKey = mateRange == null ? -1 : mateRange[1];
        if(mateKey == -1) {
            referencedIndexes[count] = referencedIndex;
            this.selected[count] = selected;
            builder.addSequence(document);
            ++count;
        }
        else {
            // The first document of a pair waits under its own key until the document naming that
            // key arrives; a mate that never arrives is never added.
            PendingEntry entry = pendingEntries.remove(mateKey);
            int mateIndex = mateRange[2];
            if (entry == null) {
                pendingEntries.put(mateRange[0], new PendingEntry(selected, document, mateIndex, referencedIndex));
            } else {
                // The later-arriving document takes the first slot and the waiting one the second,
                // while the builder gets them in the opposite order, waiting document first.
                referencedIndexes[count] = referencedIndex;
                this.selected[count++] = selected;
                // For a waiting entry, the field named mate holds its referenced index.
                referencedIndexes[count] = entry.mate;
                this.selected[count++] = entry.selected;
                builder.addMatePair(entry.document, document, entry.position, mateIndex);
            }
        }
        return false;
    }

    public boolean isSelected(int index) {
        return selected[index];
    }

    public int getReferencedIndex(int index) {
        return referencedIndexes[index];
    }

    List<AnnotatedPluginDocument> buildSequenceList(final ProgressListener progress) throws DocumentOperationException {
        return builder.build(false, "Sequence extraction", SequenceListBuilder.ListSettings.defaults(), null, progress, null);
    }

}

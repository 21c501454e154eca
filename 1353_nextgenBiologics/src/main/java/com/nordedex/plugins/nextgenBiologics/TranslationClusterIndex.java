/*
 * Spools one record per cluster hit to a temporary file, then turns those records into numeric ids
 * for the selected clusters. Records must all be written with writeRecord before buildIndex, which
 * closes the output stream and deletes the file; discard does the same cleanup when no index is
 * wanted. buildIndex sorts the records by name, merges each name's records into one entry, and
 * counts clusters per flag. It then sorts the selected entries by score and numbers them from 1 in
 * that order. tryAddCluster is separate from this flow and tracks which chain ids have already
 * been seen in the current frame.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.ExternalSort;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectInputStream;
import com.nordedex.geneious.publicapi.documents.sequence.GeneiousObjectOutputStream;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.agrona.collections.Int2IntHashMap;
import org.agrona.collections.Object2IntHashMap;

class TranslationClusterIndex {
    private File tempFile;
    private GeneiousObjectOutputStream out;
    private long count = 0;
    private String name;

    public TranslationClusterIndex(String name) throws IOException {
        this.name = name;
        // The stream below owns this file until buildIndex or discard deletes it.
        tempFile = FileUtilities.createTempFile("clusterTranslationsOnDisk", true);
        out = new GeneiousObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)), 1000);
    }

    /**
     * Field order here must match ClusterEntry's serializer read order, since buildIndex reads
     * these bytes back through it; count is the only record count kept.
     */
    public void writeRecord(String clusterName, double score, SequenceFrame frame) throws IOException {
        out.writeUTF(clusterName);
        out.writeDouble(score);
        out.writeBoolean(frame.selected);
        out.writeBoolean(frame.flagged);
        out.writeBoolean(frame.marked);
        out.writeBoolean(frame.tagged);
        count++;
    }

    /**
     * Used instead of buildIndex to drop everything written so far.
     */
    public void discard() throws IOException {
        if(out != null) {
            out.close();
        }
        //noinspection ResultOfMethodCallIgnored
        tempFile.delete();
    }

    private static class ClusterEntry {
        String key;
        double score;
        boolean selected;
        boolean flagged;
        boolean marked, tagged;

        public ClusterEntry(String key, double score, boolean selected, boolean flagged, boolean marked, boolean tagged) {
            this.key = key;
            this.score = score;
            this.selected = selected;
            this.flagged = flagged;
            this.marked = marked;
            this.tagged = tagged;
        }

        /**
         * Combines two records for the same cluster name: flags are ORed, so one flagged record
         * flags the cluster, and scores are summed, so hits with scores 2.5 and 1.0 give 3.5.
         */
        public void mergeFrom(ClusterEntry other) {
            // The merge loop in buildIndex only passes records with equal names, so this guards
            // against mixing clusters.
            if (!this.key.equals(other.key)) {
                throw new IllegalArgumentException();
            }
            this.selected |= other.selected;
            this.flagged |= other.flagged;
            this.marked |= other.marked;
            this.tagged |= other.tagged;
            this.score += other.score;
        }

        private static final ExternalSort.Serializer<ClusterEntry> serializer = new ExternalSort.Serializer<ClusterEntry>() {
            @Override
            public void write(GeneiousObjectOutputStream out, ClusterEntry entry) throws IOException {
                out.writeUTF(entry.key);
                out.writeDouble(entry.score);
                out.writeBoolean(entry.selected);
                out.writeBoolean(entry.flagged);
                out.writeBoolean(entry.marked);
                out.writeBoolean(entry.tagged);
            }

            @Override
            public ClusterEntry read(GeneiousObjectInputStream in) throws IOException {
                return new ClusterEntry(in.readUTF(), in.readDouble(), in.readBoolean(), in.readBoolean(), in.readBoolean(), in.readBoolean());
            }
        };

        @SuppressWarnings("unchecked")
        public static ExternalSort<ClusterEntry> createSorter(String scoreField, boolean byScore, ProgressListener progress, int initialSize) {
            Comparator<ClusterEntry> comparator = (key1, key2) -> {
                if (byScore) {
                    return NextgenBiologicsSummary.compareClusters(scoreField, key1.score, key2.score, key1.key, key2.key);
                } else {
                    return key1.key.compareToIgnoreCase(key2.key);
                }
            };
            return new ExternalSort(serializer, comparator, progress, initialSize);
        }

        public int estimateSize() {
            // Rough memory cost for ExternalSort: name length plus a fixed 100 for the score,
            // flags and object overhead.
            return key.length() + 100;
        }
    }

    public ClusterIdMap buildIndex(ClusterIdContext clusterIdContext, ProgressListener progressListener) throws IOException, DocumentOperationException.Canceled {
        // Flushes the written records so they can be read back below; no more writeRecord calls
        // are possible after this.
        out.close();

        List<ProgressListener> tasks = ProgressListener.createSplitProgress(progressListener, 3);
        ProgressListener sort1Progress = tasks.get(0);
        ProgressListener sort2Progress = tasks.get(1);
        // The third third of progress is split again across the three steps below.
        CompositeProgressListener mainProgress = new CompositeProgressListener(tasks.get(2), 3);

        GeneiousObjectInputStream in = new GeneiousObjectInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
        //Sort once, sorting by the "key" field for collapsing adjacent entries which have the same key together
        ExternalSort<ClusterEntry> sorter = ClusterEntry.createSorter(name, false, sort1Progress, (int) count);
        mainProgress.beginSubtask("Step 1 of 3");
        // Reads back exactly count records, the number writeRecord wrote.
        for(int i = 0; i < count; ++i) {
            if (i % 100 == 0) {
                mainProgress.setProgressOrThrow(i, count, i % 10000 == 0);
            }
            ClusterEntry e = ClusterEntry.serializer.read(in);
            sorter.add(e, e.estimateSize());
        }
        in.close();
        //noinspection ResultOfMethodCallIgnored
        tempFile.delete();

        //Collapse adjacent keys together, recording statistics as we go.
        int clusterCount = 0, flaggedClusters = 0, markedClusters = 0, taggedClusters = 0;
        // Holds the cluster being merged; null when no cluster is open.
        ClusterEntry prev = null;
        //Counts how many selected clusters share each hash code; unseen hashes read as 0
        Int2IntHashMap selectedClustersByHash = new Int2IntHashMap(0);
        int selectedSeqCount = 0;

        ExternalSort<ClusterEntry> selectedSorter = ClusterEntry.createSorter(name, true, sort2Progress, (int) count);
        mainProgress.beginSubtask("Step 2 of 3");
        //Iterate over one past so we include last line
        for(int i = 0; i <= count; ++i) {
            // Progress is reported only every 100 entries to keep the loop cheap.
            if (i % 100 == 0) {
                mainProgress.setProgressOrThrow(i, count + 1, i % 10000 == 0);
            }
            // A null entry on the extra pass marks the end of input so the last open cluster is
            // flushed. Example with names A, A, B: i=1 merges into A, i=2 flushes A and opens B,
            // i=3 flushes B, giving clusterCount 2.
            ClusterEntry entry = i < count ? sorter.get() : null;

            if(prev != null && (entry == null || !prev.key.equals(entry.key))) {
                //We have reached the end of a cluster
                clusterCount++;
                if(prev.selected) {
                    // Tallies selected names per hash code so step 3 knows which hashes are
                    // shared.
                    selectedClustersByHash.put(prev.key.hashCode(), selectedClustersByHash.get(prev.key.hashCode()) + 1);
                    selectedSeqCount++;
                    selectedSorter.add(prev, prev.estimateSize());
                }
                if(prev.flagged) {
                    flaggedClusters++;
                }
                if(prev.marked) {
                    markedClusters++;
                }
                if(prev.tagged) {
                    taggedClusters++;
                }
                // Clearing prev makes the check below start a new cluster from entry.
                prev = null;
            }
            if(prev == null) {
                prev = entry;
            } else {
                prev.mergeFrom(entry);
            }
        }
        //noinspection unused
        sorter = null;

        clusterIdContext.setClusterStats(name, new ClusterIdContext.ClusterStats(clusterCount, flaggedClusters, markedClusters, taggedClusters));

        // -1 is the missing-value marker for these maps.
        Map<String, Integer> clusterIds = new Object2IntHashMap<>(-1);
        Map<Integer, Integer> clusterIdsByCollidingHash = new Int2IntHashMap(-1);
        // Ids start at 1 and follow score order, so the first entry from selectedSorter gets id 1.
        int selectedClusterId = 1;
        mainProgress.beginSubtask("Step 3 of 3");
        // selectedSeqCount equals the number of entries added to selectedSorter, so every entry is
        // read once.
        for(int i = 0; i < selectedSeqCount; ++i) {
            if (i % 100 == 0) {
                mainProgress.setProgressOrThrow(i, selectedSeqCount, i % 10000 == 0);
            }
            ClusterEntry entry = selectedSorter.get();
            int hashOccurrences = selectedClustersByHash.get(entry.key.hashCode());
            // When two or more selected names share a hash code, the id is stored by name so
            // lookups can tell them apart; a hash used by one name is stored by hash alone.
            if(hashOccurrences > 1) {
                clusterIds.put(entry.key, selectedClusterId);
            } else if(hashOccurrences == 1) {
                clusterIdsByCollidingHash.put(entry.key.hashCode(), selectedClusterId);
            } else {
                throw new IllegalStateException();
            }
            selectedClusterId++;
        }

        if(!clusterIds.isEmpty()) {
            Logs.info("for " + name + " idsByCluster.size=" + clusterIds.size() + " idsByHash=" + clusterIdsByCollidingHash.size());
        }
        // ClusterIdMap.get checks the name map first, then falls back to the hash map.
        return new ClusterIdMap(clusterIds, clusterIdsByCollidingHash);
    }

    private int lastFrameIndex = -1;
    /**
     * Chain ids already accepted in the frame given by lastFrameIndex.
     */
    private final Set<Integer> idsInFrame = new HashSet<>();

    /**
     * Returns true the first time a chain id is seen in a frame, false on a repeat. Frames must
     * arrive grouped by frameIndex, since the set is cleared whenever the index changes.
     */
    public boolean tryAddCluster(SequenceFrame frame, ClusteringDocument clusteringDocument) {
        if (frame.frameIndex != lastFrameIndex) {
            lastFrameIndex = frame.frameIndex;
            idsInFrame.clear();
        }
        int id = ClusterIdAssigner.getChainIndex(frame, name, clusteringDocument);
        // A negative id is always accepted and not recorded.
        return id < 0 || idsInFrame.add(id);
    }
}

/*
 * Groups the reads of one export item by absolute insert size and builds a SAM read group for each
 * group. groupByInsertSize loads the item into a ReferencedSequenceList2 and visits every read. It
 * files each read under its mate's expected distance, or under key -1 when it has no mate, and
 * records the pair's orientation and lengths in that group's tracker. Finally it names every group
 * and calls setReadGroup, so getReadGroup returns null until then.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.samimporter.Orientation;
import com.nordedex.plugins.fileimportexport.samimporter.ReferencedSequenceList2;

import htsjdk.samtools.SAMReadGroupRecord;

import java.util.HashMap;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class PairGroupTracker {

    /**
     * Tallies orientations by ordinal; getOrientation reports the most frequent one.
     */
    private final Orientation.OrientationCounts orientationCounts = new Orientation.OrientationCounts();
    private SAMReadGroupRecord readGroup = null;
    //these are only valid if pairCount is greater than zero
    long totalLength = 0;
    int pairCount = 0;

    SAMReadGroupRecord getReadGroup() {
        return readGroup;
    }

    /**
     * groupByInsertSize calls this once for each read that has a mate, so every pair is recorded
     * from both of its reads. Each call adds both lengths to totalLength and two to pairCount.
     */
    void addPair(Orientation orientation, int leftLength, int rightLength) {
        orientationCounts.increment(orientation.ordinal());
        totalLength += leftLength + rightLength;
        pairCount += 2;
    }

    Orientation getOrientation() {
        return orientationCounts.getMostFrequent();
    }

    /**
     * The read group is used in various ways to associate individual records. One of the parameters of the read group is
     * the sample name. Every individual record will include as an attribute the ID of its corresponding read group. This
     * method associates the passed in sample name to the passed in read group.
     *
     * @param readGroup the ID of the read group to be created
     * @param sampleName the sample name with reads associated with the passed in read group
     * @param medianInsertSize of the reads associated with the read group, -1 for unpaired reads
     */
    void setReadGroup(String readGroup, String sampleName, int medianInsertSize) {

        SAMReadGroupRecord samReadGroupRecord = new SAMReadGroupRecord(readGroup);
        samReadGroupRecord.setSample(sampleName);
        // Only groups that received pairs get an insert size, so the -1 passed for the unpaired
        // group is never written.
        if(pairCount != 0) {
            samReadGroupRecord.setPredictedMedianInsertSize(medianInsertSize);
        }
        this.readGroup = samReadGroupRecord;
    }

    static Map<Integer, PairGroupTracker> groupByInsertSize(DocumentExportItem item, ProgressListener progressListener)
        throws DocumentOperationException
    {
        // Progress is weighted 10% for loading the item and 90% for grouping its reads.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, new double[]{0.1, 0.9});
        ReferencedSequenceList2 list = new ReferencedSequenceList2();
        compositeProgressListener.beginSubtask();
        list.addDocument(item.getDocument(), compositeProgressListener);
        compositeProgressListener.beginSubtask();
        Map<Integer, PairGroupTracker> ret = new HashMap<Integer, PairGroupTracker>();
        // Non-paired documents get a single unpaired group, so the returned map is never empty.
        if(!(item.getDocument().getDocument() instanceof PairedReads))
        {
            //otherwise the empty map is undesirable
            ret.put(-1, new PairGroupTracker());
        }
        else
        {
            PairedReads reads = (PairedReads)item.getDocument().getDocument();
            int count = list.size();
            for(int index = 0; index < count; ++index)
            {
                // Progress is reported every 256 reads, whenever the low eight bits of the index
                // are zero.
                if((index & 0xff) == 0)
                    compositeProgressListener.setProgress(index, count);
                int mateIndex = reads.getMateIndex(index);
                if(mateIndex == -1)
                {
                    // Unpaired reads only ensure the -1 group exists; nothing is added to its
                    // counts.
                    PairGroupTracker tracker = ret.get(-1);
                    if(tracker == null)
                    {
                        tracker = new PairGroupTracker();
                        ret.put(-1, tracker);
                    }
                }
                else
                {
                    int insertSize = reads.getMateExpectedDistance(index);
                    // The key is the absolute distance, so reads reporting +300 and -300 land in
                    // the same group.
                    PairGroupTracker tracker = ret.get(Math.abs(insertSize));
                    if(tracker == null)
                    {
                        tracker = new PairGroupTracker();
                        ret.put(Math.abs(insertSize) , tracker);
                    }
                    Orientation orientation;
                    if(reads instanceof SequenceAlignmentDocument)
                    {
                        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)reads;
                        SequenceDocument left = alignment.getSequence(index);
                        boolean leftReverse = SequenceExtractionUtilities.isReversedSequence(left);
                        SequenceDocument right = alignment.getSequence(mateIndex);
                        boolean rightReverse = SequenceExtractionUtilities.isReversedSequence(right);
                        // Two reads on the same strand are classed as BOTH_FORWARD, whichever
                        // strand that is.
                        if(leftReverse == rightReverse)
                        {
                            orientation = Orientation.BOTH_FORWARD;
                        }
                        else
                        {
                            // Otherwise the result depends on whether the reversed read starts
                            // first. Example: left reversed and starting before right gives true
                            // == true, so AWAY; left forward and starting first gives false ==
                            // true, so TOWARDS.
                            leftReverse = leftReverse == (left.getCharSequence().getLeadingGapsLength() < right.getCharSequence().getLeadingGapsLength());
                            orientation = leftReverse ? Orientation.AWAY : Orientation.TOWARDS;
                        }
                    }
                    else
                    {
                        int mateInsertSize = reads.getMateExpectedDistance(mateIndex);
                        // Without alignment positions, the constant is chosen by how many of the
                        // two distances are not positive. Both positive picks index 0, one picks
                        // 1, and both pick 2.
                        orientation = Orientation.values()[(insertSize > 0 ? 0 : 1) + (mateInsertSize > 0 ? 0 : 1)];
                    }
                    tracker.addPair(orientation,
                            list.getSequence2(index).getCharSequence().getInternalSequenceLength(),
                            list.getSequence2(mateIndex).getCharSequence().getInternalSequenceLength());
                }
            }
        }
        String fileName = item.getBamName();
        int i = 1;
        // The sample name comes from the document field, falling back to the item's name when the
        // field is unset.
        String sampleName = (String)item.getDocument().getFieldValue(DocumentField.SAMPLE_NAME_FIELD);
        if(sampleName == null)
            sampleName = item.getName();
        // Paired groups are numbered in HashMap iteration order, which is not guaranteed to follow
        // insert size. Every group name ends with an underscore and the item's BAM name.
        for(Map.Entry<Integer, PairGroupTracker> entry : ret.entrySet())
        {
            String name = entry.getKey() == -1 ? "Unpaired_reads" : "Paired_Group_" + (i++);
            entry.getValue().setReadGroup(name + "_" + fileName, sampleName, entry.getKey());
        }
        return ret;
    }
}

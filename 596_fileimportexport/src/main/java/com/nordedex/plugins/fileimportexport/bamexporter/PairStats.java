/*
 * Sorts the reads of one document into SAM read groups and gathers orientation and insert-length
 * counts for each group. buildReadGroups loads the document's sequences through
 * ReferencedSequenceList, then keys a PairStats by absolute expected mate distance. Key -1 holds
 * unpaired reads, and it is the only key used for documents that are not PairedReads. For each
 * read with a mate it works out an Orientation and calls addPair. Afterwards every group gets a
 * SAMReadGroupRecord named from its key and the document's source.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.plugins.fileimportexport.samimporter.ReferencedSequenceList;
import com.nordedex.plugins.fileimportexport.samimporter.Orientation;

import java.util.HashMap;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import net.sf.samtools.SAMReadGroupRecord;

class PairStats {

    /**
     * Counts are indexed by Orientation ordinal, and getMostCommonOrientation reads them back.
     */
    private final Orientation.Counter orientationCounts = new Orientation.Counter();
    private SAMReadGroupRecord readGroup = null;

    /**
     * Sum of both read lengths over every addPair call.
     */
    long totalInsertLength = 0;
    int pairCount = 0;

    SAMReadGroupRecord getReadGroup() {
        return readGroup;
    }

    void addPair(Orientation orientation, int insert1Length, int insert2Length) {
        orientationCounts.increment(orientation.ordinal());
        totalInsertLength += (insert1Length + insert2Length);
        pairCount += 2;
    }

    Orientation getMostCommonOrientation() {
        return orientationCounts.getMostCommon();
    }

    void createReadGroup(String readGroupPrefix, String sampleName, int medianInsertSize) {
        SAMReadGroupRecord record = new SAMReadGroupRecord(readGroupPrefix);
        record.setSample(sampleName);
        // The median is set only if the group received pairs. The -1 group never gets addPair, so
        // its read group has no median.
        if(pairCount != 0) record.setPredictedMedianInsertSize(medianInsertSize);
        readGroup = record;
    }

    static Map<Integer, PairStats> buildReadGroups(AnnotatedPluginDocument document, ProgressListener progress) throws DocumentOperationException {
        // The work is split into two subtasks weighted 0.1 and 0.9: loading the sequences, then
        // scanning the pairs.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 0.1, 0.9);
        ReferencedSequenceList referencedSequences = new ReferencedSequenceList();

        compositeProgress.beginSubtask();
        referencedSequences.addDocument(document, compositeProgress);

        compositeProgress.beginSubtask();
        Map<Integer, PairStats> readGroups = new HashMap<Integer, PairStats>();
        // A document without pairing information gets a single -1 group, whatever its reads.
        if(!(document.getDocument() instanceof PairedReads)) {
            readGroups.put(-1, new PairStats());
        } else {
            PairedReads pairedDocument = (PairedReads)document.getDocument();
            int numberOfSequences = referencedSequences.size();

            for(int i=0; i < numberOfSequences; ++i) {
                // Progress is reported only every 256 reads, when the low eight bits of i are
                // zero.
                if((i & 0xff) == 0) compositeProgress.setProgress(i, numberOfSequences);

                int partnerIndex = pairedDocument.getMateIndex(i);
                if(partnerIndex == -1) {
                    if(readGroups.get(-1) == null) {
                        PairStats pairStats = new PairStats();
                        readGroups.put(-1, pairStats);
                    }
                } else {
                    int secondSequenceLength = pairedDocument.getMateExpectedDistance(i);
                    // Keys use the absolute distance, so expected distances of 300 and -300 share
                    // one group keyed 300.
                    PairStats pairStats = readGroups.get(Math.abs(secondSequenceLength));
                    if(pairStats == null) {
                        pairStats = new PairStats();
                        readGroups.put(Math.abs(secondSequenceLength), pairStats);
                    }

                    Orientation orientation;
                    if(pairedDocument instanceof SequenceAlignmentDocument) {
                        SequenceAlignmentDocument pairedAlignment = (SequenceAlignmentDocument)pairedDocument;
                        SequenceDocument sequence1 = pairedAlignment.getSequence(i);
                        boolean partner1Reversed = SequenceExtractionUtilities.isReversedSequence(sequence1);
                        SequenceDocument sequence2 = pairedAlignment.getSequence(partnerIndex);
                        boolean partner2Reversed = SequenceExtractionUtilities.isReversedSequence(sequence2);

                        // The same reversal on both reads gives BOTH_FORWARD. AWAY applies when
                        // the first read is reversed and lies left of its mate (fewer leading
                        // gaps), or is forward and does not lie left. A forward first read left of
                        // its mate gives TOWARDS, and so does a reversed first read that does not
                        // lie left.
                        if(partner1Reversed == partner2Reversed) {
                            orientation = Orientation.BOTH_FORWARD;
                        } else if(partner1Reversed == (sequence1.getCharSequence().getLeadingGapsLength() < sequence2.getCharSequence().getLeadingGapsLength())) {
                            orientation = Orientation.AWAY;
                        } else {
                            orientation = Orientation.TOWARDS;
                        }
                    } else {
                        int secondSquenceLength2 = pairedDocument.getMateExpectedDistance(partnerIndex);
                        // The index counts how many of the two expected distances are not
                        // positive. Both positive gives ordinal 0, one gives 1 and both gives 2.
                        orientation = Orientation.values()[((secondSequenceLength > 0) ? 0 : 1) + ((secondSquenceLength2 > 0) ? 0 : 1)];
                    }

                    // Both lengths are internal, gap-free-of-ends sequence lengths taken from
                    // ReferencedSequenceList at the read's and its mate's index.
                    pairStats.addPair(orientation, referencedSequences.getSequence2(i).getCharSequence().getInternalSequenceLength(), referencedSequences.getSequence2(partnerIndex).getCharSequence().getInternalSequenceLength());
                }
            }
        }

        String source = describeSource(document).replace(' ', '_');
        int count = 1;
        for(Map.Entry<Integer, PairStats> entry : readGroups.entrySet()) {
            // -1 becomes Unpaired_reads without using a number. Other groups are numbered in
            // HashMap iteration order, so which distance gets Paired_Group_1 is not fixed.
            String readGroupName = entry.getKey() == -1 ? "Unpaired_reads" : "Paired_Group_" + (count++) + "";
            // The group key, the absolute expected distance, is passed as the median insert size.
            // For example, key 300 gives a median of 300 when the group has pairs.
            entry.getValue().createReadGroup(readGroupName + '_' + source, document.getName(), entry.getKey());
        }

        return readGroups;
    }

    /**
     * Returns "assembled_against_" plus the reference name for an alignment with a reference, and
     * "in_" plus the document name otherwise.
     */
    private static String describeSource(AnnotatedPluginDocument document) throws DocumentOperationException {
        if(DocumentType.isAlignment(document)) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) document.getDocument();
            int alignmentRefIndex = alignment.getContigReferenceSequenceIndex();
            if(alignmentRefIndex != -1) return "assembled_against_" + alignment.getSequence(alignmentRefIndex).getName();
        }
        return "in_" + document.getName();
    }
}

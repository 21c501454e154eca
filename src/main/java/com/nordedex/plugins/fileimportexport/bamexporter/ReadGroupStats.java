/*
 * Gathers read-group statistics per document for the SAM header. collectReadGroups loads a
 * document's reads through SamReader and groups paired reads by the read's expected mate distance.
 * Reads without a mate go under key -1. Each group then gets a SAMReadGroupRecord named after the
 * document. Through addPair, each group counts the read lengths and orientations of the pairs it
 * sees.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.PairedReads;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.fileimportexport.samimporter.Orientation;
import com.nordedex.plugins.fileimportexport.samimporter.SamReader;

import java.util.HashMap;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import net.sf.samtools.SAMReadGroupRecord;

class ReadGroupStats {
    private final Orientation.OrientationCounts orientationCounts = new Orientation.OrientationCounts();
    private SAMReadGroupRecord readGroupRecord = null;
    /**
     * Sum of the lengths of every read and mate added through addPair.
     */
    long totalLength = 0;
    int readCount = 0;

    SAMReadGroupRecord getReadGroupRecord() {
        return readGroupRecord;
    }

    /**
     * Called once for each read that has a mate. It adds the read's and the mate's lengths and
     * adds two to readCount; the orientation is counted by its ordinal.
     */
    void addPair(Orientation orientation, int readLength, int mateReadLength) {
        this.orientationCounts.increment(orientation.ordinal());
        totalLength += readLength + mateReadLength;
        readCount += 2;
    }

    Orientation getDominantOrientation() {
        return orientationCounts.getMostFrequent();
    }

    /**
     * The insert size is recorded only for groups that received pairs. The -1 group never gets
     * addPair, so it carries no predicted median insert size.
     */
    void setReadGroup(String readGroupName, String sampleName, final int insertSize) {
        SAMReadGroupRecord readGroupRecord = new SAMReadGroupRecord(readGroupName);
        readGroupRecord.setSample(sampleName);
        if(readCount != 0) {
            readGroupRecord.setPredictedMedianInsertSize(insertSize);
        }

        this.readGroupRecord = readGroupRecord;
    }

    static Map<Integer, ReadGroupStats> collectReadGroups(AnnotatedPluginDocument document, ProgressListener progress) throws DocumentOperationException {
        // Loading the reads takes a tenth of the progress and the scan over the reads takes the
        // rest.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, new double[]{0.1, 0.9});
        SamReader samReader = new SamReader();
        compositeProgress.beginSubtask();
        samReader.add(document, compositeProgress);

        compositeProgress.beginSubtask();
        Map<Integer, ReadGroupStats> readGroupsForDocument = new HashMap<Integer, ReadGroupStats>();
        // Documents without pairing information get a single unpaired group and are not scanned.
        if(!(document.getDocument() instanceof PairedReads)) {
            readGroupsForDocument.put(-1, new ReadGroupStats());
        } else {
            PairedReads pairedReads = (PairedReads)document.getDocument();
            // The same index i is used for samReader and pairedReads, so both must list the reads
            // in the same order.
            int numRecords = samReader.size();
            for(int i=0; i< numRecords; i++) {
                compositeProgress.setProgress(i, numRecords);
                int mateIndex = pairedReads.getMateIndex(i);
                if(mateIndex == -1) {
                    // An unpaired group is created only when at least one read lacks a mate.
                    ReadGroupStats unpairedStats = readGroupsForDocument.get(-1);
                    if(unpairedStats == null) {
                        unpairedStats = new ReadGroupStats();
                        readGroupsForDocument.put(-1, unpairedStats);
                    }
                }
                else {
                    int insertSize = pairedReads.getMateExpectedDistance(i);
                    // Reads are grouped by the read's own expected distance; the mate's distance
                    // is used only to work out orientation below.
                    ReadGroupStats stats = readGroupsForDocument.get(insertSize);
                    if(stats == null) {
                        stats = new ReadGroupStats();
                        readGroupsForDocument.put(insertSize, stats);
                    }
                    int mateInsertSize = pairedReads.getMateExpectedDistance(mateIndex);
                    Orientation orientation;
                    if(pairedReads instanceof SequenceAlignmentDocument) {
                        SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)pairedReads;
                        SequenceDocument readSequence = alignment.getSequence(i);
                        boolean readIsReversed = SequenceExtractionUtilities.isReversedSequence(readSequence);
                        SequenceDocument mateSequence = alignment.getSequence(mateIndex);
                        boolean mateIsReversed = SequenceExtractionUtilities.isReversedSequence(mateSequence);
                        // Reads on the same strand count as BOTH_FORWARD. Otherwise leading gaps
                        // decide which read is on the left: a reversed read with fewer leading
                        // gaps than its mate, or a forward read with more, gives AWAY. For
                        // example, a forward read with 10 leading gaps and a reversed mate with 40
                        // gives TOWARDS.
                        if(readIsReversed == mateIsReversed) {
                            orientation = Orientation.BOTH_FORWARD;
                        }
                        else {
                            boolean readIsLeft = readIsReversed == (readSequence.getCharSequence().getLeadingGapsLength() < mateSequence.getCharSequence().getLeadingGapsLength());
                            orientation = readIsLeft ? Orientation.AWAY : Orientation.TOWARDS;
                        }
                    } else {
                        // Without alignment data the index counts the non-positive distances: 0
                        // when both are positive, 1 when one is, 2 when neither is. The constant
                        // is picked by Orientation's declaration order.
                        orientation = Orientation.values()[(insertSize > 0 ? 0 : 1) + (mateInsertSize > 0 ? 0 : 1)];
                    }
                    stats.addPair(orientation, samReader.get(i).getCharSequence().getInternalSequenceLength(), samReader.get(mateIndex).getCharSequence().getInternalSequenceLength());
                }
            }
        }
        // Paired groups are numbered in HashMap iteration order, not by insert size; key -1 is
        // named "Unpaired reads" and takes no number.
        int pairedGroupNumber = 1;
        for (Map.Entry<Integer, ReadGroupStats> entry : readGroupsForDocument.entrySet()) {
            String readGroupName = entry.getKey() == -1 ? "Unpaired reads" : "Paired Group " + pairedGroupNumber++ + "";
            // The ID ends with " in " and the document name, so a document named "S1" gets "Paired
            // Group 1 in S1"; the sample is set to the document name.
            entry.getValue().setReadGroup(readGroupName + " in " + document.getName(), document.getName(), entry.getKey());
        }
        return readGroupsForDocument;
    }
}

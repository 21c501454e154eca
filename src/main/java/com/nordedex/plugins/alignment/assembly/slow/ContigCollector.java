/*
 * Tracks, for each sequence position in an assembly group, the contig it currently belongs to. It
 * also tracks which input contigs have had nothing merged into them and whether any new contig has
 * been built. The assembly loop calls addContig and replaceContig as merges are accepted, and
 * getContig to look up a position. Afterwards, getUniqueContigs or getReferenceAlignment turns the
 * map into results; getReferenceAlignment stitches the per-read pairwise alignments against a
 * reference into one multiple alignment by inserting gaps column by column.
 */
package com.nordedex.plugins.alignment.assembly.slow;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.alignment.assembly.AssemblyUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ContigCollector {
    /**
     * After merges, several positions share one contig object, and replaceContig finds them by
     * reference identity.
     */
    private final Map<Integer, SequenceAlignmentDocument> contigs = new HashMap<Integer, SequenceAlignmentDocument>();
    /**
     * Input contigs with nothing merged into them yet. replaceContig drops an entry once it is
     * merged, and getUniqueContigs leaves out the rest.
     */
    private final Set<SequenceAlignmentDocument> oldContigs = new HashSet<SequenceAlignmentDocument>();
    private boolean newContigCreated = false;

    /**
     * newContig true marks a contig built during assembly, and false registers an input contig as
     * old. A later call for the same id overwrites the earlier entry.
     */
    public void addContig(int sequenceId, SequenceAlignmentDocument contig, boolean newContig) {
        if(newContig) {
            newContigCreated = true;
        } else {
            oldContigs.add(contig);
        }
        contigs.put(sequenceId, contig);
    }

    public void replaceContig(SequenceAlignmentDocument oldContig, SequenceAlignmentDocument newContig) {
        newContigCreated = true;
        oldContigs.remove(oldContig);
        // Only the values of existing keys change, which is not a structural change to the
        // HashMap, so putting while iterating keySet is allowed.
        for(Integer id : contigs.keySet()) {
            if(contigs.get(id) == oldContig) {
                contigs.put(id, newContig);
            }
        }
    }

    public SequenceAlignmentDocument getContig(int sequenceId) {
        return contigs.get(sequenceId);
    }

    public List<SequenceAlignmentDocument> getUniqueContigs() throws DocumentOperationException {
        Set<SequenceAlignmentDocument> uniqueAlignments = new HashSet<SequenceAlignmentDocument>();
        List<SequenceAlignmentDocument> resultContigs = new ArrayList<SequenceAlignmentDocument>();
        for(SequenceAlignmentDocument contig : contigs.values()) {
            if(!oldContigs.contains(contig) && uniqueAlignments.add(contig)) {
                resultContigs.add(contig);
            }
        }
        // When nothing was merged, the input contigs alone are not a result, so the list is empty.
        if(!newContigCreated) {
            return Collections.emptyList();
        }
        return resultContigs;
    }

    /**
     * Returns null when new contigs exist and every input contig was merged.
     */
    String getReportOnContigs() {
        if(!newContigCreated) {
            return "No new contigs found";
        } else {
            if(!oldContigs.isEmpty()) {
                StringBuilder message = new StringBuilder("The following contigs had no new sequences added:\n");
                for(SequenceAlignmentDocument oldContig : oldContigs) {
                    message.append(oldContig.getName()).append("\n");
                }
                return message.toString();
            } else {
                return null;
            }
        }
    }

    /**
     * Each non-reference entry is a two-row alignment whose row 0 is the reference and row 1 is
     * the read. The walk assumes that every row 0, with gaps removed, spells originalReference.
     */
    public List<SequenceAlignmentDocument> getReferenceAlignment(int referenceId, SequenceDocument originalReference) throws DocumentOperationException {
        if(contigs.isEmpty()) {
            return Collections.emptyList();
        }
        
        StringBuilder finalRef = new StringBuilder();
        List<String> referenceStrings = new ArrayList<String>();
        List<String> sequenceStrings = new ArrayList<String>();
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        // Row 0 of the result is the ungapped reference taken from the reference's own contig.
        documents.add(contigs.get(referenceId).getReferencedDocument(0));
        sequences.add(SequenceExtractionUtilities.removeGaps(contigs.get(referenceId).getSequence(0)));

        for(Map.Entry<Integer, SequenceAlignmentDocument> entry : contigs.entrySet()) {
            if(entry.getKey().equals(referenceId)) {
                continue;
            }
            SequenceAlignmentDocument contig = entry.getValue();
            referenceStrings.add(contig.getSequence(0).getSequenceString());
            sequenceStrings.add(contig.getSequence(1).getSequenceString());
            sequences.add(SequenceExtractionUtilities.removeGaps(contig.getSequence(1)));
            documents.add(contig.getReferencedDocument(1));
        }
        boolean nonGapAddedToReference = false;
        int[] refIndices = new int[sequenceStrings.size()];
        int[] seqIndices = new int[sequenceStrings.size()];
        // For each reference base, one column is emitted per reference gap first. A read whose row
        // 0 has a gap there keeps its own base, and every other read gets '-' inserted at its
        // current position. Example: reference "AC" with rows "A-C" over read "AGC" gives A, then
        // a gap column holding G, then C, so the reference row is "A-C".
        for(char c : originalReference.getSequenceString().toCharArray()) {
            while(anyReferenceHasGap(referenceStrings, refIndices)) {
                for(int i = 0; i < seqIndices.length; i++) {
                    int seqIndex = seqIndices[i];
                    int refIndex = refIndices[i];
                    if(referenceStrings.get(i).charAt(refIndex) == '-') {
                        refIndices[i]++;
                        seqIndices[i]++;
                    } else {
                        String old = sequenceStrings.remove(i);
                        if(nonGapAddedToReference) {
                            sequenceStrings.add(i, old.substring(0, seqIndex) + '-' + old.substring(seqIndex));
                        } else {
                            sequenceStrings.add(i, '-' + old);
                        }
                        seqIndices[i]++;
                    }
                }
                finalRef.append('-');
            }
            // Then the base itself becomes a column shared by all reads.
            for(int i = 0; i < seqIndices.length; i++) {
                seqIndices[i]++;
                refIndices[i]++;
            }
            nonGapAddedToReference = true;
            finalRef.append(c);
        }

        // Reads that run past the reference end are padded with '-' until all rows reach the same
        // length, and each such column adds a reference gap.
        while(moreToAppend(sequenceStrings, seqIndices)) {
            for(int i = 0; i < seqIndices.length; i++) {
                int seqIndex = seqIndices[i];

                if(sequenceStrings.get(i).length() <= seqIndex) {
                    String old = sequenceStrings.remove(i);
                    sequenceStrings.add(i, old + '-');
                }
                seqIndices[i]++;
            }
            finalRef.append('-');
        }

        String options = AssemblyUtilities.getAlignmentOptions(contigs.get(referenceId));
        // The merged reference row goes first, matching the ungapped reference at index 0 of
        // sequences.
        sequenceStrings.add(0, finalRef.toString());
        DefaultAlignmentDocument resultContig = new DefaultAlignmentDocument(sequences.toArray(new SequenceDocument[sequenceStrings.size()]),
                documents.toArray(new AnnotatedPluginDocument[documents.size()]),
                sequenceStrings.toArray(new String[sequences.size()]),
                options,
                null, "TempContig"
        );
        resultContig.setContig(true);
        return Collections.singletonList((SequenceAlignmentDocument)resultContig);
    }

    private boolean moreToAppend(List<String> sequenceStrings, int[] seqIndices) {
        for(int i = 0; i < sequenceStrings.size(); i++) {
            if(sequenceStrings.get(i).length() > seqIndices[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean anyReferenceHasGap(List<String> referenceStrings, int[] currentIndices) {
        for(int i = 0; i < referenceStrings.size(); i++) {
            if(referenceStrings.get(i).charAt(currentIndices[i]) == '-') {
                return true;
            }
        }
        return false;
    }
}

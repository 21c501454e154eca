/*
 * Records which contig each sequence id ended up in during an assembly and turns those records
 * into output documents. addContig and replaceContig fill the shared state: the id-to-contig map,
 * the set of pre-existing contigs, and a flag that is raised once any new contig appears.
 * getUniqueContigs emits each distinct new contig and getReportOnContigs summarises the old ones.
 * getReferenceAlignment instead merges the pairwise contigs against one reference into a single
 * multiple alignment. All three read the shared state, so they belong after the last add or
 * replace call.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class ContigCollector {
    /**
     * Several ids may point at the same contig object, and replaceContig finds them by identity
     * (==), not equals.
     */
    private final Map<Integer, DefaultAlignmentDocument> contigs = new HashMap<Integer, DefaultAlignmentDocument>();
    /**
     * Holds contigs registered with newContig false. getUniqueContigs leaves them out and
     * getReportOnContigs lists them.
     */
    private final Set<DefaultAlignmentDocument> oldContigs = new HashSet<DefaultAlignmentDocument>();
    /**
     * Raised by addContig with a new contig or by any replaceContig call. While false,
     * getUniqueContigs returns an empty list and the report says nothing new was found.
     */
    private boolean newContigCreated = false;
    private final boolean reattachTrimmedEnds;

    ContigCollector(boolean reattachTrimmedEnds) {
        this.reattachTrimmedEnds = reattachTrimmedEnds;
    }

    /**
     * A later call for the same id overwrites the earlier mapping. Passing a contig as new does
     * not take it out of oldContigs if it was added as old before.
     */
    public void addContig(int sequenceId, DefaultAlignmentDocument contig, boolean newContig) {
        if(newContig) {
            newContigCreated = true;
        } else {
            oldContigs.add(contig);
        }
        contigs.put(sequenceId, contig);
    }

    /**
     * Removing oldContig from oldContigs, and never adding the replacement there, means the
     * replacement is emitted as new. The loop only puts values for keys that already exist, which
     * is not a structural change, so calling put while iterating keySet does not throw
     * ConcurrentModificationException.
     */
    public void replaceContig(DefaultAlignmentDocument oldContig, DefaultAlignmentDocument newContig) {
        newContigCreated = true;
        oldContigs.remove(oldContig);
        for(Integer id : contigs.keySet()) {
            if(contigs.get(id) == oldContig) {
                contigs.put(id, newContig);
            }
        }
    }

    public DefaultAlignmentDocument getContig(int sequenceId) {
        return contigs.get(sequenceId);
    }

    /**
     * Walks every mapping and processes each distinct non-old contig once, because Set.add returns
     * false on repeats; a contig shared by ten ids yields one document. Each kept contig is
     * post-processed with the trimmed sequences, sorted, wrapped and given a unique name based on
     * "Contig".
     */
    public List<AnnotatedPluginDocument> getUniqueContigs(Map<String, TrimmedSequence> trimmedSequences) throws DocumentOperationException {
        Set<SequenceAlignmentDocument> uniqueAlignments = new HashSet<SequenceAlignmentDocument>();
        List<AnnotatedPluginDocument> resultContigs = new ArrayList<AnnotatedPluginDocument>();
        for (DefaultAlignmentDocument contig : contigs.values()) {
            if(!oldContigs.contains(contig) && uniqueAlignments.add(contig)) {
                contig = AssemblyUtilities.postProcessContig(contig, trimmedSequences, reattachTrimmedEnds);
                AssemblyUtilities.sortContig(contig, false);
                AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(contig);
                document.setName(DocumentUtilities.getUniqueNameForDocument("Contig"));
                resultContigs.add(document);
            }
        }
        // The flag is checked only after the loop, so with no new contig the processed documents
        // are discarded and an empty list is returned.
        if(!newContigCreated) {
            return Collections.emptyList();
        }
        return resultContigs;
    }

    /**
     * Returns null when new contigs exist and none were old, so callers must handle null.
     */
    String getReportOnContigs() {
        if(!newContigCreated) {
            return "No new contigs found";
        }
        if(!oldContigs.isEmpty()) {
            StringBuilder message = new StringBuilder("The following contigs had no new sequences added:\n");
            for(DefaultAlignmentDocument oldContig : oldContigs) {
                message.append(oldContig.getName()).append("\n");
            }
            return message.toString();
        } else {
            return null;
        }
    }

    /**
     * Expects every contig to be pairwise, with the gapped reference in row 0 and a read in row 1,
     * and expects referenceId to be a key. It walks the original reference once and adds a gap
     * column whenever some pairwise reference has a gap at its cursor, padding the other reads
     * there. For reference AC with X = A-C/AGC and Y = AC/AC, the rows come out as A-C, AGC and
     * A-C. Returns an empty list when no contigs were added.
     */
    public List<AnnotatedPluginDocument> getReferenceAlignment(int referenceId, SequenceDocument originalReference, Map<String, TrimmedSequence> trimmedSequences) throws DocumentOperationException {
        if(contigs.isEmpty()) {
            return Collections.emptyList();
        }
        StringBuilder finalRef = new StringBuilder();

        List<String> referenceStrings = new ArrayList<String>();
        List<String> sequenceStrings = new ArrayList<String>();
        List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        // Slot 0 of documents and sequences holds the reference, taken ungapped from row 0 of the
        // reference contig. Every other contig then contributes only its read row.
        documents.add(contigs.get(referenceId).getReferencedDocument(0));
        sequences.add(SequenceExtractionUtilities.removeGaps(contigs.get(referenceId).getSequence(0)));
        for(Map.Entry<Integer, DefaultAlignmentDocument> entry : contigs.entrySet()) {
            if(entry.getKey().equals(referenceId)) {
                continue;
            }
            DefaultAlignmentDocument contig = entry.getValue();
            referenceStrings.add(contig.getSequence(0).getSequenceString());
            sequenceStrings.add(contig.getSequence(1).getSequenceString());
            sequences.add(SequenceExtractionUtilities.removeGaps(contig.getSequence(1)));
            documents.add(contig.getReferencedDocument(1));
        }
        // Stays false until the first reference base is placed, so gap columns that come before it
        // are prepended to reads instead of being inserted at a cursor.
        boolean nonGapAddedToReference = false;
        // Per-contig cursors: refIndices point into each pairwise reference string and seqIndices
        // into each growing read string. The two drift apart as gaps are inserted into the reads.
        int[] refIndices = new int[sequenceStrings.size()];
        int[] seqIndices = new int[sequenceStrings.size()];
        for(char c : originalReference.getSequenceString().toCharArray()) {
            // Each pass adds one gap column shared by all contigs. It repeats while any pairwise
            // reference still has a gap at its cursor, so a run like A--C adds two columns. charAt
            // needs each cursor to stay inside its reference string here.
            while(anyReferenceHasGap(referenceStrings, refIndices)) {
                for(int i = 0; i < seqIndices.length; i++) {
                    int seqIndex = seqIndices[i];
                    int refIndex = refIndices[i];
                    // This contig has no insertion at the column, so its read gets a gap at its
                    // cursor. Only the read cursor moves past that gap; the reference cursor waits
                    // for the base.
                    if(referenceStrings.get(i).charAt(refIndex) != '-') {
                        String old = sequenceStrings.remove(i);
                        if(nonGapAddedToReference) {
                            sequenceStrings.add(i, old.substring(0, seqIndex) + '-' + old.substring(seqIndex));
                        } else {
                            sequenceStrings.add(i, '-' + old);
                        }
                        seqIndices[i]++;

                    } else {
                        // This contig owns the insertion. Its read character is already in place,
                        // so both cursors step over it.
                        refIndices[i]++;
                        seqIndices[i]++;
                    }
                }
                finalRef.append('-');
            }
            // Every cursor steps past the column that holds the reference base c.
            for (int i = 0; i < seqIndices.length; i++) {
                seqIndices[i]++;
                refIndices[i]++;
            }
            nonGapAddedToReference = true;
            finalRef.append(c);
        }

        // Pad the reference (and any shorter sequences) with gaps while some sequence extends past its end
        while(moreToAppend(sequenceStrings, seqIndices)) {
            for (int i = 0; i < seqIndices.length; i++) {
                int seqIndex = seqIndices[i];
                // Only reads that are already shorter than the column get a gap, and longer reads
                // keep their own character. For example, a read AGCT pads a three-character read
                // A-C to A-C-.
                if(sequenceStrings.get(i).length() <= seqIndex) {
                    String old = sequenceStrings.remove(i);
                    sequenceStrings.add(i, old + '-');
                }
                seqIndices[i]++;
            }
            finalRef.append('-');
        }
        // The alignment options are copied from the reference's own contig.
        String options = AssemblyUtilities.getAlignmentOptions(contigs.get(referenceId));
        // finalRef becomes row 0 and lines up with the ungapped reference in slot 0 of sequences
        // and documents, so all three arrays have one entry per row.
        sequenceStrings.add(0, finalRef.toString());
        DefaultAlignmentDocument resultContig = new DefaultAlignmentDocument(sequences.toArray(new SequenceDocument[sequenceStrings.size()]),
                documents.toArray(new AnnotatedPluginDocument[documents.size()]), sequenceStrings.toArray(new String[sequences.size()]),
                options, null, "TempContig");
        resultContig.setContig(true);
        resultContig = AssemblyUtilities.postProcessContig(resultContig, trimmedSequences, reattachTrimmedEnds);
        AssemblyUtilities.sortContig(resultContig, true);
        resultContig.setContigReferenceSequenceIndex(0);
        AnnotatedPluginDocument document = DocumentUtilities.createAnnotatedPluginDocument(resultContig);
        document.setName(DocumentUtilities.getUniqueNameForDocument("Contig"));
        return Collections.singletonList(document);
    }

    private boolean moreToAppend(List<String> sequenceStrings, int[] seqIndices) {
        for (int i = 0; i < sequenceStrings.size(); i++) {
            if(sequenceStrings.get(i).length() > seqIndices[i]) {
                return true;
            }
        }
        return false;
    }

    private boolean anyReferenceHasGap(List<String> referenceStrings, int[] currentIndices) {
        for (int i = 0; i < referenceStrings.size(); i++) {
            if(referenceStrings.get(i).charAt(currentIndices[i]) == '-') {
                return true;
            }
        }
        return false;
    }
}

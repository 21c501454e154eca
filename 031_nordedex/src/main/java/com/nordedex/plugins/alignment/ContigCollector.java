/*
 * Gathers the pairwise alignments made during an assembly, keyed by sequence index, and turns them
 * into contig documents. Callers record each alignment with addAlignment, noting whether it
 * changed, and may swap one for another with replaceAlignment; both update the shared map, the
 * unchanged set and the new-sequence flag. collectContigs emits each changed alignment once as its
 * own contig, while buildContigFromReference merges every pairwise alignment against one reference
 * into a single multi-row contig.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContigCollector {
    /**
     * Several indices can map to the same alignment object, so replacement scans all keys and
     * collection deduplicates.
     */
    private final Map alignmentsByIndex;
    /**
     * A later modified add of the same alignment leaves it here; only replaceAlignment removes it.
     */
    private final Set unchangedDocuments;
    private boolean hasNewSequences;

    public ContigCollector() {
        alignmentsByIndex = new HashMap();
        unchangedDocuments = new HashSet();
        hasNewSequences = false;
    }

    public void addAlignment(int seqIndex, DefaultAlignmentDocument alignment, boolean wasModified) {
        if(wasModified) {
            hasNewSequences = true;
        } else {
            unchangedDocuments.add(alignment);
        }
        alignmentsByIndex.put(seqIndex, alignment);
    }

    public void replaceAlignment(DefaultAlignmentDocument oldDoc, DefaultAlignmentDocument newDoc) {
        hasNewSequences = true;
        unchangedDocuments.remove(oldDoc);

        // Matching is by identity; setting the value of an existing key is not a structural
        // change, so updating while iterating the key set is allowed.
        for (Integer index : (Set<Integer>)alignmentsByIndex.keySet()) {
            if(alignmentsByIndex.get(index) == oldDoc) alignmentsByIndex.put(index, newDoc);
        }
    }

    public DefaultAlignmentDocument getAlignment(int index) {
        return (DefaultAlignmentDocument)alignmentsByIndex.get(index);
    }

    public List collectContigs() throws DocumentOperationException {
        Set collectedDocs = new HashSet();
        List<AnnotatedPluginDocument> contigs = new ArrayList<AnnotatedPluginDocument>();

        // Output order follows the HashMap's iteration; collectedDocs.add returns false for an
        // alignment already seen under another index, so each is emitted once.
        for (DefaultAlignmentDocument doc : (Collection<DefaultAlignmentDocument>)alignmentsByIndex.values()) {
            if(!unchangedDocuments.contains(doc) && collectedDocs.add(doc)) {
                doc.setContig(true);
                AssemblyUtilities.sortByLeadingGaps(doc, false);
                final AnnotatedPluginDocument annDoc = DocumentUtilities.createAnnotatedPluginDocument(doc);
                annDoc.setName(DocumentUtilities.getUniqueNameForDocument("Contig"));
                contigs.add(annDoc);
            }
        }
        // Emptiness is checked first, so a collector holding only unchanged alignments reports "No
        // contigs found".
        if(contigs.size() == 0) {
            throw new DocumentOperationException("No contigs found");
        }
        if(!hasNewSequences) {
            throw new DocumentOperationException("No new contigs found");
        }
        if(!PrivateApiUtilities.isRunningFromScript() && !unchangedDocuments.isEmpty()) {
            StringBuilder message = new StringBuilder("The following contigs had no new sequences added:\n");
            for (DefaultAlignmentDocument unchangedDoc : (Set<DefaultAlignmentDocument>)unchangedDocuments) {
                message.append(unchangedDoc.getName()).append("\n");
            }
            Dialogs.a(message.toString());
        }
        return contigs;
    }

    /**
     * Row 0 of each stored alignment is its aligned reference and row 1 its read; an entry must
     * exist under referenceSeqNumber.
     */
    public List buildContigFromReference(int referenceSeqNumber, SequenceDocument reference) throws DocumentOperationException {
        if(alignmentsByIndex.isEmpty()) throw new DocumentOperationException("No alignments to reference meet your parameters");
        final char[] referenceBases = reference.getSequenceString().toCharArray();
        StringBuilder contig = new StringBuilder();
        List<String> seq1AsList = new ArrayList<String>();
        List<String> seqAsList = new ArrayList<String>();
        List<SequenceDocument> seqAsSequenceList = new ArrayList<SequenceDocument>();
        List<AnnotatedPluginDocument> referencedDocs = new ArrayList<AnnotatedPluginDocument>();

        //Add the reference sequence first
        referencedDocs.add(((DefaultAlignmentDocument)alignmentsByIndex.get(referenceSeqNumber)).getReferencedDocument(0));
        seqAsSequenceList.add(SequenceExtractionUtilities.removeGaps(((DefaultAlignmentDocument) alignmentsByIndex.get(referenceSeqNumber)).getSequence(0)));

        // All four lists are filled in this one loop, so position i in each refers to the same
        // read.
        for (Map.Entry entry : (Set<Map.Entry>)alignmentsByIndex.entrySet()) {
            if(((Integer)entry.getKey()).equals(referenceSeqNumber)) continue;
            DefaultAlignmentDocument contigAlignment = (DefaultAlignmentDocument)entry.getValue();
            seq1AsList.add(contigAlignment.getSequence(0).getSequenceString());
            seqAsList.add(contigAlignment.getSequence(1).getSequenceString());
            seqAsSequenceList.add(SequenceExtractionUtilities.removeGaps(contigAlignment.getSequence(1)));
            referencedDocs.add(contigAlignment.getReferencedDocument(1));
        }
        // Per read, one pointer walks its aligned reference row and the other its growing read
        // row.
        int[] referencePositions = new int[seqAsList.size()];
        int[] seqAlignedPositions = new int[seqAsList.size()];

        // Example: reference ACG with rows A-CG/ATCG and ACG/ACG; at C the first reference row has
        // '-', so that read advances while the second becomes A-CG, and the contig ends as A-CG.
        for (char referenceBase : referenceBases) {
            // A gap in any reference row marks an insertion: that read consumes its column, the
            // others get '-' inserted, and the contig gets a gap column.
            while(hasGapAtPositions(seq1AsList, referencePositions)) {
                for (int i = 0; i < seqAlignedPositions.length; i++) {
                    int seqPosition = seqAlignedPositions[i];
                    int referencePosition = referencePositions[i];
                        boolean gapInRef =  seq1AsList.get(i).charAt(referencePosition) == '-';
                        if(gapInRef) {
                            referencePositions[i]++;
                            seqAlignedPositions[i]++;
                        } else {
                            String seq = seqAsList.remove(i);
                            String ammended = seq.substring(0,seqPosition) + '-' + seq.substring(seqPosition);
                            seqAsList.add(i, ammended);
                            seqAlignedPositions[i]++;
                        }
                }
                contig.append('-');
            }

            for (int i = 0; i < seqAlignedPositions.length; i++) {
                seqAlignedPositions[i]++;
                referencePositions[i]++;
            }

            contig.append(referenceBase);
        }
        // Reads overhanging the reference end get extra columns, and exhausted reads are padded
        // with '-' so all rows match the contig's length.
        while(hasRemainingResidues(seqAsList, seqAlignedPositions)) {
            for (int i = 0;i < seqAlignedPositions.length;i++) {
                int seqAlignedPosition =  seqAlignedPositions[i];
                if(seqAsList.get(i).length() <= seqAlignedPosition) {
                    String seq = seqAsList.remove(i);
                    String ammended = seq + '-';
                    seqAsList.add(i, ammended);
                }
                seqAlignedPositions[i]++;
            }
            contig.append('-');
        }
        String alignmentOptions = AssemblyUtilities.getAlignmentOptions(((DefaultAlignmentDocument)alignmentsByIndex.get(referenceSeqNumber)));

        // The merged reference row goes first, lining up with the gap-free reference at index 0 of
        // the sequence list.
        seqAsList.add(0, contig.toString());
        List<AnnotatedPluginDocument> contigs = new ArrayList<AnnotatedPluginDocument>();
        final DefaultAlignmentDocument contigAsDoc = new DefaultAlignmentDocument(
                seqAsSequenceList.toArray(new SequenceDocument[0]),
                referencedDocs.toArray(new AnnotatedPluginDocument[0]),
                seqAsList.toArray(new String[0]),
                alignmentOptions,
                null,
                "Contig"
        );
        contigAsDoc.setContig(true);
        // true keeps the reference row on top while reads sort by leading gaps.
        AssemblyUtilities.sortByLeadingGaps(contigAsDoc, true);
        contigs.add(DocumentUtilities.createAnnotatedPluginDocument(contigAsDoc));
        return contigs;
    }

    private boolean hasRemainingResidues(List<String> seqAsList, int[] seqAlignedPositions) {
        for (int i = 0; i < seqAsList.size(); i++) {
            if(seqAsList.get(i).length() > seqAlignedPositions[i]) return true;
        }
        return false;
    }

    /**
     * Each pointer must lie inside its row, since charAt is unguarded.
     */
    private boolean hasGapAtPositions(List<String> aligned, int[] seqAlignedPositions) {
        for (int i = 0; i < aligned.size(); i++) {
            final String align = aligned.get(i);
            if(align.charAt(seqAlignedPositions[i]) == '-') {
                return true;
            }
        }
        return false;
    }
}

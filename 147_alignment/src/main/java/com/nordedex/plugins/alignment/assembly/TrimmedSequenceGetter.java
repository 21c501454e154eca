/*
 * Builds the list of sequences that assembly will work on from a group of entries. Plain reads are
 * trimmed, and existing contigs or alignments are unpacked into their ungapped member sequences.
 * invoke must run before getRefId, getSequences or getTrimmedSequences, because it creates the
 * list and the map they read. Each added sequence is recorded in trimmedSequences under a name,
 * and referenceSequence is repointed at whichever new object stands for the reference.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

class TrimmedSequenceGetter {

    private AssemblyOptions assemblyOptions;
    private SequenceDocument referenceSequence;
    /**
     * Keeps the reference exactly as passed in. referenceSequence is replaced during invoke, so
     * identity checks must compare against this field instead.
     */
    private SequenceDocument originalReferenceSequence;
    private List<DocumentBackedDocumentEntry> group;
    private List<SequenceDocument> sequences;
    private Map<String, TrimmedSequence> trimmedSequences;

    TrimmedSequenceGetter(AssemblyOptions assemblyOptions, SequenceDocument referenceSequence, List<DocumentBackedDocumentEntry> group) {
        this.assemblyOptions = assemblyOptions;
        this.referenceSequence = referenceSequence;
        this.originalReferenceSequence = referenceSequence;
        this.group = group;
    }

    /**
     * Finds the reference's position in sequences with indexOf. It returns -1 when there is no
     * reference, or when the reference was not added to the list.
     */
    public int getRefId() {
        if(referenceSequence == null) {
            return -1;
        }
        return sequences.indexOf(referenceSequence);
    }

    public List<SequenceDocument> getSequences() {
        return sequences;
    }

    public Map<String, TrimmedSequence> getTrimmedSequences() {
        return trimmedSequences;
    }

    /**
     * True when no trim options are set, or when the options ask for trimmed ends to be
     * reattached.
     */
    static boolean shouldReattachTrimmedEnds(AssemblyOptions assemblyOptions) {
        TrimOptionsForAssembly trimOptions = assemblyOptions.getTrimOptions();
        return (trimOptions == null || trimOptions.shouldReattachTrimmedEnds());
    }

    /**
     * Get the sequences (untrimmed) and trimmed sequence info based on the assembly trimOptions
     * @throws DocumentOperationException
     */
    public void invoke(ProgressListener progressListener) throws DocumentOperationException {
        sequences = new ArrayList<SequenceDocument>();

        trimmedSequences = new HashMap<String, TrimmedSequence>();

        // trim each sequence according to the specified trim trimOptions
        int unalignedCount = 0;
        Set<AnnotatedPluginDocument> contigsSeen = new HashSet<AnnotatedPluginDocument>();
        // Each group entry gets one equal share of the progress.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, group.size());
        for(DocumentBackedDocumentEntry entry : group) {
            compositeProgress.beginSubtask();

            if(!entry.isContig()) {
                SequenceDocument seq = entry.getSequence();
                boolean isReference = seq == originalReferenceSequence;
                TrimmedSequence trimSeq = AssemblyUtilities.trimSequence(entry.getReferencedSequence(), assemblyOptions.getTrimOptions(), isReference);
                // A null untrimmed sequence means trimming removed the whole read. It is skipped
                // before the counter advances, so the next kept read reuses the number.
                if(trimSeq.getUntrimmed() == null){
                    //trimmed away
                    continue;
                }
                // The name doubles as the trimmedSequences key. For example, with unalignedCount
                // at 2, isForwardRead true gives "2-noReverse", false gives "2-doReverse", and a
                // missing field gives "2".
                String name = "" + unalignedCount;
                Boolean isForwardRead = (Boolean) entry.getDocument().getFieldValue("isForwardRead");
                if(isForwardRead != null && isForwardRead){
                    name += "-noReverse";
                }
                else if(isForwardRead != null){
                    name += "-doReverse";
                }
                // The new sequence holds the untrimmed residues. The trimming result travels
                // separately in trimSeq under the same name.
                seq = new DefaultNucleotideSequence(name, "", trimSeq.getUntrimmed(), new Date());
                sequences.add(seq);
                if(isReference) {
                    referenceSequence = seq;
                }
                trimmedSequences.put(seq.getName(), trimSeq);
                unalignedCount++;
            } else {//existing contig or multiple alignment
                AnnotatedPluginDocument annotatedPluginDocument = entry.getDocument();
                // Several entries can share one alignment document. Only the first one expands it,
                // so its members are not added twice.
                if(contigsSeen.contains(annotatedPluginDocument)){
                    continue;
                }
                contigsSeen.add(annotatedPluginDocument);

                SequenceAlignmentDocument doc = (SequenceAlignmentDocument)annotatedPluginDocument.getDocument();
                DefaultAlignmentDocument existingContig = (DefaultAlignmentDocument)doc;
                //existing contig or multiple alignment
                if (existingContig.getSequence(0) instanceof AminoAcidSequenceDocument) {
                    throw new DocumentOperationException("Assembly can only be performed on nucleotide sequences.\nThe selected documents contain one or more amino acid sequences.");
                }

                for (int i = 0; i < existingContig.getNumberOfSequences(); i++) {
                    SequenceDocument sequenceDocument = existingContig.getSequence(i);
                    if (!(sequenceDocument instanceof NucleotideSequenceDocument)) {
                        throw new DocumentOperationException("An alignment or contig contains amino acid sequence. Please select nucleotide sequences.");
                    }

                    // Identity is tested before removeGaps can swap in a different object, which
                    // would never match the original.
                    boolean isReference = sequenceDocument == originalReferenceSequence;

                    // Alignment gaps are stripped so the sequence carries only residues.
                    if (CharSequenceUtilities.contains(sequenceDocument.getCharSequence(), '-')) {
                        sequenceDocument = SequenceExtractionUtilities.removeGaps(sequenceDocument);
                    }

                    // point at the sequence that is actually added to the list
                    if (isReference) {
                        referenceSequence = sequenceDocument;
                    }

                    sequences.add(sequenceDocument);

                    SequenceAlignmentDocument.ReferencedSequence referencedSequence = existingContig.getReferencedSequence(i);
                    String sequenceName = sequenceDocument.getName();
                    // When the member refers to another document, the key is that document's name;
                    // otherwise it is the member's own name.
                    if(referencedSequence != null) {
                        sequenceName = referencedSequence.getReferencedDocument().getName();
                    }
                    // No trimming is applied to contig members. The residue string is the ungapped
                    // one, and both region lists are empty.
                    trimmedSequences.put(sequenceName, new TrimmedSequence("", "", sequenceDocument.getSequenceString(), referencedSequence, Collections.<TrimmedRegion>emptyList(), Collections.<TrimmedRegion>emptyList()));
                }
                // The counter also advances once per contig, so later reads skip a number. For
                // example, read, contig, read yields names "0" and "2".
                unalignedCount++;
            }
        }
    }
}

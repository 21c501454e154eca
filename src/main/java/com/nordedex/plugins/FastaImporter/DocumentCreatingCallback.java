/*
 * Turns each sequence reported by the jebl importer into a sequence document. The
 * DuplicateNameResolver first picks a name or rejects the sequence. Gap characters are then
 * removed from the text and a document is built with the shared date. The document is recorded
 * back with the resolver, so later sequences with the same name are seen as repeats, and is then
 * handed to the subclass through onDocument. Counts of accepted sequences, and of those that had
 * gaps, are kept for the caller to read after import.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.Date;

import jebl.evolution.io.ImmediateSequenceImporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;

/**
 * Creates sequence documents from jebl sequences, resolving duplicate names and stripping gaps
 */
abstract class DocumentCreatingCallback implements ImmediateSequenceImporter.Callback {

    private final DuplicateNameResolver nameResolver;
    private final SequenceType sequenceType;
    private final Date date;
    private int sequencesWithGaps = 0;
    private int sequenceCount = 0;

    DocumentCreatingCallback(DuplicateNameResolver nameResolver, SequenceType sequenceType, Date date) {
        this.nameResolver = nameResolver;
        this.sequenceType = sequenceType;
        // The Date is cloned, so later changes to the caller's Date object do not alter the date
        // stamped on documents.
        this.date = (Date)date.clone();
    }

    /**
     * Hook called once per accepted sequence, after its document has been recorded with the
     * resolver; discarded sequences never reach it.
     */
    protected abstract void onDocument(Sequence jeblSequence, SequenceDocument document);

    public final void add(Sequence jeblSequence) {
        String name = nameResolver.resolveName(jeblSequence);
        // A null name means the resolver chose to discard this sequence as a duplicate; it is then
        // neither counted nor turned into a document.
        if (name == null) {
            return;
        }

        final String DESCRIPTION_KEY = "description";
        String description = (String)jeblSequence.getAttribute(DESCRIPTION_KEY);

        String seq;
        seq = getSequenceText(jeblSequence, true);

        // Stripping shortens the text only when gaps were present: a length 5 sequence AC-GT
        // becomes ACGT. So this counts sequences that had gaps, not gap characters.
        if(seq.length() != jeblSequence.getLength()) {
             sequencesWithGaps++;
        }
        sequenceCount++;
        DefaultSequenceDocument newDoc = SequenceUtilities.createSequenceDocument(sequenceType, name, description, seq, date);

        // Recording must come after naming, because the resolver's count for this taxon name sets
        // the number appended to the next sequence with the same name.
        nameResolver.recordDocument(jeblSequence.getTaxon(), newDoc);

        onDocument(jeblSequence, newDoc);
    }

    static String getSequenceText(Sequence jeblSequence, boolean stripGaps) {
        final String seq;
        if(jeblSequence instanceof BasicSequence) {
            byte[] seqBytes = ((BasicSequence)jeblSequence).getSequenceCharacters();
            int size = seqBytes.length;
            // A first pass counts the non-gap bytes so the builder is sized exactly; for AC-GT
            // this gives 4, which the assert below checks.
            if(stripGaps) {
                size = 0;
                for(byte b : seqBytes) {
                    if(((char) b) != '-') {
                        size++;
                    }
                }
            }


            StringBuilder builder = new StringBuilder(size);
            for(byte b : seqBytes) {
                char c = (char) b;
                if(!stripGaps || c != '-') {
                    builder.append(c);
                }
            }
            assert builder.length() == size;
            seq = StringUtilities.extract(builder);

        } else {
            // Other kinds of sequence use their string as is, whatever stripGaps says.
            seq = jeblSequence.getString();
        }
        return seq;
    }

    int getGapCount() {
        return sequencesWithGaps;
    }

    int getSequenceCount() {
        return sequenceCount;
    }
}

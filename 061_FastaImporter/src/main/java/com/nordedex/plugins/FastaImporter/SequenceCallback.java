/*
 * Turns each sequence delivered through the importer callback into a sequence document of the
 * configured type and date, skipping any sequence for which naming.a returns null. Each document
 * is handed, with its source sequence, to the subclass through onSequence. Counters record the
 * accepted sequences and those whose text length changed, readable afterwards through getCount and
 * getGapCount.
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

abstract class SequenceCallback implements ImmediateSequenceImporter.Callback {
    private final g naming;
    private final SequenceType type;
    private final Date date;
    /**
     * Counts accepted sequences whose built text length differs from getLength, such as those that
     * had gaps removed.
     */
    private int gapCount = 0;
    private int count = 0;

    SequenceCallback(g naming, SequenceType type, Date date) {
        this.naming = naming;
        this.type = type;
        // Copies the date so later changes to the caller's Date object cannot alter documents
        // created here.
        this.date = date == null ? null : (Date)date.clone();
    }

    protected abstract void onSequence(Sequence sequence, SequenceDocument doc);

    public final void add(Sequence sequence) {
        String name = naming.a(sequence);
        if (name == null) {
            return;
        }
        String desc = (String) sequence.getAttribute("description");
        String seqString = toSequenceString(sequence, true);
        // Example: "AC-GT" reports length 5 but becomes "ACGT" of length 4, so it is counted.
        if(seqString.length() != sequence.getLength()) {
            gapCount++;
        }
        count++;
        DefaultSequenceDocument doc = SequenceUtilities.createSequenceDocument(type, name, desc, seqString, date);
        // Runs before onSequence, so the subclass receives the document after naming.a has updated
        // it.
        naming.a(sequence.getTaxon(), doc);
        onSequence(sequence, doc);
    }

    static String toSequenceString(Sequence sequence, boolean stripGaps) {
        if(sequence instanceof BasicSequence) {
            byte[] bytes = ((BasicSequence) sequence).getSequenceCharacters();
            int length = bytes.length;
            if(stripGaps) { // count the non-gap characters to size the builder
                length = 0;
                for(byte b : bytes) {
                    if('-' != (char)b) length++;
                }
            }
            // The exact capacity means the builder never has to grow while appending.
            StringBuilder builder = new StringBuilder(length);
            for(byte b : bytes) {
                char c = (char)b;
                if(!stripGaps || c != '-') builder.append(c);
            }
            assert builder.length() == length;
            return StringUtilities.extract(builder);
        }
        // Sequences other than BasicSequence return getString unchanged, so stripGaps has no
        // effect on them.
        return sequence.getString();
    }

    int getGapCount() {
        return gapCount;
    }

    int getCount() {
        return count;
    }
}

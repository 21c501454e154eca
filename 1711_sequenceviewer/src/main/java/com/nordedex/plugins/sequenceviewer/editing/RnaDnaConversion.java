/*
 * Converts all sequences between RNA and DNA, choosing the direction from the first sequence
 * alone: if it is predominantly RNA everything becomes DNA, otherwise RNA. Only sequences that
 * contain the letter to replace (U going to DNA, T going to RNA, in either case) are swapped into
 * the context and marked changed. For fewer than 10000 sequences they also get a new molecule type
 * field. The edit is opened with beginEdit and the whole view is refreshed at the end.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class RnaDnaConversion extends EditAction {
    public String toString() {
        return "ConvertBetweenRnaAndDna";
    }

    public static boolean isPredominantlyRna(SequenceViewerContext context) {
        // Only sequence 0 is examined, so a mixed set is converted in one direction decided by
        // that sequence.
        return SequenceUtilities.isPredominantlyRna(context.sequences.getCharSequence(0), 10000);
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean adjustSelection, boolean silent) {

        // Opened before any setSequence call in the loop.
        context.sequences.beginEdit();

        boolean toDna = isPredominantlyRna(context);

        for (int i = 0; i < context.getSequenceCount(); i++) {
            SequenceCharSequence seq = context.sequences.getSequence(i);
            boolean modified = false;
            if (toDna) {
                // Upper-casing first makes lowercase u count too.
                if (CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(seq), 'U')) {
                    // ImmutableSequence converts itself; any other sequence goes through
                    // SequenceUtilities and is cast back.
                    if(seq instanceof ImmutableSequence) {
                        seq = ((ImmutableSequence)seq).asDna();
                    }
                    else {
                        seq = (SequenceCharSequence)SequenceUtilities.asDna(seq);
                    }
                    modified = true;
                }
            } else if (CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(seq), 'T')) {
                if(seq instanceof ImmutableSequence) {
                    seq = ((ImmutableSequence)seq).asRna();
                }
                else {
                    seq = (SequenceCharSequence)SequenceUtilities.asRna(seq);
                }
                modified = true;
            }
            if (modified) {
                context.sequences.setSequence(i, seq);
                context.rows.sequenceChanged(i);

                // With 10000 or more sequences, converted sequences keep their old molecule type
                // field.
                if (context.getSequenceCount() < 10000) {
                    context.fields.setField(i, new DocumentFieldAndValue(DocumentField.MOLECULE_TYPE_FIELD, toDna ? "DNA" : "RNA"));
                }
            }
        }
        // A single full refresh after the loop, on top of the per-row change notices.
        context.refreshAll();
        return null;
    }
}

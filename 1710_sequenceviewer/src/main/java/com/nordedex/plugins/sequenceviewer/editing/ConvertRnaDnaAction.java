/*
 * Switches every sequence between RNA and DNA in one direction chosen up front. If the first
 * sequence is judged predominantly RNA, each sequence containing U is converted to DNA; otherwise
 * each sequence containing T is converted to RNA. Converted sequences are stored back, reported to
 * the editor and given a new molecule type field, and moleculeTypeChanged runs once at the end.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

public class ConvertRnaDnaAction extends EditingAction {
    @Override
    public String toString() {
        return "ConvertBetweenRnaAndDna";
    }

    /**
     * The judgement uses sequence 0 alone, so the other sequences do not affect the direction.
     */
    public static boolean isPredominantlyRna(SequenceViewerContext context) {
        return SequenceUtilities.isPredominantlyRna(context.sequences.getCharSequence(0), 10000);
    }

    public EditingAction apply2(SequenceViewerContext context, boolean forUndo, boolean allowPartialAlignments) {
        context.sequences.prepareForEditing();
        // Read once before the loop, so converting sequence 0 cannot flip the direction for the
        // sequences after it.
        boolean isRnaNow = isPredominantlyRna(context);
        for (int i = 0; i < context.getSequenceCount(); i++) {
            SequenceCharSequence seq = context.sequences.getSequence(i);
            boolean convert = false;
            if (isRnaNow) {
                // Case is ignored because the sequence is upper-cased first; a sequence with no U
                // (or no T in the other branch) is left untouched and is not reported.
                if (CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(seq), 'U')) {
                    // ImmutableSequence has its own conversion; any other sequence goes through
                    // SequenceUtilities, and the result is cast back.
                    if (seq instanceof ImmutableSequence)
                        seq = ((ImmutableSequence) seq).asDna();
                    else
                        seq = (SequenceCharSequence) SequenceUtilities.asDna(seq);
                    convert = true;
                }
            } else {
                if (CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(seq), 'T')) {
                    if (seq instanceof ImmutableSequence)
                        seq = ((ImmutableSequence) seq).asRna();
                    else
                        seq = (SequenceCharSequence) SequenceUtilities.asRna(seq);
                    convert = true;
                }
            }
            if (convert) {
                context.sequences.setSequence(i, seq);
                context.editor.residuesChanged(i);
                // With 10000 or more sequences, the molecule type fields are not updated per
                // sequence.
                if (context.getSequenceCount() < 10000) {
                    context.documentFields.setFieldValue(i, new DocumentFieldAndValue(DocumentField.MOLECULE_TYPE_FIELD, isRnaNow ? "DNA" : "RNA"));
                }
            }
        }
        context.moleculeTypeChanged();
        return null;
    }
}

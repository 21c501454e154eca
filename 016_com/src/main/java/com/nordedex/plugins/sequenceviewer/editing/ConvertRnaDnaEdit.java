/*
 * Switches every sequence in the viewer between RNA and DNA in a single direction, chosen by
 * whether the first sequence is predominantly RNA. Each sequence that contains the letter being
 * replaced gets a converted copy and is marked residue-edited. In viewers with fewer than 10000
 * sequences, its molecule type field is also updated. The edit returns null instead of an undo
 * action.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class ConvertRnaDnaEdit extends EditingAction {
    @Override
    public String toString() {
        return "ConvertBetweenRnaAndDna";
    }

    public static boolean isPredominantlyRna(SequenceViewerManager model) {
        return SequenceUtilities.isPredominantlyRna(model.sequenceStore.getCharSequenceAt(0), 10000);
    }

    @Override
    public EditingAction apply(SequenceViewerManager model, boolean print, boolean alwaysApply) {
        model.sequenceStore.beginUpdate();
        // The direction is fixed once from sequence 0, so with an RNA first sequence, a later
        // sequence that has T but no U is left unchanged.
        boolean isPredominantlyRna = isPredominantlyRna(model);
        for (int i = 0; i < model.getSequenceCount(); i++) {
            SequenceCharSequence sequence = model.sequenceStore.getCharSequence(i);
            boolean doReplace = false;
            if (isPredominantlyRna) {
                // Upper-casing first lets a lower-case u count too.
                if (CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(sequence), 'U')) {
                    // Immutable sequences convert themselves; any other char sequence goes through
                    // SequenceUtilities and is cast back.
                    if(sequence instanceof ImmutableSequence) {
                        sequence = ((ImmutableSequence)sequence).asDna();
                    }
                    else {
                        sequence = (SequenceCharSequence)SequenceUtilities.asDna(sequence);
                    }
                    doReplace = true;
                }
            } else {
                if (CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(sequence), 'T')) {
                    if(sequence instanceof ImmutableSequence) {
                        sequence = ((ImmutableSequence)sequence).asRna();
                    }
                    else {
                        sequence = (SequenceCharSequence)SequenceUtilities.asRna(sequence);
                    }
                    doReplace = true;
                }
            }
            if (doReplace) {
                model.sequenceStore.replaceSequence(i, sequence);
                model.editingModel.markResidueEdited(i);
                if(model.getSequenceCount() < 10000) {
                    // The new type is the target one: converting from RNA writes DNA.
                    model.sequenceNames.setField(i, new DocumentFieldAndValue(DocumentField.MOLECULE_TYPE_FIELD, isPredominantlyRna ? "DNA" : "RNA"));
                }
            }
        }
        // Marked changed once, after the loop, even if no sequence needed converting.
        model.markChanged();
        return null;
    }


}

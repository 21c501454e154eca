/*
 * Converts every sequence between RNA and DNA in a single direction chosen from the first
 * sequence. If that sequence is predominantly RNA, each sequence containing U is converted to DNA;
 * otherwise each sequence containing T is converted to RNA. Converted sequences are written back
 * through manager.residues and flagged with manager.editing.updateAt. When there are fewer than
 * 10000 sequences, their molecule type field is also relabelled. The display is refreshed once at
 * the end.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

public class ConvertRnaDna extends EditingAction {
    @Override
    public String toString() {
        return "ConvertBetweenRnaAndDna";
    }

    /**
     * Only the sequence at index 0 is tested, so a mixed set converts every sequence in the
     * direction that this one sequence dictates.
     */
    public static boolean isPredominantlyRna(SequenceViewerManager manager) {
        SequenceCharSequence firstSequence = manager.residues.getSequenceAt(0);
        return SequenceUtilities.isPredominantlyRna(firstSequence, 10000);
    }

    @Override
    public EditingAction apply(SequenceViewerManager manager, boolean fromUndo, boolean forBundle) {
        manager.residues.reset();
        boolean predominantlyRna = isPredominantlyRna(manager);
        for (int i = 0; i < manager.getSequenceCount(); i++) {
            boolean changedSequence = false;
            SequenceCharSequence sequenceCharSequence = manager.residues.getResidueSequence(i);
            if(predominantlyRna) {
                // Upper-casing first lets lowercase u count too; a sequence with no U, such as one
                // that is all gaps, is left untouched and keeps its field.
                if(CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(sequenceCharSequence), 'U')) {
                    // An ImmutableSequence uses its own conversion; any other sequence goes
                    // through SequenceUtilities and the result is cast back to
                    // SequenceCharSequence.
                    if(sequenceCharSequence instanceof ImmutableSequence) {
                        sequenceCharSequence = ((ImmutableSequence) sequenceCharSequence).asDna();
                    }
                    else {
                        sequenceCharSequence = (SequenceCharSequence) SequenceUtilities.asDna(sequenceCharSequence);
                    }
                    changedSequence = true;
                }
            }
            else {
                if(CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(sequenceCharSequence), 'T')) {
                    if(sequenceCharSequence instanceof ImmutableSequence) {
                        sequenceCharSequence = ((ImmutableSequence)sequenceCharSequence).asRna();
                    }
                    else {
                        sequenceCharSequence = (SequenceCharSequence) SequenceUtilities.asRna(sequenceCharSequence);
                    }
                    changedSequence = true;
                }
            }

            if(changedSequence) {
                manager.residues.setResidueSequence(i, sequenceCharSequence);
                manager.editing.updateAt(i);
                // With 10000 or more sequences the residues are still converted, but the molecule
                // type label is not set; the label is the opposite of the detected type because
                // sequences were converted away from it.
                if(manager.getSequenceCount() < 10000) {
                    manager.names.setField(i, new DocumentFieldAndValue(DocumentField.MOLECULE_TYPE_FIELD, predominantlyRna ? "DNA" : "RNA"));
                }
            }

            
        }

        manager.refreshAll();

        return null;
    }
}

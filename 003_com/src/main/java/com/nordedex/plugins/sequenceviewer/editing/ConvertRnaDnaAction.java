package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;

/**
 * ConvertRnaDnaAction is the action which will convert between RNA and DNA, depending
 * on the residues of the first sequence.
 *
 */
public class ConvertRnaDnaAction extends EditingAction {

    @Override
    public String toString() {
        return "ConvertBetweenRnaAndDna";
    }

    /**
     * Execute the action, either changing all sequences from RNA to DNA or from DNA to RNA.
     *
     * This is implemented by using SequenceUtilities to turn any sequence into
     * RNA or DNA. Any sequences which change are marked as being modified
     * in the EditHistory.
     *
     * The determination of whether the predominant subtype for the view is RNA
     * or DNA is implemented by determining if the first sequence
     * is predominantly RNA.
     *
     * @param scrollToAfterExecution see EditingAction.execute()
     * @return null.
     */
    @Override
    public EditingAction execute(SequenceViewer2 view, boolean scrollToAfterExecution) {
        view.sequenceCache.beginEdit();
        // The direction is decided once from sequence 0 and applied to every row, so at least one
        // sequence must exist.
        boolean convertFromRNA = SequenceUtilities.isPredominantlyRna(view.sequenceCache.getSequence(0), 10000);

        for (int i = 0; i < view.getSequenceCount(); i++) {
            SequenceCharSequence seq = view.sequenceCache.getCharSequence(i);
            boolean changed = false;
            if (convertFromRNA) {
                // The uppercase view makes lowercase residues count too. Rows with no U (or T in
                // the other direction) are left unchanged and not marked modified.
                if (CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(seq), 'U')) {
                    changed = true;
                    seq = (SequenceCharSequence) SequenceUtilities.asDna(seq);
                }
            }else{
                if (CharSequenceUtilities.contains(CharSequenceUtilities.asUpperCase(seq), 'T')) {
                    changed = true;
                    seq = (SequenceCharSequence) SequenceUtilities.asRna(seq);
                }
            }
            if(changed){
                view.sequenceCache.setSequence(i, seq);
                view.editHistory.markModified(i);
            }
        }
        // Called even when no row changed.
        view.onDocumentsChanged();
        return null;
    }

}

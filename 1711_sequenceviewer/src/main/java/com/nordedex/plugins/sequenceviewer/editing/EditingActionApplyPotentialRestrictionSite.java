/*
 * Turns a "potential restriction site" annotation into a real one. It overwrites each base where
 * the annotation's Modified qualifier differs from its Original qualifier, then adds a copy of the
 * annotation typed "restriction site". Each base is changed by selecting it and running an
 * InsertTextAction through the edit handler. The selection is saved before these changes and
 * restored afterwards.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.HtmlTextExtractor;

import java.util.Collections;

/**
 * Edit to make an annotation of a potential restriction site concrete
 * 
 */
public class EditingActionApplyPotentialRestrictionSite extends EditAction {

    /**
     * The annotation is kept from construction; its Modified, Original and .hidden_Offset
     * qualifiers drive apply2.
     */
    private final SequenceAnnotation annotation;
    private final int sequenceIndex;
    private final String description;

    /**
     * Rejects any annotation whose type is not "potential restriction site". The description
     * records the single interval, or the interval count when there isn't exactly one.
     */
    public EditingActionApplyPotentialRestrictionSite(SequenceAnnotationWrapper selectedAnnotation) {
        super();
        if(!selectedAnnotation.getType().equals("potential restriction site")) {
            throw new IllegalArgumentException("Wrong annotation type: " + selectedAnnotation.getType());
        }
        this.annotation = selectedAnnotation.getSequenceAnnotation();
        this.sequenceIndex = selectedAnnotation.getSequenceIndex();
        this.description = "ApplyPotentialRestrictionSite:" + selectedAnnotation.getDescription() +
                " " + (selectedAnnotation.getNumberOfIntervals() == 1 ? selectedAnnotation.getInterval(0) : "(wrong number of intervals: " + selectedAnnotation.getNumberOfIntervals() + ")");
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public EditAction apply2(SequenceViewerContext context, boolean storeInUndoManager, boolean undoState) {
        if(annotation.getNumberOfIntervals() != 1) {
            throw new IllegalStateException("Potential restriction sites should have only one interval");
        }
        SequenceAnnotationInterval interval = annotation.getInterval();
        String modSeq = annotation.getQualifierValue("Modified");
        String origSeq = annotation.getQualifierValue("Original");
        String annOffsetHiddenString = annotation.getQualifierValue(".hidden_Offset");

        // A missing qualifier fails the assertion when assertions are enabled; otherwise the edit
        // only logs and does nothing.
        if (modSeq.isEmpty() || origSeq.isEmpty() || annOffsetHiddenString.isEmpty()) {
            assert false : "Modified, Original, and Offset qualifiers not all found, possibly an invalid potential substitution annotation?";
            Logs.info("No substitution qualifier found.");
            return null;
        }
        // The qualifier text has HTML stripped and is upper-cased, so both strings compare base by
        // base.
        modSeq = HtmlTextExtractor.extractText(modSeq).toUpperCase();
        origSeq = HtmlTextExtractor.extractText(origSeq).toUpperCase();

        if(origSeq.length() != modSeq.length()) {
            throw new IllegalStateException(String.format("Invalid qualifiers on potential substitution annotation, Modified and Original sequences differ in length. Modified: %s. Original: %s", modSeq, origSeq));
        }

        // A non-numeric offset qualifier makes parseInt throw NumberFormatException.
        int offset = Integer.parseInt(annOffsetHiddenString);

        //save current selection state for restore
        SequenceViewerSelectionState ss = context.selection.getSelectionState();

        //modification bases are listed starting at annotation start, modified by the offset
        int modBeginPos = interval.getMinimumIndex() + offset - 1;
        // The annotation's 1-based start plus the offset, minus one, gives the 0-based first
        // position; for start 100 and offset 3, modBeginPos is 102.
        boolean useUracilForPotentialBases;

        // For sequences of 10000 residues or more, RNA is detected from a window of about 5000
        // residues on each side of the change, not from the whole sequence.
        if (context.residues.getSequenceLength(sequenceIndex) >= 10000) {
            int regionStart = Math.max(0, modBeginPos - 5000);
            int regionEnd = Math.min(context.residues.getSequenceLength(sequenceIndex) - 1, modBeginPos + 5000);
            CharSequence region = context.residues.getSequence(sequenceIndex).subSequence(regionStart, regionEnd);
            useUracilForPotentialBases = SequenceUtilities.isRna(region);
        } else {
            useUracilForPotentialBases = SequenceUtilities.isRna(context.residues.getSequence(sequenceIndex));
        }

        // Both qualifier strings are converted to the sequence's alphabet, U for RNA and T for
        // DNA, before being compared and inserted.
        if(useUracilForPotentialBases) {
            if(modSeq.indexOf('T') != -1) {
                modSeq = modSeq.replace('T', 'U');
            }
            if(origSeq.indexOf('T') != -1) {
                origSeq = origSeq.replace('T', 'U');
            }
        } else {    //DNA
            if(modSeq.indexOf('U') != -1) {
                modSeq = modSeq.replace('U', 'T');
            }
            if(origSeq.indexOf('U') != -1) {
                origSeq = origSeq.replace('U', 'T');
            }
        }

        //walk through modifications on top of original sequence and modify bases as needed
        for (int modBaseIndex = 0; modBaseIndex < origSeq.length(); modBaseIndex++) {
            // Only positions where the two strings differ are edited; matching bases are left
            // untouched.
            if (modSeq.charAt(modBaseIndex) != origSeq.charAt(modBaseIndex))
            {
                //position of modification
                final int seqLoc = modBeginPos + modBaseIndex;

                //set selection to current base
                final SelectedRegion region =  new SelectedRegion(sequenceIndex, sequenceIndex+1, seqLoc, seqLoc + 1);
                // The replacement below acts on the current selection, so each changed base is
                // selected on its own first.
                context.selection.setSelection(new SelectedRegion[] { region });

                //verify is original base
                String currentBase = context.selection.getSelectedText(false, true);
                char currentBaseChar = Character.toUpperCase(currentBase.charAt(0));
                // The assertion checks that the sequence still holds the original base, treating U
                // and T as equal.
                assert(currentBaseChar == origSeq.charAt(modBaseIndex) || isUracilThymineMatch(currentBaseChar,origSeq.charAt(modBaseIndex) )) : toString() + " original: " + origSeq + " modified: " + modSeq + " annotated sequence: " + context.residues.getSequence(sequenceIndex).subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());

                //replace at current selection
                InsertTextAction replaceAction = new InsertTextAction(modSeq.substring(modBaseIndex, modBaseIndex + 1));
                // The new base is inserted over the one-base selection.
                context.editHandler.performEdit(replaceAction, false, true, undoState);
            }
        }

        //copy annotation and change to match convention for made restriction sites
        SequenceAnnotation newAnn = new SequenceAnnotation(annotation);
        // The copy drops the qualifiers that only a potential site carries, then is added to this
        // sequence through its own AddAnnotationEdit.
        newAnn.setType("restriction site");
        newAnn.removeQualifier("Genetic code");
        newAnn.removeQualifier("Original");
        newAnn.removeQualifier("Modified");
        newAnn.removeQualifier(".hidden_Offset");
        context.editHandler.performEdit(new AddAnnotationEdit(newAnn, Collections.singletonList(new Interval(sequenceIndex, sequenceIndex+1)), false, false, null), false, true, undoState);

        //restore selection state
        ss.setAnnotationSelection(Collections.emptyList());
        // The annotation selection is cleared before the saved selection state is put back.
        context.selection.setSelectionState(ss);

        return null;
    }

    /**
     * True only for the pairs U,T and T,U; identical characters return false.
     */
    private boolean isUracilThymineMatch(char c1, char c2) {
      if (c1 == 'U' && c2 == 'T' ||
      c1 == 'T' && c2 == 'U') {
        return true;
      }
      return false;
    }
}

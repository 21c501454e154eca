/*
 * Turns a "potential restriction site" annotation into real sequence edits. The constructor checks
 * the annotation type and keeps the annotation, its sequence index and a description. apply reads
 * the Modified, Original and hidden offset qualifiers and matches T/U in both strings to the
 * target sequence. For each position where the two strings differ, it selects that single residue
 * and pastes the modified base. It then adds a copy of the annotation retyped as "restriction
 * site" without those qualifiers and clears the selection, passing the caller's dryRun flag to
 * every edit.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.HtmlTextExtractor;

import java.util.Collections;

/**
 * An edit operation to apply an annotation of potential substitution to the sequence.
 */
public class ApplyPotentialRestrictionSite extends EditOperation{

    private final SequenceAnnotation annotation;
    private final int sequenceIndex;
    private final String description;

    public ApplyPotentialRestrictionSite(SequenceAnnotationWrapper annotation) {
        // The type is compared as an exact string, so any other type, including one that differs
        // only in case, throws before any field is set.
        if(!annotation.getType().equals("potential restriction site")) {
            throw new IllegalArgumentException("Wrong annotation type: "+annotation.getType());
        }
        this.annotation = annotation.getSequenceAnnotation();
        this.sequenceIndex = annotation.getSequenceIndex();

        // Shows the name and the single interval; with two intervals, for example, the text ends
        // "(wrong number of intervals: 2)". The constructor only records this case, and apply is
        // where it is rejected.
        this.description = "ApplyPotentialRestrictionSite:" +annotation.getName() + " " + (annotation.getNumberOfIntervals() == 1 ? annotation.getInterval(0) : "(wrong number of intervals: "+annotation.getNumberOfIntervals()+ ")");
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public EditOperation apply(SequenceViewerManager manager, boolean display, boolean dryRun) {
        // The offset qualifier is counted from one start position, which only a single interval
        // provides.
        if(annotation.getNumberOfIntervals() != 1) {
            throw new IllegalStateException("Potential restriction sites should have only one interval");
        }
        SequenceAnnotationInterval interval = annotation.getInterval();


        String modifiedSequenceString = annotation.getQualifierValue("Modified");
        String originalSequenceString = annotation.getQualifierValue("Original");
        String offset = annotation.getQualifierValue(".hidden_Offset");

        // An empty value for any of the three qualifiers makes no edit and returns; with
        // assertions enabled it fails here instead.
        if(modifiedSequenceString.isEmpty() || originalSequenceString.isEmpty() || offset.isEmpty()) {
            assert false : "Modified, Original, and Offset qualifiers not all found, possibly an invalid potential substitution annotation?";
            Logs.info("No substitution qualifier found.");
            return null;
        }

        // Markup is stripped and the text upper-cased so it compares with the upper-cased residue
        // read back below and between the two strings.
        modifiedSequenceString = HtmlTextExtractor.extractText(modifiedSequenceString).toUpperCase();
        originalSequenceString = HtmlTextExtractor.extractText(originalSequenceString).toUpperCase();

        int originalLength = originalSequenceString.length();
        int modifiedLength = modifiedSequenceString.length();

        // The loop below indexes both strings with the same i, so they must be the same length.
        if(originalLength != modifiedLength) {
            throw new IllegalStateException("Invalid qualifiers on potential substitution annotation, Modified and Original sequences differ in length." +
                    " Modified: " + modifiedSequenceString + ". Original: "+originalSequenceString);
        }



        int offsetInt = Integer.parseInt(offset);//Offset is one-based and relative to the annotation start; converted to a zero-based index below.


        SequenceViewerSelectionState selectionState = manager.selectionController.getSelectionState();
        // For example, an interval minimum of 100 and an offset of 3 give a start of 102; an
        // offset of 1 starts at the interval minimum.
        int finalRegionStart = interval.getMinimumIndex() +  offsetInt -1;




        //RnaCutoff Value for handling possibly large sequences: beyond it only the residues around the site are checked.
        int RnaCutoff = 10000;

        //match T/U in the substitution to whether we are working with RNA sequence.
        if(  SequenceUtilities.isRna(
                manager.sequenceData.getLength(sequenceIndex) < RnaCutoff ? manager.sequenceData.getCharSequence(sequenceIndex) :
                    manager.sequenceData.getCharSequence(sequenceIndex).subSequence(
                        Math.max(0, finalRegionStart - (RnaCutoff /2)),
                    Math.min(manager.sequenceData.getLength(sequenceIndex) -1, finalRegionStart + (RnaCutoff /2))))) {
            // The RNA test looks at the whole sequence below the cutoff, otherwise at a window of
            // up to 5000 residues on each side of the start, clamped to the sequence.
            if(modifiedSequenceString.indexOf('T') != -1 ) {
                modifiedSequenceString = modifiedSequenceString.replace('T', 'U');
            }
            if(originalSequenceString.indexOf('T') != -1) {
                originalSequenceString = originalSequenceString.replace('T', 'U');
            }
        } else {
            if(modifiedSequenceString.indexOf('U') != -1 ) {
                modifiedSequenceString = modifiedSequenceString.replace('U', 'T');
            }
            if(originalSequenceString.indexOf('U') != -1) {
                originalSequenceString = originalSequenceString.replace('U', 'T');
            }
        }
        // Only differing positions are edited, one residue each, so matching bases are not touched
        // and the site keeps its length.
        for(int i=0; i<originalSequenceString.length(); ++i) {
            if(modifiedSequenceString.charAt(i) != originalSequenceString.charAt(i)) {
                // Selects sequence sequenceIndex alone (end exclusive) and the single column
                // finalRegionStart + i.
                manager.selectionController.selectRegions(new SelectedRegion[] {new SelectedRegion(sequenceIndex, sequenceIndex +1, finalRegionStart + i, finalRegionStart + i+1 )});

                // Reads back the selected residue so the assertion can confirm that it is the
                // expected original base, accepting a T/U pair as a match.
                char getChar = Character.toUpperCase(manager.selectionController.getSelectedText(false, true).charAt(0));
                assert getChar == originalSequenceString.charAt(i) || isUTPair(getChar, originalSequenceString.charAt(i)) :
                        toString() + " original: "+ originalSequenceString + " modified: " + modifiedSequenceString +
                                " annotated sequence: " + manager.sequenceData.getCharSequence(sequenceIndex).subSequence(interval.getMinimumIndex()-1, interval.getMaximumIndex());

                // Applied while the one-residue selection above is active, with the single
                // modified character.
                manager.editController.applyEdit(new PasteAnnotationsEdit(modifiedSequenceString.substring(i, i+1)), false, true, dryRun);
            }
        }

        //Annotate the site as a plain restriction site.
        SequenceAnnotation siteAnnotation = new SequenceAnnotation(annotation);
        // The copy is built from the original annotation, so it keeps its interval and any other
        // qualifiers while losing the substitution data.
        siteAnnotation.setType("restriction site");
        siteAnnotation.removeQualifier("Genetic code");
        siteAnnotation.removeQualifier("Original");
        siteAnnotation.removeQualifier("Modified");
        siteAnnotation.removeQualifier(".hidden_Offset");
        // The annotate edit targets only this sequence, given as the range sequenceIndex to
        // sequenceIndex+1.
        manager.editController.applyEdit(new AnnotateAction(siteAnnotation, Collections.singletonList(new Interval(sequenceIndex, sequenceIndex+1)), false, false, null), false, true, dryRun);
        //clear the selection
        selectionState.setSelectedRegions(Collections.<SelectedRegion>emptyList());
        // selectionState was taken before the edits; emptying and re-applying it leaves no residue
        // selected.
        manager.selectionController.applySelectionState(selectionState);
        return null;
    }

    /**
     * True when the characters are U and T in either order. Only the assertion above uses it.
     */
    private boolean isUTPair(char a, char b) {
        return a == 'U' && b == 'T' || a == 'T' && b == 'U';
    }

}

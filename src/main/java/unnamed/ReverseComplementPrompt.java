/*
 * Extraction strategy that asks the user whether to reverse complement when every interval runs
 * right to left. The question uses a yes/no dialog with a remembered preference. preprocess stores
 * the answer in reverse and transform then sorts with it, so preprocess must run before transform
 * on the same instance.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;

import java.awt.Component;
import java.util.List;

/**
 * Asks whether an extraction whose intervals all run in reverse should be reverse complemented.
 */
class ReverseComplementPrompt extends ExtractionStrategy{
    private final Component owner;
    /**
     * Set by preprocess and read by transform. It stays false until preprocess runs.
     */
    boolean reverse;

    ReverseComplementPrompt(boolean concatenated, Component owner) {
        super(concatenated);
        this.owner = owner;
    }

    @Override
    List<SequenceAnnotationInterval> preprocess(List<SequenceAnnotationInterval> intervals) {
        reverse = shouldReverse(intervals, owner);
        return applyDirection(intervals, reverse ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight);
    }

    @Override
    protected List<SequenceAnnotationInterval> transform(List<SequenceAnnotationInterval> intervals) {
        return sortIntervals(intervals, reverse);
    }

    private static boolean allReverse(List<SequenceAnnotationInterval> intervals) {
        // An empty list counts as all reverse, because no interval fails the check.
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    boolean askReverse(Component owner) {
        // The "autoReverseExtraction" key lets the dialog reuse a remembered answer instead of
        // asking again.
        return Dialogs.showYesNoDialogWithRememberMyPreference(
                owner,
                "autoReverseExtraction",
                "The selected annotation is in the reverse direction.\nDo you wish to reverse complement?",
                "Reverse Complement"
        );
    }


    boolean shouldReverse(List<SequenceAnnotationInterval> intervals, Component owner) {
        // Without an owner there is no dialog and no reversal. The short-circuit shows the dialog
        // only when every interval is reversed.
        return owner != null && allReverse(intervals) && askReverse(owner);
    }
}

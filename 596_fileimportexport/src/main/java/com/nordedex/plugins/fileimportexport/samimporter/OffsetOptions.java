/*
 * Shows a dialog asking how many bases are missing from the start of a reference sequence that is
 * shorter than the mapped reads require. askForOffset builds the options on the Swing event
 * thread, blocks until the dialog closes, and turns a cancel into
 * DocumentImportException.Canceled. The allowed range comes from the reads' extent and the
 * sequence length. The default comes from a single whole-sequence "extracted region" annotation
 * when that value lies in range.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

class OffsetOptions extends Options {
    final IntegerOption offsetOption;
    static int askForOffset(final PositionTracker referenceTracker, final SequenceDocument reference) throws DocumentImportException {
        // Carries the answer out of the Runnable; -1 is the cancel marker checked after the dialog
        // closes.
        final AtomicInteger result = new AtomicInteger(0);
        try {
            // invokeAndWait waits for the dialog, so this method cannot be called on the event
            // dispatch thread itself, where Swing throws an Error.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    OffsetOptions options = new OffsetOptions(referenceTracker, reference);
                    if (!Dialogs.showOptionsDialog(options, "Set Reference Sequence Offset", false)) {
                        result.set(-1);
                    } else {
                        result.set(options.offsetOption.getValue());
                    }
                }
            });
        } catch (InterruptedException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } catch (InvocationTargetException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        if (result.get() == -1) {
            throw new DocumentImportException.Canceled();
        }
        return result.get();
    }

    OffsetOptions(PositionTracker positionTracker, SequenceDocument reference) {
        this(positionTracker.minStart, positionTracker.maxEnd, getOffsetFromAnnotation(reference), reference.getSequenceLength());
    }

    OffsetOptions(int minStart, int maxEnd, int previousOffset, int sequenceLength) {
        // The offset may be at most minStart-1, so the leftmost read does not start before base 1.
        // It must be at least maxEnd - sequenceLength, so the rightmost read end fits. Example:
        // minStart 300, maxEnd 1200, length 1000 allows 200 to 299.
        int maxExcess = minStart-1;
        int minExcess = maxEnd - sequenceLength;
        addCustomComponent(createMessagePane("<b>Your reference sequence is shorter than expected.</b>" +
                                                 "<br><br>Reads map to position " + maxEnd + " but this sequence has only " + sequenceLength + " bp.<br>" +
                                                 "How many bases are missing from the start of your reference sequence?")).setSpanningComponent(true);

        // An annotation offset outside the range is replaced by minExcess, the smallest offset
        // that fits all reads. This includes the -1 returned when no usable annotation exists,
        // whenever minExcess is not negative.
        if (previousOffset >= minExcess && previousOffset <= maxExcess) {
            //honour previous offset from annotation
        } else {
            //assume there are no extra bases
            previousOffset = minExcess;
        }
        addLabel(" ");
        this.offsetOption = addIntegerOption("offset", "Missing Bases:", previousOffset, minExcess, maxExcess);
    }

    static JTextPane createMessagePane(String text) {
        JTextPane pane = GTextPane.createHtmlPane(text);
        pane.setBorder(new EmptyBorder(5, 0, 0, 0));
        return pane;
    }

    /**
     * Returns the zero-based start of the extraction, or -1 unless there is exactly one "extracted
     * region" annotation whose first interval spans the whole sequence and whose stored interval
     * runs left to right. Example: an extracted interval starting at 201 gives 200.
     */
    static int getOffsetFromAnnotation(SequenceDocument reference) {
        List<SequenceAnnotation> extractionIntervals = SequenceUtilities.getAnnotationsOfType(reference, "extracted region", false);
        if (extractionIntervals.size() != 1) {
            return -1;
        }
        SequenceAnnotation extractionInterval = extractionIntervals.get(0);
        if (extractionInterval.getIntervals().get(0).getLength() != reference.getSequenceLength()) {
            return -1;
        }
        // The stored extracted interval is read from the "Extracted interval" qualifier text, not
        // from the annotation's own interval.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(extractionInterval.getQualifierValue("Extracted interval"));
        if (interval.getDirection() != SequenceAnnotationInterval.Direction.leftToRight) {
            return -1;
        }
        return interval.getFrom() - 1;
    }
}

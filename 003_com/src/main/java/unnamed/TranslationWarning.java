/*
 * Shows two red labels under the translation options when the chosen frame leaves bases over,
 * stating how many bases will be dropped and from which end. run recomputes from the reading-frame
 * info, the dialog's frame and reverse-complement setting, and the whole-sequence radio. The
 * dialog calls run after each relevant change, and addToPanel calls it once after adding the
 * labels.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

class TranslationWarning implements Runnable {
    /**
     * Stays null until setRadio is called; while null, run checks the selection rather than the
     * whole sequence.
     */
    volatile JRadioButton translateRadio = null;
    private final JLabel frameLabel;
    private final JLabel remainderLabel;
    private final ReadingFrameInfo readingFrame;
    private final TranslateExtraction translation;
    private final JCheckBox translateCheckBox;

    TranslationWarning(ReadingFrameInfo readingFrame, TranslateExtraction translation, JCheckBox translateCheckBox) {
        this.readingFrame = readingFrame;
        this.translation = translation;
        this.translateCheckBox = translateCheckBox;
        frameLabel = new JLabel();
        remainderLabel = new JLabel();
        remainderLabel.setHorizontalAlignment(SwingConstants.CENTER);
        frameLabel.setHorizontalAlignment(SwingConstants.CENTER);
        remainderLabel.setForeground(Color.red.darker());
        frameLabel.setForeground(Color.red.darker());
        remainderLabel.setVisible(false);
        frameLabel.setVisible(false);
    }

    public void run() {
        boolean wholeSequence = translateRadio != null && translateRadio.isSelected();
        int frame = translation.getTranslationFrame();
        if (hasProblem(wholeSequence, frame)) {
            frameLabel.setText(describeProblem(wholeSequence, frame));
            frameLabel.setVisible(true);
            // With SelectionExtracted, bases are dropped from the left end; otherwise from the
            // right.
            String extract = translation.getReverseComplement() == ExtractionSettings.ReverseComplement.SelectionExtracted ? "left" : "right";
            // The count shown is the remainder as adjusted for the frame by adjustFrame, not the
            // raw remainder.
            remainderLabel.setText(adjustFrame(getRemainder(wholeSequence, frame), frame) + " bases will be discarded from " + extract + " end before translation.");
            remainderLabel.setVisible(true);
        } else {
            frameLabel.setVisible(false);
            remainderLabel.setVisible(false);
        }
    }

    void addToPanel(OptionsPanel middlePanel) {
        middlePanel.addGap();
        middlePanel.addSpanningComponent(frameLabel);
        middlePanel.addSpanningComponent(remainderLabel);
        run();
    }

    void setRadio(JRadioButton radio) {
        this.translateRadio = radio;
    }

    /**
     * Frame 0 keeps the remainder, so 2 stays 2. Frame 1 gives 2 when the remainder is 0, else 1.
     * Any other frame adds one, so frame 2 with remainder 1 gives 2.
     */
    private static int adjustFrame(int remainder, int frame) {
        if (frame == 0) {
            return remainder;
        } else if (frame == 1) {
            return remainder == 0 ? 2 : 1;
        } else {
            return remainder + 1;
        }
    }

    private static String describeProblem(boolean wholeSequence, int frame) {
        String what = wholeSequence ? "sequence" : "selection";
        if (frame == 0) {
            return "The " + what + "'s length is not a multiple of 3";
        } else {
            return "The " + what + " does not fit evenly into that translation frame";
        }
    }

    private boolean hasProblem(boolean wholeSequence, int frame) {
        // When a checkbox exists but is unchecked, there is never a problem; with no checkbox, the
        // checks always run.
        if (translateCheckBox != null && !translateCheckBox.isSelected()) return false;

        // Being too short counts as a problem even when the remainder is zero.
        boolean tooShort = wholeSequence ? readingFrame.hasShortSequence() : readingFrame.hasShortIntervals();
        int remainder = getRemainder(wholeSequence, frame);
        return tooShort || remainder != 0;
    }

    private int getRemainder(boolean wholeSequence, int frame) {
        // The whole sequence uses the start offset for the frame; a selection uses the end offset.
        return wholeSequence ? readingFrame.startOffset(frame) : readingFrame.endOffset(frame);
    }
}

/*
 * Shows two red labels: one warns that the chosen length does not fit the translation frame, and
 * the other says how many bases will be dropped. Each run reads the entire-sequence button, the
 * panel's frame option and its reverse-complement choice. It then asks the FrameOffset whether the
 * relevant measure is misaligned and shows or hides both labels together. The panel calls run
 * whenever the selection or the frame changes. addWarningTo places the labels and also sets their
 * first state.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translation;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.awt.Color;
import java.util.function.Supplier;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

class FrameWarning implements Runnable {

    /**
     * Null until setSelectionButton is called; while it is null, the selection measure is used.
     */
    private volatile JRadioButton selectionButton = null;
    private final JLabel warningLabel;
    private final JLabel discardLabel;
    private final FrameOffset frameOffset;
    private final TranslationPanel translationPanel;
    /**
     * Returning true suppresses the warning whatever the fit.
     */
    private Supplier<Boolean> skipCheck;

    FrameWarning(FrameOffset frameOffset, TranslationPanel translationPanel, Supplier<Boolean> skipCheck) {
        this.frameOffset = frameOffset;
        this.translationPanel = translationPanel;
        this.skipCheck = skipCheck;
        warningLabel = new JLabel();
        discardLabel = new JLabel();
        discardLabel.setHorizontalAlignment(SwingConstants.CENTER);
        warningLabel.setHorizontalAlignment(SwingConstants.CENTER);
        discardLabel.setForeground(Color.red.darker());
        warningLabel.setForeground(Color.red.darker());

        discardLabel.setVisible(false);
        warningLabel.setVisible(false);
    }

    @Override
    public void run() {
        boolean entireSequence = selectionButton != null && selectionButton.isSelected();
        final TranslationOptions.FrameOptionValue fov = translationPanel.getFrameOption();

        if (isWarningNeeded(entireSequence, fov)) {
            int frame = fov.a();
            warningLabel.setText(getWarningMessage(entireSequence, frame));
            warningLabel.setVisible(true);
            // Bases are dropped from the left end when extracting the selection, and from the
            // right end otherwise.
            String direction = translationPanel.getReverseComplement() == ExtractionOptions.ReverseComplement.SelectionExtracted ? "left" : "right";
            // Example: a 10-base selection with frame 0 leaves (10 - 0) % 3 = 1, which gives "1
            // bases will be discarded…".
            discardLabel.setText(frameOffset.getRemainder(entireSequence, frame) + " bases will be discarded from " + direction + " end before translation.");
            discardLabel.setVisible(true);
        } else {
            warningLabel.setVisible(false);
            discardLabel.setVisible(false);
        }
    }

    void addWarningTo(OptionsPanel op) {
        op.addGap();
        op.addSpanningComponent(warningLabel);
        op.addSpanningComponent(discardLabel);

        // init the text of the warning labels
        run();
    }

    void setSelectionButton(JRadioButton selectionButton) {
        this.selectionButton = selectionButton;
    }

    private static String getWarningMessage(boolean entireSequence, int frame) {
        final String wholeOrSelected = entireSequence ? "sequence" : "selection";

        // Frame 0 gets the length wording; any other frame gets the fit wording.
        if (frame == 0)
            return "The " + wholeOrSelected + "'s length is not a multiple of 3";

        return "The " + wholeOrSelected + " does not fit evenly into that translation frame";
    }

    private boolean isWarningNeeded(boolean entireSequence, TranslationOptions.FrameOptionValue fov) {
        // No warning is ever shown for FrameOptionValue.a or FrameOptionValue.b.
        if (fov == TranslationOptions.FrameOptionValue.a || fov == TranslationOptions.FrameOptionValue.b)
            return false;

        if(skipCheck.get()) {
            return false;
        }

        final int f = fov.a();
        return frameOffset.isMisaligned(entireSequence, f);
    }
}

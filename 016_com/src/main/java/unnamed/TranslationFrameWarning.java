/*
 * Manages two red warning labels telling the user that the chosen translation frame does not fit
 * the selection or sequence, and how many bases will be dropped. run reads the frame radio button,
 * the frame option from TranslationExtractionPanel and the trim checkbox. It asks
 * FrameSelectionInfo whether that frame is partial, then shows or hides both labels together.
 * addToPanel adds the labels and calls run once, and run can be called again to refresh them.
 */
package unnamed;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

class TranslationFrameWarning implements Runnable {
    /**
     * Volatile so that a button set from one thread is seen by run on another. While it is null,
     * run takes the selection-length path.
     */
    volatile JRadioButton frameButton = null;
    private final JLabel frameWarningLabel;
    private final JLabel basesWarningLabel;
    private final FrameSelectionInfo sequenceInfo;
    private final TranslationExtractionPanel frameOptions;
    private final JCheckBox trimCheckBox;


    TranslationFrameWarning(FrameSelectionInfo info, TranslationExtractionPanel panel, JCheckBox trimCheckBox) {
        sequenceInfo = info;
        frameOptions = panel;
        this.trimCheckBox = trimCheckBox;

        frameWarningLabel = new JLabel();
        basesWarningLabel = new JLabel();
        basesWarningLabel.setHorizontalAlignment(SwingConstants.CENTER);
        frameWarningLabel.setHorizontalAlignment(SwingConstants.CENTER);

        basesWarningLabel.setForeground(Color.red.darker());
        frameWarningLabel.setForeground(Color.red.darker());

        // Both labels start hidden until run decides.
        basesWarningLabel.setVisible(false);
        frameWarningLabel.setVisible(false);
    }

    public void run() {
        // Forward (whole-sequence) checking is used only when a frame button has been set and is
        // selected.
        boolean useForwardFrame = frameButton != null && frameButton.isSelected();
        TranslationOptions.FrameOptionValue frame = frameOptions.getFrameOption();
        if(needsWarning(useForwardFrame, frame)) {
            int selectedPhase = frame.getFrameBetweenZeroAndTwo();
            frameWarningLabel.setText(warningText(useForwardFrame, selectedPhase));
            frameWarningLabel.setVisible(true);
            String fivePrimeEnd;
            // Bases are said to be dropped from the left end for SelectionExtracted
            // reverse-complement, and from the right end otherwise.
            if(frameOptions.getReverseComplement() == ExtractionOptions.ReverseComplement.SelectionExtracted) {
                fivePrimeEnd = "left";
            }
            else {
                fivePrimeEnd = "right";
            }
            // The count is the phase. For a 10-base length in frame 0, the label reads "1 bases
            // will be discarded".
            basesWarningLabel.setText(sequenceInfo.getPhase(useForwardFrame, selectedPhase)+" bases will be discarded from "+fivePrimeEnd+" end before translation.");
            basesWarningLabel.setVisible(true);
        }
        else {
            frameWarningLabel.setVisible(false);
            basesWarningLabel.setVisible(false);
        }
    }

    void addToPanel(OptionsPanel panelToAddTo) {
        panelToAddTo.addGap();
        panelToAddTo.addSpanningComponent(frameWarningLabel);
        panelToAddTo.addSpanningComponent(basesWarningLabel);
        run();
    }

    void setFrameButton(JRadioButton frameButton) {
        this.frameButton = frameButton;
    }

    private static String warningText(boolean isForward, int selectedPhase) {
        String type = isForward ? "sequence" : "selection";
        // Phase 0 means the whole length is the problem, so the message refers to length instead
        // of the frame.
        if(selectedPhase == 0) {
            return "The "+type+"'s length is not a multiple of 3";
        }
        return "The " + type + " does not fit evenly into that translation frame";
    }

    private boolean needsWarning(boolean isForward, TranslationOptions.FrameOptionValue frame) {
        // No warning for ALL_SIX, or when a trim checkbox exists and is unchecked. A null checkbox
        // counts as trimming.
        if(frame != TranslationOptions.FrameOptionValue.ALL_SIX && (trimCheckBox == null || trimCheckBox.isSelected())) {
            return sequenceInfo.isPartial(isForward, frame.getFrameBetweenZeroAndTwo());
        }
        return false;
    }
}

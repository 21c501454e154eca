/*
 * Translation dialog for sequence extraction. It builds a panel with radio buttons for the
 * selection or the whole sequence, an optional concatenate checkbox, the name field, frame options
 * and a live warning. It shows the panel modally and reports whether OK was pressed. The chosen
 * frame lives in frameOptions, while reverseComplement and translating are state read back through
 * the overridden getters. Both the frame listener and the whole-sequence radio listener rerun
 * translateWarning and repack the window, so the warning labels follow the current choices.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.BaseExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionSettings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.evolution.sequences.GeneticCode;

public class TranslateExtraction extends BaseExtractionDialog {

    /**
     * Only setConcatenated changes this field: true gives SelectionExtracted and false gives None.
     */
    private ExtractionSettings.ReverseComplement reverseComplement = ExtractionSettings.ReverseComplement.None;
    protected final TranslationOptions frameOptions;
    protected final ReadingFrameInfo frameSelection;
    protected final TranslationWarning translateWarning;

    public TranslateExtraction(SequenceViewer2 viewerModel, List<SequenceRegion> regions, SequenceAnnotation annotation) {
        super(viewerModel, regions, annotation, ExtractType.translate);
        frameOptions = new TranslationOptions(annotation);
        frameSelection = new ReadingFrameInfo(this.regions, viewerModel);
        // Built last because the warning reads frameSelection and the dialog's frame and
        // reverse-complement getters.
        this.translateWarning = new TranslationWarning(frameSelection, this, concatenateCheckBox);
    }

    @Override
    public boolean isMultiRegion() {

        // The frame is reset to 0 on every call. With an annotation, it comes from codon_start and
        // strand instead, and any frame of 3 or more turns on reverse complement.
        frameOptions.setFrame(0);
        if (annotation != null) {
            int frame = getCodonStartFrame(annotation);
            frameOptions.setFrame(frame);
            // Example: codon_start 2 with every interval right-to-left gives 1 + 3 = 4, so
            // setConcatenated(true) and reverse complement becomes SelectionExtracted.
            setConcatenated(frame >= 3);
        }
        frameOptions.addFrameListener(createWholeSequenceRegion());

        // A too-short sequence returns false without showing the dialog.
        if (frameSelection.hasShortSequence()) return showTooShortMessage("This sequence", "The sequence", "Sequence Too Short");

        final JRadioButton translateSelectionButton = new JRadioButton(getSelectionLabel(), true);
        // The label gains an "s" for any count other than 1, including 0.
        final JRadioButton translateSequenceButton = new JRadioButton("Translate entire sequence" + (viewerModel.getSequenceCount() != 1 ? "s" : ""));
        translateSequenceButton.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // The translating flag mirrors the whole-sequence button and is read back through
                // isInPlace2.
                setTranslating(translateSequenceButton.isSelected());
                translateWarning.run();
                frameOptions.packWindow();
            }
        });
        // The warning reads this button to choose between whole-sequence and selection checks.
        translateWarning.setRadio(translateSequenceButton);

        ButtonGroup translateGroup = new ButtonGroup();
        translateGroup.add(translateSelectionButton);
        translateGroup.add(translateSequenceButton);

        // With no regions or intervals that are too short, only whole-sequence translation is
        // possible. setSelected fires the listener above, so translating becomes true.
        if (regions.isEmpty() || frameSelection.hasShortIntervals()) {
            translateSelectionButton.setEnabled(false);
            translateSequenceButton.setSelected(true);
        }

        OptionsPanel middlePanel = new OptionsPanel(false, false);
        middlePanel.addComponent(translateSelectionButton, true);

        if (concatenateCheckBox != null) {
            middlePanel.addComponent(concatenateCheckBox, true);
            translateSelectionButton.addChangeListener(new ChangeListener() {
                public void stateChanged(final ChangeEvent e) {
                    // Concatenation only applies when translating the selection. The name field is
                    // enabled for whole-sequence translation or when concatenating.
                    concatenateCheckBox.setEnabled(translateSelectionButton.isSelected());
                    namePanel.setChildrenEnabled(!translateSelectionButton.isSelected() || concatenateCheckBox.isSelected());
                }
            });
            concatenateCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(final ChangeEvent e) {
                    namePanel.setChildrenEnabled(!translateSelectionButton.isSelected() || concatenateCheckBox.isSelected());
                }
            });
        } else {
            final ChangeListener selectionTranslationListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Without the checkbox, the name field is enabled for whole-sequence
                    // translation or a single region.
                    namePanel.setChildrenEnabled(!translateSelectionButton.isSelected() || regions.size() == 1);
                }
            };
            translateSelectionButton.addChangeListener(selectionTranslationListener);
            // Called once by hand, with a null event, to set the starting enabled state, because
            // the listener only fires on later changes.
            selectionTranslationListener.stateChanged(null);
        }
        middlePanel.addComponent(translateSequenceButton, true);
        namePanel.addFieldOnlyToPanel(middlePanel);
        middlePanel.addGap();
        frameOptions.addTo(middlePanel);
        // Added last; addToPanel also runs the warning once, so the labels reflect the initial
        // frame and button.
        translateWarning.addToPanel(middlePanel);

        return Dialogs.showDialog(dialogOptions, middlePanel).equals(Dialogs.OK);
    }


    public String getSelectionLabel() {
        // Because of how the ternary nests, an annotation gives just "Translate selected
        // annotation". Otherwise two regions give "Translate selected regions " followed by
        // frameSelection.describe().
        return "Translate selected " + (annotation != null ? "annotation" : "region" + (regions.size() > 1 ? "s " : " ") + frameSelection.describe());
    }

    @Override
    protected String getSequenceKindName() {
        // An alignment always reads "alignment"; otherwise it is "sequence", or "sequences" when
        // there is more than one.
        return viewerModel.isAlignment() ? "alignment" : "sequence" + (viewerModel.getSequenceCount() > 1 ? "s" : "");
    }

    /**
     * Example: codon_start 3 on forward intervals gives frame 2. A missing or unparsable value
     * gives 0, or 3 when reversed. An annotation with no intervals counts as all reversed.
     */
    private static int getCodonStartFrame(SequenceAnnotation annotation) {
        int codonStart = parseCodonStart(annotation);
        boolean allReversed = allRightToLeft(annotation.getIntervals());
        if (codonStart == -1) {
            return allReversed ? 3 : 0;
        } else {
            return (codonStart - 1) + (allReversed ? 3 : 0);
        }
    }

    /**
     * A null or non-integer qualifier returns -1, which is the same value as a literal "-1" and is
     * treated as missing.
     */
    private static int parseCodonStart(SequenceAnnotation annotation) {
        String codonStartString = annotation.getQualifierValue("codon_start");
        if (codonStartString == null) {
            return -1;
        }
        try {
            return Integer.parseInt(codonStartString);
        } catch (NumberFormatException ignore) {
            return -1;
        }
    }

    /**
     * Returns true for an empty list.
     */
    private static boolean allRightToLeft(List<SequenceAnnotationInterval> intervals) {
        for (SequenceAnnotationInterval interval : intervals) {
            if (interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    private ItemListener createWholeSequenceRegion() {
        return new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                final int frame = frameOptions.getFrame();
                // A negative frame turns on reverse complement; the warning is then recomputed and
                // the window repacked, since label visibility changes its size.
                TranslateExtraction.this.setConcatenated(frame < 0);
                translateWarning.run();
                frameOptions.packWindow();
            }
        };
    }

    protected boolean showTooShortMessage(String n1, String n2, String title) {
        Dialogs.showMessageDialog(
                n1 + " is too short to be translated." + "" + n2 + " must be at least 3 bases in length.",
                title, viewerModel.window, Dialogs.DialogIcon.INFORMATION);
        // Returns false so that isMultiRegion can return this result directly as "not confirmed".
        return false;
    }

    /**
     * Stays false until the whole-sequence button is selected.
     */
    private boolean translating = false;

    protected void setTranslating(boolean translating) {
        this.translating = translating;
    }

    @Override
    public boolean isInPlace2() {
        return translating;
    }

    @Override
    public int getTranslationFrame() {
        // The frame is reported through getFrameIndex, while the frame listener reads getFrame.
        return frameOptions.getFrameIndex();
    }

    @Override
    public GeneticCode getGeneticCode() {
        return frameOptions.getGeneticCode();
    }

    @Override
    public ExtractionSettings.ReverseComplement getReverseComplement() {
        return reverseComplement;
    }

    @Override
    public void setTranslationFrame(int translationFrame) {
        frameOptions.setFrame(translationFrame);
    }

    @Override
    public void setConcatenated(boolean concatenate) {
        // This override only switches reverseComplement between SelectionExtracted and None.
        reverseComplement = (concatenate) ? ExtractionSettings.ReverseComplement.SelectionExtracted : ExtractionSettings.ReverseComplement.None;
    }

}

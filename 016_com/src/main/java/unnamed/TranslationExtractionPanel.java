/*
 * Builds the dialog for translating a selected region, an annotation or whole sequences. The
 * constructor sets the genetic code and frame options, then the frame-selection helper and the
 * frame warning that depends on it. createDialogComponent chooses the starting frame, from an
 * annotation's codon_start and direction when one is given. It then creates the two radio buttons
 * that fill frameButtons and lays out the panel. The frame listener and the button listeners keep
 * the reverse-complement mode, the whole-sequence flag, the warning and the modify-names checkbox
 * up to date. frameButtons is filled only by createDialogComponent, so isNotConcatenating must not
 * be called before it.
 */
package unnamed;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.AbstractExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.awt.Component;
import java.util.Collections;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

/**
 * Extraction dialog for translating the selected region, annotation or entire sequences.
 */
public class TranslationExtractionPanel extends AbstractExtractionDialog {
    /**
     * Stays None unless setTranslating marks a reverse frame as SelectionExtracted.
     */
    private ExtractionOptions.ReverseComplement reverseComplement = ExtractionOptions.ReverseComplement.None;

    protected final TranslationOptions translationOptions;
    protected final FrameSelectionInfo sequenceHelper;
    protected final TranslationFrameWarning refreshAction;

    // 0 = selected region/annotation, 1 = entire sequence(s)
    private JRadioButton[] frameButtons = new JRadioButton[2];

    @Override
    public boolean usesDefaultFrame() {
        // Reflects the whole-sequence button's state as recorded by its change listener.
        return entireSequence;
    }

    public TranslationExtractionPanel(final SequenceViewerController controller, SelectedRegions sr, SequenceAnnotation annotation) {
        super(controller, sr, annotation, ExtractType.translate);
        GeneticCode code = getGeneticCode(annotation);
        translationOptions = new TranslationOptions(code, TranslationOptions.FrameOptionValue.getValues(true,true));
        // The helper is created before the warning, because the warning is built from it.
        sequenceHelper = new FrameSelectionInfo(selectedRegions, controller);
        refreshAction = new TranslationFrameWarning(sequenceHelper, this, getConcatenateCheckBox());
    }
    
    private static GeneticCode getGeneticCode(SequenceAnnotation annotation){
        // The code may be null, and is passed unchanged to TranslationOptions.
        GeneticCode gc = SequenceExtractionUtilities.getGeneticCode(annotation);
        return gc == null ? null : gc;
        
    }

    @Override
    protected Component createDialogComponent() throws DocumentOperationException {
        // The first forward frame is the default; an annotation overrides it, and a reverse frame
        // switches the mode to SelectionExtracted.
        translationOptions.setFrame(TranslationOptions.FrameOptionValue.FORWARD_FRAMES.get(0));
        if(annotation != null) {
            TranslationOptions.FrameOptionValue value = getFrameForAnnotation(annotation);
            translationOptions.setFrame(value);
            setTranslating(value.isReverse());
        }
        translationOptions.addFrameChangeListener(createFrameListener());

        // Fails before any component is built when the forward reading is shorter than three
        // bases.
        if(sequenceHelper.isForwardTooShort()) {
            throw new DocumentOperationException("This sequence is too short to be translated.  The sequence must be at least 3 bases in length.");
        }
        

        final JRadioButton button = new JRadioButton(getButtonLabel(), true);
        frameButtons[0] = button;
        // Plural label unless exactly one sequence is shown.
        final JRadioButton entireButton = new JRadioButton("Translate entire sequence"+(sequenceViewer.getSequenceCount() == 1 ? "" : "s"));
        entireButton.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Records the whole-sequence choice first so the warning recomputes with it.
                setEntireSelected(entireButton.isSelected());
                refreshAction.run();
            }
        });
        frameButtons[1] = entireButton;
        refreshAction.setFrameButton(entireButton);
        ButtonGroup group = new ButtonGroup();
        group.add(button);
        group.add(entireButton);     
        // A whole-sequence selection, or a reverse reading too short to translate, leaves only the
        // whole-sequence choice available.
        if((selectedRegions.isWholeSequence() || sequenceHelper.isReverseTooShort())) {
            button.setEnabled(false);
            entireButton.setSelected(true);
        }

        ChangeListener listener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if(getModifyNamesCheckBox() != null) {
                    getModifyNamesCheckBox().setEnabled(isNotConcatenating());
                }
            }
        };
        button.addChangeListener(listener);
        entireButton.addChangeListener(listener);
        // Runs once so the modify-names checkbox starts in the right state; both frame buttons
        // exist by this point.
        listener.stateChanged(null);

        OptionsPanel panel = new OptionsPanel();
        panel.addSpanningComponent(button);
        addConcatenateOption(panel, button);
        panel.addSpanningComponent(entireButton);
        namePanel.addFieldOnlyToPanel(panel);
        panel.addGap();
        panel.addSpanningComponent(translationOptions.getPanel());

        refreshAction.addToPanel(panel);

        addModifyNamesOption(panel);
       
        return panel;
    }

    @Override
    protected void addModifyNamesOption(OptionsPanel panel) {
        super.addModifyNamesOption(panel);
    }

    @Override
    protected boolean isNotConcatenating() {
        // True in two cases: the whole-sequence button is selected with more than one sequence, or
        // the region button is selected with no annotation, several regions or a multi-selection,
        // and concatenation off. For example, two selected regions without concatenation give
        // true, which enables modify names.
        boolean entireSequenceMode = frameButtons[1].isSelected() && sequenceViewer.getSequenceCount() > 1;
        boolean extractingMultipleRegions =
                frameButtons[0].isSelected() &&
                        annotation == null &&
                        (selectedRegions.hasMultipleRegions() || selectedRegions.isMultiSelection()) &&
                        !isConcatenating();
        return entireSequenceMode || extractingMultipleRegions;
    }

    @Override
    protected boolean isEnabledFor(JRadioButton button) {
        // Controls tied to a button stay enabled while the button is unselected, or when the
        // selection is a single region.
        return !button.isSelected() || selectedRegions.isSingleRegion();
    }

    @Override
    protected boolean isNameFieldEnabledFor(JRadioButton button) {
        // The name field is enabled while the button is unselected, or when concatenation is
        // checked.
        return !button.isSelected() || getConcatenateCheckBox().isSelected();
    }

    public String getButtonLabel() {
        // Without an annotation this reads for example "Translate selected regions " followed by
        // the helper's description.
        return "Translate selected "+(annotation != null ? "annotation" :
                "region"+(selectedRegions.hasMultipleRegions() ? "s " : " ")+sequenceHelper.describe());
    }

    @Override
    protected List<String> getSequenceTypeNames(boolean alignmentAllowed) {
        // Always one entry: "alignment", "sequences" or "sequence".
        return Collections.singletonList(sequenceViewer.isAlignmentMode() ? "alignment" :
                "sequence"+(sequenceViewer.getSequenceCount() > 1 ? "s" : ""));
    }

    private static TranslationOptions.FrameOptionValue getFrameForAnnotation(SequenceAnnotation annotation) {
        // A missing or non-numeric codon_start gives index 0, and codon_start 2 gives index 1. The
        // frames are reverse only when every interval runs right to left. codon_start must map to
        // an index inside the frames list, or get throws.
        int codonStart = getCodonStart(annotation);
        List<TranslationOptions.FrameOptionValue> frames = TranslationOptions.FrameOptionValue.getFramesInDirection(isAllRightToLeft(annotation.getIntervals()));
        int codonStartIndex = codonStart == -1 ? 0 : codonStart - 1;
        return frames.get(codonStartIndex);
    }

    private static int getCodonStart(SequenceAnnotation annotation) {
        String codonStartValue = annotation.getQualifierValue("codon_start");
        if(codonStartValue == null) {
            return -1;
        }
        try {
            return Integer.parseInt(codonStartValue);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean isAllRightToLeft(List<SequenceAnnotationInterval> intervals) {
        // An empty interval list counts as all right to left.
        for (SequenceAnnotationInterval interval : intervals) {
            if(interval.getDirection() != SequenceAnnotationInterval.Direction.rightToLeft) {
                return false;
            }
        }
        return true;
    }

    private SimpleListener createFrameListener() {
        return new SimpleListener() {
            public void objectChanged() {
                TranslationOptions.FrameOptionValue frame = translationOptions.getFrame();
                // ALL_SIX is never translate-only; any other frame is translate-only exactly when
                // it is reverse. The warning is then rerun and the window repacked to fit it.
                setTranslating(frame == TranslationOptions.FrameOptionValue.ALL_SIX ? false : frame.isReverse());
                refreshAction.run();
                packWindow();
            }
        };
    }

    private boolean entireSequence = false;
    protected void setEntireSelected(boolean selected) {
        entireSequence = selected;

    }

    @Override
    public TranslationOptions.FrameOptionValue getFrameOption() {
        return translationOptions.getFrame();
    }

    @Override
    public GeneticCode getGeneticCode() {
        return translationOptions.getGeneticCode();
    }

    public ExtractionOptions.ReverseComplement getReverseComplement() {
        return reverseComplement;
    }

    @Override
    public void setFrameOption(TranslationOptions.FrameOptionValue frameOption) {
        translationOptions.setFrame(frameOption);
    }

    @Override
    public void setTranslating(boolean translatingOnly) {
        // true maps to SelectionExtracted and false to None.
        reverseComplement = translatingOnly ? ExtractionOptions.ReverseComplement.SelectionExtracted : ExtractionOptions.ReverseComplement.None;
    }

    @Override
    protected boolean shouldDisableNameChange() {
        // Name changes are disabled only for a single sequence when the superclass also disables
        // them.
        return sequenceViewer.getSequenceCount() == 1 && super.shouldDisableNameChange();
    }
}

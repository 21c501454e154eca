/*
 * Supplies the shared option panel for reverse-complement dialogs. createOptionsPanel picks the
 * label for the last choice, has createRadioButtons build the grouped buttons, and lays them out
 * with the concatenate, name and modify-names controls. A change listener turns the selected
 * button into a ReverseComplement mode, which callers read through getReverseComplement.
 * Subclasses decide through isExtractingPartialSequence whether the middle choice appears.
 */
package unnamed;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.AbstractExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Base class for reverse complement extraction dialogs. Creates the radio buttons that let
 * the user pick whether to reverse complement the selected region, the selected sequences,
 * or the entire sequences/alignment.
 */
abstract class ReverseComplementPanel extends AbstractExtractionDialog {

    /**
     * Written by the button listener; volatile, so a read from another thread sees the last mode
     * written.
     */
    private volatile ExtractionOptions.ReverseComplement reverseComplement = ExtractionOptions.ReverseComplement.SelectionExtracted;

    /**
     * Slots in radioButtons for the three choices.
     */
    static int REGION_INDEX = 0;
    static int SEQUENCES_INDEX = 1;
    static int ALL_INDEX = 2;

    /**
     * The SEQUENCES_INDEX slot stays null when the subclass is not extracting a partial sequence.
     */
    private JRadioButton[] radioButtons = new JRadioButton[3]; //0 = region 1= sequences if used 2 = all

    ReverseComplementPanel(SequenceViewerController controller, SelectedRegions selection, SequenceAnnotation annotation) {
        super(controller, selection, annotation, ExtractType.reverseComplement);
    }

    /**
     * Creates proper radio buttons for the dialog.
     * @return the radio buttons that were added to the dialog.
     */
    protected List<JRadioButton> createRadioButtons(final String allLabel) {
        ButtonGroup buttonGroup = new ButtonGroup();

        // Plural when the selection is not a single region, for example "Extract and reverse
        // complement selected regions".
        String regionDescription = "region"+(selectedRegions.isSingleRegion() ? "" : "s");
        final JRadioButton selected = new JRadioButton("Extract and reverse complement selected "+(annotation != null ? "annotation" : regionDescription), true);
        final JRadioButton all = new JRadioButton("Reverse complement selected sequences");
        final JRadioButton all2 = new JRadioButton(allLabel);

        // The last button takes priority over the middle one, which takes priority over the region
        // button. A deselected button also fires its change event, so returning to the region
        // button still resets the mode to SelectionExtracted.
        ChangeListener listener = new ChangeListener(){
            public void stateChanged(ChangeEvent e) {
                if(all2.isSelected()){
                    reverseComplement = ExtractionOptions.ReverseComplement.AllInPlace;
                }
                else if(all.isSelected()){
                    reverseComplement = ExtractionOptions.ReverseComplement.SelectionInPlace;
                }
                else{
                    reverseComplement = ExtractionOptions.ReverseComplement.SelectionExtracted;
                }
                // Name modification is only offered while the selection is extracted to a new
                // document.
                if(getModifyNamesCheckBox() != null) {
                    getModifyNamesCheckBox().setEnabled(reverseComplement == ExtractionOptions.ReverseComplement.SelectionExtracted);
                }
            }
        };
        all2.addChangeListener(listener);
        all.addChangeListener(listener);

        List<JRadioButton> buttons = new ArrayList<JRadioButton>();
        addToGroup(buttonGroup, selected, buttons);
        radioButtons[REGION_INDEX] = selected;
        // Without a partial extraction, the returned list holds just two buttons, region and all.
        if(isExtractingPartialSequence()) {
            addToGroup(buttonGroup, all, buttons);
            radioButtons[SEQUENCES_INDEX] = all;
        }
        addToGroup(buttonGroup, all2, buttons);
        radioButtons[ALL_INDEX] = all2;
        // A whole-sequence selection leaves only the in-place choices. Selecting the last button
        // here fires the listener, so the mode starts as AllInPlace.
        if(selectedRegions.isWholeSequence()){
            if(selectedRegions.isSequenceOnly()) {
                all.setEnabled(false);
            }
            all2.setSelected(true);
            selected.setEnabled(false);
        }


        return buttons;
    }

    private static void addToGroup(ButtonGroup group, JRadioButton radioButton, List<JRadioButton> list) {
        group.add(radioButton);
        list.add(radioButton);
    }

    /**
     * Creates a panel containing the reverse complement options.
     *
     * @param isExtracting if extracting a sequence
     * @return the panel
     */
    protected OptionsPanel createOptionsPanel(boolean isExtracting){

        OptionsPanel dialogPanel = new OptionsPanel(false, false);

        // Chooses "all sequences" or "entire sequence" by sequence count when extracting, and
        // "entire alignment" otherwise, producing for example "Reverse complement entire
        // alignment".
        String allSequences;
        if(isExtracting) {
            allSequences = (sequenceViewer.getSequenceCount() > 1 ? "all sequences" : "entire sequence");
        }
        else {
            allSequences = "entire alignment";
        }

        List<JRadioButton> buttons = createRadioButtons("Reverse complement "+allSequences);
        // The region button comes first, followed by its concatenate option and, for a single
        // region or partial selection, the name panel; the remaining buttons follow from index 1.
        dialogPanel.addSpanningComponent(buttons.get(0));
        addConcatenateOption(dialogPanel, buttons.get(0));

        if(selectedRegions.isSingleRegion() || selectedRegions.isPartialSelection()){
            dialogPanel.addSpanningComponent(namePanel);
        }
        for (int i = 1; i < buttons.size(); i++) {
            dialogPanel.addSpanningComponent((JComponent) buttons.get(i));
        }

        addModifyNamesOption(dialogPanel);

        return dialogPanel;
    }

    @Override
    protected boolean isEnabledFor(JRadioButton button) {
        // Controls tied to a button are enabled only while that button is selected.
        return button.isSelected();
    }

    @Override
    protected boolean isNameFieldEnabledFor(JRadioButton button) {
        // The name field additionally needs concatenation to be checked.
        return button.isSelected() && getConcatenateCheckBox().isSelected();
    }

    public ExtractionOptions.ReverseComplement getReverseComplement() {
        return reverseComplement;
    }


    protected abstract boolean isExtractingPartialSequence();
}

/*
 * Builds the viewer's Properties panel: name display, residue numbering, mini-map, sequence-number
 * and outline options, each wired to listeners that refresh the manager's names or call
 * onOptionsChanged. Residue numbering offers different choices for alignments and for other
 * documents. For alignments, two combo boxes exist, and updateNumberingEnabled repoints
 * residueNumbersTypeOption at whichever one suits the current reference state. Query methods such
 * as showsAlignmentNumbers, isNumberedAt and isNumberingAllSequences read the checkbox and the
 * current combo so the renderer can decide where numbers are drawn. The name toggles are enabled
 * only while isDisplayingSequences holds, and that check needs the display options supplied later
 * through setDisplayOptions.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GIconButton;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceCanvasMouseController;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerNames;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerPropertiesOptions extends AbstractSequenceViewerOptions{

    public Options.ComboBoxOption<SequenceViewerNames.NameField> fieldToShowOption;
    public Options.BooleanOption showNamesOption;
    public Options.BooleanOption showFieldOption;
    public Options.BooleanOption showResidueNumbersOption;
    public Options.BooleanOption showSequenceNumbersByNameOption;
    public OptionWrapper<Boolean, Options.BooleanOption> outlineBlocksOption;
    private final SequenceViewerLayoutOptions layoutOptions;
    private SequenceViewDisplayOptions displayOptions;
    public Options.BooleanOption showMiniMapOption;
    private ComboBoxOption<OptionValue> residueNumbersTypeOption;
    private ComboBoxOption<OptionValue> residueNumbersTypeWithReferenceOption;
    private ComboBoxOption<OptionValue> residueNumbersTypeNoRefOption;

    /**
     * Name options are registered on the passed general options object, while numbering, mini-map,
     * sequence-number and outline options are added to this panel in the order called.
     */
    public SequenceViewerPropertiesOptions(SequenceViewerDescriptor info, SequenceViewerManager manager, SequenceViewerLayoutOptions layoutOptions, SequenceViewerGeneralOptions generalOptions) {
        super(info, manager);
        this.layoutOptions = layoutOptions;
        addNameOptions(generalOptions, info);
        addResidueNumberingOptions();
        addMiniMapOption(info);
        addSequenceNumbersOption(info);
        addOutlineOption();
    }

    @Override
    public void updateChildren() {
        // Names are refreshed and the name toggles re-enabled or disabled before the base class
        // updates its children, so they see current state.
        manager.names.refresh();
        updateEnabledStates();
        super.updateChildren();
    }

    @Override
    public String getLabel() {
        return "properties";
    }

    @Override
    public String getSubtitle() {
        return "Properties";
    }

    private void addNameOptions(SequenceViewerGeneralOptions options, SequenceViewerDescriptor descriptor) {
        // The label is pluralised from the descriptor's sequence count: 3 sequences give "Show
        // Names", 1 gives "Show Name".
        showNamesOption = options.addBooleanOption("showNames", "Show Name" + (descriptor.sequenceCount > 1 ? "s" : ""), true);
        // While the option is disabled its value is false.
        showNamesOption.setDisabledValue(false);
        showNamesOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // When isDisplayingSequences is false the toggle is ignored, so names and layout
                // are not refreshed for a view that has no name column to change.
                if(!isDisplayingSequences()) {
                    return;
                }
                manager.names.refresh();
                onOptionsChanged();
            }
        });
        showFieldOption = options.addBooleanOption("showField", "Show", false);
        showFieldOption.setDisabledValue(false);
        showFieldOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(!isDisplayingSequences()) {
                    return;
                }
                manager.names.refresh();
                onOptionsChanged();
            }
        });
        // The choices are the manager's current name fields, copied into an array sized from the
        // same list, and the description option is the default choice.
        fieldToShowOption = options.addComboBoxOption("fieldToShow", "", manager.names.getNameFields().toArray(new SequenceViewerNames.NameField[manager.names.getNameFields().size()]), manager.names.getDescriptionOption());
        fieldToShowOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                manager.names.refresh();
                onOptionsChanged();
            }
        });
        // The field combo is tied to the Show checkbox, with true as the value that activates it.
        showFieldOption.addDependent(fieldToShowOption, true);
    }

    /**
     * Until this is called displayOptions is null, so countActiveDisplayOptions, and any
     * isDisplayingSequences call that reaches it, would throw.
     */
    void setDisplayOptions(SequenceViewDisplayOptions displayOptions) {
        this.displayOptions = displayOptions;
        updateEnabledStates();
    }

    public boolean isDisplayingSequences() {
        // True if any condition holds, checked left to right with short-circuiting: sequence count
        // not 1, a sequence list document, circular layout, first graph visible, more than one
        // active row (amino acids included), or a first annotation track. Example: one linear
        // sequence with nucleotides and complement both visible counts 2 rows, so the result is
        // true.
        return manager.getSequenceCount() != 1 || manager.isSequenceListDocument(false) || layoutOptions.isCircularLayout() || manager.graphs.isGraphVisible(0) || countActiveDisplayOptions(true) > 1 || manager.annotations.getAnnotationTrack(0) != null;
    }

    /**
     * Counts one row for nucleotides, one for the complement and, when requested and translation
     * is on, one for each visible translation frame. Example: nucleotides plus three visible
     * frames gives 4.
     */
    public int countActiveDisplayOptions(boolean includeAminoAcids) {
        int count = 0;
        if(displayOptions.isNucleotideVisible()) {
            count++;
        }
        if((Boolean)displayOptions.complementOption.getValue()) {
            count++;
        }
        if(includeAminoAcids && (Boolean)displayOptions.translationOption.getValue()) {
            for (SequenceViewerTranslationFrame frame : SequenceViewerTranslationFrame.values()) {
                if(manager.layout.isTranslationFrameVisible(frame)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns null for zero or one sequence, so callers must handle null.
     */
    GIconButton createSortButton() {
        if(manager.getSequenceCount() <= 1) {
            return null;
        }
        GIconButton sortButton = new GIconButton(StandardIcons.sort.getIcons().getIcon16());
        sortButton.setToolTipText("Sort sequences");
        sortButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The menu is rebuilt on each click from the undo manager's sort items and shown
                // at the mouse position measured in the canvas, relative to the view component.
                JPopupMenu menu = new GPopupMenu();
                for (JMenuItem item : manager.undoManager.getSortMenuItems()) {
                    menu.add(item);
                }
                Point point = SequenceCanvasMouseController.getMousePointIn(manager.canvas);
                menu.show(manager.getViewComponent(), point.x, point.y);
            }
        });
        return sortButton;
    }

    private void addOutlineOption() {
        // The unit name is plural, so label and description read naturally for whatever the
        // manager counts.
        String s = manager.getUnitsPlural();
        outlineBlocksOption = new OptionWrapper<Boolean, BooleanOption>(
                (BooleanOption)addBooleanOption("showUglyBlackBoxesAroundResidues", "Outline " + s + " when zoomed out", false)
        );
        outlineBlocksOption.option.setDescription(
                "Outlines blocks of " + s + " when zoomed out far enough such that individual " + s + " are not displayed"
        );
        outlineBlocksOption.option.addChangeListener(changeListener);
    }

    /**
     * These instances are shared by both alignment combos, and the query methods below test
     * selections against them with equals.
     */
    private final OptionValue alignmentBasesValue = new OptionValue("alignmentBases", "Alignment", "Number each column in the alignment");
    private final OptionValue referenceBasesValue = new OptionValue("referenceBases", "Reference", "Number just the reference sequence");
    private final OptionValue consensusBasesValue = new OptionValue("consensusBases", "Consensus", "Number just the consensus sequence");
    private final OptionValue bothAlignmentConsensusValue = new OptionValue("both", "Alignment & Consensus", "Number both the alignment and consensus sequence");
    private final OptionValue alignmentAndReferenceValue = new OptionValue("alignmentAndReferenceBases", "Alignment & Reference", "Number both the alignment and reference sequence");
    private final OptionValue consensusAndReferenceValue = new OptionValue("consensusAndReferenceBases", "Consensus & Reference", "Number both the consensus and reference sequences");
    private final OptionValue allThreeValue = new OptionValue("three", "All Three", "Number the alignment and the consensus and reference sequences");
    private final OptionValue allSequencesValue = new OptionValue("all", "All Sequences", "Number the alignment and all sequences");
    private final OptionValue standardValue = new OptionValue("sequence", "Standard", "Number starting from 1");
    private final OptionValue sourceValue = new OptionValue("original", "Source", "Number using positions from the source sequence(s)");
    private final OptionValue bothNumberingValue = new OptionValue("all", "Both");

    private void addResidueNumberingOptions() {
        // The checkbox, the combo boxes and the optional Windows spacer sit on one horizontal row,
        // closed by endAlignHorizontally.
        beginAlignHorizontally(null, false);
        showResidueNumbersOption = addBooleanOption("showResidueNumbers", "Numbering:", true);
        SimpleListener numberingListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updateNumberingEnabled();
            }
        };
        List<OptionValue> dropDownValues;
        OptionValue defaultOption;
        // Alignments default to alignment-column numbering. Other documents default to Both and
        // listen to annotation changes, because updateNumberingEnabled enables their combo only
        // when annotations supply source numbering.
        if(manager.isAlignment()) {
            dropDownValues = Arrays.asList(
                    alignmentBasesValue,
                    consensusBasesValue,
                    bothAlignmentConsensusValue,
                    allSequencesValue
            );
            defaultOption = alignmentBasesValue;
        }
        else {
            dropDownValues = Arrays.asList(
                    standardValue,
                    sourceValue,
                    bothNumberingValue
            );
            defaultOption = bothNumberingValue;
            manager.annotations.addListener(numberingListener);
        }
        residueNumbersTypeOption = addComboBoxOption(
                "showResidueNumbersType", "", dropDownValues,
                defaultOption
        );
        if(!manager.isAlignment()) {
            // For non-alignments the disabled combo reports Standard, so without source numbering
            // the query methods behave as if Standard were chosen.
            residueNumbersTypeOption.setDisabledValue(standardValue);
        }
        int scrollBarSize = ExpandableOptions.getExtraPaddingForScrollBarsThatMayAppear();
        residueNumbersTypeOption.setFillHorizontalSpace(true);
        // The preferred width is the combo's natural width less the padding reserved for scroll
        // bars that may appear.
        residueNumbersTypeOption.setPreferredWidth(((JComboBox)residueNumbersTypeOption.getComponent()).getPreferredSize().width - scrollBarSize);
        // Both numbering combos depend on the Numbering checkbox.
        showResidueNumbersOption.addDependent(residueNumbersTypeOption, true, false);
        if(manager.isAlignment()) {
            // add extra "reference" option
            residueNumbersTypeNoRefOption = residueNumbersTypeOption;
            // This combo adds reference-based choices and defaults to Alignment & Reference.
            residueNumbersTypeWithReferenceOption = addComboBoxOption(
                    "showResidueNumbersTypeWithReference", "",
                    Arrays.asList(
                            alignmentBasesValue,
                            consensusBasesValue,
                            referenceBasesValue,
                            bothAlignmentConsensusValue,
                            alignmentAndReferenceValue,
                            consensusAndReferenceValue,
                            allThreeValue,
                            allSequencesValue
                    ),
                    alignmentAndReferenceValue
            );
            showResidueNumbersOption.addDependent(residueNumbersTypeWithReferenceOption, true, false);
            residueNumbersTypeWithReferenceOption.addChangeListener(changeListener);
            residueNumbersTypeWithReferenceOption.setFillHorizontalSpace(true);
            residueNumbersTypeWithReferenceOption.setPreferredWidth(((JComboBox)residueNumbersTypeOption.getComponent()).getPreferredSize().width - scrollBarSize);
        }
        residueNumbersTypeOption.addChangeListener(changeListener);
        showResidueNumbersOption.addChangeListener(changeListener);
        // On Windows a blank label is appended to the row.
        if (SystemUtilities.isWindows()) {
            addLabel(" ");
        }
        endAlignHorizontally();
        // Sets the initial visibility or enabled state before any listener has fired.
        updateNumberingEnabled();
    }

    /**
     * For alignments this is true when the chosen value includes alignment-column numbering. For
     * other documents it is true for any choice except Source, so Standard and Both qualify.
     */
    public boolean showsAlignmentNumbers() {
        if(!(Boolean)showResidueNumbersOption.getValue()) {
            return false;
        }
        OptionValue numberingOption = residueNumbersTypeOption.getValue();
        if(manager.isAlignment()) {
            return numberingOption.equals(alignmentBasesValue) ||
                    numberingOption.equals(bothAlignmentConsensusValue) ||
                    numberingOption.equals(alignmentAndReferenceValue) ||
                    numberingOption.equals(allThreeValue) ||
                    numberingOption.equals(allSequencesValue);
        }
        else {
            return !numberingOption.equals(sourceValue);
        }
    }

    /**
     * For alignments, All Sequences numbers every row. A reference row is numbered when the choice
     * names the reference, and -1 is tested against the consensus-related choices. The reference
     * test runs first, so a reference row never reaches the -1 branch. For other documents, every
     * row index of 0 or more is numbered unless Standard is chosen.
     */
    public boolean isNumberedAt(int position) {
        if(!(Boolean)showResidueNumbersOption.getValue()) {
            return false;
        }
        OptionValue numberingOption = residueNumbersTypeOption.getValue();
        if(manager.isAlignment()) {
            if(numberingOption.equals(allSequencesValue)) {
                return true;
            }
            if(manager.referenceSequence.isReferenceSequence(position)) {
                return numberingOption.equals(allThreeValue) || numberingOption.equals(consensusAndReferenceValue) ||
                        numberingOption.equals(alignmentAndReferenceValue) || numberingOption.equals(referenceBasesValue);
            }
            if(position == -1) {
                return manager.getMinimumSequenceNumber() < 0 && numberingOption.equals(allThreeValue) || numberingOption.equals(consensusAndReferenceValue) ||
                        numberingOption.equals(bothAlignmentConsensusValue) || numberingOption.equals(consensusBasesValue);
            }
            return false;
        }
        else {
            return position >= 0 && !numberingOption.equals(standardValue);
        }
    }

    /**
     * For alignments only All Sequences qualifies; for other documents any choice except Standard
     * does.
     */
    public boolean isNumberingAllSequences() {
        if(!(Boolean)showResidueNumbersOption.getValue()) {
            return false;
        }
        OptionValue numberingOption = residueNumbersTypeOption.getValue();
        if(manager.isAlignment()) {
            return numberingOption.equals(allSequencesValue);
        }
        else {
            return !numberingOption.equals(standardValue);
        }
    }

    /**
     * The enabled argument is ignored; numbering state is recomputed from the manager instead.
     */
    @Override
    public void setChildrenEnabled(boolean enabled) {
        updateNumberingEnabled();
    }

    private void updateNumberingEnabled() {
        if(manager.isAlignment()) {
            // we don't disable the menu: just change which one is visible
            boolean hasReference = manager.referenceSequence.hasReference();
            // Every reader of residueNumbersTypeOption then sees whichever combo is shown, with or
            // without reference choices.
            residueNumbersTypeOption = hasReference ? residueNumbersTypeWithReferenceOption : residueNumbersTypeNoRefOption;
            residueNumbersTypeNoRefOption.setVisible(!hasReference);
            residueNumbersTypeWithReferenceOption.setVisible(hasReference);
        }
        else {
            // Other documents enable their single combo only when annotations provide source
            // numbering.
            residueNumbersTypeOption.setEnabled(manager.annotations.hasSourceNumbering());
        }
    }

    private void addMiniMapOption(SequenceViewerDescriptor descriptor) {
        // Reads as (contig and reference) or genome, so the mini-map starts on for contigs with a
        // reference and for genomes.
        boolean hasMiniMap = descriptor.contig && descriptor.reference || descriptor.genome;
        showMiniMapOption = addBooleanOption("showMiniMap", "Mini-map", hasMiniMap);
        showMiniMapOption.setDescription("Shows/hides the mini-map at the top of the view for highlighting the currently displayed location in the entire sequence");
        showMiniMapOption.addChangeListener(changeListener);
    }

    private void addSequenceNumbersOption(SequenceViewerDescriptor descriptor) {
        // Starts on except for contigs, and is hidden and disabled when there is only one
        // sequence.
        showSequenceNumbersByNameOption = addBooleanOption("showSequenceNumbersByName", "Show sequence numbers", !descriptor.contig);
        showSequenceNumbersByNameOption.setDisabledValue(false);
        showSequenceNumbersByNameOption.setEnabled(descriptor.sequenceCount > 1);
        showSequenceNumbersByNameOption.setVisible(descriptor.sequenceCount > 1);
        showSequenceNumbersByNameOption.addChangeListener(changeListener);
    }

    /**
     * Both toggles share the same isDisplayingSequences result, which needs displayOptions to have
     * been set.
     */
    public void updateEnabledStates() {
        showNamesOption.setEnabled(isDisplayingSequences());
        showFieldOption.setEnabled(isDisplayingSequences());
    }

    /**
     * Selects the widest numbering choice: All Sequences for alignments, Both otherwise.
     */
    private Runnable selectAllValueTask = new Runnable() {
        @Override
        public void run() {
            if(manager.isAlignment()) {
                residueNumbersTypeOption.setValue(allSequencesValue);
            }
            else {
                residueNumbersTypeOption.setValue(bothNumberingValue);
            }
        }
    };

    /**
     * updateNumberingEnabled runs first so the read and later write use the combo now shown. The
     * change is queued on the background runner only when needed. For example, a non-alignment on
     * Standard gets Both, while Source is left alone.
     */
    public void restoreAllNumbering() {
        updateNumberingEnabled();
        OptionValue currentValue = residueNumbersTypeOption.getValue();
        if(manager.isAlignment()) {
            if(!currentValue.equals(allSequencesValue)) {
                manager.backgroundRunner.runLater(selectAllValueTask);
            }
        }
        else {
            if(currentValue.equals(standardValue)) {
                manager.backgroundRunner.runLater(selectAllValueTask);
            }
        }
    }


    /**
     * Selects the default choice: Alignment for alignments, Standard otherwise.
     */
    private Runnable selectDefaultValueTask = new Runnable() {
        @Override
        public void run() {
            if(manager.isAlignment()) {
                residueNumbersTypeOption.setValue(alignmentBasesValue);
            }
            else {
                residueNumbersTypeOption.setValue(standardValue);
            }
        }
    };

    /**
     * Reverses restoreAllNumbering. An alignment on All Sequences is queued to return to
     * Alignment, and a non-alignment on Source to return to Standard. Other choices, such as Both,
     * are kept.
     */
    public void restoreDefaultNumbering() {
        updateNumberingEnabled();
        OptionValue currentValue = residueNumbersTypeOption.getValue();
        if(manager.isAlignment()) {
            if(currentValue.equals(allSequencesValue)) {
                manager.backgroundRunner.runLater(selectDefaultValueTask);
            }
        }
        else {
            if(currentValue.equals(sourceValue)) {
                manager.backgroundRunner.runLater(selectDefaultValueTask);
            }
        }
    }
}

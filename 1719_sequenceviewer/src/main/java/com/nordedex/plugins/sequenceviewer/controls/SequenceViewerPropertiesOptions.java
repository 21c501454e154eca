/*
 * Builds the viewer's "Properties" panel: name toggles with a field chooser, residue numbering
 * with a numbering-type combo, mini-map, sequence numbers and block outlining. Most options report
 * changes through refreshListener or fireOptionsChanged, and the name options first call
 * context.nameFields.updateNames. For alignments two numbering combos exist, and
 * updateNumberTypeOptions points residueNumbersType at whichever one fits the current reference
 * state, so every numbering query reads the visible combo. setDisplayOptions must run before
 * refresh, updateEnabledState or isDisplayNeeded, since isDisplayNeeded reads displayOptions.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GIconButton;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.ComponentLocator;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.SequenceViewerFields;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerPropertiesOptions extends AbstractSequenceViewerOptions {

    /**
     * Enabled only while showField is true, through the dependency added at the end of
     * addNameOptions.
     */
    public Options.ComboBoxOption<SequenceViewerFields.NameField> fieldToShow;
    public Options.BooleanOption showNames;
    public Options.BooleanOption showField;

    public Options.BooleanOption showResidueNumbers;
    public Options.BooleanOption showSequenceNumbers;
    public OptionHolder<Boolean,BooleanOption> outlineBlocks;

    private final SequenceViewerLayoutOptions layoutOptions;
    /**
     * Null until setDisplayOptions is called; isDisplayNeeded dereferences it without a check.
     */
    private SequenceViewDisplayOptions displayOptions;
    public BooleanOption showMiniMap;
    /**
     * The active numbering combo; for alignments it is reassigned between alignmentNumbersType and
     * residueNumbersTypeWithReference, and for single sequences the other two fields stay null.
     */
    private ComboBoxOption<OptionValue> residueNumbersType;
    private ComboBoxOption<OptionValue> residueNumbersTypeWithReference;
    private ComboBoxOption<OptionValue> alignmentNumbersType;

    public SequenceViewerPropertiesOptions(SequenceViewerConfig c, SequenceViewerContext context, SequenceViewerLayoutOptions layoutOptions) {
        super(c, context);
        this.layoutOptions = layoutOptions;
        
        this.addNameOptions(c);
        this.addResidueNumberOptions();
        this.addMiniMapOption(c);
        addSequenceNumberOption(c);
        addOutlineOption();
    }

    @Override
    public void refresh() {
        // Names are updated before enabled states are recomputed and before the superclass refresh
        // runs.
        context.nameFields.updateNames();
        updateEnabledState();
        super.refresh();
    }

    @Override
    public String getIdentifier() {
        return "properties";
    }

    @Override
    public String getTitle() {
        return "Properties";
    }

    private void addNameOptions(SequenceViewerConfig config) {
        // The label is pluralised from the config count: 1 sequence gives "Show Name", 3 give
        // "Show Names".
        showNames = addBooleanOption("showNames", "Show Name"+(config.sequenceCount > 1 ? "s" : ""), true);
        showNames.setDisabledValue(false);
        showNames.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // When nothing besides one plain sequence is shown, a toggle causes neither a name
                // update nor an options-changed event.
                if(!isDisplayNeeded()) {
                    return;
                }
                context.nameFields.updateNames();
                fireOptionsChanged();
            }
        });
        showField = addBooleanOption("showField", "Show", false);
        showField.setDisabledValue(false);
        showField.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(!isDisplayNeeded()) {
                    return;
                }
                context.nameFields.updateNames();
                fireOptionsChanged();
            }
        });
        // The field list is copied into an array sized to the available fields; the initial choice
        // comes from nameFields' default.
        fieldToShow = (Options.ComboBoxOption<SequenceViewerFields.NameField>)addComboBoxOption("fieldToShow", "", (SequenceViewerFields.NameField[])context.nameFields.getAvailableFields().toArray(new SequenceViewerFields.NameField[context.nameFields.getAvailableFields().size()]), context.nameFields.getDefaultField());
        // Unlike the two toggles, this listener does not check isDisplayNeeded.
        fieldToShow.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                context.nameFields.updateNames();
                fireOptionsChanged();
            }
        });
        showField.addDependent(fieldToShow, true);
    }

    void setDisplayOptions(SequenceViewDisplayOptions displayOptions) {
        this.displayOptions = displayOptions;
        updateEnabledState();
    }

    /**
     * Returns false only when every condition holds: one sequence, no extra rows, no annotations
     * shown, graph 0 hidden, no consensus, no translation and no header for sequence 0. A single
     * sequence with its translation shown returns true.
     */
    public boolean isDisplayNeeded() {
        if(context.getSequenceCount() ==1 && !context.hasAdditionalRows(false) && !layoutOptions.isShowingAnnotations() && !context.graphs.isVisible(0) && !(Boolean)displayOptions.showConsensus.getValue() && !(Boolean)displayOptions.showTranslation.getValue() && context.sequenceData.getHeader(0) == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns null for zero or one sequence, so callers must handle a missing button. The menu is
     * rebuilt from the sorter's current items on each click, placed relative to controlsPanel and
     * shown over the view component.
     */
    GIconButton createSortButton() {
        if(context.getSequenceCount() <= 1) {
            return null;
        }
        GIconButton sortButton = new GIconButton(StandardIcons.sort.getIcons().getIcon16());
        sortButton.setToolTipText("Sort sequences");
        sortButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = new GPopupMenu();
                for (JMenuItem item : context.sorter.getSortMenuItems()) {
                    menu.add(item);
                }
                Point point = ComponentLocator.getPopupLocation((Component)context.controlsPanel);
                menu.show(context.getViewComponent(), point.x, point.y);
            }
        });
        return sortButton;
    }

    private void addOutlineOption() {
        String residueString = context.getResidueNamePlural();
        // The stored key differs from the label; renaming it would drop saved preferences for this
        // option.
        outlineBlocks = new OptionHolder<Boolean, Options.BooleanOption>(addBooleanOption(
                "showUglyBlackBoxesAroundResidues",
                "Outline " + residueString + " when zoomed out",
                false
        ));
        outlineBlocks.option.setDescription("Outlines blocks of " + residueString + " when zoomed out far enough such that individual " + residueString + " are not displayed");
        outlineBlocks.option.addChangeListener(refreshListener);
    }

    /**
     * These values are set by field initializers, which run before the constructor body, so they
     * exist when addResidueNumberOptions builds its lists.
     */
    private final OptionValue alignmentValue = new OptionValue("alignmentBases", "Alignment", "Number just the alignment");
    private final OptionValue referenceValue = new OptionValue("referenceBases", "Reference", "Number just the reference sequence");

    private final OptionValue bothValue = new OptionValue("both", "Both", "Number both the alignment and reference sequence");

    private final OptionValue allValue = new OptionValue("all", "All Sequences", "Number the alignment and all sequences");

    private final OptionValue standardValue = new OptionValue("sequence", "Standard", "Number starting from 1");
    private final OptionValue sourceValue = new OptionValue("original", "Source", "Number using positions from the source sequence(s)");

    /**
     * Reuses the "all" key of allValue with a different label; it only appears in the
     * single-sequence list, while allValue only appears in alignment lists.
     */
    private final OptionValue bothSequencesValue = new OptionValue("all", "Both");

    /**
     * Lays the toggle and combo out on one row. Single sequences get Standard, Source and Both,
     * default Both, and a sequenceData listener keeps the combo's enabled state tied to source
     * positions. Alignments get a plain combo and a with-reference combo.
     */
    private void addResidueNumberOptions() {
        beginAlignHorizontally(null, false);
        showResidueNumbers = addBooleanOption("showResidueNumbers", context.getResidueName() + " numbers:", true);
        SimpleListener updateListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                updateNumberTypeOptions();
            }
        };

        List<OptionValue> values;
        OptionValue defaultValue;
        if(context.isAlignment()) {
            values = Arrays.asList(alignmentValue, allValue);
            defaultValue = alignmentValue;
        }
        else {
            values = Arrays.asList(standardValue, sourceValue, bothSequencesValue);
            defaultValue = bothSequencesValue;
            context.sequenceData.addListener(updateListener);
        }
        residueNumbersType = addComboBoxOption("showResidueNumbersType", "", values, defaultValue);
        if(!context.isAlignment()) {
            residueNumbersType.setDisabledValue(standardValue);
        }
        final int extraPaddingForScrollBarsThatMayAppear = ExpandableOptions.getExtraPaddingForScrollBarsThatMayAppear();
        residueNumbersType.setFillHorizontalSpace(true);
        // Width is the combo's own preferred width minus the padding reserved for scroll bars.
        residueNumbersType.setPreferredWidth(((JComboBox)residueNumbersType.getComponent()).getPreferredSize().width - extraPaddingForScrollBarsThatMayAppear);
        showResidueNumbers.addDependent(residueNumbersType, true, false);

        if(context.isAlignment()) {
            alignmentNumbersType = residueNumbersType;
            residueNumbersTypeWithReference = addComboBoxOption("showResidueNumbersTypeWithReference", "", Arrays.asList(alignmentValue, referenceValue, bothValue, allValue), bothValue);
            showResidueNumbers.addDependent(residueNumbersTypeWithReference, true, false);
            residueNumbersTypeWithReference.addChangeListener(refreshListener);
            residueNumbersTypeWithReference.setFillHorizontalSpace(true);
            // Width is taken from the first combo so both alignment combos match.
            residueNumbersTypeWithReference.setPreferredWidth(((JComboBox)residueNumbersType.getComponent()).getPreferredSize().width - extraPaddingForScrollBarsThatMayAppear);

        }
        residueNumbersType.addChangeListener(refreshListener);
        showResidueNumbers.addChangeListener(refreshListener);

        endAlignHorizontally();

        // Chooses which alignment combo is visible before the panel is first shown.
        updateNumberTypeOptions();
    }

    /**
     * False when numbering is off. For alignments it returns true for every choice except
     * Reference, and for single sequences for every choice except Source; an alignment set to Both
     * returns true.
     */
    public boolean isShowingReferenceNumbers() {
        if(! showResidueNumbers.getValue()) return false;
        OptionValue value = residueNumbersType.getValue();
        if(context.isAlignment()) {
            return !value.equals(referenceValue);
        }
        else {
            return !value.equals(sourceValue);
        }
    }

    /**
     * The index is passed to isReferenceRow despite its name. For alignments Alignment gives
     * false, All gives true, and Reference or Both give true only for the reference row; for
     * single sequences Source or Both give true and Standard false.
     */
    public boolean shouldNumberResidue(int column) {
        if(column == -1) {
            return false;
        }
        if(! showResidueNumbers.getValue()) return false;
        OptionValue value = residueNumbersType.getValue();
        if(context.isAlignment()) {
            if(value.equals(alignmentValue)) {
                return false;
            }
            else if(value.equals(allValue)) {
                return true;
            }
            else {
                return context.reference.isReferenceRow(column);
            }
        }
        else {
            return !value.equals(standardValue);
        }
    }

    public boolean isNumberingAllSequences() {
        // For alignments only All counts; for single sequences either Source or Both counts.
        if(! (Boolean)showResidueNumbers.getValue()) return false;
        OptionValue value = residueNumbersType.getValue();
        if(context.isAlignment()) {
            return value.equals(allValue);
        }
        else {
            return !value.equals(standardValue);
        }
    }

    @Override
    public void onSettingsChanged(boolean visibilityChanged) {
        updateNumberTypeOptions();
    }

    private void updateNumberTypeOptions() {
        if (context.isAlignment()) {
            boolean showAlignmentTypes = context.reference.hasReference();
            // Reassigning residueNumbersType makes all later getValue calls read the visible
            // combo; both combos already carry refreshListener.
            residueNumbersType = (showAlignmentTypes ? residueNumbersTypeWithReference : alignmentNumbersType);
            alignmentNumbersType.setVisible(!showAlignmentTypes);
            residueNumbersTypeWithReference.setVisible(showAlignmentTypes);
        } else {
            // Without source positions the single-sequence combo is disabled and falls back to its
            // disabled value, Standard.
            residueNumbersType.setEnabled(context.sequenceData.hasSourcePositions());
        }
    }


    private void addMiniMapOption(SequenceViewerConfig c) {
        // && binds tighter than ||, so the default is on for a large contig, or whenever the
        // config asks for the mini-map.
        showMiniMap = addBooleanOption("showMiniMap", "Mini-map", (c.isContig && c.isLarge || c.showMiniMap));
        showMiniMap.setDescription("Shows/hides the mini-map at the top of the view for highlighting the currently displayed location in the entire sequence");
        showMiniMap.addChangeListener(refreshListener);
    }

    private void addSequenceNumberOption(SequenceViewerConfig c) {
        showSequenceNumbers = addBooleanOption("showSequenceNumbers", "Show sequence numbers", true);
        showSequenceNumbers.setDisabledValue(false);
        // With one sequence the option is hidden and disabled, which makes its disabled value
        // false apply.
        showSequenceNumbers.setEnabled(c.sequenceCount > 1);
        showSequenceNumbers.setVisible(c.sequenceCount > 1);
        showSequenceNumbers.addChangeListener(refreshListener);
    }

    public void updateEnabledState() {
        showNames.setEnabled(isDisplayNeeded());
        showField.setEnabled(isDisplayNeeded());
    }

    /**
     * Switches numbering to its widest choice: All for alignments, Both for single sequences.
     */
    private Runnable resetNumberTypeAction = new Runnable() {
        @Override
        public void run() {
            if(context.isAlignment()) {
                residueNumbersType.setValue(allValue);
            }
            else {
                residueNumbersType.setValue(bothSequencesValue);
            }
        }
    };

    /**
     * Refreshes the active combo first so the check reads the visible one. The change is deferred
     * through the scheduler; the runnable reads residueNumbersType when it runs, not when it is
     * scheduled. A single sequence already on Source is left unchanged.
     */
    public void resetResidueNumberType() {
        updateNumberTypeOptions();
        OptionValue value = residueNumbersType.getValue();
        if(context.isAlignment()) {
            if(!value.equals(allValue)) {
                context.scheduler.runLater(resetNumberTypeAction);
            }
        }
        else {
            if(value.equals(standardValue)) {
                context.scheduler.runLater(resetNumberTypeAction);
            }
        }
    }

    /**
     * Switches numbering back to its narrowest choice: Alignment for alignments, Standard for
     * single sequences.
     */
    private Runnable defaultNumberTypeAction = new Runnable() {
        @Override
        public void run() {
            if(context.isAlignment()) {
                residueNumbersType.setValue(alignmentValue);
            }
            else {
                residueNumbersType.setValue(standardValue);
            }
        }
    };

    /**
     * Reverts only from All (alignments) or Source (single sequences); Both and Reference are
     * kept.
     */
    public void clearResidueNumberType() {
        updateNumberTypeOptions();
        OptionValue value = residueNumbersType.getValue();

        if(context.isAlignment()) {
            if(value.equals(allValue)) {
                context.scheduler.runLater(defaultNumberTypeAction);
            }
        }
        else {
            if(value.equals(sourceValue)) {
                context.scheduler.runLater(defaultNumberTypeAction);
            }
        }
    }
}

/*
 * Builds the properties settings for the sequence viewer: names with an optional extra name field,
 * residue numbers, original residue numbers, sequence numbers, and outlining residues when zoomed
 * out. Whether the name options are enabled comes from isThereAnyPointInShowingNames. That method
 * reads the layout options and the complement and translation options, so it needs
 * setComplementAndTranslationOptions to have been called first. Name and field changes refresh the
 * controller's sequence names before settingsChanged. A circularity change refreshes the names and
 * re-checks their enabled state, and the original-numbers option follows annotation changes
 * through a listener on the annotation manager.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.GIconButton;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.SequenceCanvasMouseController;
import com.nordedex.plugins.sequenceviewer.SequenceNames;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerPropertiesOptions extends AbstractSequenceViewerOptions {

    public Options.ComboBoxOption<SequenceNames.NameField> fieldToShow;

    public Options.BooleanOption showNames;
    public Options.BooleanOption showField;
    public Options.BooleanOption showResiduePositions;
    public Options.BooleanOption showOriginalResiduePositions;
    public Options.BooleanOption showSequenceNumbers;
    public OverridableOptionValue<Boolean, Options.BooleanOption> outlineResidues;

    /**
     * Supplies isShowCircular when deciding whether names are worth showing.
     */
    private final SequenceViewerLayoutOptions layoutOptions;
    /**
     * Must be set before isThereAnyPointInShowingNames runs, since that method dereferences it.
     */
    private SequenceViewDisplayOptions complementAndTranslation;

    public SequenceViewerPropertiesOptions(final SequenceDescriptor descriptor, SequenceViewerController manager, final SequenceViewerLayoutOptions layoutOptions) {
        super(descriptor, manager);

        this.layoutOptions = layoutOptions;

        addShowNamesOptions(descriptor);
        addShowResidueNumbersOption();
        addShowOriginalResidueNumbersOption(descriptor);
        addShowSequenceNumbersOption(descriptor);
        addUglyBlackBoxesOption();
    }

    @Override
    public void circularityChanged() {
        // Names are refreshed before the check, because switching between circular and linear
        // display changes whether names are worth showing.
        manager.sequenceNames.refresh();
        checkShowNamesOptions();
        super.circularityChanged();
    }

    @Override
    public String getName() {
        return "properties";
    }

    @Override
    public String getLabel() {
        return "Properties";
    }

    private void addShowOriginalResidueNumbersOption(final SequenceDescriptor descriptor) {
        // originalOffset is 1 only for alignments of three or more sequences. The option starts on
        // only when the offset is 0 and the descriptor disallows circular display, so a
        // two-sequence alignment with circular display disallowed starts with original numbers
        // shown.
        int originalOffset = descriptor.alignment && descriptor.sequenceCount > 2 ? 1 : 0;
        showOriginalResiduePositions = (Options.BooleanOption) addBooleanOption("showOriginalResidueNumbers", "Show original " + manager.getResidueUnit() + " numbers",
                originalOffset == 0 && !descriptor.circularAllowed);
        showOriginalResiduePositions.setDescription("Refers to original sequence from which sequences in this document were extracted or aligned.");
        showOriginalResiduePositions.setDisabledValue(false);
        showOriginalResiduePositions.addChangeListener(basicChangeListener);

        // Enabled only for alignments or documents with annotations. It is evaluated once now and
        // again whenever the annotation manager reports a change.
        final SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                showOriginalResiduePositions.setEnabled(manager.isAlignment() || manager.annotationManager.hasAnnotations());
            }
        };
        listener.objectChanged();
        manager.annotationManager.addListener(listener);
    }

    private void addShowNamesOptions(SequenceDescriptor descriptor) {
        // The label reads "Show Names" for more than one sequence and "Show Name" otherwise.
        showNames = (Options.BooleanOption) addBooleanOption("showNames", "Show Name" + (descriptor.sequenceCount > 1 ? "s" : ""), true);
        showNames.setDisabledValue(false);
        showNames.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Does nothing while names are pointless for the current view, so no refresh or
                // settings change happens.
                if(!isThereAnyPointInShowingNames()) {
                    return;
                }
                manager.sequenceNames.refresh();
                settingsChanged();
            }
        });

        showField = (Options.BooleanOption) addBooleanOption("showField", "Show", false);
        showField.setDisabledValue(false);
        showField.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(!isThereAnyPointInShowingNames()) {
                    return;
                }
                manager.sequenceNames.refresh();
                settingsChanged();
            }
        });

        // Lists the controller's name fields and starts on its description field. It depends on
        // showField.
        fieldToShow = (Options.ComboBoxOption<SequenceNames.NameField>) addComboBoxOption(
                "fieldToShow",
                "",
                manager.sequenceNames.getNameFields().toArray(new SequenceNames.NameField[manager.sequenceNames.getNameFields().size()]),
                manager.sequenceNames.getDescriptionField());
        fieldToShow.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                manager.sequenceNames.refresh();
                settingsChanged();
            }
        });
        showField.addDependent(fieldToShow, true);
    }

    void setComplementAndTranslationOptions(SequenceViewDisplayOptions complementAndTranslation) {
        this.complementAndTranslation = complementAndTranslation;
        checkShowNamesOptions();
    }

    /**
     * Names count as pointless only for a single sequence that is shown linearly, for which
     * viewModel.isWrappedAt(0) is false, and that shows neither translation nor complement. For
     * example, one linear, unwrapped sequence with translation on still returns true.
     */
    public boolean isThereAnyPointInShowingNames() {
        return !(manager.getSequenceCount() == 1 &&
                !layoutOptions.isShowCircular() &&
                !manager.viewModel.isWrappedAt(0)
                && !(Boolean) complementAndTranslation.showTranslation.getValue()
                && !(Boolean)complementAndTranslation.showComplement.getValue());
    }

    /**
     * Returns null when there is at most one sequence. Otherwise the button pops up the
     * controller's sort actions on the canvas, at the point that
     * SequenceCanvasMouseController.pointRelativeTo gives.
     */
    GIconButton createSortButton() {
        if (manager.getSequenceCount() > 1) {
            final GIconButton button = new GIconButton(StandardIcons.sort.getIcons().getIcon16());
            button.setToolTipText("Sort sequences");
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JPopupMenu menu = new GPopupMenu();
                    for (JMenuItem item : manager.actions.getItems()) {
                        menu.add(item);
                    }
                    Point point = SequenceCanvasMouseController.pointRelativeTo(manager.canvas);
                    menu.show(manager.canvas, point.x, point.y);
                }
            });
            return button;
        } else {
            return null;
        }
    }

    private void addUglyBlackBoxesOption() {
        // The label and description both use the controller's sequence-unit word, for example
        // "Outline <units> when zoomed out".
        String units = manager.getSequenceUnits();
        outlineResidues = new OverridableOptionValue<Boolean, Options.BooleanOption>((Options.BooleanOption)
                addBooleanOption("showUglyBlackBoxesAroundResidues", "Outline " + units + " when zoomed out", false));
        outlineResidues.option.setDescription("Outlines blocks of " + units + " when zoomed out far enough such that individual " + units + " are not displayed");
        outlineResidues.option.addChangeListener(basicChangeListener);
    }

    private void addShowResidueNumbersOption() {
        showResiduePositions = (Options.BooleanOption) addBooleanOption("showResidueNumbers", "Show " + manager.getResidueUnit() + " numbers", true);
        showResiduePositions.addChangeListener(basicChangeListener);
    }

    /**
     * Shown and enabled only for documents with more than one sequence; when disabled its value is
     * false.
     */
    private void addShowSequenceNumbersOption(final SequenceDescriptor descriptor) {
        showSequenceNumbers = (Options.BooleanOption) addBooleanOption("showSequenceNumbers", "Show sequence numbers", true);
        showSequenceNumbers.setDisabledValue(false);
        showSequenceNumbers.setEnabled(descriptor.sequenceCount > 1);
        showSequenceNumbers.setVisible(descriptor.sequenceCount > 1);
        showSequenceNumbers.addChangeListener(basicChangeListener);
    }

    /**
     * Both name options share one enabled state.
     */
    public void checkShowNamesOptions() {
        showNames.setEnabled(isThereAnyPointInShowingNames());
        showField.setEnabled(isThereAnyPointInShowingNames());
    }
}

/*
 * Builds the Residues section of the viewer controls: complement and translation check boxes in
 * the section header, and a bordered box of translation settings (genetic code, frame, relative-to
 * for alignments, colors). Every control writes to viewer.preferences and notifies the shared
 * controls object. A ComponentEnabler seeded from showResidues holds the controls, and each
 * translation setting carries a condition so it is enabled only while a translation is shown.
 * Nothing is built for read-only viewers; refresh allows for that, but updateFrameSelection
 * expects the controls to exist.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ComponentFlasher;
import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GeneticCodeComboBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPreferences;
import com.nordedex.plugins.sequenceviewer.translation.BestTranslationFrameWorker;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameRelativeTo;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import jebl.evolution.sequences.GeneticCode;

public class ResidueControls {

    private SequenceViewer2 viewer;
    private final SequenceViewerControls controls;
    private final ExpandableOptions options;

    /**
     * Two check boxes drive the same translation preference: this one heads the translation
     * settings box and the other sits in the section header; updateTranslation keeps them in step.
     */
    private JCheckBox translationCheckBox;
    private JCheckBox proTranslationCheckBox;
    private ComponentEnabler complementRow;
    private GComboBox frameComboBox;

    /**
     * Alias of complementRow; it stays null for a read-only viewer, which refresh checks.
     */
    private ComponentEnabler activeRow;
    private ExpandableOptions.ExpandableOptionsPanel residuePanel;

    ResidueControls(SequenceViewer2 v, SequenceViewerControls controls, ExpandableOptions options) {
        viewer = v;
        this.controls = controls;
        this.options = options;
        buildControls();
    }

    void refresh() {
        if (activeRow != null) {
            activeRow.applyEnabledState();
        }
    }

    /**
     * Opens the Residues section, then flashes each translation-setting label and scrolls it into
     * view.
     */
    public void flashAndReveal() {
        options.setOpen(residuePanel, true);
        for (JComponent flashComponent : flashComponents) {
            ComponentFlasher.flashComponent(flashComponent);
            flashComponent.scrollRectToVisible(flashComponent.getBounds());
        }
    }

    /**
     * Declared after the constructor but initialised before the constructor body runs, so
     * buildControls can already add labels to it.
     */
    private List<JComponent> flashComponents = new ArrayList<JComponent>();

    private void buildControls() {

        // Read-only viewers get no Residues section at all, and every control field stays null.
        if (viewer.isReadOnly()) {
            return;
        }

        final SequenceViewerPreferences preferences = viewer.preferences;

        // The rows start enabled or disabled according to showResidues.
        complementRow = new ComponentEnabler(preferences.showResidues);
        activeRow = complementRow;
        final JCheckBox cb = new ProOnlyComponents.CheckBox("Complement  &", ProOnlyComponents.CheckBox.ProOnlySuffix.NONE);

        cb.setSelected(preferences.getShowReverseComplement());
        cb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.setShowReverseComplement(cb.isSelected());
                controls.preferenceChanged();
                controls.generalControls.refreshView();
            }
        });

        complementRow.addComponent(cb);

        translationCheckBox = new ProOnlyComponents.CheckBox("Translation", ProOnlyComponents.CheckBox.ProOnlySuffix.PRO_ONLY);
        translationCheckBox.setSelected(preferences.getShowTranslation());
        proTranslationCheckBox = new ProOnlyComponents.CheckBox("Translation", ProOnlyComponents.CheckBox.ProOnlySuffix.PRO);
        proTranslationCheckBox.setSelected(preferences.getShowTranslation());

        // Either translation box writes the shared preference and then goes through
        // updateTranslation, which re-ticks both boxes from the stored state.
        translationCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.setShowTranslation(translationCheckBox.isSelected());
                updateTranslation();
            }
        });
        complementRow.addComponent(translationCheckBox);

        proTranslationCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.setShowTranslation(proTranslationCheckBox.isSelected());
                updateTranslation();
            }
        });
        complementRow.addComponent(translationCheckBox);

        VerticalLayoutPanel sequencePanel = new VerticalLayoutPanel();

        SequenceViewerControls.setBorderOutsideRoundedBoxes(sequencePanel);
        // translationCheckBox heads the rounded box around the code panel. The code panel's
        // enabling condition reads both translation boxes, and it is first evaluated at
        // applyEnabledState below.
        RoundedBorderPanelWithCheckboxHeader border = new RoundedBorderPanelWithCheckboxHeader(this.translationCheckBox, createCodePanel(complementRow));

        sequencePanel.addComponent(border);

        complementRow.applyEnabledState();

        JPanel siteOptions = new JPanel();
        siteOptions.setLayout(new BoxLayout(siteOptions, BoxLayout.X_AXIS));
        siteOptions.add(cb);
        siteOptions.add(proTranslationCheckBox);
        // The expandable section uses the complement box and the PRO translation box as its header
        // row.
        residuePanel = options.addOption("residue_options", "Residues", sequencePanel, siteOptions, false);
    }

    private void updateTranslation() {
        // The layout is invalidated before notifying, and the enabler is re-applied last, after
        // both boxes are re-ticked, because the translation condition reads their state.
        viewer.renderer.invalidateLayout();
        controls.preferenceChanged();
        controls.generalControls.refreshView();
        translationCheckBox.setSelected(viewer.preferences.isTranslationShown());
        proTranslationCheckBox.setSelected(viewer.preferences.isTranslationShown());
        complementRow.applyEnabledState();
    }

    private JPanel createCodePanel(final ComponentEnabler r) {
        OptionsPanel codePanel = new OptionsPanel(false, false);

        codePanel.setHorizontallyCompact(true);
        codePanel.setLabelPosition(GridBagConstraints.WEST);
        codePanel.setBorder(new EmptyBorder(0, 3, 0, 3));
        final SequenceViewerPreferences preferences = viewer.preferences;
        final GLabel codeLabel = new GLabel("Genetic code: ");
        flashComponents.add(codeLabel);

        ComponentEnabler.EnablingCondition translationEnabledCondition = new ComponentEnabler.EnablingCondition() {
            @Override
            public boolean isSatisfied() {
                // && binds tighter than ||, so this is true when either translation box is enabled
                // and ticked, or when the display already has a translation. For example, with
                // both boxes unticked but hasTranslation true, the settings stay enabled.
                return translationCheckBox.isEnabled() && translationCheckBox.isSelected() || viewer.sequenceDisplay.hasTranslation()
                        || proTranslationCheckBox.isEnabled() && proTranslationCheckBox.isSelected();
            }
        };
        r.addCondition(codeLabel, translationEnabledCondition);

        final GeneticCodeComboBox geneticCodeComboBox = new GeneticCodeComboBox(null);
        geneticCodeComboBox.setPrototypeDisplayValue(GeneticCode.UNIVERSAL.getDescription());
        // Resets to the universal code, then takes the last code whose name equals the stored
        // text; with no match, including a null text, the universal code stays.
        preferences.geneticCode = GeneticCode.UNIVERSAL;
        for (GeneticCode geneticCode : GeneticCode.getGeneticCodes()) {
            if (geneticCode.getName().equals(preferences.geneticCodeText)) {
                preferences.geneticCode = geneticCode;
            }
        }
        // The selection is set before the item listener is attached, so the initial value does not
        // fire it.
        geneticCodeComboBox.setSelectedGeneticCode(preferences.geneticCode);
        codePanel.addTwoComponents(codeLabel, geneticCodeComboBox, false, true);
        r.addCondition(geneticCodeComboBox, translationEnabledCondition);

        geneticCodeComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // JComboBox reports both the deselected and the selected item, so this usually
                // runs twice per change; each run reads the current selection and gives the same
                // result.
                preferences.geneticCode = geneticCodeComboBox.getSelectedGeneticCode();
                // The name is stored as well so that the next build can find the code again by
                // name in the loop above.
                preferences.geneticCodeText = preferences.geneticCode.getName();
                controls.preferenceChanged();
                onChange();
            }
        });


        final GLabel frameLabel = new GLabel("Frame: ");
        flashComponents.add(frameLabel);
        r.addCondition(frameLabel, translationEnabledCondition);
        frameComboBox = new GComboBox(SequenceViewerTranslationFrameOption.values());
        frameComboBox.setMaximumRowCount(50);
        // The prototype text only sizes the combo's width.
        frameComboBox.setPrototypeDisplayValue("By Selection or Anno");
        codePanel.addTwoComponents(frameLabel, frameComboBox, false, true);
        r.addCondition(frameComboBox, translationEnabledCondition);

        frameComboBox.setSelectedItem(preferences.getTranslationFrame());
        frameComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                preferences.setTranslationFrame((SequenceViewerTranslationFrameOption)frameComboBox.getSelectedItem());
                viewer.renderer.invalidateLayout();
                controls.preferenceChanged();
                // The enabler is re-applied here because the relative-to controls are enabled or
                // disabled according to the chosen frame.
                r.applyEnabledState();
                onChange();
            }
        });

        if (viewer.isAlignment()) {
            final GLabel relativeToLabel = new GLabel("Relative to: ");
            flashComponents.add(relativeToLabel);
            r.addCondition(relativeToLabel, translationEnabledCondition);
            final GComboBox relativeToCombo = new GComboBox(SequenceViewerTranslationFrameRelativeTo.values());
            relativeToCombo.setMaximumRowCount(50);
            codePanel.addTwoComponents(relativeToLabel, relativeToCombo, false, true);
            r.addCondition(relativeToCombo, translationEnabledCondition);
            // The relative-to controls carry this condition on top of the translation one, so
            // choosing SelectionOrAnnotation as the frame disables them.
            ComponentEnabler.EnablingCondition relativeToCondition = new ComponentEnabler.EnablingCondition() {
                @Override
                public boolean isSatisfied() {
                    return !preferences.getTranslationFrame().equals(SequenceViewerTranslationFrameOption.SelectionOrAnnotation);
                }
            };
            r.addCondition(relativeToCombo, relativeToCondition);
            r.addCondition(relativeToLabel, relativeToCondition);

            relativeToCombo.setSelectedItem(preferences.getTranslationFrameRelativeTo());
            relativeToCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    preferences.setTranslationFrameRelativeTo((SequenceViewerTranslationFrameRelativeTo) relativeToCombo.getSelectedItem());
                    viewer.renderer.invalidateLayout();
                    controls.preferenceChanged();
                }
            });
        }

        final GLabel colorsLabel = new GLabel("Colors: ");
        flashComponents.add(colorsLabel);
        r.addCondition(colorsLabel, translationEnabledCondition);
        // The colors combo is built by the shared controls for the viewer's color scheme; only its
        // enabled state is managed here.
        final GComboBox colorsCombo = controls.createColorCombo(viewer.colorScheme);
        codePanel.addTwoComponents(colorsLabel, colorsCombo, false, true);
        r.addCondition(colorsCombo, translationEnabledCondition);

        onChange();

        return codePanel;
    }

    /**
     * Copies the frame from preferences into the combo; if it differs from the current selection,
     * the combo's item listener fires and writes it back. This needs buildControls to have run,
     * which does not happen for read-only viewers.
     */
    public void updateFrameSelection() {
        frameComboBox.setSelectedItem(viewer.preferences.getTranslationFrame());
    }

    private int refreshCount = 0;

    private BestTranslationFrameWorker frameOptions = new BestTranslationFrameWorker(new BestTranslationFrameWorker.Owner() {

    });

    // Called after the translation settings change; does nothing here.
    public void onChange() {
    }
}

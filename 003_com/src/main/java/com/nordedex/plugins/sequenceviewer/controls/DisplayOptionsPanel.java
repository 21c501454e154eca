/*
 * Builds the "Layout & Properties" section of the sequence viewer's controls. It creates four
 * collapsible rounded sections (layout, properties, annotations and font sizes), stacks them in
 * one GridBag panel and registers that panel with the given ExpandableOptions. Each control starts
 * from the current value in the document's SequenceViewerPreferences. When the user changes a
 * control, its listener writes the value back and calls controls.preferenceChanged() so the viewer
 * refreshes. Some controls exist only for certain documents (contigs, non-alignments, documents
 * with a tree, several sequences), so their fields can stay null and later updates check for that.
 * The public update methods resync selected and enabled states after preferences change elsewhere.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ExpandableOptions;
import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.SequenceFields;
import com.nordedex.plugins.sequenceviewer.SequenceViewerPreferences;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class DisplayOptionsPanel {

    private ExpandableOptions expandableOptions;

    private JCheckBox linearViewCheckBox;
    private GCheckBox showCheckBox;
    private JComboBox showComboBox;

    /**
     * Stays null unless the document has a tree, because addShowTreeCheckBox returns early
     * otherwise.
     */
    private JCheckBox showTreeCheckBox = null;
    private JCheckBox treeCheckBox = null;
    private SequenceViewer2 document;

    private GCheckBox originalNumbersCheckBox;
    private GCheckBox wrapCheckBox;

    private SequenceViewerControls controls;

    /**
     * Non-null only for contigs. The wrap listener and the other readers test for null before
     * touching it.
     */
    private JCheckBox verticalCompressCheckBox;
    /**
     * Kept as a field so updateEnabledStates can push the stored zoomed-out height back into the
     * option.
     */
    private Options.IntegerOption residueHeightOption;
    /**
     * When set, showCheckBox's listener keeps it in step with the current show-names state.
     */
    private GCheckBox secondaryShowCheckBox = null;
    /**
     * Its panel becomes the Annotations section, and updateEnabledStates asks it to refresh from
     * settings.
     */
    private final AnnotationControls annotationOptions;
    private SequenceViewerPreferences preferences;

    public DisplayOptionsPanel(SequenceViewer2 doc, SequenceViewerControls controls, ExpandableOptions expandableOptions) {
        this.document = doc;
        this.controls = controls;
        this.expandableOptions = expandableOptions;
        // preferences and annotationOptions must both be set before buildPanel runs: every builder
        // reads and writes preferences, and buildPanel calls createPanel on annotationOptions.
        this.preferences = document.preferences;
        annotationOptions = new AnnotationControls(doc);       
        buildPanel();
    }


    /**
     * Puts each section on its own full-width row (gridwidth REMAINDER, weightx 1). With weighty 0
     * the rows keep their preferred heights instead of sharing extra vertical space.
     */
    private void buildPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        SequenceViewerControls.setBorderOutsideRoundedBoxes(panel);
        GridBagConstraints panelConstraints = new GridBagConstraints();
        panelConstraints.fill = GridBagConstraints.HORIZONTAL;
        panelConstraints.insets = new Insets(0,0,0,0);
        panelConstraints.gridwidth = GridBagConstraints.REMAINDER;
        panelConstraints.weightx = 1;
        panelConstraints.weighty = 0;
        panelConstraints.anchor = GridBagConstraints.WEST;

        List<RoundedBorderPanelWithDisclosureButton> panels = new ArrayList<RoundedBorderPanelWithDisclosureButton>();

        RoundedBorderPanelWithDisclosureButton layoutPanel = new RoundedBorderPanelWithDisclosureButton(
                new JLabel("Layout"), createLayoutPanel(), "SequenceViewerGeneralLayout", true);
        panels.add(layoutPanel);

        RoundedBorderPanelWithDisclosureButton propertiesPanel = new RoundedBorderPanelWithDisclosureButton(
                new JLabel("Properties"), createPropertiesPanel(), "SequenceViewerGeneralProperties", true);
        panels.add(propertiesPanel);

        RoundedBorderPanelWithDisclosureButton annotationsPanel = new RoundedBorderPanelWithDisclosureButton(
                new JLabel("Annotations"), annotationOptions.createPanel(), "SequenceViewerGeneralAnnotations", false);
        panels.add(annotationsPanel);

        RoundedBorderPanelWithDisclosureButton fontSizesPanel = new RoundedBorderPanelWithDisclosureButton(
                new ProOnlyComponents.Label("Font Sizes"), createFontSizesPanel(), "SequenceViewerGeneralFontSizes", false);
        panels.add(fontSizesPanel);

        for(RoundedBorderPanelWithDisclosureButton panelWithDisclosureButton : panels) {
            panel.add(panelWithDisclosureButton, panelConstraints);
        }

        // Each section's open state is initialized only after the whole panel has been added to
        // expandableOptions.
        expandableOptions.addOption("layout_options", "Layout  &  Properties", panel, null, false);

        for(RoundedBorderPanelWithDisclosureButton panelWithDisclosureButton : panels) {
            panelWithDisclosureButton.initializeOpenState();
        }
    }

    /**
     * The order of these calls is the top-to-bottom order of the rows. The sequence-numbers row
     * appears only when there are at least two sequences.
     */
    private JPanel createPropertiesPanel() {
        VerticalLayoutPanel panel = new VerticalLayoutPanel();
        addAnnotationSelector(panel);
        addResidueNumbersOption(panel);
        addOriginalNumbersCheckBox(panel);
        addSequenceNumbersOption(panel);
        addBlackBoxesOption(panel);
        return panel;
    }

    /**
     * Tree, compress and linear-view rows may add nothing, depending on the document. The
     * query-centric controls from SequenceViewerControls sit between the linear-view row and the
     * spaces row.
     */
    private JPanel createLayoutPanel() {
        VerticalLayoutPanel panel = new VerticalLayoutPanel();
        addWrapCheckBox(panel);
        addShowTreeCheckBox(panel);
        addVerticalCompressCheckBox(panel);
        addLinearViewCheckBox(panel);
        controls.queryCentricControls.addControls(panel);
        addShowSpacesOption(panel);
        addHideResiduesCheckBox(panel);
        return panel;
    }

    private void addHideResiduesCheckBox(VerticalLayoutPanel panel) {
        // The check box is inverted relative to the preference. If showResidues is true the box
        // starts unchecked, and checking it stores showResidues = false.
        String text = document.isNucleotide() ? "Hide bases and residues" : "Hide residues";
        final JCheckBox hideCheckBox = new ProOnlyComponents.CheckBox(text, ProOnlyComponents.CheckBox.ProOnlySuffix.PRO);
        hideCheckBox.setSelected(!preferences.showResidues);
        hideCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                preferences.showResidues = !hideCheckBox.isSelected();
                controls.preferenceChanged();
            }
        });
        panel.addComponent(hideCheckBox);
    }

    private void addWrapCheckBox(VerticalLayoutPanel panel) {
        // The first matching kind wins, and contig is tested before alignment. So a contig reads
        // "Wrap contig"; any other non-alignment reads "Wrap sequences" with 3 sequences and "Wrap
        // sequence" with 1.
        String type;
        if(document.isContig()) {
            type = "contig";
        }  else if(document.isAlignment()) {
            type = "alignment";
        } else if(document.getSequenceCount() > 1) {
            type = "sequences";
        }  else {
            type = "sequence";
        }
        wrapCheckBox = new GCheckBox("Wrap " + type);
        wrapCheckBox.setSelected(preferences.isWrapping());
        panel.addComponent(wrapCheckBox);
        wrapCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                preferences.setWrapping(wrapCheckBox.isSelected());
                controls.preferenceChanged();
                // Re-evaluated after the wrapping preference is stored, because
                // layoutState.canCompressVertically decides whether compression is offered.
                if(verticalCompressCheckBox != null) {
                    verticalCompressCheckBox.setEnabled(document.layoutState.canCompressVertically());
                }
            }
        });
        // Disabled when preferences turn wrapping off or a circular view is active.
        // updateEnabledStates reapplies the same rule.
        wrapCheckBox.setEnabled(!preferences.wrappingDisabled && !preferences.isCircularView());
    }

    private void addVerticalCompressCheckBox(VerticalLayoutPanel panel) {
        if(document.isContig()) {
            verticalCompressCheckBox = new ProOnlyComponents.CheckBox("Vertically compress contig", ProOnlyComponents.CheckBox.ProOnlySuffix.PRO);
            verticalCompressCheckBox.setToolTipText("Vertically compresses the contig so that multiple reads can appear in the same horizontal" +
                    " row.");

            verticalCompressCheckBox.setEnabled(document.layoutState.canCompressVertically());
            verticalCompressCheckBox.setSelected(preferences.isCompressContigs());
            verticalCompressCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    preferences.setCompressContigs(verticalCompressCheckBox.isSelected());
                    controls.preferenceChanged();
                }
            });
            panel.addComponent(verticalCompressCheckBox);
        } else {
            // Cleared explicitly for non-contigs so every null check elsewhere skips the box.
            verticalCompressCheckBox = null;
        }
    }

    private void addLinearViewCheckBox(VerticalLayoutPanel panel) {
        // Alignments get no linear-view box, so the field stays null and updateLinearViewCheckBox
        // skips it.
        if(document.isAlignment()) return;

        linearViewCheckBox = new ProOnlyComponents.CheckBox("Linear view on circular sequences", ProOnlyComponents.CheckBox.ProOnlySuffix.PRO);
        linearViewCheckBox.setSelected(preferences.isLinearViewForCircular());
        linearViewCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                preferences.setLinearViewForCircular(linearViewCheckBox.isSelected());
                // Runs before the viewer is notified, so the wrap, tree and show-names controls
                // are re-enabled or disabled against the new preference first.
                updateEnabledStates();
                controls.preferenceChanged();
            }
        });
        panel.addComponent(linearViewCheckBox);
        // Only enabled when the preferences report at least one circular sequence.
        linearViewCheckBox.setEnabled(preferences.hasCircularSequences());
    }

    private void addShowTreeCheckBox(VerticalLayoutPanel panel) {
        if(!document.treeState.hasTree()) return;

        showTreeCheckBox = new ProOnlyComponents.CheckBox("Show tree");
        showTreeCheckBox.setSelected(preferences.showTree);
        showTreeCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                preferences.showTree = showTreeCheckBox.isSelected();
                controls.preferenceChanged();
            }
        });
        // Starts disabled in circular view. updateEnabledStates later rechecks both the tree and
        // the view.
        showTreeCheckBox.setEnabled(!preferences.isCircularView());
        panel.addComponent(showTreeCheckBox);
    }

    private void addOriginalNumbersCheckBox(VerticalLayoutPanel panel) {
        originalNumbersCheckBox = new GCheckBox("Show original " + document.getResidueName() + " numbers");
        originalNumbersCheckBox.setToolTipText("Refers to original sequence from which sequences in this document were extracted or aligned.");
        originalNumbersCheckBox.setSelected(preferences.isShowPerSequencePositionLabels());
        originalNumbersCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                preferences.setShowPerSequencePositionLabels(originalNumbersCheckBox.isSelected());
                controls.preferenceChanged();
            }
        });
        panel.addComponent(originalNumbersCheckBox);

        // Alignments keep the box enabled even without original numbering; other documents depend
        // on originalNumbering.isAvailable().
        final SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                originalNumbersCheckBox.setEnabled(document.isAlignment() || document.originalNumbering.isAvailable());
            }
        };
        // Called once by hand so the initial enabled state is correct before originalNumbering
        // fires any change.
        listener.objectChanged();

        document.originalNumbering.addListener(listener);
    }

    private void addAnnotationSelector(VerticalLayoutPanel panel) {
        String showString = "Show";

        // The array is sized from a second getFieldOptions() call, so both calls must return
        // collections of the same size.
        SequenceFields.FieldOption[] options = document.sequenceFields.getFieldOptions().toArray(
                new SequenceFields.FieldOption[document.sequenceFields.getFieldOptions().size()]);
        showComboBox = new GComboBox(options);
        // The prototype value fixes the combo's preferred width regardless of the option texts.
        showComboBox.setPrototypeDisplayValue("Description");
        // Selects the option whose code matches the stored displayedNameCode and tells
        // sequenceFields about it. If nothing matches, the combo keeps its default selection and
        // sequenceFields is not updated here.
        for (SequenceFields.FieldOption option : options) {
            if (option.getCode2().equals(preferences.displayedNameCode)) {
                showComboBox.setSelectedItem(option);
                document.sequenceFields.setSelectedOption(option);
                break;
            }
        }
        showComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                SequenceFields.FieldOption selectedItem = (SequenceFields.FieldOption)showComboBox.getSelectedItem();
                preferences.displayedNameCode = selectedItem.getCode2();
                document.sequenceFields.setSelectedOption(selectedItem);
                controls.preferenceChanged();
            }
        });
        showCheckBox = new GCheckBox(showString);
        showCheckBox.setSelected(document.layoutState.isShowingNames());
        showCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // Leaves preferences unchanged when layoutState says names cannot be shown.
                if (!document.layoutState.canShowNames()) {
                    return;
                }
                preferences.setShowNames(showCheckBox.isSelected());
                if (secondaryShowCheckBox != null) {
                    secondaryShowCheckBox.setSelected(document.layoutState.isShowingNames());
                }
                // Read after setShowNames, so the combo follows the newly stored value.
                showComboBox.setEnabled(document.layoutState.isShowingNames());
                controls.preferenceChanged();
            }
        });

        showCheckBox.setEnabled(document.layoutState.canShowNames());
        showComboBox.setEnabled(document.layoutState.isShowingNames());
        // This second call sets the enabled state that stands after construction. The box is
        // enabled in circular view or with more than one sequence, so a single linear sequence
        // leaves it disabled.
        showCheckBox.setEnabled(preferences.isCircularView() || document.getSequenceCount() > 1);
        panel.addComponents(showCheckBox, showComboBox);
    }

    /**
     * Lets the option fill its row while fixing the spinner's preferred width at 50 pixels.
     */
    private void configureIntegerOption(Options.IntegerOption option) {
        option.setFillHorizontalSpace(true);
        setPreferredWidth(option.getComponent(), 50);
    }

    private JPanel createFontSizesPanel() {
        Options options = createOptions();

        // Residue font size is limited to 1–128. Each of the five options below has a listener
        // that writes its value into preferences and notifies the viewer.
        final Options.IntegerOption fontSizeOption = options.addIntegerOption("fontSize", document.getResiduesLabel() + " at 100% zoom: ",
                preferences.getResidueFontSize(), 1, 128);
        fontSizeOption.setDescription("The font size of " + document.getResiduesName() + " when at 100% zoom");
        configureIntegerOption(fontSizeOption);
        fontSizeOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                preferences.setResidueFontSize(fontSizeOption.getValue());
                controls.preferenceChanged();
            }
        });

        // The lower bound of the zoomed-out height depends on the document kind (contig -1,
        // alignment 3, anything else 1). The upper bound is always 99.
        int minZoomedOutFontSize;
        if(document.isContig()) {
            minZoomedOutFontSize = -1;
        } else if(document.isAlignment()) {
            minZoomedOutFontSize = 3;
        } else {
            minZoomedOutFontSize = 1;
        }

        residueHeightOption = options.addIntegerOption("residueHeightWhenZoomedOut", document.getResiduesLabel() + " zoomed out: ", preferences.getResidueHeightZoomedOut(), minZoomedOutFontSize, 99);
        configureIntegerOption(residueHeightOption);
        residueHeightOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                preferences.setResidueHeightZoomedOut(residueHeightOption.getValue());
                controls.preferenceChanged();
            }
        });

        // Annotation, sequence-name and position label sizes share the range 8–128.
        final Options.IntegerOption annotationFontSize = options.addIntegerOption("annotationFontSize", "Annotation labels: ", preferences.getAnnotationFontSize(), 8, 128);
        configureIntegerOption(annotationFontSize);
        annotationFontSize.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                preferences.setAnnotationFontSize(annotationFontSize.getValue());
                controls.preferenceChanged();
            }
        });
        final Options.IntegerOption sequenceNameFontSize = options.addIntegerOption("sequenceNameFontSize", "Sequence names: ", preferences.getSequenceNameFontSize(), 8, 128);
        configureIntegerOption(sequenceNameFontSize);
        sequenceNameFontSize.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                preferences.setSequenceNameFontSize(sequenceNameFontSize.getValue());
                controls.preferenceChanged();
            }
        });
        final Options.IntegerOption positionFontSize = options.addIntegerOption("positionLabelFontSize", document.getResidueLabel() + " numbers: ", preferences.getPositionLabelFontSize(), 8, 128);
        configureIntegerOption(positionFontSize);
        positionFontSize.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                preferences.setPositionLabelFontSize(positionFontSize.getValue());
                controls.preferenceChanged();
            }
        });
        // The whole font-size option set is marked pro-only, matching the ProOnlyComponents label
        // on this section's header.
        options.setProOnly(true);
        JPanel optionsPanel =  options.getPanel();                
        optionsPanel.setBorder(new EmptyBorder(0,2,0,2));                
        return optionsPanel;
    }

    /**
     * Replaces only the width and keeps the current preferred height. For example, a 120×22
     * preferred size becomes 50×22.
     */
    private static void setPreferredWidth(JComponent component, int width) {
        component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
    }


    private void addShowSpacesOption(VerticalLayoutPanel panel) {
        Options options = createOptions();

        // The check box, the count field and the residues-name label are laid out on one
        // horizontal row, forming the phrase "Spaces every N …".
        options.beginAlignHorizontally(null, false);

        final Options.BooleanOption showSpacesOption = options.addBooleanOption("showSpaces", "Spaces every", preferences.showSpaces);
        // The empty label lets the field read as the continuation of the check box text. The count
        // is limited to 1–100.
        final Options.IntegerOption showSpacesEveryOption = options.addIntegerOption("showSpacesEvery", "", preferences.showSpacesEvery, 1, 100);
        setPreferredWidth(showSpacesEveryOption.getComponent(), 50);

        // The count field is registered as a dependent of the check box.
        showSpacesOption.addDependent(showSpacesEveryOption, true);

        options.addLabel(document.getResiduesName());
        options.endAlignHorizontally();

        // A single listener on the whole Options copies both values on any change, so the two
        // preference fields are always written together.
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                preferences.showSpaces = showSpacesOption.getValue();
                preferences.showSpacesEvery = showSpacesEveryOption.getValue();
                controls.preferenceChanged();
            }
        });
        panel.add(options.getPanel());
    }

    private void addBlackBoxesOption(VerticalLayoutPanel panel) {
        Options options = createOptions();
        String residuesName = document.getResiduesName();
        // The description below explains the option in terms of the document's residue name.
        final Options.BooleanOption blackBoxesOption = options.addBooleanOption("showUglyBlackBoxesAroundResidues", "Outline " + residuesName + " when zoomed out", preferences.outlineResidues);
        blackBoxesOption.setDescription("Outlines blocks of " +
                residuesName + " when zoomed out far enough such that individual " +
                residuesName +
                " are not displayed");
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                preferences.outlineResidues = blackBoxesOption.getValue();
                controls.preferenceChanged();
            }
        });
        panel.add(options.getPanel());
    }

    private void addResidueNumbersOption(VerticalLayoutPanel panel) {
        Options options = createOptions();
        final Options.BooleanOption residueNumbersOption = options.addBooleanOption("showResidueNumbers", "Show " + document.getResidueName() + " numbers", preferences.showResidueNumbers);
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                preferences.showResidueNumbers = residueNumbersOption.getValue();
                controls.preferenceChanged();
            }
        });
        panel.add(options.getPanel());
    }

    private void addSequenceNumbersOption(VerticalLayoutPanel panel) {
        // Skipped for documents with fewer than two sequences, because numbering a single sequence
        // adds nothing.
        if(document.getSequenceCount() < 2) return;
        Options options = createOptions();
        final Options.BooleanOption sequenceNumbersOption = options.addBooleanOption("showSequenceNumbers", "Show sequence numbers", preferences.showSequenceNumbers);
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                preferences.showSequenceNumbers = sequenceNumbersOption.getValue();
                controls.preferenceChanged();
            }
        });
        panel.add(options.getPanel());
    }

    /**
     * Swing's setSelected does not fire ActionListeners, so this method stores the preference and
     * notifies the viewer itself. It needs buildPanel to have created the check box.
     */
    public void setShowOriginalNumbers(boolean showOriginalNumbers) {
        originalNumbersCheckBox.setSelected(showOriginalNumbers);
        preferences.setShowPerSequencePositionLabels(originalNumbersCheckBox.isSelected());
        controls.preferenceChanged();
    }

    /**
     * Resyncs the linear-view box from preferences when it exists, then rechecks every dependent
     * control through updateEnabledStates.
     */
    public void updateLinearViewCheckBox() {
        if(linearViewCheckBox != null) {
            linearViewCheckBox.setSelected(preferences.isLinearViewForCircular());
            linearViewCheckBox.setEnabled(preferences.hasCircularSequences());
        }
        updateEnabledStates();
    }

    public void updateShowCheckBox() {
        // showComboBox is created together with showCheckBox, so testing one covers both.
        if(showCheckBox != null) {
            showCheckBox.setEnabled(document.layoutState.canShowNames());
            showCheckBox.setSelected(document.layoutState.isShowingNames());
            showComboBox.setEnabled(document.layoutState.isShowingNames());
        }

    }

    /**
     * wrapCheckBox is built for every document, so it needs no null check, unlike the optional
     * controls below.
     */
    private void updateEnabledStates() {
        updateShowCheckBox();
        wrapCheckBox.setEnabled(!preferences.wrappingDisabled && !preferences.isCircularView());

        if(showTreeCheckBox != null) {
            showTreeCheckBox.setEnabled(document.treeState.hasTree() && !preferences.isCircularView());
        }
        if(treeCheckBox != null) {
            treeCheckBox.setEnabled(document.treeState.hasTree() && !preferences.isCircularView());
        }

        // Reloads the zoomed-out height from preferences so the spinner matches the value
        // currently in force.
        if(residueHeightOption != null) {
            residueHeightOption.setValue(preferences.getResidueHeightZoomedOut());
        }

        annotationOptions.updateFromSettings();
    }

    /**
     * Each call creates a separate Options keyed on this class and "advancedOptions", made
     * horizontally compact and without its own scroll pane so it fits inside the stacked sections.
     */
    private Options createOptions() {
        Options options = new Options(this.getClass(), "advancedOptions");
        options.setHorizontallyCompact(true);
        options.setInScrollPane(false);
        return options;
    }
}

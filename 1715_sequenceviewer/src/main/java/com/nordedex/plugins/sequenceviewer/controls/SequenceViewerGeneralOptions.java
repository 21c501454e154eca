/*
 * Builds the general options panel of the sequence viewer as a compact column of checkbox rows.
 * Most rows pair checkboxes with a blue "Options >" link button that expands a named section in
 * controls.sections and can flash related components. The descriptor flags decide which rows
 * appear: alignment rows only for alignments, strand and restriction-site rows only for
 * non-protein data, circular overview only for non-alignments, and linear view only for circular
 * data. The graphs and annotations checkboxes are kept in fields so other option groups can later
 * push enabled and selected state in through the setters. Those setters do nothing until
 * createPanel has built the panel.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ComponentFlasher;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.GuiUtils;
import com.google.common.collect.Iterables;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerGeneralOptions extends AbstractSequenceViewerOptions {
    private final SequenceViewDescriptor info;
    private final SequenceViewerControls controls;
    private final SequenceViewerAlignmentListOptions alignmentListOptions;

    /**
     * Assigned only by createPanel, so these stay null in minimal layout or before the panel is
     * built; the public setters test the checkbox field for that reason.
     */
    private JCheckBox annotationsCheckBox;
    private JButton annotationsButton;
    private JCheckBox graphsCheckBox;
    private JButton graphsButton;
    /**
     * Pixel gap appended to the right of every options button inside its horizontal box.
     */
    private static final int STRUT_WIDTH = 15;
    
    public SequenceViewerGeneralOptions(SequenceViewDescriptor info, SequenceViewerManager manager, SequenceViewerControls controls, SequenceViewerAlignmentListOptions alignmentListOptions) {
        super(info, manager);

        this.info = info;
        this.controls = controls;
        this.alignmentListOptions = alignmentListOptions;
        
        // Registers the colour options as a child group under the "colors" key; createPanel also
        // embeds that group's panel at the top.
        addChildOptions("colors", null, null, controls.colorOptions, false);
    }

    @Override
    protected JPanel createPanel() {
        if(manager.isMinimalLayout()) {
            return new JPanel();
        }
        OptionsPanel panel = new OptionsPanel(false, false);
        // The alignment list block is shown only when one was supplied and the UI is not in simple
        // mode.
        if(alignmentListOptions != null && !GuiUtils.isSimpleMode()) {
            panel.addSpanningComponent(alignmentListOptions.getPanel());
        }
        panel.addSpanningComponent(controls.colorOptions.getPanel());

        
        panel.setHorizontallyCompact(true);
        panel.setLabelPosition(GridBagConstraints.WEST);
        panel.setComponentPosition(GridBagConstraints.EAST);
        panel.setVerticalSpacing(0, 0);
        panel.addDivider();

        graphsCheckBox = createGraphsCheckBox();
        graphsButton = createOptionsButton("graphs");
        // The button starts with the same enabled state as its checkbox; later changes go through
        // setGraphsEnabled, which updates both together.
        graphsButton.setEnabled(graphsCheckBox.isEnabled());
        Box graphsButtonPanel = Box.createHorizontalBox();
        graphsButtonPanel.add(graphsButton);
        graphsButtonPanel.add(Box.createHorizontalStrut(STRUT_WIDTH));

        panel.addTwoComponents(graphsCheckBox, graphsButtonPanel, false, false);


        panel.addDivider();
        annotationsCheckBox = createAnnotationsCheckBox();
        annotationsButton = createOptionsButton("annotations");
        annotationsButton.setEnabled(annotationsCheckBox.isEnabled());
        Box annotationsButtonPanel = Box.createHorizontalBox();
        annotationsButtonPanel.add(annotationsButton);
        annotationsButtonPanel.add(Box.createHorizontalStrut(STRUT_WIDTH));
        panel.addTwoComponents(annotationsCheckBox, annotationsButtonPanel, false, false);

        if(info.isAlignment) {
            panel.addDivider();
            JComponent[] alignmentComponents = new JComponent[] {
                    controls.consensusOptions.getPanel(),
                    controls.highlightingOptions.getPanel()
            };
            // Clicking expands the "display" section; for protein alignments nothing is flashed,
            // otherwise the consensus and highlighting panels are flashed.
            final JButton alignmentOptions = createOptionsButton("display", info.isProtein ? new JComponent[0] : alignmentComponents);
            Box alignmentPanel = Box.createHorizontalBox();
            alignmentPanel.add(alignmentOptions);
            alignmentPanel.add(Box.createHorizontalStrut(STRUT_WIDTH));
            JPanel alignmentOptionsPanel = new JPanel(new BorderLayout());
            JCheckBox consensusCheckBox = SequenceViewerControls.createCheckBox(
                    "Consensus",
                    controls.consensusOptions.consensusOption
            );
            JCheckBox highlightingCheckBox = SequenceViewerControls.createCheckBox(
                    "Highlighting", controls.highlightingOptions.highlightingOption
            );
            // Removes the inner margins so the two stacked checkboxes sit tightly as one pair.
            alignCheckBoxes(consensusCheckBox, highlightingCheckBox);
            alignmentOptionsPanel.add(consensusCheckBox, BorderLayout.NORTH);
            alignmentOptionsPanel.add(highlightingCheckBox, BorderLayout.CENTER);
            panel.addTwoComponents(alignmentOptionsPanel, alignmentPanel, false, false);
        }

        if(!info.isProtein) {
            panel.addDivider();
            JComponent[] strandComponents = new JComponent[] {
                    controls.strandOptions.complementOption.getComponent(),
                    controls.strandOptions.translationComponent
            };
            // The same "display" section is expanded, but the strand components are flashed only
            // for alignments; single sequences get an empty flash list.
            final JButton extrasButton = createOptionsButton("display", info.isAlignment ? strandComponents : new JComponent[0]);
            Box extrasPanel = Box.createHorizontalBox();
            extrasPanel.add(extrasButton);
            extrasPanel.add(Box.createHorizontalStrut(STRUT_WIDTH));
            JPanel extrasOptionsPanel = new JPanel(new BorderLayout());
            JCheckBox strandCheckBox = SequenceViewerControls.createCheckBox(
                    "Complement", controls.strandOptions.complementOption,
                    false, controls.strandOptions.frameOption
            );
            JCheckBox translationCheckBox = SequenceViewerControls.createCheckBox(
                    "Translation", controls.strandOptions.translationOption
            );
            alignCheckBoxes(strandCheckBox, translationCheckBox);
            extrasOptionsPanel.add(strandCheckBox, BorderLayout.NORTH);
            extrasOptionsPanel.add(translationCheckBox, BorderLayout.CENTER);
            panel.addTwoComponents(extrasOptionsPanel, extrasPanel, false, false);

            HashMap<BooleanOption, String> siteNames = controls.siteOptions.getSiteNames();
            if(!siteNames.isEmpty()) {
                // getOnlyElement throws if the map holds more than one entry, so this row expects
                // exactly one restriction-site option.
                BooleanOption siteOption = Iterables.getOnlyElement(siteNames.keySet());

                panel.addDivider();
                Box restrictionPanel = Box.createHorizontalBox();
                // The map value for the option is the section id the button expands.
                JButton optionsButton = createOptionsButton(siteNames.get(siteOption));
                restrictionPanel.add(optionsButton);
                restrictionPanel.add(Box.createHorizontalStrut(STRUT_WIDTH));
                panel.addTwoComponents(
                        SequenceViewerControls.createCheckBox("Restriction Sites", siteOption),
                        restrictionPanel,
                        false,
                        false
                );
            }
        }

        panel.addDivider();
        final JCheckBox circularCheckBox = SequenceViewerControls.createCheckBox("Circular Overview", controls.advancedOptions.circularOverviewOption);
        final JCheckBox linearCheckBox = SequenceViewerControls.createCheckBox("Linear View", controls.advancedOptions.linearViewOption);
        final JCheckBox wrapCheckBox = SequenceViewerControls.createCheckBox("Wrap", controls.advancedOptions.wrapGroup.wrapOption);
        JCheckBox sortCheckBox = (JCheckBox) controls.propertiesOptions.sortCheckBox.getComponent();
        // This runs before the wrap box is resized, so both the sort and wrap boxes get the wrap
        // box's original height minus 4, e.g. 23 becomes 19 for each.
        sortCheckBox.setPreferredSize(new Dimension(sortCheckBox.getPreferredSize().width,  wrapCheckBox.getPreferredSize().height - 4));
        wrapCheckBox.setPreferredSize(new Dimension(wrapCheckBox.getPreferredSize().width,  wrapCheckBox.getPreferredSize().height - 4));
        linearCheckBox.setPreferredSize(new Dimension(linearCheckBox.getPreferredSize().width,  linearCheckBox.getPreferredSize().height - 4));
        // Circular overview is offered only for non-alignments, and linear view only for circular
        // sequences; wrap and sorting rows are always added.
        if(!info.isAlignment) {
            panel.addSpanningComponent(circularCheckBox, false, GridBagConstraints.WEST);
        }
        if(info.isCircular) {
            panel.addSpanningComponent(linearCheckBox, false, GridBagConstraints.WEST);
        }
        panel.addSpanningComponent(wrapCheckBox, false, GridBagConstraints.WEST);
        // Rows added after this point are placed on the west side.
        panel.setComponentPosition(GridBagConstraints.WEST);

        panel.addSpanningComponent(sortCheckBox, false, GridBagConstraints.WEST);
        Box sortingBox = Box.createHorizontalBox();
        sortingBox.setOpaque(false);
        sortingBox.add(controls.propertiesOptions.sortOrderComponent.getComponent());
        sortingBox.add(controls.propertiesOptions.sortFieldComponent.getComponent());
        final GButton sortButton = controls.propertiesOptions.createSortButton();
        // createSortButton may return null; the strut and button are then omitted, and
        // updateToolTip also checks for null.
        if(sortButton != null) {
            sortingBox.add(Box.createHorizontalStrut(4));
            sortingBox.add(sortButton);
        }
        
        panel.addSpanningComponent(sortingBox, false, GridBagConstraints.WEST);
        panel.addSpanningComponent(controls.propertiesOptions.sortTrailingComponent.getComponent(), false, GridBagConstraints.WEST);
        // Keeps the tooltip in step with the advanced sort option; the direct call below sets it
        // once at build time.
        controls.advancedOptions.sortOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateToolTip(sortButton);
            }
        });
        updateToolTip(sortButton);

        return panel;
    }

    private void updateToolTip(GButton button) {
        // Does nothing when either the button or the advanced sort option is absent.
        if (button != null && controls.advancedOptions.sortOption != null) {
            button.setToolTipText(getSortToolTip());
        }
    }

    /**
     * When the advanced sort option is on, the tip explains how to enable sorting; with a label X
     * the result is "Sort sequences. To enable sorting turn off 'X' in the advanced options".
     */
    public String getSortToolTip() {
        String tip = "Sort sequences";
        if(controls.advancedOptions.sortOption.getValue()) {
            tip += ". To enable sorting turn off '" + controls.advancedOptions.sortOption.getLabel() + "' in the advanced options";
        }
        return tip;
    }

    /**
     * Zeroes the top box's bottom margin and the bottom box's top margin, keeping every other side
     * as it was.
     */
    private static void alignCheckBoxes(JCheckBox topBox, JCheckBox bottomBox) {
        topBox.setMargin(new Insets(topBox.getMargin().top, topBox.getMargin().left, 0, topBox.getMargin().right));
        bottomBox.setMargin(new Insets(0, bottomBox.getMargin().left, bottomBox.getMargin().bottom, bottomBox.getMargin().right));
    }

    /**
     * The varargs list can be empty, in which case a click only expands the section with
     * controls.sections.setExpanded and flashes nothing.
     */
    private JButton createOptionsButton(final String sectionId, final JComponent ... flasherComponents) {
        final JButton button = new GButton(new AbstractAction("<html>Options ></html>") {
            public void actionPerformed(ActionEvent e) {
                controls.sections.setExpanded(sectionId, true, true);
                for(JComponent component : flasherComponents) {
                    ComponentFlasher.flash(component);
                }
            }
        });
        // Hover underlines the text only when the button is enabled; leaving always restores the
        // plain text.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if(button.isEnabled()) {
                    button.setText("<html><u>Options ></u></html>");
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.setText("<html>Options ></html>");
            }
        });

        // Recolours on every "enabled" change: blue when enabled, the look and feel's disabled
        // label colour otherwise.
        button.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if(evt.getPropertyName().equals("enabled")) {
                    button.setForeground(button.isEnabled() ? Color.blue : UIManager.getColor("Label.disabledForeground"));
                }
            }
        });

        // Makes the button look like a hyperlink: no fill, no border, and a hand cursor.
        button.putClientProperty("JButton.buttonType", "square");
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // Sets the initial colour directly, because the property listener reacts only to later
        // enabled changes.
        button.setForeground(Color.blue);
        return button;
    }

    private JCheckBox createAnnotationsCheckBox() {
        final JCheckBox checkBox = (JCheckBox) new GCheckBox("Annotations");
        // Initial selection and enabled state are copied from the annotations option when the box
        // is built.
        checkBox.setSelected(controls.annotationOptions.annotationsOption.getValue());
        checkBox.setEnabled(controls.annotationOptions.annotationsOption.isEnabled());
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Writes back only when the box and the option differ, which avoids redundant
                // change events on the option.
                if(checkBox.isSelected() != controls.annotationOptions.annotationsOption.getValue()) {
                    controls.annotationOptions.annotationsOption.setValue(checkBox.isSelected(), true);
                }
            }
        });
        return checkBox;
    }

    private JCheckBox createGraphsCheckBox() {
        final JCheckBox checkBox = (JCheckBox) new GCheckBox("Graphs");
        // Mirrors createAnnotationsCheckBox, backed by the showGraphs option instead.
        checkBox.setSelected(controls.graphOptions.showGraphs.getValue());
        checkBox.setEnabled(controls.graphOptions.showGraphs.isEnabled());
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(checkBox.isSelected() != controls.graphOptions.showGraphs.getValue()) {
                    controls.graphOptions.showGraphs.setValue(checkBox.isSelected(), true);
                }
            }
        });
        return checkBox;
    }

    /**
     * Enables or disables the checkbox and its options button together; only the checkbox is
     * null-checked because both fields are assigned in the same pass.
     */
    public void setAnnotationsEnabled(boolean enabled) {
        if(annotationsCheckBox != null) {
            annotationsCheckBox.setEnabled(enabled);
            annotationsButton.setEnabled(enabled);
        }
    }
    
    /**
     * setSelected does not fire an ActionEvent, so this updates the box without writing back to
     * the annotations option.
     */
    public void setAnnotationsSelected(boolean selected) {
        if(annotationsCheckBox != null) {
            annotationsCheckBox.setSelected(selected);
        }
    }

    /**
     * Called by the graph options once it knows whether any graph groups exist.
     */
    public void setGraphsEnabled(boolean enabled) {
        if(graphsCheckBox != null) {
            graphsCheckBox.setEnabled(enabled);
            graphsButton.setEnabled(enabled);
        }
    }

    /**
     * Called by the showGraphs change listener to mirror the option into this checkbox.
     */
    public void setGraphsSelected(boolean selected) {
        if(graphsCheckBox != null) {
            graphsCheckBox.setSelected(selected);
        }
    }

}

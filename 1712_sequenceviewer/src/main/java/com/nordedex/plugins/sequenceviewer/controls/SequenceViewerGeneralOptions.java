/*
 * Builds the sequence viewer's compact "general" options panel. It is a column of check boxes
 * bound to options owned by the other option groups in SequenceViewerControls, each paired with an
 * "Options >" link that expands a section and flashes components inside it. The constructor
 * registers the colour options as a child, and createPanel adds rows for graphs, annotations,
 * consensus/highlighting, complement/translation and layout/naming according to the descriptor
 * flags. The graphs and annotations check boxes and buttons are kept in fields so the graph and
 * annotation options can push enabled and selected state back through the setters, which do
 * nothing until createPanel has built them.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ComponentFlasher;
import com.nordedex.components.GIconButton;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.GuiUtils;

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

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerGeneralOptions extends AbstractSequenceViewerOptions {

    private final SequenceViewerDescriptor info;

    private final SequenceViewerControls controls;

    private final SequenceViewerAlignmentListOptions alignmentListOptions;

    /**
     * These four stay null until createPanel reaches the graphs and annotations rows, and stay
     * null for a dedicated annotations viewer; every setter below checks for that.
     */
    private JCheckBox annotationsCheckBox;
    private JButton annotationsButton;
    private JCheckBox graphsCheckBox;
    private JButton graphsButton;
    
    /**
     * Width in pixels of the gap added to the right of each Options button in its horizontal box.
     */
    private static final int horizontalStrutWidth = 15;
    /**
     * @param info - the descriptor for this options
     * @param manager - the controller
     * @param controls - listing of the child Options controls
     * @param alignmentListOptions - the list of alignmentList options
     */
    public SequenceViewerGeneralOptions(SequenceViewerDescriptor info, SequenceViewerManager manager, final SequenceViewerControls controls, SequenceViewerAlignmentListOptions alignmentListOptions) {
        super(info, manager);
        this.info = info;
        this.controls = controls;
        this.alignmentListOptions = alignmentListOptions;
        // The colour options are registered as a child here, and createPanel also embeds their
        // panel directly.
        addChildOptions("colors", null, null, controls.colorOptions, false);
    }

    @Override
    protected JPanel createPanel() {
        // special case - this viewer only has annotations viewer, not sequence.  We don't need any of the general options for it.
        if(manager.isDedicatedAnnotationsViewer()) {
            // Returning early leaves the check box and button fields null, so the enable/select
            // setters become no-ops for this viewer.
            return new JPanel();
        }
        OptionsPanel panel = new OptionsPanel(false, false);
        // The alignment list panel is placed only when one was supplied and the UI is not in
        // compact mode.
        if(alignmentListOptions != null && !GuiUtils.isCompactMode()) {
            panel.addSpanningComponent(alignmentListOptions.getPanel());
        }
        panel.addSpanningComponent(controls.colorOptions.getPanel());
        panel.setHorizontallyCompact(true);
        panel.setLabelPosition(GridBagConstraints.WEST);
        panel.setComponentPosition(GridBagConstraints.EAST);
        panel.setVerticalSpacing(0, 0);
        panel.addDivider();

        // graphs
        graphsCheckBox = createGraphsCheckBox();
        graphsButton = createOptionsButton("graphs");
        // The button copies the check box's enabled state once here; later changes arrive through
        // setGraphsEnabled, which updates both together.
        graphsButton.setEnabled(graphsCheckBox.isEnabled());
        Box graphsPanel = Box.createHorizontalBox();
        graphsPanel.add(graphsButton);
        graphsPanel.add(Box.createHorizontalStrut(horizontalStrutWidth));
        panel.addTwoComponents(graphsCheckBox, graphsPanel, false, false);

        panel.addDivider();

        // annotations
        annotationsCheckBox = createAnnotationsCheckBox();
        annotationsButton = createOptionsButton("annotations");
        annotationsButton.setEnabled(annotationsCheckBox.isEnabled());
        Box annotationsPanel = Box.createHorizontalBox();
        annotationsPanel.add(annotationsButton);
        annotationsPanel.add(Box.createHorizontalStrut(horizontalStrutWidth));
        panel.addTwoComponents(annotationsCheckBox, annotationsPanel, false, false);
        
        // Consensus and highlighting apply only to alignments.
        if(info.alignment) {
            panel.addDivider();

            // alignment
            JComponent[] flasherComponents = {controls.consensusOptions.getPanel(), controls.highlightingOptions.getPanel()};
            // Both the alignment row and the complement/translation row expand the "display"
            // section; a protein alignment passes an empty array, so clicking flashes nothing.
            JButton optionsButton = createOptionsButton("display", info.protein ? new JComponent[0] : flasherComponents);

            Box optionsPanel = Box.createHorizontalBox();
            optionsPanel.add(optionsButton);
            optionsPanel.add(Box.createHorizontalStrut(horizontalStrutWidth));

            JPanel checkBoxPanel = new JPanel(new BorderLayout());
            JCheckBox consensusCheckBox = SequenceViewerControls.createCheckBox("Consensus", controls.consensusOptions.showOption);
            JCheckBox highlightingCheckBox = SequenceViewerControls.createCheckBox("Highlighting", controls.highlightingOptions.showOption);
            // Drops the inner margins between the two stacked check boxes so they read as one
            // group.
            alignCheckBoxMargins(consensusCheckBox, highlightingCheckBox);
            checkBoxPanel.add(consensusCheckBox, BorderLayout.NORTH);
            checkBoxPanel.add(highlightingCheckBox, BorderLayout.CENTER);

            panel.addTwoComponents(checkBoxPanel, optionsPanel, false, false);
        }
        // Complement and translation are offered only for non-protein sequences.
        if(!info.protein) {
            panel.addDivider();

            // display
            JComponent[] flasherComponents = {controls.displayOptions.complementOption.getComponent(), controls.displayOptions.translationComponent};
            // The complement and translation components are flashed only when the viewer is an
            // alignment; otherwise the button just expands the section.
            JButton optionsButton = createOptionsButton("display", info.alignment ? flasherComponents : new JComponent[0]);

            Box optionsPanel = Box.createHorizontalBox();
            optionsPanel.add(optionsButton);
            optionsPanel.add(Box.createHorizontalStrut(horizontalStrutWidth));

            JPanel checkBoxPanel = new JPanel(new BorderLayout());
            JCheckBox complementCheckBox = SequenceViewerControls.createLinkedCheckBox("Complement", controls.displayOptions.complementOption, false, controls.displayOptions.linkedOption);
            JCheckBox translationCheckBox = SequenceViewerControls.createCheckBox("Translation", controls.displayOptions.translationOption);
            alignCheckBoxMargins(complementCheckBox, translationCheckBox);
            checkBoxPanel.add(complementCheckBox, BorderLayout.NORTH);
            checkBoxPanel.add(translationCheckBox, BorderLayout.CENTER);

            panel.addTwoComponents(checkBoxPanel, optionsPanel, false, false);
        }
        panel.addDivider();

        // layout
        JCheckBox circularCheckBox = SequenceViewerControls.createCheckBox("Circular Overview", controls.layoutOptions.circularOption);
        JCheckBox linearCheckBox = SequenceViewerControls.createCheckBox("Linear View", controls.layoutOptions.linearOption);
        JCheckBox labels = SequenceViewerControls.createCheckBox("Wrap", controls.layoutOptions.wrapOptions.wrapOption);

        // The properties option's own check box is reused rather than copied, so adding it to this
        // panel moves it out of any container it was already in, as Swing allows a single parent.
        JCheckBox showNamesCheckBox = (JCheckBox)controls.propertiesOptions.showNamesOption.getComponent();
        // Heights are cut by 4 pixels to tighten the rows; Show Names takes the Wrap box's height,
        // e.g. a 23-pixel Wrap box makes both 19 pixels tall.
        showNamesCheckBox.setPreferredSize(new Dimension(showNamesCheckBox.getPreferredSize().width, labels.getPreferredSize().height - 4));
        labels.setPreferredSize(new Dimension(labels.getPreferredSize().width, labels.getPreferredSize().height - 4));
        linearCheckBox.setPreferredSize(new Dimension(linearCheckBox.getPreferredSize().width, linearCheckBox.getPreferredSize().height - 4));

        // The circular overview row is omitted for alignments, and the linear view row appears
        // only when circular display is supported.
        if(!info.alignment) {
            panel.addSpanningComponent(circularCheckBox, false, GridBagConstraints.WEST);
        }
        if(info.circularSupported) {
            panel.addSpanningComponent(linearCheckBox, false, GridBagConstraints.WEST);
        }
        panel.addSpanningComponent(labels, false, GridBagConstraints.WEST);
        // From here on the remaining rows are anchored to the west edge.
        panel.setComponentPosition(GridBagConstraints.WEST);

        panel.addSpanningComponent(showNamesCheckBox, false, GridBagConstraints.WEST);

        Box horizontalBox = Box.createHorizontalBox();
        horizontalBox.setOpaque(false);
        horizontalBox.add(controls.propertiesOptions.showFieldOption.getComponent());
        horizontalBox.add(controls.propertiesOptions.fieldToShowOption.getComponent());
        final GIconButton sortButton = controls.propertiesOptions.createSortButton();
        // createSortButton may return null, in which case the row has no sort button and
        // updateSortButtonTooltip skips the tooltip.
        if (sortButton != null) horizontalBox.add(sortButton);

        panel.addSpanningComponent(horizontalBox, false, GridBagConstraints.WEST);
        panel.addSpanningComponent(controls.propertiesOptions.showSequenceNumbersByNameOption.getComponent(), false, GridBagConstraints.WEST);

        // Keeps the sort tooltip in step with the disable-sort setting after the panel is built.
        controls.layoutOptions.disableSortOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateSortButtonTooltip(sortButton);
            }
        });
        // Sets the initial tooltip, since the listener fires only on later changes.
        updateSortButtonTooltip(sortButton);
        return panel;
    }

    /**
     * Does nothing when there is no sort button or no disable-sort option.
     */
    private void updateSortButtonTooltip(GIconButton sortButton) {
        if(sortButton != null && controls.layoutOptions.disableSortOption != null) {
            sortButton.setToolTipText(getSortTooltip());
        }
    }

    /**
     * Returns "Sort sequences", and when disable-sort is true appends a hint naming that option's
     * label, e.g. "Sort sequences. To enable sorting turn off '<label>' in the advanced options".
     */
    public String getSortTooltip() {
        String tooltip = "Sort sequences";
        if ((Boolean) controls.layoutOptions.disableSortOption.getValue())
            tooltip += ". To enable sorting turn off '" + controls.layoutOptions.disableSortOption.getLabel() + "' in the advanced options";
        return tooltip;
    }

    /**
     * Zeroes the bottom margin of the upper box and the top margin of the lower box, keeping their
     * left and right margins.
     */
    private static void alignCheckBoxMargins(JCheckBox checkBox1, JCheckBox checkBox2) {
        checkBox1.setMargin(new Insets(checkBox1.getMargin().top, checkBox1.getMargin().left, 0, checkBox1.getMargin().right));
        checkBox2.setMargin(new Insets(0, checkBox2.getMargin().left, checkBox2.getMargin().bottom, checkBox2.getMargin().right));
    }

    /**
     * Builds a hyperlink-styled button; clicking expands section sectionId through
     * controls.sectionOptions and then flashes each given component in order, with an empty array
     * only expanding.
     */
    private JButton createOptionsButton(final String sectionId, final JComponent... flasherComponents) {
        final JButton button = new GButton(new AbstractAction("<html>Options ></html>") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // expand the section, then flash the components to draw attention to them
                controls.sectionOptions.setExpanded(sectionId, true, true);
                for (JComponent component : flasherComponents) {
                    ComponentFlasher.flash(component);
                }
            }
        });
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // The underline appears on hover only while enabled; leaving always restores the
                // plain text.
                if(button.isEnabled()) button.setText("<html><u>Options ></u></html>");
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.setText("<html>Options ></html>");
            }
        });
        button.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Reacts only to "enabled" changes: blue when enabled, otherwise the look and
                // feel's disabled label colour.
                if(evt.getPropertyName().equals("enabled")) {
                    button.setForeground(button.isEnabled() ? Color.blue : UIManager.getColor("Label.disabledForeground"));
                }
            }
        });
        button.putClientProperty("JButton.buttonType", "square");
        // No fill and no border, so only the blue text shows.
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Initial colour for a newly created, enabled button; later enable changes go through the
        // property listener.
        button.setForeground(Color.blue);
        return button;
    }

    /**
     * The check box takes the show option's value and enabled state once at creation; user clicks
     * are written back with setValue(value, true).
     */
    private JCheckBox createAnnotationsCheckBox() {
        final JCheckBox checkBox = new GCheckBox("Annotations");
        checkBox.setSelected((Boolean)controls.annotationOptions.showOption.getValue());
        checkBox.setEnabled(controls.annotationOptions.showOption.isEnabled());
        checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes only when the box and the option disagree, so a click that leaves them
                // equal does not set the option again.
                if(checkBox.isSelected() != (Boolean)controls.annotationOptions.showOption.getValue()) {
                    controls.annotationOptions.showOption.setValue(checkBox.isSelected(), true);
                }
            }
        });
        return checkBox;

    }

    /**
     * Same pattern as the annotations box, bound to the graphs' show option.
     */
    private JCheckBox createGraphsCheckBox() {
        final JCheckBox checkBox = new GCheckBox("Graphs");
        checkBox.setSelected((Boolean)controls.graphOptions.showGraphsOption.getValue());
        checkBox.setEnabled(controls.graphOptions.showGraphsOption.isEnabled());
        checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(checkBox.isSelected() != (Boolean)controls.graphOptions.showGraphsOption.getValue()) {
                    controls.graphOptions.showGraphsOption.setValue(checkBox.isSelected(), true);
                }
            }
        });
        return checkBox;

    }

    /**
     * Enables or disables the check box and its Options button together.
     */
    public void setAnnotationsEnabled(boolean enabled) {
        if(annotationsCheckBox != null) {
            annotationsCheckBox.setEnabled(enabled);
            annotationsButton.setEnabled(enabled);
        }
    }

    public void setAnnotationsSelected(boolean selected) {
        if(annotationsCheckBox != null) {
            // Swing's setSelected fires no ActionEvent, so this only updates the box and does not
            // write back to the annotation option.
            annotationsCheckBox.setSelected(selected);
        }
    }

    public void setGraphsEnabled(boolean enabled) {
        if(graphsCheckBox != null) {
            graphsCheckBox.setEnabled(enabled);
            graphsButton.setEnabled(enabled);
        }
    }

    public void setGraphsSelected(boolean selected) {
        if(graphsCheckBox != null) {
            // As with annotations, this syncs the box only and triggers no write to
            // showGraphsOption.
            graphsCheckBox.setSelected(selected);
        }
    }
}

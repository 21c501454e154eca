/*
 * Builds the compact general options panel of the sequence viewer. It stacks rows for graphs,
 * annotations, consensus and highlighting, complement and translation, restriction sites, layout
 * and label sorting, each pairing checkboxes with a link-styled Options button that expands the
 * matching section of the full options and flashes related components. The panel is built lazily
 * in createPanel from option objects owned by the shared controls. The graphs and annotations
 * checkboxes are built by hand so other option classes can push enabled and selected state back
 * through the setGraphs and setAnnotations methods, which do nothing until createPanel has built
 * them.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ComponentUtils;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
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
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerGeneralOptions extends AbstractSequenceViewerOptions {

    private final SequenceDocumentInfo info;
    private final SequenceViewerControls controls;
    private final SequenceViewerAlignmentListOptions alignmentListOptions;
    
    /**
     * Hand-built checkboxes and their Options buttons; they stay null until createPanel gets past
     * the dedicated-annotations-table check, and every public setter null-checks the checkbox for
     * that reason.
     */
    private JCheckBox annotationsCheckBox;
    private JButton annotationsButton;
    private JCheckBox graphsCheckBox;
    private JButton graphsButton;

    public SequenceViewerGeneralOptions(SequenceDocumentInfo info, SequenceViewerManager manager, SequenceViewerControls controls, 
                                        SequenceViewerAlignmentListOptions alignmentListOptions) {
        super(info, manager);
        this.info = info;
        this.controls = controls;
        this.alignmentListOptions = alignmentListOptions;

        // Registers the shared color options as a child named "colors"; the same object's panel is
        // also embedded directly at the top of createPanel.
        addChildOptions("colors", null, null, controls.colorOptions, false);
    }

    @Override
    protected JPanel createPanel() {
        // With a dedicated annotations table an empty panel is returned, so the checkbox fields
        // stay null and the public setters become no-ops.
        if(manager.isDedicatedAnnotationsTable()) {
            return new JPanel();  
        }
        
        OptionsPanel panel = new OptionsPanel(false, false);

        // The alignment list section is optional; when no such options were passed in, the panel
        // starts with the colors section.
        if(alignmentListOptions != null) {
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
        // The button's enabled state only copies the checkbox once here; later changes must go
        // through setGraphsEnabled, which updates both together.
        graphsButton.setEnabled(graphsCheckBox.isEnabled());

        Box labelBox = Box.createHorizontalBox();
        labelBox.add(graphsButton);
        panel.addTwoComponents(graphsCheckBox, labelBox, false, false);

        panel.addDivider();

        annotationsCheckBox = createAnnotationsCheckBox();
        annotationsButton = createOptionsButton("annotations");
        annotationsButton.setEnabled(annotationsCheckBox.isEnabled());

        Box labelBox2 = Box.createHorizontalBox();
        labelBox2.add(annotationsButton);
        panel.addTwoComponents(annotationsCheckBox, labelBox2, false, false);

        // Alignments get a consensus and highlighting row whose button opens the "display" section
        // and flashes both panels, except for protein alignments, where nothing is flashed.
        if(info.isAlignment) {
            panel.addDivider();
            JComponent[] flasherComponents = {controls.consensusOptions.getPanel(), controls.highlightingOptions.getPanel()};
            JButton optionsButton = createOptionsButton("display", info.isProtein ? new JComponent[0] : flasherComponents);

            Box labelBox3 = Box.createHorizontalBox();
            labelBox3.add(optionsButton);

            
            JPanel leftPanel = new JPanel(new BorderLayout());
            JCheckBox consensusCheckBox = SequenceViewerControls.createCheckBox("Consensus", controls.consensusOptions.showConsensusOption);
            JCheckBox highlightingCheckBox = SequenceViewerControls.createCheckBox("Highlighting", controls.highlightingOptions.showHighlightingOption);
            // Called so the two stacked checkboxes in the left column touch without a gap between
            // them.
            setCheckBoxMargins(consensusCheckBox, highlightingCheckBox);

            leftPanel.add(consensusCheckBox, BorderLayout.NORTH);
            leftPanel.add(highlightingCheckBox, BorderLayout.CENTER);

            panel.addTwoComponents(leftPanel, labelBox3, false, false);
        }

        // Only non-protein sequences get the complement and translation row; its button also opens
        // "display", but it flashes the complement and translation controls only for alignments.
        if(!info.isProtein) {
            panel.addDivider();

            JComponent[] flasherComponents = {controls.displayOptions.showComplementOption.getComponent(), controls.displayOptions.translationComponent};
            JButton optionsButton = createOptionsButton("display", info.isAlignment ? flasherComponents : new JComponent[0]);

            Box labelBox3 = Box.createHorizontalBox();
            labelBox3.add(optionsButton);


            JPanel leftPanel = new JPanel(new BorderLayout());
            JCheckBox complementCheckBox = SequenceViewerControls.createCheckBox("Complement", controls.displayOptions.showComplementOption, false,
                    controls.displayOptions.complementDependencyOption);
            JCheckBox translationCheckBox = SequenceViewerControls.createCheckBox("Translation", controls.displayOptions.showTranslationOption);

            setCheckBoxMargins(complementCheckBox, translationCheckBox);

            leftPanel.add(complementCheckBox, BorderLayout.NORTH);
            leftPanel.add(translationCheckBox, BorderLayout.CENTER);

            panel.addTwoComponents(leftPanel, labelBox3, false, false);

            // The map holds restriction-site options keyed to their section id; Guava's
            // getOnlyElement throws IllegalArgumentException if it holds more than one entry, so
            // at most one restriction section is supported here.
            HashMap<Options.BooleanOption, String> restrictionOptions = controls.restrictionSiteOptions.getOptionSections();
            if(!restrictionOptions.isEmpty()) {
                Options.BooleanOption option = Iterables.getOnlyElement(restrictionOptions.keySet());
                panel.addDivider();

                Box labelBox4 = Box.createHorizontalBox();
                // The section id stored as the map value is what the Options button expands.
                labelBox4.add(createOptionsButton(restrictionOptions.get(option)));

                panel.addTwoComponents(SequenceViewerControls.createCheckBox("Restriction Sites", option), labelBox4, false, false);
            }
        }
        panel.addDivider();

        JCheckBox circularCheckbox = SequenceViewerControls.createCheckBox("Circular Overview", controls.layoutOptions.circularOverviewOption);
        JCheckBox linearCheckBox = SequenceViewerControls.createCheckBox("Linear View", controls.layoutOptions.linearViewOption);
        JCheckBox wrapCheckBox = SequenceViewerControls.createCheckBox("Wrap", controls.layoutOptions.wrapOptions.wrapOption);
        JCheckBox showSequenceLabels = (JCheckBox)controls.propertiesOptions.showLabelsOption.getComponent();
        // Each checkbox is 4 px shorter than its natural height so the stacked layout rows sit
        // tighter; the labels checkbox takes its height from wrapCheckBox, read here before
        // wrapCheckBox itself is shrunk on the next line.
        showSequenceLabels.setPreferredSize(new Dimension(showSequenceLabels.getPreferredSize().width, wrapCheckBox.getPreferredSize().height-4));
        wrapCheckBox.setPreferredSize(new Dimension(wrapCheckBox.getPreferredSize().width, wrapCheckBox.getPreferredSize().height-4));
        linearCheckBox.setPreferredSize(new Dimension(linearCheckBox.getPreferredSize().width, linearCheckBox.getPreferredSize().height-4));

        // The circular overview toggle appears only for non-alignments and the linear view toggle
        // only for circular sequences; Wrap is always shown.
        if(!info.isAlignment) {
            panel.addSpanningComponent(circularCheckbox, false, GridBagConstraints.WEST);
        }
        if(info.isCircular) {
            panel.addSpanningComponent(linearCheckBox, false, GridBagConstraints.WEST);
        }
        panel.addSpanningComponent(wrapCheckBox, false, GridBagConstraints.WEST);
        // Switches component alignment to the left for the remaining label rows; the earlier rows
        // were added with components on the right.
        panel.setComponentPosition(GridBagConstraints.WEST);
        panel.addSpanningComponent(showSequenceLabels, false, GridBagConstraints.WEST);

        JPanel labelPanel = new JPanel(new BorderLayout());
        labelPanel.add(controls.propertiesOptions.sortLabelOption.getComponent(), BorderLayout.WEST);
        JComponent optionComponent = controls.propertiesOptions.sortByOption.getComponent();
        labelPanel.add(optionComponent, BorderLayout.CENTER);
        // A fixed 100 px width for the sort-by component keeps the sort row from stretching to the
        // widest choice.
        optionComponent.setPreferredSize(new Dimension(100, optionComponent.getPreferredSize().height));

        Box buttons = Box.createHorizontalBox();
        buttons.setOpaque(false);
        buttons.add(Box.createHorizontalStrut(4));
        final GButton sortButton = controls.propertiesOptions.getSortButton();
        // The sort button may be absent; the row then holds only the 4 px strut after the sort-by
        // field.
        if(sortButton != null) {
            buttons.add(sortButton);
        }
        labelPanel.add(buttons, BorderLayout.EAST);
        
        panel.addSpanningComponent(labelPanel, true, GridBagConstraints.WEST);

        panel.addSpanningComponent(controls.propertiesOptions.labelFormatOption.getComponent(), false, GridBagConstraints.WEST);

        // Keeps the sort button's tooltip in step with the option that blocks sorting.
        controls.layoutOptions.sortBlockingOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                updateSortTooltip(sortButton);
            }
        });

        // Sets the tooltip once now, since the listener fires only on later changes.
        updateSortTooltip(sortButton);

        return panel;
    }

    /**
     * Does nothing when there is no sort button or no sort-blocking option to describe.
     */
    private void updateSortTooltip(GButton sortButton) {
        if(sortButton == null || controls.layoutOptions.sortBlockingOption == null) {
            return;
        }
        sortButton.setToolTipText(getSortTooltip());
    }
    
    /**
     * Dereferences sortBlockingOption without a check, so callers need it to exist. When the
     * blocking option is on and its label is L, the result is "Sort sequences. To enable sorting
     * turn off 'L' in the advanced options"; otherwise it is just "Sort sequences".
     */
    public String getSortTooltip() {
        String tooltip = "Sort sequences";
        boolean requiresAlignment = (Boolean) controls.layoutOptions.sortBlockingOption.getValue();
        if(requiresAlignment) {
            tooltip += ". To enable sorting turn off '" + controls.layoutOptions.sortBlockingOption.getLabel() + "' in the advanced options";
        }
        return tooltip;
        
    }

    /**
     * Removes the margin between two checkboxes that are stacked one above the other.
     * 
     * @param topCheckBox The checkbox that should be at the top.
     * @param bottomCheckBox The checkbox that should be at the bottom
     */
    private static void setCheckBoxMargins(JCheckBox topCheckBox, JCheckBox bottomCheckBox) {
        // Only the facing edges are zeroed: the top box keeps its top, left and right insets, and
        // the bottom box keeps its left, right and bottom insets.
        topCheckBox.setMargin(new Insets(topCheckBox.getMargin().top, topCheckBox.getMargin().left, 0, 
                topCheckBox.getMargin().right));
        bottomCheckBox.setMargin(new Insets(0, bottomCheckBox.getMargin().left, bottomCheckBox.getMargin().bottom, 
                bottomCheckBox.getMargin().right));    }

    /**
     * Clicking expands the section named sectionId in the expandable options and then flashes each
     * given component; an empty flasher list only expands the section.
     */
    private JButton createOptionsButton(final String sectionId, final JComponent... flasherComponents) {
        final Color optionsColor = UI.General.getTextHyperlinkColor();
        final JButton optionsButton = new GButton(new AbstractAction("<html>Options</html>") {
            @Override
            public void actionPerformed(ActionEvent e) {
                controls.expandableOptions.setExpanded(sectionId, true, true);
                for (JComponent flasherComponent : flasherComponents) {
                    ComponentUtils.flash(flasherComponent);
                }
            }
        });
        optionsButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // The underline hover effect appears only while the button is enabled; leaving
                // always restores the plain text.
                if(optionsButton.isEnabled()) {
                    optionsButton.setText("<html><u>Options</u></html>");
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                optionsButton.setText("<html>Options</html>");
            }
        });
        // Because the content area and border are turned off, the text colour is the only enabled
        // cue, so it switches between the hyperlink colour and the look-and-feel disabled colour
        // whenever "enabled" changes.
        optionsButton.addPropertyChangeListener(evt -> {
            if(evt.getPropertyName().equals("enabled")) {
                optionsButton.setForeground(optionsButton.isEnabled() ? optionsColor : UIManager.getColor("Label.disabledForeground"));
            }
        });

        // "JButton.buttonType" is a macOS Aqua look-and-feel hint; together with the next two
        // calls it makes the button render as plain link-like text.
        optionsButton.putClientProperty("JButton.buttonType", "square");
        optionsButton.setContentAreaFilled(false);
        optionsButton.setBorderPainted(false);
        optionsButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        optionsButton.setForeground(optionsColor);
        optionsButton.setBorder(new EmptyBorder(1,0,0,11));
        return optionsButton;
    }

    private JCheckBox createAnnotationsCheckBox() {
        final JCheckBox checkBox = new GCheckBox("Annotations");
        // Initial selection and enabled state are copied from the annotations option once;
        // afterwards setAnnotationsSelected and setAnnotationsEnabled keep them in step.
        checkBox.setSelected((Boolean) controls.annotationOptions.showAnnotationsOption.getValue());
        checkBox.setEnabled(controls.annotationOptions.showAnnotationsOption.isEnabled());
        checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Writes to the option only when the checkbox and the option disagree, so no
                // change event is raised when they already match.
                if(checkBox.isSelected() != (Boolean) controls.annotationOptions.showAnnotationsOption.getValue()) {
                    controls.annotationOptions.showAnnotationsOption.setValue(checkBox.isSelected(), true);
                }
            }
        });
        return checkBox;
    }

    private JCheckBox createGraphsCheckBox() {
        final JCheckBox checkBox = new GCheckBox("Graphs");
        // Mirrors createAnnotationsCheckBox for the graphs option, whose getValue returns a
        // Boolean directly, so no cast is needed.
        checkBox.setSelected(controls.graphOptions.showGraphsOption.getValue());
        checkBox.setEnabled(controls.graphOptions.showGraphsOption.isEnabled());
        checkBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(checkBox.isSelected() != controls.graphOptions.showGraphsOption.getValue()) {
                    controls.graphOptions.showGraphsOption.setValue(checkBox.isSelected(), true);
                }
            }
        });
        return checkBox;
    }

    /**
     * Enabling also toggles the Options button, whose property listener then recolours its text.
     */
    public void setAnnotationsEnabled(boolean e) {
        if(annotationsCheckBox != null) {
            annotationsCheckBox.setEnabled(e);
            annotationsButton.setEnabled(e);
        }
    }

    /**
     * Swing's setSelected raises no ActionEvent, so syncing from the option side does not write
     * back into the option through the checkbox listener.
     */
    public void setAnnotationsSelected(boolean s) {
        if(annotationsCheckBox != null) {
            annotationsCheckBox.setSelected(s);
        }
    }

    public void setGraphsEnabled(boolean e) {
        if(graphsCheckBox != null) {
            graphsCheckBox.setEnabled(e);
            graphsButton.setEnabled(e);
        }
    }

    public void setGraphsSelected(boolean s) {
        if(graphsCheckBox != null) {
            graphsCheckBox.setSelected(s);
        }
    }
}

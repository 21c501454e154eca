/*
 * Builds the main options panel of the sequence viewer, which mainly reuses options owned by other
 * sections through the controls object. Under the alignment list and colors panels it adds rows
 * that pair heading checkboxes with a blue "Options >" link. The link expands a named section of
 * controls.expandableOptions and flashes given components. The Graphs and Annotations checkboxes
 * are created here and mirror the showGraphs and showAnnotations options. Outside code keeps them
 * in step through the set...Enabled and set...Selected methods, which do nothing until createPanel
 * has run. Last come the wrap, name, field, sort and numbering controls, with the sort button's
 * tooltip following the compressContig option.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.ComponentFlasher;
import com.nordedex.components.GCheckBox;
import com.nordedex.components.GIconButton;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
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

    private final SequenceDescriptor info;
    private final SequenceViewerControls controls;
    private final SequenceViewerAlignmentListOptions alignmentListOptions;
    /**
     * The checkboxes and buttons below stay null until createPanel assigns them.
     */
    private JCheckBox annotationsCheckbox;
    private JButton annotationsButton;
    private JCheckBox graphsCheckbox;
    private JButton graphsButton;

    public SequenceViewerGeneralOptions(final SequenceDescriptor info, SequenceViewerController manager,
                                        final SequenceViewerControls controls, SequenceViewerAlignmentListOptions alignmentListOptions) {
        super(info, manager);
        this.info = info;
        this.controls = controls;
        this.alignmentListOptions = alignmentListOptions;
        // Registers the shared color options as the child named "colors". createPanel embeds their
        // panel.
        addChildOptions("colors", null, null, controls.colors, false);
    }


    @Override
    protected JPanel createPanel() {
        OptionsPanel panel = new OptionsPanel(false, false);
        // The alignment list panel is shown only when one was given and old-style controls are
        // off.
        if (alignmentListOptions != null && !GuiUtils.isUseOldStyleControlsInSequenceView()) {
            panel.addSpanningComponent(alignmentListOptions.getPanel());
        }
        panel.addSpanningComponent(controls.colors.getPanel());
        panel.setHorizontallyCompact(true);
        // Labels go west and components east for the checkbox-and-link rows. This switches to west
        // at the wrap row for the rest.
        panel.setLabelPosition(GridBagConstraints.WEST);
        panel.setComponentPosition(GridBagConstraints.EAST);
        panel.setVerticalSpacing(0, 0);
        panel.addDivider();

        graphsCheckbox = getGraphsCheckbox();
        graphsButton = getOptionsButton("graphs");
        // The link starts enabled only when the checkbox is, and the checkbox copies showGraphs'
        // enabled state.
        graphsButton.setEnabled(graphsCheckbox.isEnabled());
        Box graphsButtonBox = Box.createHorizontalBox();
        graphsButtonBox.add(graphsButton);
        // A 15 px strut keeps the link off the panel's right edge.
        graphsButtonBox.add(Box.createHorizontalStrut(OPTIONS_BUTTON_INSET));
        panel.addTwoComponents(graphsCheckbox, graphsButtonBox, false, false);
        panel.addDivider();
        annotationsCheckbox = getAnnotationsCheckbox();
        annotationsButton = getOptionsButton("annotations");
        annotationsButton.setEnabled(annotationsCheckbox.isEnabled());
        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(annotationsButton);
        buttonBox.add(Box.createHorizontalStrut(OPTIONS_BUTTON_INSET));
        panel.addTwoComponents(annotationsCheckbox, buttonBox, false, false);
        // Alignments get a stacked Consensus and Highlighting row whose link opens "display". It
        // flashes the consensus and highlighting panels, except for protein alignments, which
        // flash nothing.
        if(info.alignment) {
            panel.addDivider();
            final JComponent[] componentsToFlash = new JComponent[] {
                controls.consensus.getPanel(),
                controls.highlighting.getPanel()
            };
            JButton optionsButton = getOptionsButton("display", info.protein ? new JComponent[0] : componentsToFlash);
            Box b = Box.createHorizontalBox();
            b.add(optionsButton);
            b.add(Box.createHorizontalStrut(OPTIONS_BUTTON_INSET));
            JPanel p = new JPanel(new BorderLayout());
            JCheckBox consensus = SequenceViewerControls.getHeadingCheckbox("Consensus", controls.consensus.showConsensus);
            JCheckBox highlighting = SequenceViewerControls.getHeadingCheckbox("Highlighting", controls.highlighting.showHighlighting);
            // Removes the facing margins so the two checkboxes sit tightly stacked.
            removeMarginBetweenCheckboxes(consensus, highlighting);
            p.add(consensus, BorderLayout.NORTH);
            p.add(highlighting, BorderLayout.CENTER);
            panel.addTwoComponents(p, b, false, false);
        }
        // Non-protein sequences get a Complement and Translation row. Its link flashes the
        // complement control and translation panel only for alignments, so for a single nucleotide
        // sequence it just expands "display".
        if(!info.protein) {
            panel.addDivider();
            JComponent[] componentsToFlash = new JComponent[] {
                    controls.display.showComplement.getComponent(),
                    controls.display.translationPanel};
            JButton optionsButton = getOptionsButton("display", info.alignment ? componentsToFlash : new JComponent[0]);
            Box b = Box.createHorizontalBox();
            b.add(optionsButton);
            b.add(Box.createHorizontalStrut(OPTIONS_BUTTON_INSET));
            JPanel p = new JPanel(new BorderLayout());
            JCheckBox complement = SequenceViewerControls.getHeadingCheckbox("Complement", controls.display.showComplement);
            JCheckBox translation = SequenceViewerControls.getHeadingCheckbox("Translation", controls.display.showTranslation);
            removeMarginBetweenCheckboxes(complement, translation);
            p.add(complement, BorderLayout.NORTH);
            p.add(translation, BorderLayout.CENTER);
            panel.addTwoComponents(p, b, false, false);
        }
        panel.addDivider();
        panel.addSpanningComponent(SequenceViewerControls.getHeadingCheckbox("Wrap", controls.layout.wrap.option), false, GridBagConstraints.WEST);
        panel.setComponentPosition(GridBagConstraints.WEST);
        panel.addSpanningComponent(controls.properties.showNames.getComponent(), false, GridBagConstraints.WEST);
        Box sortBox = Box.createHorizontalBox();
        sortBox.setOpaque(false);
        sortBox.add(controls.properties.showField.getComponent());
        sortBox.add(controls.properties.fieldToShow.getComponent());

        // createSortButton may return null. The box then holds only the field controls, and
        // updateSortButtonLabel ignores the null.
        final GIconButton sortButton = controls.properties.createSortButton();
        if(sortButton != null) {
            sortBox.add(sortButton);
        }
        panel.addSpanningComponent(sortBox, false, GridBagConstraints.WEST);
        panel.addSpanningComponent(controls.properties.showSequenceNumbers.getComponent(), false, GridBagConstraints.WEST);
        // Refreshes the tooltip whenever compressContig changes, and once now for its current
        // value.
        controls.layout.compressContig.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateSortButtonLabel(sortButton);
            }
        });
        updateSortButtonLabel(sortButton);
        return panel;
    }

    /**
     * Returns early when there is no sort button or no compressContig option.
     */
    private void updateSortButtonLabel(GIconButton button) {
        if(button == null) {
            return;
        }
        if(controls.layout.compressContig == null) {
            return;
        }
        button.setToolTipText(getSortSequencesTooltip());
    }

    /**
     * compressContig must be non-null here. With it on, the result is "Sort sequences. To enable
     * sorting turn off 'Vertically compress contig' in the advanced options", and with it off just
     * "Sort sequences".
     */
    public String getSortSequencesTooltip() {
        String tooltip = "Sort sequences";
        if(controls.layout.compressContig.getValue()) {
            tooltip += ". To enable sorting turn off 'Vertically compress contig' in the advanced options";
        }
        return tooltip;
    }

    /**
     * Zeroes the top checkbox's bottom margin and the bottom checkbox's top margin and keeps all
     * other sides.
     */
    private static void removeMarginBetweenCheckboxes(JCheckBox top, JCheckBox bottom) {
        top.setMargin(new Insets(top.getMargin().top, top.getMargin().left, 0, top.getMargin().right));
        bottom.setMargin(new Insets(0, bottom.getMargin().left, bottom.getMargin().bottom, bottom.getMargin().right));
    }

    /**
     * Clicking expands the named section and flashes each given component, so an empty array only
     * expands. Hovering underlines the text only when enabled, and leaving always restores it. An
     * "enabled" property change recolors the text blue or the look-and-feel's disabled label
     * color. With no fill or border and a hand cursor, the button looks like a link.
     */
    private JButton getOptionsButton(final String sectionToOpen, final JComponent... componentsToFlash) {
        final JButton button = new GButton(new AbstractAction("<html>Options ></html>") {
            public void actionPerformed(ActionEvent e) {
                controls.expandableOptions.setExpanded(sectionToOpen, true);
                for (JComponent component : componentsToFlash) {
                    ComponentFlasher.flashComponent(component);
                }
            }
        });
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                if (button.isEnabled()) {
                    button.setText("<html><u>Options ></u></html>");
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.setText("<html>Options ></html>");
            }
        });
        button.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if(event.getPropertyName().equals("enabled")) {
                    button.setForeground(button.isEnabled() ? Color.blue :  UIManager.getColor("Label.disabledForeground"));
                }
            }
        });
        button.putClientProperty("JButton.buttonType", "square");
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.setForeground(Color.blue);
        return button;
    }

    private static final int OPTIONS_BUTTON_INSET = 15;

    /**
     * The checkbox starts with showAnnotations' value and enabled state. A click writes back to
     * the option only when the two differ, and the opposite direction goes through
     * setAnnotationsSelected.
     */
    private JCheckBox getAnnotationsCheckbox() {
        final JCheckBox checkbox = new GCheckBox("Annotations");
        checkbox.setSelected(controls.annotations.showAnnotations.getValue());
        checkbox.setEnabled(controls.annotations.showAnnotations.isEnabled());
        checkbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(checkbox.isSelected() != controls.annotations.showAnnotations.getValue()) {
                    controls.annotations.showAnnotations.setValue(checkbox.isSelected());
                }
            }
        });
        return checkbox;
    }

    /**
     * Same mirroring as the annotations checkbox, but for showGraphs. Changes to the option reach
     * the checkbox through setGraphsSelected.
     */
    private JCheckBox getGraphsCheckbox() {
        final JCheckBox checkbox = new GCheckBox("Graphs");
        checkbox.setSelected(controls.graphs.showGraphs.getValue());
        checkbox.setEnabled(controls.graphs.showGraphs.isEnabled());
        checkbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if(checkbox.isSelected() != controls.graphs.showGraphs.getValue()) {
                    controls.graphs.showGraphs.setValue(checkbox.isSelected());
                }
            }
        });
        return checkbox;
    }

    /**
     * The null check covers calls made before createPanel. The button is assigned together with
     * the checkbox, so it is non-null whenever the checkbox is.
     */
    public void setAnnotationsEnabled(boolean enabled) {
        if(annotationsCheckbox != null) {
            annotationsCheckbox.setEnabled(enabled);
            annotationsButton.setEnabled(enabled);
        }
    }

    public void setAnnotationsSelected(boolean selected) {
        if(annotationsCheckbox != null) {
            annotationsCheckbox.setSelected(selected);
        }
    }

    /**
     * Like setAnnotationsEnabled, this does nothing before createPanel and keeps the link's
     * enabled state equal to the checkbox's.
     */
    public void setGraphsEnabled(boolean enabled) {
        if(graphsCheckbox != null) {
            graphsCheckbox.setEnabled(enabled);
            graphsButton.setEnabled(enabled);
        }
    }

    /**
     * Only updates the checkbox, so it does not write back to showGraphs, whose action listener
     * fires on clicks.
     */
    public void setGraphsSelected(boolean selected) {
        if(graphsCheckbox != null) {
            graphsCheckbox.setSelected(selected);
        }

    }
}

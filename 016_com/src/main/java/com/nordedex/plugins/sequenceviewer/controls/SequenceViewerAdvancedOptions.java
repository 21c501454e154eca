/*
 * Gathers the layout and advanced sections into one container of collapsible child sections. The
 * constructor adds each section given to it as a collapsible child. Each child is keyed by its own
 * name, shows its label in bold, and starts collapsed or open as that section says. The
 * rounded-box border is applied to every child panel and to this container's panel.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.plugins.sequenceviewer.SequenceViewerController;

import javax.swing.JPanel;

public class SequenceViewerAdvancedOptions extends AbstractSequenceViewerOptions {

    public static final String ADVANCED_TITLE = "Advanced";
    public static final String LAYOUT_SECTION_TITLE = "Layout";

    public SequenceViewerAdvancedOptions(SequenceDescriptor sequenceDescriptor, SequenceViewerController manager, AbstractSequenceViewerOptions... layoutAndAdvancedSections) {
        super(sequenceDescriptor, manager);

        for(AbstractSequenceViewerOptions option : layoutAndAdvancedSections) {
            // Each section's panel is fetched and bordered before the section is added as a child.
            JPanel panel = option.getPanel();
            SequenceViewerControls.setBorderOutsideRoundedBoxes(panel);
            addCollapsibleChildOptions(option.getName(), "<html><b>" + option.getLabel() + "</b></html>", option.getDescription(), option, false, option.isCollapsedByDefault());
        }

    }

    @Override
    protected JPanel createPanel() {
        // The panel built by the base class gets the same rounded-box border as the child
        // sections.
        JPanel panel = super.createPanel();
        SequenceViewerControls.setBorderOutsideRoundedBoxes(panel);
        return panel;
    }
}

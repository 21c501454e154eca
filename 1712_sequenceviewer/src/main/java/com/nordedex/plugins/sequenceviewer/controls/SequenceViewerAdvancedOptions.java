/*
 * Builds an "Advanced" options group that stacks the given child option groups. Each group gets a
 * heading row: a short horizontal line, the child's subtitle in bold, then a second line that
 * fills the remaining width. A scaled 8-pixel vertical gap separates the groups. A hidden
 * "Highlight edited regions" option, defaulting to whether the descriptor is a chromatogram, calls
 * onOptionsChanged when it changes.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerAdvancedOptions extends AbstractSequenceViewerOptions {

    public static final String advancedLabel = "Advanced";
    public static final String layoutLabel = "Layout";
    
    /**
     * Returns an HTML img tag pointing at the 16-pixel cog icon, for use inside HTML labels.
     */
    public static String getCogIconHtml() {
        return "<img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons("cog16.png").getIcon16()) + "\">";
    }

    public final BooleanOption highlightEditedRegionsOption;

    public SequenceViewerAdvancedOptions(SequenceViewerDescriptor info, SequenceViewerManager manager, AbstractSequenceViewerOptions... children) {
        super(info, manager);

        for(int i = 0; i < children.length; i++) {
            AbstractSequenceViewerOptions child = children[i];
            // The gap goes only between groups, so none is added above the first child.
            if(i > 0) {
                addCustomComponent(new ComponentCreator() {
                    @Override
                    public JComponent createComponent() {
                        return (JComponent)Box.createVerticalStrut(GuiUtilities.getScaledValue(8));
                    }
                });
            }
            beginAlignHorizontally();
            // One creator is added twice; each createComponent call returns a new 1-pixel-high
            // panel in the border colour, so the two lines are separate components.
            ComponentCreator line = new ComponentCreator() {
                @Override
                public JComponent createComponent() {
                    JPanel avdLine = new JPanel();
                    avdLine.setBackground(OptionsPanel.RoundedLineBorder.borderColor);
                    avdLine.setPreferredSize(new Dimension(10, 1));
                    avdLine.setMinimumSize(new Dimension(1,1));
                    return avdLine;
                }
            };
            addCustomComponent(line);

            addLabel("<html><b>"+child.getSubtitle()+"</b></html>");

            // Only the trailing line fills the spare width, which keeps the subtitle close to the
            // left edge.
            addCustomComponent(line).setFillHorizontalSpace(true);
            endAlignHorizontally();
            addChildOptions(child.getLabel(), "", child.getHelpText(), child, false);
        }

        highlightEditedRegionsOption = addBooleanOption("highlightEditedRegions","Highlight edited regions", info.chromatogram);
        highlightEditedRegionsOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                onOptionsChanged();
            }
        });
        // The option keeps its value and still notifies changes but is not shown.
        highlightEditedRegionsOption.setVisible(false);
    }
}

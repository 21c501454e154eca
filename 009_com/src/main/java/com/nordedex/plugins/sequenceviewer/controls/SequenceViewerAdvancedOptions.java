/*
 * Puts several option sets under one advanced panel, each preceded by a header row made of a
 * divider line, a bold label taken from the set's tooltip, and a second line that fills the
 * remaining width. The header row's option components are stored by the set's icon name so
 * setGroupVisible can show or hide a whole header later. A hidden "highlight edited regions"
 * option is added after all the groups.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class SequenceViewerAdvancedOptions extends AbstractSequenceViewerOptions
{
    public static final String ADVANCED = "Advanced";
    public static final String LAYOUT = "Layout";
    public final BooleanOption highlightEditedRegionsOption;
    public static String getCogIconHtml()
    {
        return IconUtilities.createIconHtmlTag(StandardIcons.cog.getIcons(), 16);
    }

    /**
     * Maps each option set's icon name to the three header row options built for it; a later set
     * with the same icon name replaces the earlier entry.
     */
    private Map<String, List<Option>> groupComponents = new LinkedHashMap<String, List<Option>>();
    public SequenceViewerAdvancedOptions(SequenceDocumentInfo info, SequenceViewerManager manager, AbstractSequenceViewerOptions... options)
    {
        super(info, manager);
        // Null entries are skipped, but spacing depends on the array index: every non-null entry
        // after index 0 gets an 8 px spacer, including the first added set when entry 0 is null.
        for (int i = 0; i < options.length; i++) {
            AbstractSequenceViewerOptions sequenceViewerOptions = options[i];
            if(sequenceViewerOptions == null)
            {
                continue;
            }
            if(i > 0)
            {
                addCustomComponent(new ComponentCreator() {
                    public JComponent createComponent() {
                        return (JComponent)Box.createVerticalStrut(8);
                    }
                });
            }
            beginAlignHorizontally();
            // The same creator is registered twice per row, and each call makes a new 1 px line
            // panel, one before the label and one after it.
            ComponentCreator c = new ComponentCreator() {
                public JComponent createComponent() {
                    final JPanel p = new JPanel();
                    p.setBackground(OptionsPanel.RoundedLineBorder.borderColor);
                    p.setPreferredSize(new Dimension(10, 1));
                    p.setMinimumSize(new Dimension(1, 1));
                    return p;
                }
            };
            List<Option> components = new ArrayList<Option>();
            components.add(addCustomComponent(c));
            components.add(addLabel("<html><b>" + sequenceViewerOptions.getTooltip() + "</b></html>"));
            Option o = addCustomComponent(c);
            // Only the trailing line stretches, so the label stays next to the short leading line
            // at the left.
            o.setFillHorizontalSpace(true);
            components.add(o);
            groupComponents.put(sequenceViewerOptions.getIconName(), components);
            endAlignHorizontally();
            addChildOptions(sequenceViewerOptions.getIconName(), "", sequenceViewerOptions.getHelpId(), sequenceViewerOptions, false);
        }

        // Defaults to true only for chromatogram documents, and the option is hidden from the
        // panel while still applying changes when its value changes.
        highlightEditedRegionsOption = addBooleanOption("highlightEditedRegions", "Highlight edited regions", info.isChromatogram);
        highlightEditedRegionsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                applyChanges();
            }
        });
        highlightEditedRegionsOption.setVisible(false);
    }

    public void setGroupVisible(SequenceViewerEasterEggOptions easterEggOptions, boolean value)
    {
        // Only the header row is hidden or shown, not the child options; the given options must be
        // one of the sets passed to the constructor so that its icon name has an entry.
        for(Option o : groupComponents.get(easterEggOptions.getIconName()))
        {
            o.setVisible(value);
        }
    }
}

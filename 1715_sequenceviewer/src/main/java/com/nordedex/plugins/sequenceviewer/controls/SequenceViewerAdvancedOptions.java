/*
 * Lays out the given sub-options as titled sections. Each section is headed by a row made of a
 * short line, the bold section title and a line that fills the remaining width, and sections after
 * index 0 are separated by a scaled 8-pixel gap. The header options for each section are stored by
 * sub-option key so setSectionVisible can show or hide them. A "Highlight edited regions" option
 * is also added; it is hidden, defaults on for chromatograms and redraws the viewer when changed.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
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

/**
 * Advanced options that show each given sub-option under its own titled section.
 *  
 */
public class SequenceViewerAdvancedOptions extends AbstractSequenceViewerOptions {
    public static final String ADVANCED_TITLE = "Advanced";
    public static final String LAYOUT_TITLE = "Layout";

    public final Options.BooleanOption highlightEditedOption;

    /**
     * Builds an HTML img tag that points at the 16-pixel cog icon, for use in HTML labels.
     */
    public static String getCogIconHtml() {
        return "<img src=\"" + IconUtilities.createIconUrl(IconUtilities.getIcons(new String[]{"cog16.png", "cog24.png",
                "cog32.png", "cog48.png", "cog64.png"}).getIcon16()) + "\">";
    }

    public SequenceViewerAdvancedOptions(final SequenceViewDescriptor info, SequenceViewerManager manager, AbstractSequenceViewerOptions... subOptions) {
        super(info, manager);
        for (int i = 0; i < subOptions.length; i++) {
            final AbstractSequenceViewerOptions subOption = subOptions[i];
            // Null entries are skipped, but the gap test below uses the array index, so for [null,
            // A] section A at index 1 still gets a leading gap.
            if (subOption == null) {
                continue;
            }

            if (i > 0) {
                //Puts a gap between the different sections
                addCustomComponent(new Options.ComponentCreator() {
                    public JComponent createComponent() {
                        return (JComponent)Box.createVerticalStrut(GuiUtilities.getScaledValue(8));
                    }
                });
            }

            // The two lines and the title between these begin and end calls form one horizontal
            // header row.
            beginAlignHorizontally();
            //If we align horizontally as "|---TITLE---|" we want the hyphens to stretch, so we just define the beginning and end.
            Options.ComponentCreator hyphen = new Options.ComponentCreator() {
                public javax.swing.JComponent createComponent() {
                    JPanel line = new JPanel();
                    line.setBackground(OptionsPanel.RoundedLineBorder.borderColor);
                    line.setPreferredSize(new Dimension(10, 1));
                    // A 10-pixel preferred width with a 1-pixel minimum lets the line shrink when
                    // space is tight.
                    line.setMinimumSize(new Dimension(1, 1));
                    return line;
                }
            };

            List<Options.Option> options = new ArrayList<Options.Option>();
            options.add(addCustomComponent(hyphen));
            options.add(addLabel("<html><b>" + subOption.getSectionTitle() + "</b></html>"));
            Options.Option lastHypen = addCustomComponent(hyphen);
            // Only the trailing line takes spare width, so the title stays near the left with a
            // short leading line.
            lastHypen.setFillHorizontalSpace(true); //make it fill up the spare space
            options.add(lastHypen);
            // sectionOptions is declared below the constructor, but field initializers run before
            // the constructor body, so it is already a map here.
            sectionOptions.put(subOption.getKey(), options);
            endAlignHorizontally();
            // The sub-option is added with an empty label because the header row above already
            // shows its title.
            addChildOptions(subOption.getKey(), "", subOption.getSectionDescription(), subOption, false);
        }

        this.highlightEditedOption =
                this.addBooleanOption("highlightEditedRegions", "Highlight edited regions", info.isChromatogram);
        highlightEditedOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateViewer();
            }
        });
        // Kept but hidden; its value and listener still work.
        highlightEditedOption.setVisible(false);
    }

    private Map<String, List<Options.Option>> sectionOptions = new LinkedHashMap<String, List<Options.Option>>();

    public void setSectionVisible(SequenceViewerEasterEggOptions option, boolean visible) {
        // Only the three header-row options of that section change; the sub-option itself is not
        // shown or hidden here.
        for (Options.Option opt : sectionOptions.get(option.getKey())) {
            opt.setVisible(visible);
        }
    }


}

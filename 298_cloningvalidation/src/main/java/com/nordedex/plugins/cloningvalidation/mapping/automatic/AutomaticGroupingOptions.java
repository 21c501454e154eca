/*
 * Builds the first panel of automatic grouping. It reads every read's name pattern from
 * MappingManager, keeps the patterns that Pattern.unique returns, and shows them as rows of a
 * SelectablePatternBox in grouping mode. The constructor fills the patterns, creates the box and
 * then lays out the panel, in that order, and it must finish before getPanel or getCurrentPattern
 * is used. The parts the user selects in the box are read back through getCurrentPattern as part
 * indices.
 */
package com.nordedex.plugins.cloningvalidation.mapping.automatic;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadListItem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Initial options for automatic grouping
 *
 */
public class AutomaticGroupingOptions {

    /**
     * Outer BorderLayout panel. buildLayout assigns it at the end of construction, so getPanel
     * returns it only after the constructor has finished.
     */
    private JPanel panel;

    private final SelectablePatternBox patternBox;
    /**
     * True whenever the number of pattern rows is anything other than one, including zero. When
     * true, buildLayout adds an info alert row.
     */
    private final boolean multipleConventions;

    /**
     * Holds one entry for each read item whose pattern is in the unique set, pairing the icon of
     * that item's first read with its pattern. Row order follows HashMap iteration, not the order
     * of the reads.
     */
    private final List<Pair<Icon, Pattern>> uniquePatterns;
    /**
     * Keyed by read item, so an item that appears twice keeps only the last pattern put for it.
     */
    private final Map<ReadListItem, Pattern> readPatterns;

    /**
     * Create the automatic grouping options from the current reads
     */
    public AutomaticGroupingOptions() {
        // Fails fast, before any field is set, with an HTML-formatted message when there are no
        // reads.
        if (MappingManager.getAllReads().isEmpty()) {
            throw new IllegalArgumentException("<html><strong>No reads</strong><br/><br/>No reads detected." +
                    " Please add at least one read before running automatic grouping.</html>");
        }

        // Keep track of patterns
        this.readPatterns = new HashMap<>();

        // Maps every read item to its own name pattern.
        MappingManager.getAllReads().stream()
                .map(read -> new Pair<>(read, read.getNamePattern()))
                .forEach(pattern -> readPatterns.put(pattern.getItemA(), pattern.getItemB()));



        // The unique patterns we find
        Set<Pattern> collected = Pattern.unique(readPatterns.values());

        // Patterns actually possible
        uniquePatterns = new ArrayList<>();
        // Walks the items rather than the unique set, so each collected pattern is paired with an
        // icon from a read that actually has it.
        readPatterns.forEach((item, pattern) -> {
            if (collected.contains(pattern)) {
                uniquePatterns.add(new Pair<>(item.getReads().get(0).getIcon(), pattern));
            }
        });

        this.multipleConventions = uniquePatterns.size() != 1;

        // Initialise components for the wizard
        this.patternBox = new SelectablePatternBox(uniquePatterns, true);


        // Must run last, because buildLayout reads multipleConventions and patternBox, which are
        // only set above.
        buildLayout();
    }

    /**
     * Delegates to the box. It returns the selected part indices of the first row that has any
     * selection, or an empty list when nothing is selected.
     */
    public List<Integer> getCurrentPattern() {
        return patternBox.getCurrentPattern();
    }

    /**
     * Info-level alert with no detail text, placed between the example and the pattern box.
     */
    private AlertPanel createMultipleConventionsAlert() {
        AlertPanel alert = new AlertPanel(AlertPanel.TextAlign.LEFT);
        alert.showAlert("We've detected multiple naming conventions", null, AlertPanel.AlertLevel.INFO);
        return alert;
    }

    /**
     * Stacks the rows in one GridBag column: the explanation at gridy 0 and the example at 1. With
     * several conventions the alert goes at 2 and the scroll pane at 3; with one convention the
     * scroll pane goes at 2.
     */
    private void buildLayout() {
        panel = new JPanel(new BorderLayout());

        JPanel selectableBoxPanel = new JPanel(new GridBagLayout());
        selectableBoxPanel.setOpaque(false);

        JLabel explanationLabel = new JLabel("<html><b>Select part(s) of your read name that specify the clone.</b" +
                "> If you have identical clone names that map<br> to different references, select the part" +
                " of the name that specifies the reference as well as the clone.</html>");

        // Basic constraints
        GridBagConstraints selectionConstraints = new GridBagConstraints();
        selectionConstraints.fill = GridBagConstraints.HORIZONTAL;
        // This 10-pixel bottom gap applies only to the explanation row. The example row raises it
        // to 20, and every later row keeps 20.
        selectionConstraints.insets = new Insets(0, 0, 10, 0);

        // Explanation label header thing
        selectionConstraints.gridx = 0;
        selectionConstraints.gridy = 0;
        selectionConstraints.anchor = GridBagConstraints.WEST;
        selectionConstraints.weightx = 1;
        selectableBoxPanel.add(explanationLabel, selectionConstraints);

        JLabel exampleLabel = new JLabel("<html><p style=\"color:" + ColorPalette.toRgbaString(ColorPalette.getDimOverlay()) + ";\">E.g. 'reference0-<b><u>clone1</u></b>_forwardprimer_A01.ab1' or '<b><u>reference1-clone1</u></b>_forwardprimer_C01.ab1'</p></html>");
        exampleLabel.setOpaque(false);
        selectionConstraints.insets = new Insets(0, 0, 20, 0);
        selectionConstraints.gridx = 0;
        selectionConstraints.gridy++;
        selectableBoxPanel.add(exampleLabel, selectionConstraints);

        if (multipleConventions) {
            // Multiple conventions alert
            selectionConstraints.gridy++;
            selectableBoxPanel.add(createMultipleConventionsAlert(), selectionConstraints);

        }

        // Increment gridy here
        selectionConstraints.gridy++;

        selectionConstraints.fill = GridBagConstraints.HORIZONTAL;
        selectionConstraints.anchor = GridBagConstraints.WEST;
        selectionConstraints.weightx = 1;

        // Pins the minimum width at 500 and makes the minimum height follow the content. For
        // example, a preferred height of 120 gives a minimum of 140, so GridBagLayout cannot
        // shrink the pattern rows below their natural height.
        JScrollPane selectablePatterns = new JScrollPane(patternBox) {
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(500, getPreferredSize().height + 20);
            }
        };

        selectablePatterns.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        selectablePatterns.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        selectablePatterns.setBorder(BorderFactory.createEmptyBorder());

        selectableBoxPanel.add(selectablePatterns, selectionConstraints);

        // The inner panel is non-opaque, so the outer panel's light background shows through it
        // and through this 5-pixel padding.
        selectableBoxPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        selectableBoxPanel.revalidate();

        panel.setBackground(UI.General.getPanelLightColor());
        panel.add(selectableBoxPanel, BorderLayout.CENTER);
    }

    public JPanel getPanel() {
        return panel;
    }

}

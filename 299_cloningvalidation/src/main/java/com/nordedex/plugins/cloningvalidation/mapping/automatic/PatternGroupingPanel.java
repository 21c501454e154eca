/*
 * Builds the Swing panel for automatic grouping. It takes every read list item from MappingManager
 * and its name pattern, reduces the patterns to one per structure with Pattern.unique, and passes
 * the remaining patterns, each with an icon, to a SelectablePatternBox. The box holds the part
 * selection. This class lays out the instructions, an alert when more than one structure was
 * found, and the box in a scroll pane, and passes getCurrentPattern through to the box.
 */
package com.nordedex.plugins.cloningvalidation.mapping.automatic;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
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
import javax.swing.border.EmptyBorder;

public class PatternGroupingPanel {

    /**
     * One entry per distinct name structure, pairing the icon of a read with that structure with
     * its pattern; the order follows the HashMap iteration of readPatterns, not the read list.
     */
    private final List<Pair<Icon, Pattern>> patternOptions;
    private final Map<ReadListItem, Pattern> readPatterns;

    private final SelectablePatternBox patternBox;
    private JPanel panel;
    private final boolean multipleConventions;

    public PatternGroupingPanel() {
        // Checked before anything is built, since with no reads there is no pattern to offer; the
        // message is written as HTML.
        if (MappingManager.getReadListItems().isEmpty()) {
            throw new IllegalArgumentException("<html><strong>No reads</strong><br/><br/>No reads detected. Please add at least one read before running automatic grouping.</html>");
        }
        readPatterns = new HashMap<>();
        MappingManager.getReadListItems().stream()
                .map(read -> new Pair<>(read, read.getNamePattern()))
                .forEach(pair -> readPatterns.put(pair.getItemA(), pair.getItemB()));

        // Pattern.unique keeps one pattern per combination of separatorAtStart and combinedPattern
        // size, so 'a_b' and 'c-d' collapse into one entry while 'a_b_c' stays separate.
        final Set<Pattern> uniquePatterns = Pattern.unique(readPatterns.values());
        patternOptions = new ArrayList<>();
        readPatterns.forEach((read, pattern) -> {
            // Pattern does not override equals, so contains matches by identity: a read gets a row
            // only when its own pattern object is one that survived the deduplication. The icon
            // comes from that item's first read.
            if (uniquePatterns.contains(pattern)) {
                patternOptions.add(new Pair<>(read.getReads().get(0).getIcon(), pattern));
            }
        });
        // More than one row means the reads follow different naming conventions, which buildLayout
        // flags with an info alert.
        multipleConventions = patternOptions.size() != 1;
        patternBox = new SelectablePatternBox(patternOptions, true);
        buildLayout();
    }

    /**
     * Indices of the selected parts in the first row that has any selection, or an empty list when
     * nothing is selected.
     */
    public List<Integer> getCurrentPattern() {
        return patternBox.getCurrentPattern();
    }

    private AlertPanel createConventionAlert() {
        AlertPanel panel = new AlertPanel(AlertPanel.TextAlign.LEFT);
        panel.showAlert("We've detected multiple naming conventions", null, AlertPanel.AlertLevel.INFO);
        return panel;
    }

    /**
     * Stacks the widgets in one GridBag column, advancing gridy each time: instructions, examples,
     * the alert only when multipleConventions, then the pattern box. The constraints object is
     * reused, so each row inherits fill, anchor and insets from the row above unless they are
     * reset.
     */
    private void buildLayout() {
        panel = new JPanel(new BorderLayout());

        JPanel patternGroupingPanel = new JPanel(new GridBagLayout());

        JLabel instructionsLabel = new JLabel("<html><b>Select part(s) of your read name that specify the clone.</b> If you have identical clone names that map<br> to different references, select the part of the name that specifies the reference as well as the clone.</html>");
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;

        patternGroupingPanel.add(instructionsLabel , gridBagConstraints);

        JLabel examplesLabel = new JLabel("<html><p style=\"color:"+CloningValidationTheme.toHtmlColor(CloningValidationTheme.getSecondaryTextColor())+";\">E.g. 'reference0-<b><u>clone1</u></b>_forwardprimer_A01.ab1' or '<b><u>reference1-clone1</u></b>_forwardprimer_C01.ab1'</p></html>");
        gridBagConstraints.insets = new Insets(0, 0, 20, 0);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy++;

        patternGroupingPanel.add(examplesLabel, gridBagConstraints);
        if (multipleConventions) {
            gridBagConstraints.gridy++;
            patternGroupingPanel.add(createConventionAlert(), gridBagConstraints);
        }

        gridBagConstraints.gridy++;
        // NONE keeps the scroll pane at its own size instead of stretching it to the panel width
        // like the labels above.
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        JScrollPane scrollPane = new JScrollPane(patternBox){
            @Override
            public Dimension getMinimumSize() {
                // GridBagLayout falls back to minimum sizes when space is short, so a fixed 500 px
                // width and the preferred height plus 20 px keep the box from collapsing.
                return new Dimension(500, getPreferredSize().height+20);
            }
        };
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        patternGroupingPanel.add(scrollPane, gridBagConstraints);

        patternGroupingPanel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
        patternGroupingPanel.revalidate();

        panel.add(patternGroupingPanel, BorderLayout.CENTER);
    }

    public JPanel getPanel() {
        return panel;
    }

}

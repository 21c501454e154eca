/*
 * Builds the reference-matching step of automatic mapping. It collects each reference document's
 * name pattern from MappingManager, keeps the patterns that Pattern.unique returns, and shows them
 * as rows of a SelectablePatternBox in mapping mode. In that mode, selections go to
 * MappingManager.setMappingPattern rather than the grouping pattern. The constructor checks both
 * preconditions, gathers the patterns, creates the box and only then lays out the panel, and
 * getCurrentPattern reads the chosen part indices back from the box.
 */
package com.nordedex.plugins.cloningvalidation.mapping.automatic;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;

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
 * Choose between names for references
 *
 */
public class ReferencePatternPanel {
    /**
     * A single GridBag panel that holds every row directly, set by buildLayout at the end of
     * construction.
     */
    private JPanel panel;

    private final List<Pair<Icon, Pattern>> uniquePatterns;
    /**
     * Keyed by reference document, so a document listed twice keeps only the last pattern put for
     * it.
     */
    private final Map<AnnotatedPluginDocument, Pattern> documentPatterns;
    private final SelectablePatternBox patternBox;
    /**
     * True only for more than one pattern row, so zero rows show no alert here.
     */
    private final boolean multipleConventions;

    /**
     * Create the reference pattern panel from the current references
     */
    public ReferencePatternPanel() {
        // References are checked first, so when both lists are empty the reference message is the
        // one thrown.
        if (MappingManager.getReferences().isEmpty()) {
            throw new IllegalArgumentException("<html><strong>No references</strong><br/><br/>There are no references" +
                    " available to map to. Please add at least one reference before running automatic mapping.</html>");
        }
        if (MappingManager.getUnmappedReads().isEmpty()) {
            throw new IllegalArgumentException("<html><strong>No unmapped reads</strong><br/><br/>No unmapped reads" +
                    " detected. Please add at least one unmapped read before running automatic mapping by.</html>");
        }

        // Keep track of patterns
        this.documentPatterns = new HashMap<>();

        // Pairs each reference's document with its name pattern, then stores the pair in the map.
        MappingManager.getReferences().stream()
                .map(document -> new Pair<>(document.getDocumentOrThrow(), document.getNamePatternOrThrow()))
                .forEach(pattern -> documentPatterns.put(pattern.getItemA(), pattern.getItemB()));


        // The unique patterns we find
        Set<Pattern> collected = Pattern.unique(documentPatterns.values());

        // Patterns actually possible
        uniquePatterns = new ArrayList<>();
        // Each document whose pattern is in the unique set contributes its 16-pixel icon. Row
        // order follows HashMap iteration.
        documentPatterns.forEach((document, pattern) -> {
            if (collected.contains(pattern)) {
                uniquePatterns.add(new Pair<>(document.getIcons().getIcon16(), pattern));
            }
        });

        this.multipleConventions = uniquePatterns.size() > 1;

        // Initialise components for the wizard
        this.patternBox = new SelectablePatternBox(uniquePatterns, false);

        // Runs after patternBox and multipleConventions are set, because the layout reads both.
        buildLayout();
    }

    /**
     * Returns the indices of the selected parts in the first box row that has any selection, or an
     * empty list when nothing is chosen.
     */
    public List<Integer> getCurrentPattern() {
        return patternBox.getCurrentPattern();
    }

    /**
     * Info alert shown above the pattern box when the references use several naming conventions.
     */
    private AlertPanel createMultipleConventionsAlert() {
        AlertPanel alert = new AlertPanel(AlertPanel.TextAlign.LEFT);
        alert.showAlert("We've detected multiple naming conventions", null, AlertPanel.AlertLevel.INFO);
        return alert;
    }

    /**
     * Adds the rows straight onto panel: the explanation at gridy 0 and the example at 1. With
     * several conventions the alert goes at 2 and the scroll pane at 3; otherwise the scroll pane
     * goes at 2.
     */
    private void buildLayout() {
        panel = new JPanel(new GridBagLayout());
        panel.setBackground(UI.General.getPanelLightColor());

        JLabel explanationLabel = new JLabel("<html><p>Select the parts(s) of your reference name that match the" +
                " part(s) of a name in your reads</p></html>");

        // Basic constraints
        GridBagConstraints selectionConstraints = new GridBagConstraints();
        selectionConstraints.fill = GridBagConstraints.HORIZONTAL;
        selectionConstraints.insets = new Insets(0, 0, 10, 0);

        // Explanation label header thing
        selectionConstraints.gridx = 0;
        selectionConstraints.gridy = 0;
        selectionConstraints.anchor = GridBagConstraints.WEST;
        selectionConstraints.weightx = 1;
        panel.add(explanationLabel, selectionConstraints);

        JLabel exampleLabel = new JLabel("<html><p style=\"color:" +
                ColorPalette.toRgbaString(ColorPalette.getDimOverlay()) + ";\">E.g. " +
                "'experiment1_<b><u>reference0</u></b>_location1_A1' " +
                "<i>and</i> " +
                "'<b><u>reference0</u></b>-clone1_forwardprimer_A01.ab1'</p></html>");

        exampleLabel.setOpaque(false);
        // Raises the bottom gap from 10 to 20 for the example row and every row after it.
        selectionConstraints.insets = new Insets(0, 0, 20, 0);
        selectionConstraints.gridx = 0;
        selectionConstraints.gridy++;
        panel.add(exampleLabel, selectionConstraints);

        if (this.multipleConventions) {
            // Multiple conventions alert
            selectionConstraints.gridy++;
            panel.add(createMultipleConventionsAlert(), selectionConstraints);

        }

        selectionConstraints.gridy++;

        selectionConstraints.fill = GridBagConstraints.HORIZONTAL;
        selectionConstraints.anchor = GridBagConstraints.WEST;
        selectionConstraints.weightx = 1;

        // Keeps the pane at least 500 pixels wide and at least its preferred height plus 20; for
        // example, 80 becomes 100. This stops the box rows from being squeezed below their natural
        // height.
        JScrollPane selectablePatterns = new JScrollPane(patternBox) {
            @Override
            public Dimension getMinimumSize() {
                return new Dimension(500, getPreferredSize().height + 20);
            }
        };

        selectablePatterns.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        selectablePatterns.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        selectablePatterns.setBorder(BorderFactory.createEmptyBorder());

        panel.add(selectablePatterns, selectionConstraints);

        // The padding sits on the same panel that paints the light background, so the margin shows
        // in that colour.
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));


    }

    public JPanel getPanel() {
        return panel;
    }

}

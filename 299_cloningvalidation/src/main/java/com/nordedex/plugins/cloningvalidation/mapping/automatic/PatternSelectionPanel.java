/*
 * Builds the panel in which the user picks which part(s) of a reference name match part(s) of read
 * names before automatic mapping. The constructor refuses to run unless MappingManager holds at
 * least one reference and at least one unmapped read. It then pairs each reference document with
 * its name pattern, keeps only pairs whose pattern is in the set Pattern.unique returns, and hands
 * the icon/pattern pairs to a SelectablePatternBox. buildLayout stacks an instruction line, an
 * example hint, an optional notice about multiple conventions and the scrollable pattern box.
 * Callers embed getPanel and read the choice back through getSelectedPattern.
 */
package com.nordedex.plugins.cloningvalidation.mapping.automatic;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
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
import javax.swing.border.EmptyBorder;

/**
 * Shows a list of possible naming formats to select from
 */
public class PatternSelectionPanel {

    private JPanel panel;

    private final List<Pair<Icon, Pattern>> patternIcons;
    /**
     * Keyed by reference document, so each document contributes one pattern, and equal patterns
     * from different documents stay as separate entries.
     */
    private final Map<AnnotatedPluginDocument, Pattern> documentPatterns;
    private final SelectablePatternBox patternBox;
    private final boolean hasMultipleConventions;

    public PatternSelectionPanel() {
        if(MappingManager.getReferences().isEmpty()) {
            // The message is HTML so a caller can show it as formatted text; both checks run
            // before any field is assigned.
            throw new IllegalArgumentException("<html><strong>No references</strong><br/><br/>There are no references available to map to. Please add at least one reference before running automatic mapping.</html>");
        }
        if(MappingManager.getUnmappedReads().isEmpty()) {
            throw new IllegalArgumentException("<html><strong>No unmapped reads</strong><br/><br/>No unmapped reads detected. Please add at least one unmapped read before running automatic mapping by.</html>");
        }
        this.documentPatterns = new HashMap<>();
        MappingManager.getReferences().stream()
                .map(r -> new Pair<>(r.getDocumentOrThrow(), r.getNamePatternOrThrow()))
                .forEach(pair -> documentPatterns.put(pair.getItemA(), pair.getItemB()));
        Set<Pattern> patterns = Pattern.unique(documentPatterns.values());

        this.patternIcons = new ArrayList<>();
        // Iterates a HashMap, so the order of pairs in patternIcons, and so in the pattern box,
        // follows hash order rather than reference order. A document whose pattern is not in the
        // unique set gets no pair.
        documentPatterns.forEach((doc, pattern) -> {
            if(patterns.contains(pattern)) {
                patternIcons.add(new Pair<>(doc.getIcons().getIcon24(), pattern));
            }
        });
        // True when more than one icon/pattern pair was collected, e.g. two references whose
        // patterns both pass the filter; buildLayout uses this to decide whether to add the alert
        // row.
        this.hasMultipleConventions = patternIcons.size() > 1;
        patternBox = new SelectablePatternBox(patternIcons, false);
        buildLayout();
    }

    /**
     * Passes the pattern box's current selection straight through; what the integers index is
     * defined by SelectablePatternBox.
     */
    public List<Integer> getSelectedPattern() {
        return patternBox.getCurrentPattern();
    }

    private AlertPanel createMultipleConventionsAlert() {
        AlertPanel helpAlert = new AlertPanel(AlertPanel.TextAlign.LEFT);
        helpAlert.showAlert("We've detected multiple naming conventions", null, AlertPanel.AlertLevel.INFO);
        return helpAlert;
    }

    private void buildLayout() {
        panel = new JPanel(new GridBagLayout());
        

        JLabel mesage = new JLabel("<html><p>Select the parts(s) of your reference name that match the part(s) of a name in your reads</p></html>");
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(0,0,10,0);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.WEST;
        panel.add(mesage, constraints);

        JLabel hint = new JLabel("<html><p style=\"color:" + CloningValidationTheme.toHex(CloningValidationTheme.getHintColor()) + ";\">E.g. 'experiment1_<b><u>reference0</u></b>_location1_A1' <i>and</i> '<b><u>reference0</u></b>-clone1_forwardprimer_A01.ab1'</p></html>");
        constraints.insets = new Insets(0,0,20,0);
        constraints.gridx = 0;
        // gridy is incremented rather than set, so rows stay consecutive whether or not the alert
        // is inserted: without it the scroll pane lands on row 2, with it on row 3.
        constraints.gridy ++;
        panel.add(hint, constraints);

        if(hasMultipleConventions) {
            constraints.gridy ++;
            panel.add(createMultipleConventionsAlert(), constraints);
        }

        constraints.gridy ++;
        JScrollPane scrollPane = new JScrollPane(patternBox) {
            @Override
            public Dimension getMinimumSize() {
                // Keeps the pattern box at least 500 pixels wide and 20 pixels taller than its
                // preferred height, so GridBagLayout cannot shrink it below a usable size.
                return new Dimension(500, getPreferredSize().height+20);
            }
        };
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setBorder(BorderFactory.createEmptyBorder());
        panel.add(scrollPane, constraints);

        panel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
    }

    public JPanel getPanel() {
        return panel;
    }
}

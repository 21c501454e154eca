package com.nordedex.plugins.cloningvalidation.mapping.automatic;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.plugins.cloningvalidation.ColorPalette;
import com.nordedex.plugins.cloningvalidation.components.CircleLabel;
import com.nordedex.plugins.cloningvalidation.mapping.MappingManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;

/**
 * The selectable pattern boxen, showing all the different patterns we have found.
 *
 */
class SelectablePatternBox extends JPanel {

    // Are we grouping or mapping?
    private final boolean grouping;

    private final List<List<JToggleButton>> buttons;

    /**
     * Create a new pattern box
     *
     * @param uniquePatterns A list of patterns and their corresponding document icons
     * @param grouping       Whether this is for grouping or not
     */
    public SelectablePatternBox(List<Pair<Icon, Pattern>> uniquePatterns, boolean grouping) {
        super(new GridBagLayout());

        this.grouping = grouping;
        this.buttons = new ArrayList<>(uniquePatterns.size());
        // One inner list per pattern row, indexed like uniquePatterns; getSelectionPanel fills row
        // i with that pattern's part buttons in order.
        uniquePatterns.forEach(uniquePattern -> buttons.add(new ArrayList<>(uniquePattern.getItemB().parts.size())));

        GridBagConstraints patternBoxConstraints = new GridBagConstraints();
        patternBoxConstraints.gridx = 1;
        patternBoxConstraints.gridy = 0;
        patternBoxConstraints.insets = new Insets(0, 0, 0, 0);
        patternBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
        patternBoxConstraints.weightx = 1;

        // Add all of the actual components
        for (int i = 0; i < uniquePatterns.size(); i++) {
            Pair<Icon, Pattern> uniquePattern = uniquePatterns.get(i);
            addPattern(uniquePattern, i, patternBoxConstraints);

            // Incrementing for the heights of the circles
            patternBoxConstraints.gridy++;

            // And only add a strut if it's not the last one
            if (!uniquePattern.equals(uniquePatterns.get(uniquePatterns.size() - 1))) {
                add(Box.createVerticalStrut(5), patternBoxConstraints);
            }

            // We add two because each pattern goes in it's own gridy, with a strut between
            patternBoxConstraints.gridy++;
        }


        GridBagConstraints circlesConstraints = new GridBagConstraints();
        circlesConstraints.gridx = 0;
        circlesConstraints.gridy = 0;
        circlesConstraints.insets = new Insets(0, 0, 0, 10);

        // Add the little circles linking the pattern boxen together
        if (buttons.size() > 1) {
            addCircles(buttons, circlesConstraints);
        }

        revalidate();
    }

    /**
     * Returns the selected part indices of the first row that has any selection, or an empty list
     * when nothing is selected.
     */
    public List<Integer> getCurrentPattern() {
        List<Integer> ret = new ArrayList<>();

        for (List<JToggleButton> panel : buttons) {
            for (int i = 0; i < panel.size(); i++) {
                if (panel.get(i).isSelected()) {
                    ret.add(i);
                }
            }
            if (!ret.isEmpty()) {
                return ret;
            }
        }

        return ret;
    }

    /**
     * Add a new pattern
     *
     * @param uniquePattern      The pattern
     * @param i                  The row of the pattern
     * @param patternBoxGridbagc The constraints for the pattern box
     */
    private void addPattern(Pair<Icon, Pattern> uniquePattern, int i, GridBagConstraints patternBoxGridbagc) {
        add(getSelectionPanel(uniquePattern, i), patternBoxGridbagc);
    }

    /**
     * Create a new selectable pattern panel.
     *
     * @param i             The row of the pattern
     * @param uniquePattern The pattern we are using
     * @return A new panel with buttons etc
     */
    private JPanel getSelectionPanel(Pair<Icon, Pattern> uniquePattern, int i) {
        Pattern pattern = uniquePattern.getItemB();

        JPanel panel = new JPanel() {
            @Override
            protected void paintComponent(final Graphics g) {
                super.paintComponent(g);

                g.setColor(UI.General.getPanelDarkColor());

            }
        };

        panel.setOpaque(true);
        panel.setBackground(UI.General.getPanelDarkColor());

        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(UI.General.getBorderLightColor()),
                BorderFactory.createEmptyBorder(5, 10, 6, 10)
        ));

        panel.setLayout(new BoxLayout(panel, BoxLayout.LINE_AXIS));

        // Document type
        panel.add(new JLabel(uniquePattern.getItemA()));

        // Make buttons for all the options in the panel
        List<JLabel> separators = pattern.separators.stream().map(JLabel::new).collect(Collectors.toList());
        JToggleButton selectablePattern;
        // combinedPattern alternates parts and separators; off moves the parity when it opens with
        // a separator. With no leading separator, index 0, 2, 4 are parts 0, 1, 2 and index 1, 3
        // are separators 0, 1, all found by index / 2.
        int off = pattern.separatorAtStart ? 1 : 0;
        for (int index = 0; index < pattern.combinedPattern.size(); index++) {
            int partIndex = index / 2;

            if ((index + off) % 2 == 0) {
                // Part
                String part = pattern.parts.get(partIndex);

                selectablePattern = new JToggleButton(part);
                selectablePattern.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(UI.General.getPanelDarkColor(), 5),
                        new SelectableBorder(selectablePattern))
                );
                selectablePattern.setBackground(UI.General.getPanelLightColor());
                selectablePattern.setAlignmentX(Component.CENTER_ALIGNMENT);

                // The row index is captured so that any click re-syncs every row from the clicked
                // one.
                selectablePattern.addActionListener(e -> onBoxSelect(i));
                panel.add(selectablePattern);

                buttons.get(i).add(selectablePattern);
            } else {
                // Separator
                panel.add(separators.get(partIndex));
            }
        }

        // Extension type
        if (pattern.extension != null) {
            panel.add(new JLabel(pattern.extension));
        }

        return panel;
    }

    private void addCircles(List<List<JToggleButton>> buttons, GridBagConstraints circlesConstraints) {
        JPanel circlesPanel = new JPanel();
        circlesPanel.setLayout(new GridBagLayout());

        GridBagConstraints panelConstraints = new GridBagConstraints();
        panelConstraints.anchor = GridBagConstraints.CENTER;
        panelConstraints.gridy = 0;
        panelConstraints.gridx = 0;
        panelConstraints.insets = new Insets(0, 0, 0, 0);
        panelConstraints.fill = GridBagConstraints.BOTH;

        // All contained within the JLabel subclass :)
        for (int i = 0; i < buttons.size(); i++) {
            panelConstraints.ipady = 0;
            circlesPanel.add(new ToggleCircleLabel(String.valueOf(i + 1), buttons.get(i)), panelConstraints);

            // If this isn't the last circle
            if (i + 1 != buttons.size()) {
                // Add a separator

                ToggleSeparator separator = new ToggleSeparator(buttons.get(i), buttons.get(i + 1));

                panelConstraints.insets = new Insets(2, 6, 2, 0);
                panelConstraints.gridy++;
                // ipady stretches only the connector between circles; it is reset to 0 before each
                // circle is added.
                panelConstraints.ipady = 35;
                circlesPanel.add(separator, panelConstraints);
                panelConstraints.insets = new Insets(0, 0, 0, 0);
            }

            panelConstraints.gridy++;

        }

        // Adjust the size to match the pattern boxen
        // Because we are doubling up a bit in the pattern boxen vertical direction, need to double this
        circlesConstraints.gridheight = buttons.size() + (buttons.size() - 1);

        add(circlesPanel, circlesConstraints);
    }

    private void onBoxSelect(int row) {
        // Repaint
        repaint();

        List<Integer> enabled = new ArrayList<>();
        for (int i = 0; i < buttons.get(row).size(); i++) {
            if (buttons.get(row).get(i).isSelected()) {
                enabled.add(i);
            }
        }

        // max is the highest selected index, or -1 when nothing is selected, so every row is then
        // cleared.
        int max = enabled.isEmpty() ? -1 : enabled.get(enabled.size() - 1);


        // Turn off all other buttons
        for (List<JToggleButton> value : buttons) {
            value.forEach(button -> button.setSelected(false));

            // The clicked selection is copied only to rows that have more parts than the highest
            // selected index, so a shorter row stays cleared instead of indexing out of range.
            if (value.size() > max) {
                enabled.forEach(val -> value.get(val).setSelected(true));
            }

        }

        // Filters based on what's chosen
        if (grouping) {
            // getCurrentPattern reads from the first row that has a selection, which after the
            // copy above matches the clicked row.
            MappingManager.setGroupingPattern(getCurrentPattern());
        } else {
            MappingManager.setMappingPattern(getCurrentPattern());
        }
    }

    private static class ToggleSeparator extends JSeparator {

        private final List<JToggleButton> linkedTop;
        private final List<JToggleButton> linkedBottom;

        protected ToggleSeparator(List<JToggleButton> linkedTop, List<JToggleButton> linkedBottom) {
            super(JSeparator.VERTICAL);

            this.linkedTop = linkedTop;
            this.linkedBottom = linkedBottom;

            this.setVisible(true);

            this.setMinimumSize(new Dimension(20, 50));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The connector stands out only when the rows on both sides have a selection;
            // otherwise its foreground is the dark border colour.
            if (linkedBottom.stream().anyMatch(AbstractButton::isSelected) && linkedTop.stream().anyMatch(AbstractButton::isSelected)) {
                this.setBackground(ColorPalette.getHyperlinkColor());
                this.setForeground(ColorPalette.getHyperlinkColor());
            } else {
                this.setBackground(ColorPalette.getHyperlinkColor());
                this.setForeground(UI.General.getBorderDarkColor());
            }

            super.paintComponent(g);
        }
    }

    private static class ToggleCircleLabel extends CircleLabel {

        private final List<JToggleButton> linked;

        protected ToggleCircleLabel(String text, List<JToggleButton> linked) {
            super(text);
            this.linked = linked;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The circle state is recomputed on every paint from its row, so it depends on
            // repaints after a selection changes, such as the one in onBoxSelect.
            super.toggle(linked.stream().anyMatch(AbstractButton::isSelected));
            super.paintComponent(g);
        }
    }
}

/*
 * Shows each distinct read name pattern as a row of toggle buttons, one button per name part, with
 * the separators and the extension as labels. It keeps the rows in step: choosing part indices in
 * one row selects the same indices in every row with enough parts. After each click it sends the
 * indices of the first row with a selection to MappingManager, either as the grouping pattern or
 * as the matching pattern. With more than one row, a numbered circle column on the left shows
 * which rows have a selection.
 */
package com.nordedex.plugins.cloningvalidation.mapping.automatic;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.plugins.cloningvalidation.CloningValidationTheme;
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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * A panel that lists read name patterns as rows of toggle buttons, one button per name part, so that parts of
 * the name can be selected.
 */
class SelectablePatternBox extends JPanel {

    /**
     * List of toggle button groups for each of the name pattern options.
     */
    private final List<List<JToggleButton>> buttons;
    /**
     * Whether the button selections are used for grouping.
     */
    private final boolean grouping;

    /**
     * Rows go in column 1, two grid rows per pattern: the pattern's panel, then a 5 px strut
     * unless it is the last pair. The button lists are created first so getSelectionPanel can fill
     * them by group number.
     */
    public SelectablePatternBox(final List<Pair<Icon, Pattern>> uniquePatterns, boolean grouping) {
        super(new GridBagLayout());
        this.grouping = grouping;
        buttons = new ArrayList<>(uniquePatterns.size());
        uniquePatterns.forEach(patternPair->buttons.add(new ArrayList<>(patternPair.getItemB().parts.size())));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.HORIZONTAL;
        for (int i = 0; i < uniquePatterns.size(); i++) {
            Pair<Icon, Pattern> pair = uniquePatterns.get(i);
            addPattern(pair, i, constraints);
            constraints.gridy++;
            if (!pair.equals(uniquePatterns.get(uniquePatterns.size()-1))) {
                add(Box.createVerticalStrut(5), constraints);
            }
            constraints.gridy++;
        }
        GridBagConstraints circleConstraints = new GridBagConstraints();
        circleConstraints.gridx = 0;
        circleConstraints.gridy = 0;
        circleConstraints.insets = new Insets(0, 0, 0, 10);
        // A single row gets no circle column; with several rows the column starts at gridy 0
        // beside the first row.
        if (buttons.size() > 1) {
            addCircles(buttons, circleConstraints);
        }
        revalidate();
    }

    /**
     * Stops at the first row with any selected button, because onBoxSelect copies the same indices
     * to every row with enough parts. Example: in rows of 3 and 5 parts, choosing index 4 leaves
     * only the second row selected, so the result is [4].
     */
    public List<Integer> getCurrentPattern() {
        List<Integer> result = new ArrayList<>();
        for (List<JToggleButton> buttonGroup : buttons) {
            for(int i = 0; i < buttonGroup.size(); i++) {
                if (buttonGroup.get(i).isSelected()) {
                    result.add(i);
                }
            }
            if (!result.isEmpty()) {
                return result;
            }
        }
        return result;
    }

    private void addPattern(Pair<Icon, Pattern> iconPattern, int groupNumber, GridBagConstraints gridBagConstraints) {
        add(getSelectionPanel(iconPattern, groupNumber), gridBagConstraints);
    }

    /**
     * Walks the name in combinedPattern order. Each part becomes a button appended to
     * buttons.get(referenceNumber), so a button's index in that list equals the part's index in
     * Pattern.parts, the same indexing that getMatchesFor uses.
     */
    private JPanel getSelectionPanel(final Pair<Icon, Pattern> iconPattern, final int referenceNumber) {
        Pattern pattern = iconPattern.getItemB();
        JPanel selectionPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(UI.General.getPanelDarkColor());
            }
        };
        selectionPanel.setOpaque(true);
        selectionPanel.setBackground(UI.General.getPanelDarkColor());
        selectionPanel.setBorder(new CompoundBorder(new LineBorder(UI.General.getBorderLightColor()), new EmptyBorder(5, 10, 6, 10)));
        selectionPanel.setLayout(new BoxLayout(selectionPanel, BoxLayout.LINE_AXIS));
        selectionPanel.add(new JLabel(iconPattern.getItemA()));
        List<JLabel> separators = pattern.separators.stream().map(JLabel::new).collect(Collectors.toList());
        int partOffset = pattern.separatorAtStart ? 1 : 0;
        for(int i = 0; i < pattern.combinedPattern.size(); i++) {
            int partIndex = i / 2;
            // partOffset flips the parity when the name starts with a separator. For 'A-B_C', i =
            // 0, 2, 4 are parts 0, 1, 2; for '_A-B', i = 1, 3 are parts 0, 1 and i = 0, 2 are
            // separators 0, 1; every index is i / 2.
            if ((i + partOffset) % 2 == 0) {
                final String part = pattern.parts.get(partIndex);
                JToggleButton button = new JToggleButton(part);
                // The outer 5 px line in the panel colour leaves room for the checkmark that
                // SelectableBorder draws 5 px up and left of its corner.
                button.setBorder(new CompoundBorder(new LineBorder(
                        UI.General.getPanelDarkColor(), 5), new SelectableBorder(button)));
                button.setBackground(UI.General.getPanelLightColor());
                button.setAlignmentX(Component.CENTER_ALIGNMENT);
                // Every button in a row reports the same group number, so onBoxSelect reads the
                // whole row again, not just the clicked button.
                button.addActionListener(e -> onBoxSelect(referenceNumber));
                selectionPanel.add(button);
                buttons.get(referenceNumber).add(button);
            } else {
                selectionPanel.add(separators.get(partIndex));
            }
        }
        // The extension that Pattern split off the name is shown as a plain label, so it can't be
        // selected.
        if (pattern.extension != null) {
            selectionPanel.add(new JLabel(pattern.extension));
        }
        return selectionPanel;
    }

    /**
     * Builds the circle column: one numbered circle per row, and between two neighbours a
     * separator stretched by ipady 35. A gridheight of 2n - 1 spans every pattern row and strut
     * row, for example 5 grid rows for 3 patterns.
     */
    private void addCircles(List<List<JToggleButton>> buttons, GridBagConstraints gridBagConstraints) {
        JPanel circlePanel = new JPanel();
        circlePanel.setLayout(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.fill = GridBagConstraints.BOTH;
        for (int i = 0; i < buttons.size(); i++) {
            constraints.ipady = 0;
            circlePanel.add(new ToggleCircleLabel(String.valueOf(i+1), buttons.get(i)), constraints);
            if (i+1 != buttons.size()) {
                ToggleSeparator separator = new ToggleSeparator(buttons.get(i), buttons.get(i + 1));
                constraints.insets = new Insets(2,6,2,0);
                constraints.gridy++;
                constraints.ipady = 35;
                circlePanel.add(separator, constraints);
                constraints.insets = new Insets(0,0,0,0);
            }
            constraints.gridy++;
        }
        gridBagConstraints.gridheight = buttons.size() + (buttons.size() - 1);
        add(circlePanel, gridBagConstraints);
    }

    private void onBoxSelect(int buttonGroup) {
        // The circles and separators read button state while they paint, so the repaint lets them
        // show the change.
        repaint();
        List<Integer> selectedIndexes = new ArrayList<>();
        for (int i = 0; i < buttons.get(buttonGroup).size(); i++) {
            if (buttons.get(buttonGroup).get(i).isSelected()) {
                selectedIndexes.add(i);
            }
        }
        // The highest selected index decides which rows can take the selection. With nothing
        // selected it is -1, so every row is just cleared.
        final int selected = selectedIndexes.isEmpty() ? -1 : selectedIndexes.get(selectedIndexes.size()-1);
        // Each row, the clicked one included, is cleared and then given the clicked row's indices
        // if it has more parts than selected. Example: choosing parts 0 and 2 gives selected = 2;
        // a 4-part row gets 0 and 2, and a 2-part row stays empty.
        for (List<JToggleButton> allButtons : buttons) {
            allButtons.forEach(button -> button.setSelected(false));
            if (allButtons.size() > selected) {
                selectedIndexes.forEach(selectedIndex -> allButtons.get(selectedIndex).setSelected(true));
            }
        }
        if (grouping) {
            MappingManager.setGroupingPattern(getCurrentPattern());
        } else {
            MappingManager.setMatchingPattern(getCurrentPattern());
        }
    }

    /**
     * Circle label that is highlighted if any of the linked buttons is selected.
     */
    private static class ToggleCircleLabel extends CircleLabel {

        private final List<JToggleButton> linked;

        protected ToggleCircleLabel(String circleText, List<JToggleButton> linked) {
            super(circleText);
            this.linked = linked;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The highlight is worked out again on every paint from the linked buttons, which is
            // why onBoxSelect calls repaint.
            toggle(linked.stream().anyMatch(AbstractButton::isSelected));
            super.paintComponent(g);
        }
    }

    /**
     * Vertical separator between two circle labels that is highlighted if buttons in both linked groups are selected.
     */
    private static class ToggleSeparator extends JSeparator {

        private final List<JToggleButton> linkedTop;
        private final List<JToggleButton> linkedBottom;

        protected ToggleSeparator(List<JToggleButton> linkedTop, List<JToggleButton> linkedBottom) {
            super(JSeparator.VERTICAL);
            this.linkedTop = linkedTop;
            this.linkedBottom = linkedBottom;
            setVisible(true);
            setMinimumSize(new Dimension(20, 50));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // The line takes the highlight colour only when both neighbouring rows have a
            // selection; otherwise it takes the dark border colour.
            if (linkedBottom.stream().anyMatch(AbstractButton::isSelected) && linkedTop.stream().anyMatch(AbstractButton::isSelected)) {
                setBackground(CloningValidationTheme.getHighlightColor());
                setForeground(CloningValidationTheme.getHighlightColor());
            } else {
                setBackground(CloningValidationTheme.getHighlightColor());
                setForeground(UI.General.getBorderDarkColor());
            }
            super.paintComponent(g);
        }
    }
}

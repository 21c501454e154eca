/*
 * Builds a Swing panel where the user picks a template name and then the parts of it that drive
 * automatic mapping of reads to references, or grouping of reads. The constructor gathers the
 * names and strips .ab1/.scf extensions. updatePattern splits the chosen template into
 * letter/digit parts and separator runs, and buildLayout lays out the numbered steps with one
 * toggle button per part. Callers then pass each name to getSelectedParts, which returns that
 * name's parts at the positions of the pressed buttons.
 */
package com.nordedex.plugins.cloningvalidation.mapping;

import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloningvalidation.components.CircleLabel;
import com.nordedex.plugins.cloningvalidation.mapping.containers.AbstractReadListContainer;
import com.nordedex.plugins.cloningvalidation.mapping.items.GroupedReadListItem;
import com.nordedex.plugins.cloningvalidation.mapping.items.ReadInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class AutomaticallyAssignReadPanel {
    /**
     * Caps the part strip's preferred width at this plus 100, that is 600 pixels, in
     * addPartScrollPane.
     */
    private static final int DEFAULT_MAX_LENGTH = 500;

    /**
     * State derived from the current template by updatePattern. parts holds the letter/digit runs,
     * separators the other runs, and pattern both interleaved in name order. startsWithSeparator
     * tells which kind comes first. partButtons is rebuilt with the part strip and is indexed like
     * parts.
     */
    private boolean startsWithSeparator;
    private List<String> separators;
    private List<String> parts;
    private List<String> pattern;
    private List<JToggleButton> partButtons;
    private int[] selectedIndices;
    private final boolean forMapping;

    private JPanel panel;
    private JScrollPane scrollPane;
    private final JComboBox<String> templateBox;
    /**
     * Extension-free names in the same order as the templateBox entries, so the box's selected
     * index picks the matching baseNames entry.
     */
    private final List<String> baseNames;
    /**
     * True when some name's separator sequence differs from that of the initial template; it is
     * set once, at construction.
     */
    private final boolean hasMixedNames;


    /**
     * The first regex splits on each single character that is neither a letter nor a digit, and
     * the empty pieces are dropped afterwards. The second splits on whole letter/digit runs, which
     * leaves the separators.
     */
    private final String nonAlphanumericPattern = "[^\\p{L}\\d]";
    private final String alphanumericRunPattern = "[\\p{L}\\d]+";
    private final String ab1Extension = ".ab1";
    private final String scfExtension = ".scf";


    /**
     * Throws IllegalArgumentException with an HTML message when mapping has no references or when
     * there are no reads. A grouped read item is named after its first read.
     */
    public AutomaticallyAssignReadPanel(AbstractReadListContainer abstractReadListContainer, boolean forMapping) {
        if (abstractReadListContainer.getReferences().isEmpty() && forMapping) {
            throw new IllegalArgumentException("<html><strong>No references</strong><br/><br/>There are no references available to map to. Please add at least one reference before running automatic mapping.</html>");
        }
        this.forMapping = forMapping;

        if (abstractReadListContainer.getReads().isEmpty()) {
            throw new IllegalArgumentException("<html><strong>No unmapped reads</strong><br/><br/>No unmapped reads detected. Please add at least one unmapped read before running automatic " +
                    (forMapping ? "mapping" : "grouping") + " by.</html>");

        }

        final List<String> names;
        if (forMapping) {
            names = abstractReadListContainer.getReferences().stream().map(reference -> reference.getDocument().getName()).collect(Collectors.toList());
        } else {
            names = abstractReadListContainer.getReads().stream().map(readList -> {
                if (readList instanceof GroupedReadListItem) {
                    return ((ReadInfo)readList.getReads().get(0)).getName();
                }
                return readList.getName();
            }).collect(Collectors.toList());
        }

        baseNames = names.stream().map(this::stripExtensions).collect(Collectors.toList());

        // Entries are trimmed to 100 characters for display only, while baseNames keeps the full
        // names.
        templateBox = new JComboBox<>(baseNames.stream().map(t -> StringUtilities.trimToLength(t, 100, true))
                .toArray(String[]::new));

        templateBox.addActionListener(e -> updatePattern());

        // scrollPane is still null during this first call, so the part strip is refreshed only on
        // later template changes.
        updatePattern();

        // Must come after updatePattern, because matchesPattern compares against the separators of
        // the template that was just parsed.
        hasMixedNames = baseNames.stream().anyMatch(readName -> !matchesPattern(readName));

        buildLayout();
    }



    /**
     * Trims the name, then removes a trailing .ab1 or .scf in any letter case, so " A01_F.AB1"
     * gives "A01_F". A name shorter than the extension gives a negative offset, which
     * regionMatches rejects, so that name is returned only trimmed.
     */
    private String stripExtensions(String source) {
        String name = source.trim();

        int ab1ExtensionLength = ab1Extension.length();
        int scfExtensionLength = scfExtension.length();

        int nameLength = name.length();
        if (name.toLowerCase().regionMatches(nameLength - ab1ExtensionLength, ab1Extension, 0, ab1ExtensionLength)) {
            name = name.substring(0, nameLength - ab1ExtensionLength);
        }
        if (name.toLowerCase().regionMatches(nameLength - scfExtensionLength, scfExtension, 0, scfExtensionLength)) {
            name = name.substring(0, nameLength - scfExtensionLength);
        }


        return name;
    }



    /**
     * Rebuilds the template state from the selected entry. For "_A01_F", parts is [A01, F] and
     * separators is [_, _]; since the name starts with "_", pattern is [_, A01, _, F]. For
     * "A01-F", pattern is [A01, -, F]. A template with no letters or digits throws
     * IllegalArgumentException, including when it is picked later from the box.
     */
    private void updatePattern() {
        String name = baseNames.get(templateBox.getSelectedIndex());

        parts = Arrays.stream(name.split(nonAlphanumericPattern)).filter(s -> !s.equals("")).collect(Collectors.toList());
        if (parts.isEmpty()) {
            throw new IllegalArgumentException(String.format("The first %s has no discernible pattern", forMapping ? "reference" : "read"));
        }

        separators = Arrays.stream(name.split(alphanumericRunPattern)).filter(s -> !s.equals("")).collect(Collectors.toList());


        pattern = new ArrayList<>(parts.size() + separators.size());

        // With no separators, the whole name is a single letter/digit run.
        if (separators.isEmpty()) {
            startsWithSeparator = false;
            pattern.add(parts.get(0));
        } else if (name.startsWith(separators.get(0))) {
            startsWithSeparator = true;
            for (int i = 0; i < parts.size() + separators.size(); i++) {
                pattern.add(i % 2 == 0 ? separators.get(i /2) : parts.get(i /2));
            }
        } else {
            startsWithSeparator = false;
            for (int i = 0; i < parts.size() + separators.size(); i++) {
                pattern.add(i % 2 == 0 ? parts.get(i /2) : separators.get(i /2));
            }
        }
        selectedIndices = null;

        if (scrollPane != null) refreshPartPanel();

    }

    /**
     * Places the warning in grid row 0 across both columns, above the numbered steps.
     */
    private void showMixedPatternsWarning() {
        AlertPanel warning = new AlertPanel();
        if (forMapping) {
            warning.showAlert("<html><p style=\"width:455px;\"><strong>Your references follow multiple naming patterns.</strong> Automatic mapping of your reads to your references " +
                    "will only occur for the references that match the naming pattern of the selected reference template.</p></html>", null, AlertPanel.AlertLevel.WARNING);
        } else {
            warning.showAlert("<html><p style=\"width:455px;\"><strong>Your reads follow multiple naming patterns.</strong> Automatic grouping of your reads will only occur " +
                    "for the reads that match the naming pattern of the selected read template.</p></html>", null, AlertPanel.AlertLevel.WARNING);
        }


        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 0;
        c.gridx = 0;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(5, 0, 15, 0);

        panel.add(warning, c);
    }

    private void addTemplateBox() {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 2;
        c.gridx = 1;
        c.insets = new Insets(5, 0, 20, 0);
        c.anchor = GridBagConstraints.LINE_START;

        panel.add(templateBox, c);
    }

    /**
     * Placed in row 4, column 1, under the step-2 label. The strip is held to 600 pixels wide and
     * never scrolls vertically, so longer templates scroll sideways.
     */
    private void addPartScrollPane() {
        scrollPane = new JScrollPane(createPartPanel()) {
            @Override
            public Dimension getPreferredSize() {
                final Dimension preferredSize = super.getPreferredSize();
                if (preferredSize.width > DEFAULT_MAX_LENGTH + 100) {
                    return new Dimension(DEFAULT_MAX_LENGTH + 100, preferredSize.height);
                }
                return preferredSize;
            }
        };
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(new LineBorder(UI.General.getBorderDarkColor(), 2, true));
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = 4;
        c.gridx = 1;
        c.insets = new Insets(5, 0, 0, 0);
        c.anchor = GridBagConstraints.LINE_START;
        c.fill = GridBagConstraints.BOTH;
        panel.add(scrollPane, c);
    }

    /**
     * Creates a fresh partButtons list, so buttons from a previous template are dropped along with
     * their selection. Parts become toggle buttons and separators become plain labels, laid out
     * left to right.
     */
    private JPanel createPartPanel() {
        partButtons = new ArrayList<>(pattern.size());

        JPanel partPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(UI.General.getPanelDarkColor());
            }
        };
        partPanel.setOpaque(true);
        partPanel.setBackground(UI.General.getPanelDarkColor());
        partPanel.setBorder(new CompoundBorder(new LineBorder(UI.General.getBorderLightColor()),
                new EmptyBorder(5,10,6,10)));
        partPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0,4));


        final List<JLabel> separatorLabels = separators.stream().map(JLabel::new).collect(Collectors.toList());


        // offset flips the parity so parts land in the right slots. With a leading separator, i=0
        // gives separator 0, i=1 gives part 0 and i=2 gives separator 1, and i/2 indexes both
        // lists.
        int offset = startsWithSeparator ? 1 : 0;
        for (int i = 0; i < pattern.size(); i++) {
            int index = i /2;
            if ((i + offset) % 2 == 0) {
                String name = parts.get(index);

                JToggleButton partButton = new JToggleButton(name);
                // The outer 5-pixel line in the panel colour leaves room for SelectableBorder's
                // check icon, which is drawn 5 pixels up and to the left of that border's origin.
                partButton.setBorder(new CompoundBorder(new LineBorder(UI.General.getPanelDarkColor(), 5), new SelectableBorder(partButton)));
                partButton.setBackground(UI.General.getPanelLightColor());

                partButton.setAlignmentX(Component.CENTER_ALIGNMENT);

                partButtons.add(partButton);
                partPanel.add(partButton);
            } else {
                partPanel.add(separatorLabels.get(index));
            }
        }
        return partPanel;
    }

    /**
     * Keeps the old preferred size, so the layout does not resize when a new template swaps in a
     * new strip.
     */
    private void refreshPartPanel() {
        Dimension d = scrollPane.getPreferredSize();
        scrollPane.setViewportView(createPartPanel());
        scrollPane.setPreferredSize(d);
        scrollPane.revalidate();
        scrollPane.repaint();
        panel.revalidate();
    }

    /**
     * Compares only the separator runs, not the part contents. With template "A01_F", "B02_R.ab1"
     * matches, while "B02-R" and "B02_R_1" do not.
     */
    private boolean matchesPattern(String name) {
        List<String> separatorsToCheck = Arrays.stream(stripExtensions(name).split(alphanumericRunPattern)).filter(s -> !s.equals("")).collect(Collectors.toList());
        return separatorsMatch(separatorsToCheck);
    }

    private boolean separatorsMatch(List<String> separatorsToCheck) {
        if (separatorsToCheck.size() != separators.size()) return false;
        for (int i = 0; i < separatorsToCheck.size(); i++) {
            if (!separatorsToCheck.get(i).equals(separators.get(i))) return false;
        }
        return true;
    }

    /**
     * Column 0 holds the step circles and a vertical line between them. Column 1 holds the labels,
     * the template box in row 2 and the part strip in row 4. Row 0 holds the optional warning.
     */
    private void buildLayout() {
        panel = new JPanel(new GridBagLayout());

        boolean showWarning = hasMixedNames;
        if (showWarning) showMixedPatternsWarning();

        CircleLabel templateCircleLabel = new CircleLabel("1");
        JLabel selectTemplateBarBold = new JLabel(String.format("<html><b>Select %s template</b></html>", forMapping ? "reference" : "read"));
        CircleLabel partCircleLabel = new CircleLabel("2");
        JLabel selectPartBarBold = new JLabel(String.format("<html><b>Select the part(s) of your %s name that specifies how to %s all your reads</b></html>", forMapping ? "reference" : "read", forMapping ? "map" : "group"));


        JSeparator separator = new JSeparator();
        separator.setOrientation(JSeparator.VERTICAL);
        separator.setVisible(true);
        separator.setPreferredSize(new Dimension(20, 50));
        separator.setBackground(new Color(87,155,226));
        separator.setForeground(new Color(87,155,226));

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.LINE_START;

        panel.add(templateCircleLabel, c);
        c = new GridBagConstraints();
        c.gridy = 1;
        c.gridx = 1;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 0, 0);

        panel.add(selectTemplateBarBold, c);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.insets = new Insets(5, 7, 5, 0);
        panel.add(separator, c);


        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 3;
        c.anchor = GridBagConstraints.LINE_START;
        panel.add(partCircleLabel, c);


        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = 3;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(0, 0, 0, 0);

        panel.add(selectPartBarBold, c);

        addTemplateBox();
        addPartScrollPane();
        panel.setBorder(new EmptyBorder(new Insets(5,5,5,5)));
    }

    /**
     * Maps a name onto the template by position, so pressed button i returns the name's part i.
     * With template "A01_F" and the first button pressed, "B02_R.ab1" gives [B02]. Returns null if
     * the name has no parts, if nothing is pressed, if the name differs from the template in
     * starting with a separator, or if every pressed position lies beyond the name's parts.
     */
    public List<String> getSelectedParts(String name) {
        name = stripExtensions(name);
        List<String> parts = getParts(name);
        List<String> separatorsToCheck = getSeparators(name);

        if (parts.isEmpty()) return null;


        if (partButtons.stream().noneMatch(JToggleButton::isSelected)) {
            // If the user has not selected anything do nothing
            return null;
        }

        int startsWithSeparatorNew = separatorsToCheck.isEmpty() ? 0 : name.startsWith(separatorsToCheck.get(0)) ? 1 : 0;

        if ((startsWithSeparator && startsWithSeparatorNew == 0) || (!startsWithSeparator && startsWithSeparatorNew == 1)) {
            return null;
        }

        List<Integer> indices = new ArrayList<>();

        // Bounded by both lists, so for a name with fewer parts than the template the extra
        // buttons are skipped.
        for (int i = 0; i < Math.min(partButtons.size(), parts.size()); i++) {
            if (partButtons.get(i).isSelected()) indices.add(i);
        }

        if (indices.isEmpty()) {
            return null;
        }
        if (indices.size() == 1) {
            return Collections.singletonList(parts.get(indices.get(0)));
        } else {
            return indices.stream().map(parts::get).collect(Collectors.toList());
        }
    }

    public JPanel getPanel() {
        return panel;
    }

    public boolean isMixedNaming() {
        return hasMixedNames;
    }

    public List<String> getParts(String name) {
        return Arrays.stream(name.split(nonAlphanumericPattern)).filter(s -> !s.equals("")).collect(Collectors.toList());
    }

    public List<String> getSeparators(String name) {
        return Arrays.stream(name.split(alphanumericRunPattern)).filter(s -> !s.equals("")).collect(Collectors.toList());
    }



    /**
     * Draws a rounded 2-pixel outline, blue when the button is selected, with a check-mark icon at
     * its top-left corner.
     */
    private static class SelectableBorder extends LineBorder {
        private static final int LINE_WIDTH = 2;
        private static final int ICON_OFFSET = 5;
        private static final Icon SELECTED_ICON = StandardIcons.circleCheckmarkBlue.getIcons().getIcon(14);
        private static final Icon DESELECTED_ICON = StandardIcons.circleCheckmarkGray.getIcons().getIcon(14);
        private final JToggleButton button;
        private final Insets insets;
        private final Color NORMAL_COLOR = UI.General.getBorderDarkColor();
        private final Color ON_COLOR = new Color(87,155,226);


        public SelectableBorder(JToggleButton button) {
            super(UI.General.getBorderDarkColor(), LINE_WIDTH, true);
            this.button = button;
            // Read from the button before this border is installed on it, so the button keeps the
            // padding its border had at that point.
            insets = button.getInsets();
        }

        @Override
        public void paintBorder(final Component component, final Graphics g, final int x, final int y, final int width, final int height) {
            // lineColor is the inherited LineBorder field. It is set on every paint so that the
            // outline follows the button's selection.
            lineColor = button.isSelected() ? ON_COLOR : NORMAL_COLOR;
            super.paintBorder(component, g, x, y, width, height);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setColor(UI.General.getPanelDarkColor());
            // A disc filled in the panel colour hides the outline beneath the icon.
            g2d.fillOval(x - ICON_OFFSET, y - ICON_OFFSET, SELECTED_ICON.getIconWidth(), SELECTED_ICON.getIconHeight());
            if (button.isSelected()) {
                SELECTED_ICON.paintIcon(component, g2d, x - ICON_OFFSET, y - ICON_OFFSET);
            } else {
                DESELECTED_ICON.paintIcon(component, g2d, x - ICON_OFFSET, y - ICON_OFFSET);
            }
        }

        @Override
        public Insets getBorderInsets(final Component c) {
            return insets;
        }

        /**
         * Reports the border as not opaque, since the rounded corners and the icon leave parts of
         * the border area unpainted.
         */
        @Override
        public boolean isBorderOpaque() {
            return false;
        }
    }
}

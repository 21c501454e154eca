/*
 * Colours each alignment site by how similar its column is under a chosen score matrix and
 * threshold. The settings and the editable legend colours live in one Options object.
 * prepareColumns must run before any per-character colour query: it fills siteGroups with one
 * interned GroupKey per column. The getChar* and getRangeColor methods then look up that key to
 * pick a ColorStyle from activeStyles. Legend edits are written back as XML into a custom option,
 * and the option's change listener reloads them into the shared ColorStyle objects.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.CostMatrixOption;
import com.nordedex.geneious.common.SimilarityGroupFinder;
import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.CharacterCounts;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Intern;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.ColorOption;
import com.nordedex.plugins.sequenceviewer.SequenceCanvasMouseController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

public class SimilarityColorScheme extends AlignmentColumnColorScheme{
    /**
     * Caches one BitSet per group key string returned by SimilarityGroupFinder, so columns with
     * the same largest group reuse one set; it is cleared at the start of every prepareColumns
     * run.
     */
    private Map<String, BitSet> bitSetsByKey = new HashMap<String, BitSet>();
    /**
     * Interns GroupKeys so that sites with equal bits and group share a single instance in
     * siteGroups; it is cleared together with bitSetsByKey.
     */
    private Intern<GroupKey> internedGroups = new Intern<GroupKey>();
    private final Options options;
    private final CostMatrixOption costMatrix;
    private final Options.IntegerOption threshold;
    private final Options.BooleanOption useColors;
    private final Options.BooleanOption ignoreGaps;
    /**
     * zoomedOutLabels and zoomedInLabels are parallel lists: entry i of each belongs to the same
     * legend row, and updateLabelColors relies on that pairing.
     */
    private final List<JLabel> zoomedOutLabels = new ArrayList<JLabel>();
    private final List<JLabel> zoomedInLabels = new ArrayList<JLabel>();

    /**
     * The pairwise legend grid uses this plus one, giving three rows; the multi-sequence legend
     * uses four.
     */
    private static final int legendRowCount = 2;

    /**
     * Writes every grey and colour style as a child element named after the style, holding its
     * three colours as RGB integers. The resulting string is the value stored in
     * colorValuesOption.
     */
    private String serializeColors() {
        Element elem = new Element("colors");
        for(ColorStyle style : greyStyles) {
            elem.addContent(style.toElement());
        }
        for(ColorStyle style : colorStyles) {
            elem.addContent(style.toElement());
        }
        return StringUtilities.formatElement(elem);
    }

    /**
     * Inverse of serializeColors. Each style reads the child element matching its own name, so a
     * style's name must stay stable for saved values to load back. A parse failure is rethrown
     * unchecked.
     */
    private void restoreColors(String xml) {
        try {
            Element elem = StringUtilities.parseElement(xml);
            for(ColorStyle style : greyStyles) {
                style.loadFromElement(elem.getChild(style.name));
            }
            for(ColorStyle style : colorStyles) {
                style.loadFromElement(elem.getChild(style.name));
            }
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The pairwise flag only shapes the legend and the Ignore Gaps option. prepareColumns picks
     * its two-sequence path from the actual sequence count instead.
     */
    public SimilarityColorScheme(boolean isNucleotide, boolean pairwise) {
        super("similarity", "Similarity");
        nucleotide = isNucleotide;
        this.pairwise = pairwise;
        // Uses a separate option set for nucleotide and for protein, so their settings are held
        // apart.
        this.options = new Options(getClass(), isNucleotide ? "nucleotide" : "protein");
        costMatrix = (CostMatrixOption)options.addCustomOption(new CostMatrixOption("costMatrix", "Score Matrix", isNucleotide));
        threshold = options.addIntegerOption("threshold", "Threshold", 1);
        threshold.setDescription("Specfies the minimum score (according to the specified score matrix) that all pairs of residues within a group must have to be shaded or coloured.");
        useColors = options.addBooleanOption("colors", "Colours", false);
        useColors.setDescription("Uses green/yellow colouring rather than grey scale colouring.");
        ignoreGaps = options.addBooleanOption("ignoreGaps", "Ignore Gaps", false);
        ignoreGaps.setDescription("Ignore gaps when calculating similarity");
        // Pairwise colouring never reads ignoreGaps, so the option is pinned to false and greyed
        // out.
        if (pairwise) {
            ignoreGaps.setValue(false);
            ignoreGaps.setDisabledValue(false);
            ignoreGaps.setEnabled(false);
        }
        // activeStyles must be set before updateLabelColors below reads it, and before any
        // colouring call is made.
        selectStyleSet();
        // The current default colours, serialized, become the option's default value, so a reset
        // to defaults restores them.
        colorValuesOption = new ColorOptions("colorValues", "", serializeColors());
        options.addCustomOption(colorValuesOption);
        updateLabelColors();
        // When any option changes, including the Colours toggle, the grey or colour set is
        // re-chosen and the legend samples are repainted to match.
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                selectStyleSet();
                updateLabelColors();
            }
        });
    }

    public String getTooltip() {
        return "In order for a column to be rendered black (100% similar) all pairs of sites in the column must have a score " +
                "(according to the specified score matrix) equal to or exceeding the specified threshold. <br><br>" +
                "For each column, the largest group of amino acids (or nucleotides) that are similar are identified. The coloring used " +
                "for that column depends on the fraction of the column that is made of up of letters from this group. " +
                "All letters from this group will be assigned this one color, " +
                "and all letters outside of the group will not be colored.<br><br>So for example, if you have a column consisting of only K (Lysine) and R (Arginine) " +
                "and are using the Blosum62 score matrix with a threshold of 1, then this column will be colored entirely black because " +
                "the Blosum62 score matrix has a value of 2 for K vs R. <br><br>If you raised the threshold to 3, then " +
                "this column would no longer be considered 100% similar. If the column consisted of 9 K's and 1 R, then continuing with " +
                "the threshold value of 3, the 9 K's which make up 90% of the column would now be colored the dark-grey (80->100%) range " +
                "while the single R would remain uncolored. <br><br>If instead the column consisted of 7 K's and 3 R's (still with threshold 3) then " +
                "70% of the column is now similar so those 7 K's would be colored the lighter grey (60%->80%) range. <br><br>" +
                "Alternatively, going back to the default threshold value of 1, and with a column consisting of 7 K's, 2 R's and 1 Y, now " +
                "since the 7 K's and 2 R's have similarity exceeding the threshold whereas the Y is not that similar to K and R, " +
                "the K's and R's will be colored dark grey since they make up 90% of the column.";
    }

    /**
     * Builds the legend shown as the colour option's component. Each row's index is the
     * activeStyles slot it edits: pairwise rows use 0, 2 and 3, matching the group numbers
     * prepareColumns assigns for two sequences.
     */
    private JPanel createLegendPanel() {
        GridLayout gridLayout = new GridLayout(pairwise ? legendRowCount + 1 : 4, 1);
        JPanel legendPanel = new JPanel(gridLayout);
        OptionsPanel.RoundedLineBorder lineBorder = new OptionsPanel.RoundedLineBorder("Legend", false);
        lineBorder.setInsets(new Insets(15,5,5,5));
        legendPanel.setBorder(lineBorder);
        if (pairwise) {
            legendPanel.add(createLegendRow("Identical", "The 2 sites in the column are identical", 0));
            legendPanel.add(createLegendRow("Similar", "The 2 sites in the column have a score equal to or exceeding the threshold setting.", 2));
            legendPanel.add(createLegendRow("Not similar", "The 2 sites in the column have a score below the threshold setting.", 3));
        }
        else {
            legendPanel.add(createLegendRow("100% similar", "All sites in the column have a score equal to or exceeding the threshold when compared" +
                " with each other.", 0));
            legendPanel.add(createLegendRow("80 to 100% similar", "Between 80% and 100% of sites"+
                    " in the column have a score equal to or exceeding the threshold when compared with each other.", 1));
            legendPanel.add(createLegendRow("60 to 80% similar", "Between 60% and 80% of sites"+
                    " in the column have a score equal to or exceeding the threshold when compared with each other.", 2));
            legendPanel.add(createLegendRow("Less than 60% similar", "Less than 60% of sites in the column "+
                    "have a score equal to or exceeding the threshold when compared with each other.", 3));
        }
        return legendPanel;
    }

    /**
     * An option whose value is the XML string from serializeColors and whose component is the
     * legend panel. Setting the value triggers restoreColors, which is how saved or edited colours
     * reach the ColorStyle objects.
     */
    private class ColorOptions extends Options.Option<String, JPanel>{
        private ColorOptions(String name, String label, String defaultValue) {
            super(name, label, defaultValue);
            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    restoreColors(getValue());
                }
            });
        }

        public String parseValue(String value) {
            return value;
        }

        /**
         * The XML value has already been applied by the change listener, so refreshing only needs
         * to repaint the sample labels.
         */
        protected void refreshComponent(JPanel component, String value) {
            updateLabelColors();
        }

        protected JPanel buildPanel() {
            return createLegendPanel();
        }

        @Override
        protected JPanel createComponent() {
            return buildPanel();
        }

        @Override
        protected void setValueOnComponent(JPanel component, String value) {
            refreshComponent(((JPanel)component), (String)value);
        }

        public String getValueFromString(String string) {
            return parseValue(string);
        }
    }


    /**
     * Creates one legend row with a zoomed-out sample on the left and a zoomed-in "A" sample on
     * its right. Clicking either sample opens a menu that edits activeStyles[index]. Both labels
     * are appended to the parallel label lists at the same position.
     */
    private JPanel createLegendRow(String name, String fullName, final int index) {
        JPanel legendRow = new JPanel(new BorderLayout(3,0));
        legendRow.setBorder(new EmptyBorder(1,1,1,1));
        final JLabel zoomedInSample = createColorLabel("A");
        final JLabel zoomedOutSample = createColorLabel("  ");

        MouseListener mouseListener = new MouseAdapter() {
            // Returns false when the chooser was cancelled (null) or when the chosen colour equals
            // the other colour of the pair. In the second case it also warns the user.
            boolean isDistinctPair(Color bg, Color top) {
                if(bg == null) {
                    return false;
                }
                if(bg.equals(top)) {
                    Dialogs.showMessageDialog("You cannot set identical foreground and background colors.");
                    return false;
                }
                return true;
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                // The style is looked up at click time, so the edit applies to whichever set, grey
                // or colour, is active at that moment.
                final ColorStyle style = activeStyles[index];
                GeneiousAction editZoomedOut = new GeneiousAction("Edit zoomed out background color") {
                    public void actionPerformed(ActionEvent e) {
                        // The zoomed-out colour is painted as a plain block, so it is not checked
                        // against the text colour.
                        Color top = GuiUtilities.getUserSelectedColor(style.zoomedOutColor, null, "Choose zoomed out color");
                        if(top != null) {
                            style.setZoomedOutColor(top);
                            applyColorValues();
                        }
                    }
                };
                // Sets the zoomed-in background and the zoomed-out colour to the same choice. Only
                // the zoomed-in pair is checked for distinctness.
                GeneiousAction editBothBackgrounds = new GeneiousAction("Edit both background colors") {
                    public void actionPerformed(ActionEvent e) {
                        Color top = GuiUtilities.getUserSelectedColor(style.backgroundColor, null, "Choose background color");
                        if(isDistinctPair(top, style.getForegroundColor())) {
                            style.setBackgroundColor(top);
                            style.setZoomedOutColor(top);
                            applyColorValues();
                        }
                    }
                };
                GeneiousAction editBackground = new GeneiousAction("Edit zoomed in background color") {
                    public void actionPerformed(ActionEvent e) {
                        Color top = GuiUtilities.getUserSelectedColor(style.backgroundColor, null, "Choose background color");
                        if(isDistinctPair(top, style.getForegroundColor())) {
                            style.setBackgroundColor(top);
                            applyColorValues();
                        }
                    }
                };

                GeneiousAction editForeground = new GeneiousAction("Edit text color") {
                    public void actionPerformed(ActionEvent e) {
                        Color top = GuiUtilities.getUserSelectedColor(style.backgroundColor, null, "Choose text color");
                        if(isDistinctPair(top, style.getBackgroundColor())) {
                            style.setForegroundColor(top);
                            applyColorValues();
                        }
                    }
                };
                JPopupMenu menu = new GPopupMenu();
                menu.add(editForeground);
                menu.add(editBothBackgrounds);
                menu.add(editBackground);
                menu.add(editZoomedOut);
                // The menu is placed at the current mouse position relative to the row, not
                // relative to the clicked label.
                Point p = SequenceCanvasMouseController.getMousePointIn(legendRow);
                menu.show(legendRow, p.x, p.y);
            }
        };
        zoomedOutSample.addMouseListener(mouseListener);
        zoomedInSample.addMouseListener(mouseListener);
        JPanel samplesPanel = new JPanel(new BorderLayout(3, 0));
        zoomedInLabels.add(zoomedInSample);
        zoomedOutLabels.add(zoomedOutSample);
        zoomedInSample.setToolTipText(fullName + " (color when zoomed in)");
        zoomedOutSample.setToolTipText(fullName + " (color when zoomed out)");
        samplesPanel.add(zoomedOutSample, BorderLayout.WEST);
        samplesPanel.add(zoomedInSample, BorderLayout.EAST);
        legendRow.add(samplesPanel, BorderLayout.WEST);
        GLabel text = new GLabel(name);
        legendRow.add(text, BorderLayout.CENTER);
        text.setToolTipText(fullName);
        return legendRow;
    }


    /**
     * Serializes the edited styles into the option value, which fires restoreColors and reloads
     * the same values through the fg-equals-bg guard in loadFromElement. It then repaints the
     * samples.
     */
    final void applyColorValues() {
        colorValuesOption.setValue(serializeColors());
        updateLabelColors();
    }

    /**
     * Builds an opaque, centred sample label 25 pixels wide. On hover its border thickens to
     * 2-pixel blue to show that it can be clicked.
     */
    private JLabel createColorLabel(String sample) {
        final JLabel label = new GLabel(sample);
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setOpaque(true);
        label.setPreferredSize(new Dimension(25, label.getPreferredSize().height));
        final LineBorder selectedBorder = new LineBorder(Color.BLUE, 2);
        final LineBorder notSelectedBorder = new LineBorder(Color.BLACK, 1);
        label.setBorder(notSelectedBorder);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                label.setBorder(selectedBorder);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                label.setBorder(notSelectedBorder);
            }
        });
        return label;
    }

    /**
     * Maps legend row i to a style slot. In pairwise mode row 1 shows slot 2 (similar) and row 2
     * shows slot 3 (not similar), because pairwise columns never use slot 1. Otherwise row i shows
     * slot i.
     */
    private void updateLabelColors() {
        for (int i = 0; i < zoomedInLabels.size(); i++) {
            JLabel fg = zoomedInLabels.get(i);
            JLabel bg = zoomedOutLabels.get(i);

            int colorIndex = i;
            if (pairwise) {
                if (i == 1) {
                   colorIndex = 2;
                }
                if (i == 2) {
                    colorIndex = 3;
                }
            }
            ColorStyle style = activeStyles[colorIndex];
            bg.setBackground(style.zoomedOutColor);
            fg.setBackground(style.backgroundColor);
            fg.setForeground(style.foregroundColor);
        }
    }

    public Options getOptions() {
        return options;
    }

    public boolean isDefaultScheme() {
        return false;
    }

    /**
     * The four styles are ordered from most to least similar, with fraction thresholds 1.0, 0.8,
     * 0.6 and 0. This array is static, so every SimilarityColorScheme instance shares these grey
     * ColorStyle objects, and an edit made through one instance's legend changes the grey colours
     * seen by all of them.
     */
    public static SimilarityColorScheme.ColorStyle[] greyStyles = new SimilarityColorScheme.ColorStyle[]{
            new SimilarityColorScheme.ColorStyle(Color.BLACK, Color.WHITE, Color.BLACK, 1.0, "grey1"),
            new SimilarityColorScheme.ColorStyle(new Color(100, 100, 100), Color.WHITE, new Color(90,90,90), .8, "grey2"),
            new SimilarityColorScheme.ColorStyle(new Color(200, 200, 200), Color.BLACK, new Color(160, 160, 160), .6, "grey3"),
            new SimilarityColorScheme.ColorStyle(Color.WHITE, new Color(100,100,100), new Color(230,230,230), 0, "grey4"),
    };
    /**
     * The green/yellow set uses the same threshold order as greyStyles, but it belongs to this
     * instance.
     */
    private SimilarityColorScheme.ColorStyle[] colorStyles = new SimilarityColorScheme.ColorStyle[]{
            new SimilarityColorScheme.ColorStyle(new Color(0, 200, 0), Color.BLACK, new Color(0, 200, 0), 1.0, "color1"),
            new SimilarityColorScheme.ColorStyle(new Color(200, 200, 0), Color.BLACK, new Color(200, 200, 0), .8, "color2"),
            new SimilarityColorScheme.ColorStyle(new Color(255, 200, 0), Color.BLACK, new Color(255, 200, 0), .6, "color3"),
            new SimilarityColorScheme.ColorStyle(Color.WHITE, new Color(128, 128, 128), new Color(230, 230, 230), 0, "color4"),
    };

    /**
     * Points at either greyStyles or colorStyles. Group indices stored in siteGroups index into
     * whichever array is active.
     */
    SimilarityColorScheme.ColorStyle[] activeStyles;
    private boolean nucleotide;
    private final boolean pairwise;
    private ColorOptions colorValuesOption;

    /**
     * Holds the text, background and zoomed-out colours for one similarity band. threshold is the
     * minimum fraction of the column that must fall in the largest similar group for a column to
     * land in this band.
     */
    public static class ColorStyle {
        private final double threshold;
        Color backgroundColor;
        private Color foregroundColor;
        Color zoomedOutColor;
        private final String name;

        public Color getBackgroundColor() {
            return backgroundColor;
        }

        public Color getForegroundColor() {
            return foregroundColor;
        }

        public ColorStyle(Color backgroundColor, Color foregroundColor, Color zoomedOutColor, double threshold, String name) {
            this.name = name;
            this.backgroundColor = backgroundColor;
            this.foregroundColor = foregroundColor;
            this.zoomedOutColor = zoomedOutColor;
            this.threshold = threshold;
        }

        public void setForegroundColor(Color foregroundColor) {
            this.foregroundColor = foregroundColor;
        }

        public void setBackgroundColor(Color backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setZoomedOutColor(Color zoomedOutColor) {
            this.zoomedOutColor = zoomedOutColor;
        }

        /**
         * Colours are stored as signed RGB integers from getRGB, for example white as -1, which
         * Integer.parseInt reads back.
         */
        public Element toElement() {
            Element elem = new Element(name);
            elem.addContent(new Element("backgroundColor").setText("" + backgroundColor.getRGB()));
            elem.addContent(new Element("foregroundColor").setText("" + foregroundColor.getRGB()));
            elem.addContent(new Element("zoomedOutColor").setText("" + zoomedOutColor.getRGB()));
            return elem;
        }

        /**
         * Each colour is first read as an RGB integer; if that fails it falls back to
         * ColorOption.parseColor. A stored pair with equal text and background colours is replaced
         * by white on black so text stays readable.
         */
        public void loadFromElement(Element element) {
            String bg = element.getChildText("backgroundColor");
            try {
                backgroundColor = new Color(Integer.parseInt(bg));
            } catch (NumberFormatException e) {
                //fallback for values not stored as an RGB integer
                backgroundColor = ColorOption.parseColor(bg);
            }
            String fg = element.getChildText("foregroundColor");
            try {
                foregroundColor = new Color(Integer.parseInt(fg));
            } catch (NumberFormatException e) {
                foregroundColor = ColorOption.parseColor(fg);
            }
            String zoom = element.getChildText("zoomedOutColor");
            try {
                zoomedOutColor = new Color(Integer.parseInt(zoom));
            } catch (NumberFormatException e) {
                zoomedOutColor = ColorOption.parseColor(zoom);
            }
            if(foregroundColor.equals(backgroundColor)) {
                foregroundColor = Color.WHITE;
                backgroundColor = Color.BLACK;
            }
        }
    }


    /**
     * Always returns five colours. Slots past the last style repeat the last style, so with four
     * styles index 4 equals index 3. These are the band backgrounds.
     */
    public Color[] getLegendColors() {
        Color[] colors = new Color[5];
        for (int i = 0; i < 5; i++) {
            colors[i] = activeStyles[Math.min(activeStyles.length-1,i)].backgroundColor;
        }
        return colors;
    }

    /**
     * Same clamping as getLegendColors, but it returns each band's text colour.
     */
    public Color[] getDefaultLegendColors() {
        Color[] colors = new Color[5];
        for (int i = 0; i < 5; i++) {
            colors[i] = activeStyles[Math.min(activeStyles.length-1,i)].foregroundColor;
        }
        return colors;
    }

    /**
     * Identifies a column's colouring. group is the style index for residues in the largest
     * similar group, and bits marks the residues of that group in both cases. For pairwise columns
     * bits is null, meaning the group applies to every residue. Equality compares BitSet contents,
     * which makes interning work.
     */
    private static final class GroupKey {
        private BitSet bits;
        private int group;

        private GroupKey(BitSet bits, int group) {
            this.bits = bits;
            this.group = group;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            GroupKey groupKey = (GroupKey) o;

            if (group != groupKey.group) return false;
            if (bits != null ? !bits.equals(groupKey.bits) : groupKey.bits != null) return false;

            return true;
        }

        public int hashCode() {
            int result = (bits != null ? bits.hashCode() : 0);
            result = 31 * result + group;
            return result;
        }

        public String toString() {
            return bits + ": " + group;
        }
    }

    /**
     * Holds one entry per alignment site, indexed by site. It is rebuilt by each prepareColumns
     * call.
     */
    private List<GroupKey> siteGroups;

    /**
     * Turns U into T. Lowercase u is converted only for nucleotides, while uppercase U is
     * converted for any sequence type.
     */
    private char normalizeResidue(char residue) {
        if((nucleotide && residue == 'u') || residue == 'U') {
            return 'T';
        }
        return residue;
    }
    /**
     * Synchronized so that two preparations cannot interleave writes to the shared caches and
     * siteGroups. If the run is cancelled, it returns with only the sites processed so far added
     * to the new siteGroups.
     */
    public synchronized void prepareColumns(SequenceGraph.SequencePropertyRetriever retriever, boolean includeTerminalGaps, List<SequenceCharSequence> sequences, SequenceType sequenceType, ProgressListener progress) {
        long startTime = DebugLog.startTimer();
        bitSetsByKey.clear();
        internedGroups.clear();
        selectStyleSet();
        siteGroups = new ArrayList<GroupKey>();

        // The first sequence's length is taken as the alignment width.
        int length = sequences.get(0).length();
        Scores matrix = ((CostMatrixOption.CostMatrixValue)costMatrix.getValue()).getScores();
        int threshold = (Integer)this.threshold.getValue();
        // With exactly two sequences there is no group search. Each column becomes identical (0),
        // similar (2) or not similar (3), using the same slots as the pairwise legend.
        if(sequences.size() == 2) { // Optimised case for pairwise alignments
            SequenceCharSequence seq1 = sequences.get(0);
            SequenceCharSequence seq2 = sequences.get(1);
            for (int i = 0; i < length; i++) {
                if(progress.isCanceled()) {
                    return;
                }
                char c1 = Character.toUpperCase(normalizeResidue(seq1.charAt(i)));
                char c2 = Character.toUpperCase(normalizeResidue(seq2.charAt(i)));
                int group;
                // A gap in either sequence always counts as not similar.
                if (c1 == '-' || c2 == '-') {
                    group = 3;
                }
                else if(c1 == c2) {
                    group = 0;
                }
                else {
                    // The score matrix is indexed directly by the uppercase characters. Using the
                    // tooltip's example, K against R scoring 2 with threshold 1 gives group 2.
                    if(matrix.score[c1][c2] >= threshold) {
                        group = 2;
                    }
                    else {
                        group = 3;
                    }
                }
                // bits stays null, so getGroupIndex applies this group to both residues in the
                // column.
                GroupKey groupKey = new GroupKey(null, group);
                groupKey = internedGroups.intern(groupKey);
                siteGroups.add(groupKey);
            }
        }
        else {
            SimilarityGroupFinder keyBuilder = new SimilarityGroupFinder(matrix, threshold);
            CharacterCounts counts = new CharacterCounts(retriever.getEndGapsManager(), retriever, sequenceType);
            int numberOfSites = sequences.get(0).length();
            // The option is read once, outside the site loop.
            boolean ignoreGapToUse = (Boolean)ignoreGaps.getValue();
            for (int i = 0; i < numberOfSites; i++) {
                if(progress.isCanceled()) {
                    return;
                }
                // Loads the counts for column i over the sequences that may cover it. When
                // terminal gaps are excluded, '-' is passed in instead of null.
                counts.selectRowsAndColumn(i, retriever.getEndGapsManager().getPotentialSequencesCoveringArray(i), includeTerminalGaps ? null : '-', true, true);
                CharacterCounts charCount = counts;
                // This branch runs only when the column has at least one gap, so '-' is one of the
                // unique characters. That is why the arrays can be sized numUniqueChars - 1.
                if (ignoreGapToUse && counts.getCharacterCount('-') > 0) {
                    int numUniqueChars = counts.getNumberOfUniqueCharacters();
                    // The gap-free counts are copied into fresh arrays, and the rest of the
                    // column's calculation uses them, so gaps no longer count toward the column
                    // total.
                    char[] uniqueChars = new char[numUniqueChars - 1];
                    int charsSoFar = 0;
                    int[] charCounts = new int[numUniqueChars - 1];
                    for (int j = 0; j < numUniqueChars; j++) {
                        char c = counts.getCharacter(j);
                        if (c != '-') {
                            charCounts[charsSoFar] = counts.getCharacterCount(j);
                            uniqueChars[charsSoFar++] = c;
                        }
                    }
                    charCount = new CharacterCounts(uniqueChars, charCounts, sequenceType);
                }
                siteGroups.add(getSiteGroup(keyBuilder, charCount));

            }
        }
        DebugLog.logIfSlow(startTime, 1000, "calculate similary color scheme values");
    }

    /**
     * Reads the Colours option. It is called on construction, on every option change and at the
     * start of each preparation.
     */
    private void selectStyleSet() {
        if((Boolean) useColors.getValue()) {
            activeStyles = colorStyles;
        }else {
            activeStyles = greyStyles;
        }
    }

    /**
     * Finds the largest group of mutually similar characters and computes the fraction of the
     * column they make up. The first style whose threshold the fraction reaches becomes the group
     * index. For example, if the key were "KR" in a column of 7 K, 2 R and 1 Y, the count is 9 of
     * 10, giving 0.9. That fails 1.0 and meets 0.8, so the index is 1.
     */
    private GroupKey getSiteGroup(SimilarityGroupFinder keyBuilder, CharacterCounts counts) {
        String key = keyBuilder.findLargestGroup(counts);
        BitSet bs = bitSetsByKey.get(key);
        if(bs == null) {
            // Both the lower and upper case of each key character are set, so residues match
            // whatever their case.
            bs = new BitSet(256); // To allow full ASCII as key set
            for (int i = 0; i < key.length(); i++) {
                char c = key.charAt(i);
                bs.set(Character.toLowerCase(c), true);
                bs.set(Character.toUpperCase(c), true);
            }
            bitSetsByKey.put(key, bs);
        }
        // Despite its name, this variable holds a count: the total number of column characters
        // that belong to the key group.
        int highestFraction = 0;
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            int count = counts.getCharacterCount(c);
            highestFraction += count;
        }

        double fraction = highestFraction / (double)counts.getNumTotalCharacters();
        int groupIndex = -1;
        // The styles are scanned from the highest threshold down, so the first match is the best
        // band the fraction reaches.
        for (int j = 0; j < activeStyles.length; j++) {
            if(fraction >= activeStyles[j].threshold) {
                groupIndex = j;
                break;
            }
        }
        // Interning returns an existing equal key if there is one, so identical columns share one
        // object.
        GroupKey groupKey = new GroupKey(bs, groupIndex);
        groupKey = internedGroups.intern(groupKey);
        return  groupKey;
    }

    /**
     * Residues inside the site's similar group, or any residue at a pairwise site, get the site's
     * group. Every other residue falls to the last, least-similar style.
     */
    private int getGroupIndex(int site, char residue) {
        GroupKey groupKey = siteGroups.get(site);
        char upper = normalizeResidue(residue);
        // Only U/T normalisation is applied here, not upper-casing; the BitSet already holds both
        // cases of each group residue.
        if(groupKey.bits == null || groupKey.bits.get(upper)) {
            return groupKey.group;
        }else {
            return activeStyles.length-1; // We return the bottom group
        }
    }

    private ColorStyle getStyleAt(int site, char residue) {
        return activeStyles[getGroupIndex(site, residue)];
    }

    /**
     * Returns the band's text colour for this residue. row and selected do not affect the result.
     */
    public Color getCharColor(int row, int site, char residue, boolean selected) {
        return getStyleAt(site, residue).foregroundColor;
    }

    /**
     * A white band background is returned as null, so white styles give no background colour of
     * their own.
     */
    public Color getCharBackground(int row, int site, char residue, boolean selected) {
        Color color = getStyleAt(site, residue).backgroundColor;
        if(Color.WHITE.equals(color)) {
            return null;
        }else {
            return color;
        }
    }

    /**
     * The zoomed-out colour is used when characters are drawn as blocks rather than letters.
     */
    public Color getCharFallback(int row, int site, char residue, boolean selected) {
        return getStyleAt(site, residue).zoomedOutColor;
    }

    /**
     * Gives one zoomed-out colour for a span of sites by averaging the group indices of sampled
     * sites. The step is span/100 with a minimum of 1, so about a hundred sites are sampled
     * however wide the span is. For example, from 0 to 250 the step is 2.
     */
    public Color getRangeColor(int row, int startInclusive, int endExclusive, CharSequence sequence, boolean hideConsensusGaps) {
        if (startInclusive > endExclusive) {
            throw new IllegalArgumentException("!"+startInclusive+"<="+endExclusive);
        }
        int total = 0;
        int count=0;
        int inc = Math.max((endExclusive-startInclusive)/100,1);
        for (int i = startInclusive; i <= endExclusive; i+=inc) {
            total+= getGroupIndex(i, sequence.charAt(i));
            count++;
        }
        // Rounding up moves a mixed span toward the less similar band. For example, indices 0, 0
        // and 3 give 3/3 = 1, while 0 and 1 give 0.5, which rounds up to 1.
        final int newindex = (int) Math.ceil((double)total / count);
        return activeStyles[newindex].zoomedOutColor;
    }
}

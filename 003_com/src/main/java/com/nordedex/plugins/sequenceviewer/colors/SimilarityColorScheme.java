/*
 * Colors an alignment by how similar the residues in each column are under a chosen score matrix
 * and threshold. computeColors must run first: it gives each column an interned ColumnGroup
 * holding the characters of the column's best group and a score level. That level indexes
 * activeScales, the grey or colour array of four ColorScales picked by the colours option. The
 * per-cell getters look up the column's group and drop characters outside the group to the last
 * scale. The options also store every scale as XML, so color edits made through the legend popup
 * menus are kept with the options and loaded back.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.components.ColorOption;
import com.nordedex.geneious.common.AlignmentColumnProperties;
import com.nordedex.geneious.common.CharacterCounts;
import com.nordedex.geneious.common.CostMatrixOption;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Intern;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.interval.IntervalCursor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

public class SimilarityColorScheme extends SequenceDependentColorScheme{

    /**
     * Cache from a best-group string to the BitSet of its characters in both cases; it is cleared
     * at each computeColors, so columns with equal groups share one set.
     */
    private Map<String, BitSet> groupSets = new HashMap<String, BitSet>();

    /**
     * Merges ColumnGroups with equal character sets and score levels into one instance; cleared
     * together with groupSets.
     */
    private Intern<ColumnGroup> groupInterner = new Intern<ColumnGroup>();

    private final String schemeName = "Similarity";
    private final Options options;
    private final CostMatrixOption costMatrixOption;
    private final Options.IntegerOption thresholdOption;
    private final Options.BooleanOption colorsOption;

    /**
     * Parallel lists filled by createLegendRow, one pair per legend row in display order, which
     * updateSwatches walks together.
     */
    private final List<JLabel> zoomedOutLabels = new ArrayList<JLabel>();
    private final List<JLabel> zoomedInLabels = new ArrayList<JLabel>();

    /**
     * Default grey palette, ordered from the strongest level down. Each threshold is the minimum
     * fraction of a column's characters that must fall in its best group; the last threshold, 0.0,
     * takes everything else. The names are also the XML element names. Because the field is
     * static, edits made by one instance are seen by every instance.
     */
    public static ColorScale[] greyScales = {new ColorScale(Color.BLACK, Color.WHITE, Color.BLACK, 1.0, "grey1"),
                                                  new ColorScale(new Color(100, 100, 100), Color.WHITE, new Color(90, 90, 90), 0.8, "grey2"),
                                                  new ColorScale(new Color(200, 200, 200), Color.BLACK, new Color(160, 160, 160), 0.6, "grey3"),
                                                  new ColorScale(Color.WHITE, new Color(100,100,100), new Color(230, 230, 230), 0.0, "grey4")};

    /**
     * Colour palette with the same thresholds as the grey palette, held per instance.
     */
    private ColorScale[] colourScales = {new ColorScale(new Color(0, 200, 0), Color.BLACK, new Color(0, 200, 0), 1.0, "color1"),
                                         new ColorScale(new Color(200, 200, 0), Color.BLACK, new Color(200, 200, 0), 0.8, "color2"),
                                         new ColorScale(new Color(255, 200, 0), Color.BLACK, new Color(255, 200, 0), 0.6, "color3"),
                                         new ColorScale(Color.WHITE, new Color(128,128,128), new Color(230, 230, 230), 0.0, "color4")};

    /**
     * Writes all eight scales, grey first and then colour, as children of a single colors element,
     * each child named by its scaleName. The formatted text becomes the colorOptions value.
     */
    private String serializeScales() {
        Element colors = new Element("colors");
        for(ColorScale scale : greyScales) {
           colors.addContent(scale.toXml());
        }
        for(ColorScale scale : colourScales) {
            colors.addContent(scale.toXml());
        }
        return StringUtilities.formatElement(colors);
    }
    /**
     * Reverse of serializeScales: finds each scale's element by scaleName and overwrites that
     * scale's colors in place. A parse failure is rethrown unchecked.
     */
    private void loadScales(String xml) {
        try {
            Element root = StringUtilities.parseElement(xml);
            for(ColorScale scale : greyScales) {
                scale.loadFromXml(root.getChild(scale.scaleName));
            }
            for(ColorScale scale : colourScales) {
                scale.loadFromXml(root.getChild(scale.scaleName));
            }
        } catch (JDOMException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Either greyScales or colourScales, as reassigned by updateActiveScales; it is
     * package-visible so ColorMenuListener can read it.
     */
    ColorScale[] activeScales;
    private boolean nucleotide;
    private final boolean threeRowLegend;

    private ColorOptions colorOptions;

    /**
     * Order matters: activeScales has to be set before the color option is built from the scales
     * and before updateSwatches reads it. Options are keyed by this class and by 'nucleotide' or
     * 'protein'.
     */
    public SimilarityColorScheme(boolean nucleotide, boolean threeRowLegend) {
        this.nucleotide = nucleotide;
        this.threeRowLegend = threeRowLegend;

        this.options = new Options(getClass(), nucleotide ? "nucleotide" : "protein");

        costMatrixOption = options.addCustomOption(
                new CostMatrixOption("costMatrix", "Score Matrix", nucleotide)
        );

        // Default 1. computeColors compares matrix scores directly against it for two sequences
        // and passes it to AlignmentColumnProperties otherwise.
        thresholdOption = options.addIntegerOption("threshold", "Threshold", 1);
        thresholdOption.setDescription("Specfies the minimum score (according to the specified score matrix) that all " +
                "pairs of residues within a group must have to be shaded or coloured.");

        colorsOption = options.addBooleanOption("colors", "Colours", false);
        colorsOption.setDescription("Uses green/red colouring rather than grey scale colouring.");

        updateActiveScales();

        // The serialized scales become this option's initial value. The option's own listener
        // reloads the scales whenever the value changes.
        colorOptions = new ColorOptions("colorValues", "", serializeScales());
        options.addCustomOption(colorOptions);

        updateSwatches();

        // Any option change, such as toggling colours, picks the palette again and repaints the
        // swatches.
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateActiveScales();
                updateSwatches();
            }
        });

    }

    /**
     * The three-row form, worded for two sites per column, uses scale indices 0, 2 and 3, the same
     * levels the two-sequence branch of computeColors assigns. The four-row form uses all four
     * scales.
     */
    private JPanel createLegendPanel() {
        GridLayout gridLayout = new GridLayout(threeRowLegend ? 3 : 4, 1);
        JPanel legendPanel = new JPanel(gridLayout);
        OptionsPanel.RoundedLineBorder border = new OptionsPanel.RoundedLineBorder("Legend", false);
        border.setInsets(new Insets(15, 5, 5, 5));
        legendPanel.setBorder(border);
        if (threeRowLegend) {
            legendPanel.add(createLegendRow("Identical", "The 2 sites in the column are identical", 0));
            legendPanel.add(createLegendRow("Similar", "The 2 sites in the column have a score equal to or exceeding the " +
                    "threshold setting.", 2));
            legendPanel.add(createLegendRow("Not similar", "The 2 sites in the column have a score below the threshold setting.", 3));
        } else {
            legendPanel.add(createLegendRow("100% similar", "All sites in the column have a score equal to or exceeding the " +
                    "threshold when compared with each other.", 0));
            legendPanel.add(createLegendRow("80 to 100% similar", "Between 80% and 100% of sites in the column have a score equal to or " +
                    "exceeding the threshold when compared with each other.", 1));
            legendPanel.add(createLegendRow("60 to 80% similar", "Between 60% and 80% of sites in the column have a score equal to or " +
                    "exceeding the threshold when compared with each other.", 2));
            legendPanel.add(createLegendRow("Less than 60% similar", "Less than 60% of sites in the column have a score equal to or " +
                    "exceeding the threshold when compared with each other.", 3));
        }

        return legendPanel;
    }

    /**
     * Option whose value is the XML of all scales and whose component is the legend panel. A
     * change of value reloads the scales through the listener added in the constructor.
     */
    private class ColorOptions extends Options.Option<String, JPanel> {

        private ColorOptions(String name, String label, String value) {
            super(name, label, value);
            addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    loadScales(getValue());
                }
            });
        }

        @Override
        public String getValueFromString(String value) {
            return value;
        }

        @Override
        protected void setValueOnComponent(JPanel component, String string) {
            // The string is ignored; the swatches are repainted from the current scales.
            updateSwatches();
        }

        @Override
        protected JPanel createComponent() {
            return createLegendPanel();
        }
    }

    /**
     * Builds one legend row: a blank zoomed-out swatch and an "A" swatch showing the zoomed-in
     * colors, both opening the popup for scaleIndex, then the label. Adding the swatches to the
     * lists ties the row's position to the order in which updateSwatches reads them.
     */
    private JPanel createLegendRow(String text, String longText, final int scaleIndex) {
        JPanel legendRow = new JPanel(new BorderLayout(3, 0));
        legendRow.setBorder(new EmptyBorder(1,1,1,1));
        JLabel zoomedInLabel = createSwatch("A");
        final JLabel zoomedOutLabel = createSwatch("  ");

        ColorMenuListener listener = new ColorMenuListener(this, scaleIndex, legendRow);
        zoomedOutLabel.addMouseListener(listener);
        zoomedInLabel.addMouseListener(listener);

        JPanel background = new JPanel(new BorderLayout(3,0));

        zoomedInLabels.add(zoomedInLabel);
        zoomedOutLabels.add(zoomedOutLabel);
        
        zoomedInLabel.setToolTipText(longText + " (color when zoomed in)");
        zoomedOutLabel.setToolTipText(longText + " (color when zoomed out)");

        background.add(zoomedOutLabel, BorderLayout.WEST);
        background.add(zoomedInLabel, BorderLayout.EAST);

        legendRow.add(background, BorderLayout.WEST);

        GLabel label = new GLabel(text);
        legendRow.add(label, BorderLayout.CENTER);
        label.setToolTipText(longText);

        return legendRow;
    }

    /**
     * Called by ColorMenuListener after a scale is edited, so the option value holds the new
     * colors and the swatches show them.
     */
    final void updateColorOptions() {
        colorOptions.setValue(serializeScales());
        updateSwatches();
    }

    private JLabel createSwatch(String label) {
        final JLabel button = new GLabel(label);
        button.setHorizontalAlignment(SwingConstants.CENTER);
        button.setOpaque(true);

        // Fixed width of 25 pixels; the height stays the label's own preferred height.
        button.setPreferredSize(new Dimension(25, button.getPreferredSize().height));
        final LineBorder isHighlightedBorder = new LineBorder(Color.BLUE, 2);
        final LineBorder notHighlightedBorder = new LineBorder(Color.BLACK, 1);
        button.setBorder(notHighlightedBorder);
        // Hover feedback: a thick blue border while the pointer is over the swatch, a thin black
        // one otherwise.
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                 button.setBorder(isHighlightedBorder);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                button.setBorder(notHighlightedBorder);
            }
        });
        return button;
    }

    /**
     * Before createLegendPanel has run, both lists are empty and nothing is repainted. In the
     * three-row legend, row 1 shows scale 2 and row 2 shows scale 3, so rows 0, 1 and 2 show
     * scales 0, 2 and 3.
     */
    private void updateSwatches() {
        for(int i=0; i < zoomedInLabels.size(); i++) {
            JLabel zoomedIn = zoomedInLabels.get(i);
            JLabel zoomedOut = zoomedOutLabels.get(i);
            int index = i;
            if (threeRowLegend) {
                if (i == 1) {
                    index = 2;
                } if (i == 2) {
                    index = 3;
                }
            }
            ColorScale scale = activeScales[index];
            zoomedOut.setBackground(scale.zoomedOutColor);
            zoomedIn.setBackground(scale.backgroundColor);
            zoomedIn.setForeground(scale.foregroundColor);
        }
    }

    public Options getOptions() {
        return options;
    }

    public boolean isAvailable() {
        return false;
    }

    /**
     * One similarity level: three colors, a fixed threshold and the XML element name. The
     * background and zoomed-out colors are package-visible fields read directly by the scheme and
     * ColorMenuListener, while the text color is reached through accessors.
     */
    public static class ColorScale {
        private final double threshold;

        public Color getBackgroundColor() {
            return backgroundColor;
        }

        public Color getForegroundColor() {
            return foregroundColor;
        }

        Color backgroundColor;
        private Color foregroundColor;
        Color zoomedOutColor;
        private final String scaleName;

        public ColorScale(Color backgroundColor, Color foreground, Color zoomedOutColor, double threshold, String scaleName) {
            this.scaleName = scaleName;
            this.backgroundColor = backgroundColor;
            this.foregroundColor = foreground;
            this.zoomedOutColor = zoomedOutColor;
            this.threshold = threshold;
        }

        public void setForegroundColor(Color foreground) {
            this.foregroundColor = foreground;
        }

        public void setBackgroundColor(Color backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        public void setZoomedOutColor(Color zoomedOutColor) {
            this.zoomedOutColor = zoomedOutColor;
        }

        /**
         * Colors are written as Color.toString text; loadFromXml parses them back with
         * ColorOption.getColorFromString.
         */
        public Element toXml() {
            Element e = new Element(scaleName);
            e.addContent(new Element("backgroundColor").setText(backgroundColor.toString()));
            e.addContent(new Element("foregroundColor").setText(foregroundColor.toString()));
            e.addContent(new Element("zoomedOutColor").setText(zoomedOutColor.toString()));
            return e;
        }

        /**
         * Expects an element in the form toXml writes. If the loaded text and background colors
         * are equal, they are reset to white text on black so the text stays readable.
         */
        public void loadFromXml(Element element) {
            backgroundColor = ColorOption.getColorFromString(element.getChildText("backgroundColor"));
            foregroundColor = ColorOption.getColorFromString(element.getChildText("foregroundColor"));
            zoomedOutColor = ColorOption.getColorFromString(element.getChildText("zoomedOutColor"));
            if(foregroundColor.equals(backgroundColor)) {
                foregroundColor = Color.WHITE;
                backgroundColor = Color.BLACK;

            }
        }
    }

    String getDescription() {
        return "Similarity";
    }

    @Override
    public String getFamilyName() {
        return "Similarity";
    }

    @Override
    public Color[] getColumnBackgrounds() {
        // Always five entries; indices past the last scale repeat it, so entry 4 takes scale 3's
        // background.
        Color[] columnBackgrounds = new Color[5];
        for (int i = 0; i < 5; i++) {
            columnBackgrounds[i] = activeScales[Math.min(activeScales.length - 1, i)].backgroundColor;
        }
        return columnBackgrounds;
    }

    @Override
    public Color[] getColumnForegrounds() {
        // Same clamping as getColumnBackgrounds, applied to text colors.
        Color[] columnForegrounds = new Color[5];
        for (int i = 0; i < 5; i++) {
            columnForegrounds[i] = activeScales[Math.min(activeScales.length - 1, i)].foregroundColor;
        }
        return columnForegrounds;
    }

    /**
     * A column's classification: the set of characters in its best group, which is null for two
     * sequences so that every character takes the level, and the index of the scale the column
     * reached. Equality by value lets the interner merge identical columns.
     */
    private static final class ColumnGroup {
        private BitSet characters;
        private int scoreLevel;

        private ColumnGroup(BitSet characters, int scoreLevel) {
            this.characters = characters;
            this.scoreLevel = scoreLevel;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColumnGroup that = (ColumnGroup) o;

            if (scoreLevel != that.scoreLevel) return false;
            if (characters != null ? !characters.equals(that.characters) : that.characters != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = characters != null ? characters.hashCode() : 0;
            result = 31 * result + scoreLevel;
            return result;
        }

        @Override
        public String toString() {
            return characters + ": " + scoreLevel;
        }
    }

    /**
     * Uppercase 'U' always becomes 'T'. Lowercase 'u' does so only when nucleotide is set, because
     * && binds tighter than ||.
     */
    private char normalizeResidue(char residue) {
        if (nucleotide && residue == 'u' || residue == 'U') {
            return 'T';
        }
        return residue;
    }

    /**
     * One group per alignment column, indexed by column; rebuilt by computeColors and read by the
     * per-cell getters.
     */
    private List<ColumnGroup> columnGroups;
    /**
     * Clears and rebuilds all column state. It needs at least one sequence and takes the first
     * sequence's length for the alignment. When cancelled it returns early, leaving columnGroups
     * shorter than the alignment.
     */
    public synchronized void computeColors(boolean countGaps, List<SequenceCharSequence> sequences, SequenceType sequenceType, ProgressListener progressListener) {
        groupSets.clear();
        groupInterner.clear();

        updateActiveScales();

        columnGroups = new ArrayList<ColumnGroup>();

        int length = sequences.get(0).length();

        Scores scores = ((CostMatrixOption.CostMatrixValue)costMatrixOption.getValue()).getScores();
        int threshold = thresholdOption.getValue();

        // For two sequences, each column is scored directly: a gap in either gives level 3,
        // identical residues level 0, a matrix score at or above the threshold level 2, and
        // anything else level 3. With threshold 1, a pair scoring 1 gets level 2 and a pair
        // scoring -1 gets level 3.
        if (sequences.size() == 2) { //if pairwise
            SequenceCharSequence sequence1 = sequences.get(0);
            SequenceCharSequence sequence2 = sequences.get(1);
            for (int i=0; i < length; i++) {
                if (progressListener.isCanceled()) {
                    return;
                }
                char c1 = Character.toUpperCase(normalizeResidue(sequence1.charAt(i)));
                char c2 = Character.toUpperCase(normalizeResidue(sequence2.charAt(i)));
                int score;
                if (c1 == '-' || c2 == '-') {
                    score = 3;
                } else {
                    if (c1 == c2) {
                        score = 0;
                    } else {
                        // The matrix is indexed directly by the uppercase character codes.
                        if(scores.score[c1][c2] >= threshold) {
                            score = 2;
                        } else {
                            score = 3;
                        }
                    }
                }
                // With no character set, groupIndexFor returns this level for both rows whatever
                // the residue.
                ColumnGroup group = new ColumnGroup(null, score);
                group = groupInterner.intern(group);
                columnGroups.add(group);
            }
        } else {
            // For more than two sequences, each column is rated by how many of its characters fall
            // in its best group.
            AlignmentColumnProperties properties = new AlignmentColumnProperties(scores, threshold);
            // group of the whole alignment, used for the columns outside the cursor's range
            ColumnGroup lastGroup = computeGroup(properties, new CharacterCounts(sequences, sequenceType));
            
            // A separate counter that selectRowsAndColumn narrows to one column and its active
            // rows at each step.
            CharacterCounts counts = new CharacterCounts(sequences, sequenceType);

            //initialise the count cursor
            IntervalCursor cursor = IntervalCursor.forAlignmentInternalRegion(sequences, 0, length);
            // Columns before the cursor's first index get the whole-alignment group, so list
            // positions still match column indices.
            for (int i = 0; i < cursor.getMinBeginIndex(); i++) {
                columnGroups.add(lastGroup);
            }
            while(cursor.canMoveRight()) {
                if (progressListener.isCanceled()) {
                    return;
                }
                Set setOfActiveItems = cursor.asSetOfActiveItems();
                // Passing '-' leaves gaps out of the counts unless countGaps is set.
                counts.selectRowsAndColumn(cursor.getIndex(), setOfActiveItems, countGaps ? null : '-');
                columnGroups.add(computeGroup(properties, counts));
                cursor.moveRight();
            }
            // Columns from the cursor's last end index to the alignment end also get the
            // whole-alignment group.
            for (int i = cursor.getMaxEndIndex(); i < length; i++) {
                columnGroups.add(lastGroup);
            }
        }
    }

    private void updateActiveScales() {
        if((Boolean)colorsOption.getValue()) {
            activeScales = colourScales;
        } else {
            activeScales = greyScales;
        }
    }

    /**
     * Takes the column's best group string, caches its character set, then rates the column by the
     * fraction of counted characters that belong to the group.
     */
    private ColumnGroup computeGroup(AlignmentColumnProperties properties, CharacterCounts counts) {
            String sortedGroupString = properties.getBestGroup(counts);

            //get the precomputed bitset, now with extra lower caseness
            BitSet characterSet = groupSets.get(sortedGroupString);

            //this group of characters may not already have a bitset computed, so compute one and save it.
            if(characterSet == null) {
                characterSet = new BitSet(256);
                for(int j=0, groupStringLength = sortedGroupString.length(); j<groupStringLength; j++){
                    char toBeSetAndLess = sortedGroupString.charAt(j);
                    // Both the lowercase and uppercase forms are set, so groupIndexFor matches a
                    // residue in either case.
                    characterSet.set(Character.toLowerCase(toBeSetAndLess), true);
                    characterSet.set(Character.toUpperCase(toBeSetAndLess), true);
                }
                groupSets.put(sortedGroupString, characterSet);
            }

            //count the characters belonging to the group.
            int count = 0;
            // Counts only the characters exactly as they appear in the group string.
            for(int j=0;j<sortedGroupString.length();j++){
                char groupChar = sortedGroupString.charAt(j);
                count += counts.getCharacterCount(groupChar);
            }

            // Fraction of all counted characters that fall in the group; for example, 9 of 10
            // gives 0.9.
            double threshold = count / (double)counts.getNumTotalCharacters();

            int scoreLevel = -1;

            //get the groups associated with the given threshold
            for (int j = 0; j < activeScales.length; j++) {
                ColorScale cs = activeScales[j];
                // Scales are ordered by falling threshold, so the first threshold met wins. With
                // 1.0, 0.8, 0.6 and 0.0, a fraction of 0.9 gives level 1 and 0.5 gives level 3.
                // The level stays -1 only if no threshold is met, as when the total count is zero.
                if (threshold >= cs.threshold) {

                    scoreLevel = j;
                    break;
                }
            }
        ColumnGroup result = new ColumnGroup(characterSet, scoreLevel);
        result = groupInterner.intern(result);
        return result;
    }

    /**
     * Characters outside the column's group drop to the last, least similar scale, while
     * characters inside it take the column's level. For example, in a column whose group is {A, G}
     * at level 1, 'g' gives 1 and 'C' gives 3.
     */
    private int groupIndexFor(int columnIndex, char sequenceChar) {
        ColumnGroup group = columnGroups.get(columnIndex);
        char c = normalizeResidue(sequenceChar);
        if(group.characters != null && !group.characters.get(c)) {
            return activeScales.length - 1;
        }
        return group.scoreLevel;
    }

    private ColorScale scaleFor(int columnIndex, char sequenceChar) {
        return activeScales[groupIndexFor(columnIndex, sequenceChar)];
    }
    
    /**
     * The cell background comes from the scale's foregroundColor field; getForegroundAt below uses
     * the backgroundColor field in turn.
     */
    public Color getBackgroundAt(int row, int column, char character) {
        return scaleFor(column, character).foregroundColor;
    }

    public Color getForegroundAt(int row, int column, char character) {
        Color fg = scaleFor(column, character).backgroundColor;
        // White is returned as null; the last grey scale's white, for example, yields null.
        return Color.WHITE.equals(fg) ? null : fg;
    }

    @Override
    public Color getHighlightAt(int row, int column, char character){
        return scaleFor(column, character).zoomedOutColor;
    }

    @Override
    public Color getSequenceColor(int rows, int fromCol, int toColInclusive, CharSequence seq) {
        // A reversed range is rejected; equal bounds sample a single column.
        if (fromCol > toColInclusive) {
            throw new IllegalArgumentException("!" + fromCol + "<=" + toColInclusive);
        }
        int sum = 0;
        int tally = 0;
        // Samples every step-th column, where step is a hundredth of the span and at least 1. For
        // columns 0 to 999 the step is 9, giving 112 samples; levels summing to 150 average 1.34,
        // which rounds up to level 2.
        int step = Math.max((toColInclusive - fromCol) / 100, 1);
        for (int col = fromCol; col <= toColInclusive; col+=step) {
            sum += groupIndexFor(col, seq.charAt(col));
            tally++;
        }
        // Rounding up leans toward the less similar scale.
        int value = (int) Math.ceil(sum / (double) tally);
        return activeScales[value].zoomedOutColor;
    }

    @Override
    public boolean requiresPro() {
        return true;
    }
}

/*
 * Colours each residue of an alignment by how similar its column is under a chosen score matrix
 * and threshold. calculateProperties must run before any lookup: it builds one ColumnProperty per
 * column. With exactly two sequences it compares the pair directly; otherwise it uses the
 * best-scoring group of characters in the column. The lookup methods then map a column position
 * and residue to one of four ColorLevels from the active grey or colour palette. The palette
 * choice, matrix and threshold live in an Options object whose change listener reselects the
 * palette and refreshes the legend, while colour edits made from the legend are written as XML
 * into a custom option and parsed back into the ColorLevel objects.
 */
package com.nordedex.plugins.sequenceviewer.colors;

import com.nordedex.geneious.common.AlignmentColumnProperties;
import com.nordedex.geneious.common.CharacterCounts;
import com.nordedex.geneious.common.CostMatrixOption;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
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
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import jebl.evolution.align.scores.Scores;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

public class SimilarityColorScheme extends AlignmentColumnColorScheme {
    /**
     * Caches the BitSet built for each best-group string so columns with the same group share one
     * set; cleared at the start of every calculateProperties run.
     */
    private Map<String, BitSet> bitSetCache = new HashMap<String, BitSet>();
    /**
     * Holds canonical ColumnProperty values so columns with equal bits and level can share one
     * object; also cleared at the start of each run.
     */
    private Intern<ColumnProperty> internedColumnValues = new Intern<ColumnProperty>();
    private final Options options;
    private final CostMatrixOption costMatrixOption;
    private final Options.IntegerOption thresholdOption;
    private final Options.BooleanOption booleanOption;
    /**
     * Parallel lists with one entry per legend row in creation order; index i in both belongs to
     * the same row. They grow each time createLegend runs, and updateLegend repaints every entry.
     */
    private final List<JLabel> legendColorPanelsZoomedOut = new ArrayList<JLabel>();
    private final List<JLabel> legendColorPanelsZoomedIn = new ArrayList<JLabel>();
    /**
     * Pairwise columns only use levels 0, 2 and 3; level 2 is the similar-but-not-identical level,
     * both in the legend and in calculateProperties.
     */
    private static final int PAIRWISE_SIMILAR_INDEX = 2;

    /**
     * Serialises every level of both palettes, not only the active one, so switching palettes
     * keeps the edits made to the other palette.
     */
    private String colorsToString() {
        Element element = new Element("colors");
        for (ColorLevel level : greyColors) {
            element.addContent(level.toXml());
        }
        for (ColorLevel level : colorColors) {
            element.addContent(level.toXml());
        }
        return StringUtilities.formatElement(element);
    }

    /**
     * Finds each level's child element by the level's name and overwrites that level's colours in
     * place; a JDOM parse failure is rethrown unchecked.
     */
    private void colorsFromString(String xmlString) {
        try {
            Element e = StringUtilities.parseElement(xmlString);
            for (ColorLevel level : greyColors) {
                Element child = e.getChild(level.name);
                level.fromXml(child);
            }
            for(ColorLevel level : colorColors) {
                Element child = e.getChild(level.name);
                level.fromXml(child);
            }
        } catch (JDOMException e1) {
            throw new RuntimeException(e1);
        }
    }

    /**
     * One shading band: a residue gets this level when its column's similar fraction is at least
     * minFraction, with levels checked from the first down.
     */
    public static class ColorLevel {
        private final double minFraction;
        Color background;
        // over which foreground text is coloured
        private Color foreground;
        /**
         * Colour used in the zoomed-out view in place of background and foreground.
         */
        Color zoomedOutColor;

        private final String name;

        public Color getBackground() {
            return background;
        }

        public Color getForeground() {
            return foreground;
        }

        public ColorLevel(Color background,Color foreground, Color zoomedOutColor, double minFraction, String name) {
            this.name = name;
            this.background = background;
            this.foreground = foreground;
            this.zoomedOutColor = zoomedOutColor;
            this.minFraction = minFraction;
        }

        public void setForeground(Color foreground) {
            this.foreground = foreground;
        }

        public void setBackground(Color background) {
            this.background = background;
        }

        public void setZoomedOutColor(Color zoomedOutColor) {
            this.zoomedOutColor = zoomedOutColor;
        }

        /**
         * Writes each colour as its signed packed ARGB integer, so for example Color.BLACK is
         * stored as "-16777216".
         */
        public Element toXml() {
            Element element = new Element(name);
            element.addContent(new Element("backgroundColor").setText(""+background.getRGB()));
            element.addContent(new Element("foregroundColor").setText(""+foreground.getRGB()));
            element.addContent(new Element("zoomedOutColor").setText(""+zoomedOutColor.getRGB()));

            return element;
        }

        /**
         * Each colour is first parsed as that integer form; if the text is not an integer,
         * ColorOption.getColorFromString is tried instead.
         */
        public void fromXml(Element element) {
            String backgroundColorString = element.getChildText("backgroundColor");
            try {
                background = new Color(Integer.parseInt(backgroundColorString));
            } catch (NumberFormatException e) {
                background = ColorOption.getColorFromString(backgroundColorString);
            }
            String foregroundColorString = element.getChildText("foregroundColor");
            try {
                foreground = new Color(Integer.parseInt(foregroundColorString));
            } catch (NumberFormatException e) {
                foreground = ColorOption.getColorFromString(foregroundColorString);
            }
            String zoomedOutColorString = element.getChildText("zoomedOutColor");
            try {
                zoomedOutColor = new Color(Integer.parseInt(zoomedOutColorString));
            } catch (NumberFormatException e) {
                zoomedOutColor = ColorOption.getColorFromString(zoomedOutColorString);
            }
            // Identical text and background colours would hide the letter, so such a pair is
            // replaced with white on black, matching the check that the legend's colour editors
            // make.
            if(foreground.equals(background)) {
                foreground = Color.WHITE;
                background = Color.BLACK;
            }

        }
    }
    /**
     * Static, so every instance reads and edits these same grey levels. The minFractions 1.0, 0.8,
     * 0.6 and 0.0 run from most to least similar, and the last one matches any fraction from 0 to
     * 1.
     */
    public static ColorLevel [] greyColors = new ColorLevel[] {
            new ColorLevel(Color.BLACK, Color.WHITE, Color.BLACK, 1.0,"grey1"),
            new ColorLevel(new Color(100, 100, 100), Color.WHITE,new Color(90,90,90), 0.8, "grey2"),
            new ColorLevel(new Color(200, 200, 200), Color.BLACK, new Color(160,160,160), 0.6, "grey3"),
            new ColorLevel(Color.WHITE, new Color(100, 100, 100), new Color(230,230,230), 0.0, "grey4")
    };

    /**
     * Per-instance colour palette with the same thresholds; the names double as the XML element
     * keys.
     */
    private ColorLevel[] colorColors = new ColorLevel[] {
            new ColorLevel(new Color(0, 200, 0),Color.BLACK,new Color(0,200,0), 1.0,"color1"),
            new ColorLevel(new Color(200, 200, 0),Color.BLACK, new Color(200,200,0), 0.8, "color2"),
            new ColorLevel(new Color(255, 200, 0),Color.BLACK,  new Color(255,200,0), 0.6, "color3"),
            new ColorLevel(Color.WHITE, new Color(128, 128, 128), new Color(230,230,230), 0.0, "color4")
    };

    /**
     * Either greyColors or colorColors, reassigned by getColorsFromOptions; every lookup and
     * legend update indexes into it.
     */
    ColorLevel[] currentColorLevels;   

    private boolean nucleotide;
    private final boolean isPairwiseAlignment;

    //Used to store the colors along with options
    private ColorOptions colorOptions;

    /**
     * One entry per alignment column, filled by calculateProperties and read by position in
     * getMatchingLevel.
     */
    private List<ColumnProperty> columnProperties;

    public SimilarityColorScheme(boolean nucleotide, boolean isPairwiseAlignment) {
        super("similarity", "Similarity");
        setProOnly(true);
        this.nucleotide = nucleotide;
        this.isPairwiseAlignment = isPairwiseAlignment;
        // The second argument differs between nucleotide and protein instances, giving them
        // separate option sets.
        options = new Options(this.getClass(), nucleotide ? "nucleotide" : "protein");
        costMatrixOption = options.addCustomOption(new CostMatrixOption("costMatrix", "Score Matrix", nucleotide));
        thresholdOption = options.addIntegerOption("threshold", "Threshold", 1);
        thresholdOption.setDescription("Specfies the minimum score (according to the specified score matrix) that all pairs of residues within a group must have to be shaded or coloured.");
        booleanOption = options.addBooleanOption("colors", "Colours", false);
        booleanOption.setDescription("Uses green/yellow colouring rather than grey scale colouring.");
        // Selects the palette before the legend is first updated, since updateLegend reads
        // currentColorLevels.
        getColorsFromOptions();

        // The initial stored value is the default XML of both palettes; the option's own listener
        // parses any later value back into the levels.
        colorOptions = new ColorOptions("colorValues", "", colorsToString());
        options.addCustomOption(colorOptions);

        updateLegend();

        // Keeps the palette selection and the legend swatches in step after option changes. The
        // matrix and threshold take effect only on the next calculateProperties run.
        options.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                getColorsFromOptions();
                updateLegend();
            }
        });
    }

    /**
     * HTML help text whose worked examples follow the level thresholds applied in
     * calculatePropertiesForSingleColumn.
     */
    public String getHelp() {
        return "In order for a column to be rendered black (100% similar) all pairs of sites in the column must have a score (according to the specified score matrix) equal to or exceeding the specified threshold. <br><br>" +
                "So for example, if you have a column consisting of only K (Lysine) and R (Arginine) and are using the Blosum62 score matrix with a threshold of 1, then this column will be colored entirely black because the Blosum62 score matrix has a value of 2 for K vs R. <br><br>" +
                "If you raised the threshold to 3, then this column would no longer be considered 100% similar. If the column consisted of 9 K's and 1 R, then continuing with the threshold value of 3, the 9 K's which make up 90% of the column would now be colored the dark-grey (80->100%) range while the single R would remain uncolored. <br><br>" +
                "If instead the column consisted of 7 K's and 3 R's (still with threshold 3) then 70% of the column is now similar so those 7 K's would be colored the lighter grey (60%->80%) range. <br><br>" +
                "Alternatively, going back to the default threshold value of 1, and with a column consiting of 7 K's, 2 R's and 1 Y, now since the 7 K's and 2 R's have similarity exceeding the threshold whereas the Y is not that similar to K and R, the K's and R's will be colored dark grey since they make up 90% of the column.";
    }

    private JPanel createLegend() {
        // The pairwise legend has three rows because the 80 to 100% level cannot arise for two
        // sequences.
        GridLayout legendLayout = new GridLayout(isPairwiseAlignment ? 3 : 4, 1);
        JPanel legend = new JPanel(legendLayout);
        OptionsPanel.RoundedLineBorder roundedLineBorder = new OptionsPanel.RoundedLineBorder("Legend", false);
        roundedLineBorder.setInsets(new Insets(15, 5, 5, 5));
        legend.setBorder(roundedLineBorder);

        if(isPairwiseAlignment) {
            // The last argument is the index into currentColorLevels that this row's swatches show
            // and edit.
            legend.add(createLegendLine("Identical", "The 2 sites in the column are identical", 0));
            legend.add(createLegendLine("Similar", "The 2 sites in the column have a score equal to or exceeding the threshold setting.", 2));
            legend.add(createLegendLine("Not similar", "The 2 sites in the column have a score below the threshold setting.", 3));
        }
        else {
            legend.add(createLegendLine("100% similar", "All sites in the column have a score equal to or exceeding the threshold when compared with each other.", 0));
            legend.add(createLegendLine("80 to 100% similar", "Between 80% and 100% of sites in the column have a score equal to or exceeding the threshold when compared with each other.", 1));
            legend.add(createLegendLine("60 to 80% similar", "Between 60% and 80% of sites in the column have a score equal to or exceeding the threshold when compared with each other.", 2));
            legend.add(createLegendLine("Less than 60% similar", "Less than 60% of sites in the column have a score equal to or exceeding the threshold when compared with each other.", 3));
        }
        return legend;
    }

    /**
     * This class is here to store the color scheme in xml format in the options so it can be serialized
     */
    private class ColorOptions extends Options.Option<String, JPanel> {
        /**
         * Any new value, including one set by colorChanged, is parsed back into the ColorLevel
         * objects.
         */
        private ColorOptions(String name, String label, String initialValue) {
            super(name, label, initialValue);
            addChangeListener(new SimpleListener() {
                public void objectChanged() {
                    colorsFromString(getValue());
                }
            });
        }

        public String getValueFromString(String valueString) {
            return valueString;
        }

        /**
         * The value is shown only through the swatch colours, so this just repaints them from the
         * current levels.
         */
        protected void setValueOnComponent(JPanel component, String value) {
            updateLegend();
        }

        /**
         * Each created component builds a fresh legend, which adds more swatches to the lists that
         * updateLegend walks.
         */
        protected JPanel createComponent() {
            return createLegend();
        }
    }

    /**
     * Builds one legend row from a blank zoomed-out swatch, a sample "A" zoomed-in swatch and a
     * text label; both swatches share one click listener.
     */
    private JPanel createLegendLine(String name, String tooltip, final int level) {
        JPanel line = new JPanel(new BorderLayout(3,0));
        line.setBorder(new EmptyBorder(1,1,1,1));
        final JLabel monoSpacedLabelZoomedIn = createColorPanel("A");
        final JLabel monoSpacedLabelZoomedOut = createColorPanel("  ");

        final MouseAdapter listener = new MouseAdapter() {

            // A null colour counts as no choice; a colour equal to the other half of the text and
            // background pair is rejected with a message.
            private boolean isValidColorChoice(Color color, Color badBackground) {
                if(color == null) {
                    return false;
                }
                else if(color.equals(badBackground)) {
                    Dialogs.showMessageDialog("You cannot set identical foreground and background colors.");
                    return false;
                }
                return true;
            }

            public void mouseClicked( MouseEvent e ) {
                // The level is read at click time, so the menu edits whichever palette is active
                // at that moment.
                final ColorLevel colorLevel = currentColorLevels[level];
                final GeneiousAction updateBackgroundColorActionZoomedOut = new GeneiousAction("Edit zoomed out background color") {
                    public void actionPerformed(ActionEvent e) {
                        // Only a null check applies to this choice; the zoomed-out colour is not
                        // compared with the foreground.
                        Color newColor = GuiUtilities.getUserSelectedColor(colorLevel.zoomedOutColor, null, "Choose zoomed out color");
                        if(newColor != null) {
                            colorLevel.setZoomedOutColor(newColor);
                            colorChanged();
                        }
                    }
                };
                final GeneiousAction updateBackgroundColorActionZoomedIn = new GeneiousAction("Edit zoomed in background color") {
                    public void actionPerformed(ActionEvent e) {
                        Color newColor = GuiUtilities.getUserSelectedColor(colorLevel.background, null, "Choose background color");
                        if(isValidColorChoice(newColor, colorLevel.getForeground())) {
                            colorLevel.setBackground(newColor);
                            colorChanged();
                        }
                    }
                };
                // Applies one chosen colour to both the zoomed-in background and the zoomed-out
                // colour, after checking it against the text colour.
                final GeneiousAction updateBothBackgroundColorsActionZoomedOut = new GeneiousAction("Edit both background colors") {
                    public void actionPerformed(ActionEvent e) {
                        Color newColor = GuiUtilities.getUserSelectedColor(colorLevel.background, null, "Choose background color");
                        if(isValidColorChoice(newColor, colorLevel.getForeground())) {
                            colorLevel.setBackground(newColor);
                            colorLevel.setZoomedOutColor(newColor);
                            colorChanged();
                        }
                    }
                };
                final GeneiousAction updateFontColorAction = new GeneiousAction("Edit text color") {
                    public void actionPerformed(ActionEvent e) {
                        Color newColor = GuiUtilities.getUserSelectedColor(colorLevel.getForeground(), null, "Choose text color");
                        if(isValidColorChoice(newColor, colorLevel.getBackground())) {
                            colorLevel.setForeground(newColor);
                            colorChanged();
                        }
                    }
                };

                JPopupMenu menu = new GPopupMenu();
                menu.add(updateFontColorAction);
                menu.add(updateBothBackgroundColorsActionZoomedOut);
                menu.add(updateBackgroundColorActionZoomedIn);
                menu.add(updateBackgroundColorActionZoomedOut);
                // The menu opens at the point that pointRelativeTo gives for this row.
                Point p = SequenceCanvasMouseController.pointRelativeTo(line);
                menu.show(line, p.x, p.y);
            }
        };
        monoSpacedLabelZoomedOut.addMouseListener(listener);
        monoSpacedLabelZoomedIn.addMouseListener(listener);

        JPanel monoSpacedLabels = new JPanel(new BorderLayout(3,0));

        legendColorPanelsZoomedIn.add(monoSpacedLabelZoomedIn);
        legendColorPanelsZoomedOut.add(monoSpacedLabelZoomedOut);

        monoSpacedLabelZoomedIn.setToolTipText(tooltip + " (color when zoomed in)");
        monoSpacedLabelZoomedOut.setToolTipText(tooltip + " (color when zoomed out)");
        monoSpacedLabels.add(monoSpacedLabelZoomedOut, BorderLayout.WEST);
        monoSpacedLabels.add(monoSpacedLabelZoomedIn, BorderLayout.EAST);

        line.add(monoSpacedLabels, BorderLayout.WEST);
        GLabel label = new GLabel(name);
        line.add(label, BorderLayout.CENTER);

        label.setToolTipText(tooltip);
        return line;
    }

    /**
     * Stores the edited palettes as XML, which the option's listener parses back into the same
     * levels, and then repaints the swatches.
     */
    final void colorChanged() {
        colorOptions.setValue(colorsToString());
        updateLegend();
    }

    private JLabel createColorPanel(String text) {
        final JLabel label = new GLabel(text);
        label.setHorizontalAlignment(JLabel.CENTER);
        // A JLabel paints its background only when opaque, so this is needed for the swatch colour
        // to show; the width is fixed at 25 pixels and the height is kept.
        label.setOpaque(true);
        label.setPreferredSize(new Dimension(25, label.getPreferredSize().height));
        final LineBorder selectedBorder = new LineBorder(Color.blue, 2);
        final LineBorder defaultBorder = new LineBorder(Color.black, 1);
        label.setBorder(defaultBorder);
        label.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                label.setBorder(selectedBorder);
            }
            public void mouseExited(MouseEvent e) {
                label.setBorder(defaultBorder);
            }
        });
        return label;
    }

    private void updateLegend() {
        // Walks both lists together by index; because a legend can be built more than once, every
        // swatch ever built is repainted.
        for (int i = 0; i < legendColorPanelsZoomedIn.size(); i++) {
            JLabel panelZoomedIn = legendColorPanelsZoomedIn.get(i);
            JLabel panelZoomedOut = legendColorPanelsZoomedOut.get(i);
            int index = i;
            // Pairwise rows 0, 1 and 2 map to levels 0, 2 and 3, matching the rows that
            // createLegend adds for pairwise alignments.
            if(isPairwiseAlignment) {
                //the non pairwise alignment legend has 4 colors but both have an identical and we don't want to render the same color twice in the pairwise case
                if(i == 1) {
                    index = PAIRWISE_SIMILAR_INDEX;
                }
                if(i == 2) {
                    index = 3;
                }
            }
            ColorLevel level = currentColorLevels[index];
            panelZoomedOut.setBackground(level.zoomedOutColor);
            panelZoomedIn.setBackground(level.background);
            panelZoomedIn.setForeground(level.foreground);
        }
    }

    public Options getOptions() {
        return options;
    }

    public boolean canHighlightResidues() {
        return false;
    }

    /**
     * Always returns five entries: indices 0 to 3 come from the levels, and index 4 repeats the
     * last level through the min clamp.
     */
    public Color[] getOverrideBackgroundRenderingColor() {
        Color[] backgrounds = new Color[5];
        for (int i = 0; i < backgrounds.length; i++) {
            backgrounds[i] = currentColorLevels[Math.min(currentColorLevels.length - 1, i)].background;
        }
        return backgrounds;
    }

    public Color[] getOverrideForegroundRenderingColor() {
        Color[] foregrounds = new Color[5];
        for (int i = 0; i < foregrounds.length; i++) {
            foregrounds[i] = currentColorLevels[Math.min(currentColorLevels.length - 1, i)].foreground;
        }
        return foregrounds;
    }

    /**
     * Per-column result: bits marks the characters of the column's best group in both cases, and
     * is null in the pairwise path; level is an index into currentColorLevels. Equality on both
     * fields lets the Intern merge equal columns.
     */
    private static final class ColumnProperty {
        private BitSet bits;
        private int level;

        private ColumnProperty(BitSet bits, int level) {
            this.bits = bits;
            this.level = level;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ColumnProperty that = (ColumnProperty) o;

            if (level != that.level) return false;
            if (bits != null ? !bits.equals(that.bits) : that.bits != null) return false;

            return true;
        }

        public int hashCode() {
            int result;
            result = (bits != null ? bits.hashCode() : 0);
            result = 31 * result + level;
            return result;
        }

        public String toString() {
            return bits + ": " + level;
        }
    }

    /**
     * Applies to nucleotides only: U or u becomes upper-case T so RNA residues compare and look up
     * like DNA.
     */
    private char normalizeRna(char symbol) {
        if(nucleotide && (symbol=='u' || symbol == 'U')) {
            return 'T';
        }
        return symbol;
    }

    /**
     * Takes the first sequence's length as the column count, so sequences must be non-empty.
     * Synchronized so two runs cannot interleave the clearing and filling of the shared caches and
     * list.
     */
    public synchronized void calculateProperties(SequenceGraph.SequencePropertyRetriever alignment, boolean ignoreGaps, List<SequenceCharSequence> sequences, SequenceType sequenceType, ProgressListener progress) {

        long start = Logs.start();
        // Clearing the caches and rereading the palette stops values computed under a previous
        // matrix, threshold or palette from being reused.
        bitSetCache.clear();
        internedColumnValues.clear();
        getColorsFromOptions();

        columnProperties = new ArrayList<ColumnProperty>();
        int length = sequences.get(0).length();
        Scores costMatrix = ((CostMatrixOption.CostMatrixValue) costMatrixOption.getValue()).getScores();
        int threshold = thresholdOption.getValue();
        // Exactly two sequences take a direct per-column comparison instead of group scoring.
        if(sequences.size() == 2) {
            //optimization for pairwise alignments

            SequenceCharSequence sequence1 = sequences.get(0);
            SequenceCharSequence sequence2 = sequences.get(1);

            for (int i = 0; i < length; i++) {
                // Cancelling returns at once, leaving columnProperties only partly filled.
                if(progress.isCanceled()) {
                    return;
                }


                char c1 = sequence1.charAt(i);
                char c2 = sequence2.charAt(i);

                // Upper-casing plus RNA normalisation makes, for example, 'u' against 'T' become
                // 'T' against 'T', so the column is level 0.
                c1 = normalizeRna(Character.toUpperCase(c1));
                c2 = normalizeRna(Character.toUpperCase(c2));

                int colorLevel;
                // Any gap in either sequence puts the column at level 3, the least similar.
                if(c1 == '-' || c2 == '-') {
                    colorLevel = 3;
                }
                else {
                    if(c1 == c2) {
                        colorLevel = 0;
                    }
                    else if(costMatrix.score[c1][c2] >= threshold) {
                        colorLevel = 2;
                    }
                    else {
                        colorLevel = 3;
                    }
                }
                // Null bits make getMatchingLevel return this level for whatever residue is asked
                // about.
                ColumnProperty property = new ColumnProperty(null, colorLevel);
                property = internedColumnValues.intern(property);
                columnProperties.add(property);
            }
        }
        
        else {

            AlignmentColumnProperties p = new AlignmentColumnProperties(costMatrix, threshold);


            CharacterCounts counts = new CharacterCounts(alignment.getEndGapsManager(), alignment, sequenceType);

            int sequenceAlignmentLength = sequences.get(0).length();
            for (int i = 0; i < sequenceAlignmentLength; i++) {
                if(progress.isCanceled()) {
                    return;
                }
                // Selects column i from the sequences that the end-gaps manager reports as
                // possibly covering it, before the group is scored.
                counts.selectRowsAndColumn(i, alignment.getEndGapsManager().getPotentialSequencesCoveringArray(i), ignoreGaps ? null : '-', true, true);
                ColumnProperty property = calculatePropertiesForSingleColumn(p, counts);
                columnProperties.add(property);
            }
        }
        Logs.duration(start, 1000, "calculate similary color scheme values");
    }

    private void getColorsFromOptions() {
        if(booleanOption.getValue()) {
            currentColorLevels = colorColors;
        }
        else {
            currentColorLevels = greyColors;
        }
    }

    private ColumnProperty calculatePropertiesForSingleColumn(AlignmentColumnProperties p, CharacterCounts counts) {

        // The characters of the string that p returns for these counts form the column's group.
        String bestBase = p.getBestGroup(counts);
        BitSet bitSet = bitSetCache.get(bestBase);

        if(bitSet== null) {

            // Characters are used directly as bit indices; both cases are set so that lookups need
            // not fold case.
            bitSet = new BitSet(256);
            int numBases = bestBase.length();
            for (int j = 0; j < numBases; j++) {
                char ch = bestBase.charAt(j);
                bitSet.set(Character.toLowerCase(ch), true);
                bitSet.set(Character.toUpperCase(ch), true);
            }
            bitSetCache.put(bestBase, bitSet);
        }
        int totalBaseCount = 0;
        for (int j = 0; j < bestBase.length(); j++) {
            totalBaseCount += counts.getCharacterCount(bestBase.charAt(j));
        }
        // For example, 9 group characters out of 10 give a fraction of 0.9.
        double fraction = totalBaseCount / (double)counts.getNumTotalCharacters();
        int colorLevel = -1;
        // The first level whose minFraction does not exceed the fraction wins. With 1.0, 0.8, 0.6
        // and 0.0, a fraction of 0.9 gives index 1, 0.7 gives 2, 0.5 gives 3, and only 1.0 gives
        // 0.
        for (int i = 0; i < currentColorLevels.length; i++) {
            ColorLevel level = currentColorLevels[i];
            if(fraction >= level.minFraction) {
                colorLevel = i;
                break;
            }
        }
        ColumnProperty property = new ColumnProperty(bitSet, colorLevel);
        return internedColumnValues.intern(property);
    }

    /**
     * Residues outside the column's group fall to the last, least-similar level; residues in the
     * group, and any residue in a pairwise column, get the column's level.
     */
    private int getMatchingLevel(int position, char base) {
        ColumnProperty column = columnProperties.get(position);
        // Only RNA normalisation is needed here, since the bitset already holds both cases of each
        // group character.
        base = normalizeRna(base);
        if (column.bits != null && !column.bits.get(base)) {
            return currentColorLevels.length-1;
        }
        return column.level;
    }

    private ColorLevel get(int position, char base) {
        return currentColorLevels[getMatchingLevel(position, base)];
    }

    public Color lookupForegroundColor(int viewIndex, int seqIndex, char base, boolean selected) {
        Color color = get(seqIndex, base).foreground;
        return color;
    }

    public Color lookupBackgroundColor(int viewIndex, int seqIndex, char base, boolean selected) {
        Color background = get(seqIndex, base).background;
        // A white level is reported as null rather than as a colour.
        if(Color.WHITE.equals(background)) {
            return null;
        }
        return background;
    }

    public Color lookupZoomedOutColor(int viewIndex, int seqIndex, char base, boolean selected) {
        return get(seqIndex, base).zoomedOutColor;
    }

    /**
     * Averages the levels of sampled positions and rounds up. The step is (end - start) / 100 and
     * at least 1, so start 0 and end 450 give a step of 4 and sample 0, 4, ... 448. Levels 0, 0
     * and 3 average 1.0, giving level 1; levels 0 and 1 average 0.5, which rounds up to 1, so a
     * mix leans towards the less similar level.
     */
    public Color lookupZoomedOutColor(int viewIndex, int start, int end, CharSequence sequenceString, boolean useRelativeSequenceCoordinates) {
        // Rejecting start > end guarantees at least one sample, so count is never zero in the
        // division.
        if(start > end) {
            throw new IllegalArgumentException("!"+start + "<="+end);
        }
        int count = 0;
        int total = 0;
        int incrementForStar = Math.max((end - start)/100, 1);
        for (int i = start; i <= end; i+= incrementForStar) {
            // Position i indexes both columnProperties and sequenceString.
            int matchingLevel = getMatchingLevel(i, sequenceString.charAt(i));
            total += matchingLevel;
            count++;
        }
        int level = (int) Math.ceil(total / (double)count);
        return currentColorLevels[level].zoomedOutColor;
    }

}

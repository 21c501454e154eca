/*
 * Draws a live preview of the comparison on fixed sample sets A, B and, in three-way mode, C. Each
 * paint rebuilds the samples, runs them through the annotation generator with the current match,
 * split and combine settings, and draws every input and result set as a row of rounded boxes. The
 * constructor registers one repaint listener on the comparison, results and type panels, so any
 * edit there redraws the preview. Three-way mode adds a third input row, a third-only row, three
 * pairwise rows and a taller preferred size.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.TextDrawingUtilities;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

public class CompareAnnotationsOptionsExample extends Options
{
    /**
     * Fixed at construction; it selects the generator calls, the rows drawn and the preferred
     * height.
     */
    private final boolean is3WayComparison;
    private CompareAnnotationsOptionsComparison comparisonOptions;
    private CompareAnnotationsOptionsResults resultOptions;
    private CompareAnnotationsOptionsTypes typeOptions;

    /**
     * Draws the label at x=5, then converts each residue index to pixels as x + index*w. For
     * example, at scale 1 in two-way mode (w=19, x=20), the interval 2..3 spans x1=20+38-9-1=48 to
     * x2=20+57+9+1=87, a box 40 pixels wide.
     */
    private void paintAnnotationRow(java.awt.Graphics2D g, int y, String label, boolean drawName, boolean isResultRow, List<SequenceAnnotation> covered, Map<String, Color> typeToColour)
    {
        // Passing false for isResultRow draws the label, the connector and the boxes in grey tones
        // instead of black and the type colours; the callers pass whether each result is enabled.
        g.setColor(isResultRow ? UI.ThemeInvertedColor.THEMED_BLACK : UI.ThemeInvertedColor.THEMED_GRAY);
        g.drawString(label, 5.0F, (float) (y + TextDrawingUtilities.getBaselineOffset(g, g.getFont())));

        // width of one residue position and height of an annotation box
        int w = scale(19);
        int h = scale(12);
        int x = scale(20);
        // In three-way mode every box is moved right by scale(25).
        if(is3WayComparison)
            x += scale(25);
        int radius = 4;

        for(SequenceAnnotation annotation : covered)
        {
            boolean polymorphism = annotation.getType().equals("Polymorphism");
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();

            // An annotation with more than one interval gets a line from its start index to its
            // end index, joining the intervals across the gap.
            if(intervals.size() > 1)
            {
                int start = CompareAnnotationsAnnotationGenerator.getStartIndex(annotation, true);
                int end = CompareAnnotationsAnnotationGenerator.getEndIndex(annotation, true);
                g.setColor(isResultRow ? UI.ThemeInvertedColor.THEMED_BLACK : UI.ThemeInvertedColor.THEMED_GRAY);
                g.drawLine(x + start * w - w /2 + 1, y, x + end * w + w /2 - 1, y);
            }
            for (int i1 = 0; i1 < intervals.size(); i1++)
            {
                SequenceAnnotationInterval interval = intervals.get(i1);
                // Each box reaches half a residue plus one pixel beyond the centres of its first
                // and last residues.
                int x1 = x + interval.getMinimumIndex() * w - w / 2 - 1;
                int x2 = x + interval.getMaximumIndex() * w + w / 2 + 1;

                int y2 = y - h / 2;
                g.setColor(isResultRow ? typeToColour.get(annotation.getType()) : Color.LIGHT_GRAY);
                g.fillRoundRect(x1, y2 - 1, x2 - x1 + 1, h + 2, radius + 4, radius + 4);
                g.setColor(isResultRow ? Color.BLACK : Color.GRAY);
                g.drawRoundRect(x1, y2 - 1, x2 - x1, h + 1, radius + 2, radius + 2);
                if (drawName)
                {
                    String description = annotation.getName();
                    // polymorphism names are split between the two intervals
                    if(intervals.size() > 1 && polymorphism)
                    {
                        if(i1 == 0)
                            description = description.substring(0, description.length() /2);
                        else
                            description = description.substring(description.length() /2);
                    }
                    int x4 = (x1 + x2) / 2 + 1;
                    // Names containing "/" lose their spaces and are moved one more pixel right.
                    if (description.contains("/"))
                    {
                        description = description.replace(" ", "");
                        x4++;
                    }

                    // When a polymorphism name has exactly one character per residue, each
                    // character is centred on its own residue; for example, "GA" on 2..3 draws G
                    // at x+2w and A at x+3w. Any other name is centred on the box.
                    if(polymorphism && interval.getLength() == description.length())
                    {
                        for(int i = 0; i < interval.getLength(); i++)
                            TextDrawingUtilities.drawCenteredString(g, description.substring(i, i + 1), x + (interval.getMinimumIndex() + i) * w, y);
                    }
                    else
                        TextDrawingUtilities.drawCenteredString(g, description, x4, y);
                }
            }
        }
    }

    /**
     * Multiplies by the GUI scale factor and truncates; for example, 19 at 1.5 gives 28.
     */
    static int scale(int value)
    {
        return (int) ((value) * GuiUtilities.getScaleFactor());
    }

    /**
     * Builds a single-interval annotation with no direction; start and end are both residue
     * indices, so 17,17 covers one residue.
     */
    private static SequenceAnnotation createAnnotation(String name, String type, int start, int end)
    {
        return new SequenceAnnotation(name, type, new SequenceAnnotationInterval[] { new SequenceAnnotationInterval(start, end, SequenceAnnotationInterval.Direction.none) });
    }

    /**
     * The vertical step between rows, also used for the extra height in three-way mode.
     */
    private final int rowHeight = scale(17);

    public CompareAnnotationsOptionsExample(boolean is3WayComparison, CompareAnnotationsOptionsComparison comparisonOptions, CompareAnnotationsOptionsResults resultOptions, CompareAnnotationsOptionsTypes typeOptions)
    {
        this.comparisonOptions = comparisonOptions;
        this.resultOptions = resultOptions;
        this.is3WayComparison = is3WayComparison;
        this.typeOptions = typeOptions;
        // The panel itself comes from createExamplePanel, supplied as a factory.
        Option component = addCustomComponent(this::createExamplePanel);
        SimpleListener listener = new SimpleListener()
        {
            @Override
            public void objectChanged()
            {
                // The repaint is handed to ThreadUtilities.invokeNowOrLater instead of being
                // called directly from the listener.
                ThreadUtilities.invokeNowOrLater(() ->
                {
                    component.getComponent().repaint();
                });
            }
        };

        comparisonOptions.addChangeListener(listener);
        resultOptions.addChangeListener(listener);
        typeOptions.addChangeListener(listener);

        component.setFillHorizontalSpace(true);
        component.setSpanningComponent(true);
    }

    private JPanel createExamplePanel()
    {
        return new JPanel()
        {
            @Override
            protected void paintComponent(Graphics g)
            {
                // The superclass paints the background before the rows are drawn over it.
                super.paintComponent(g);

                List<SequenceAnnotation> covered0 = new ArrayList<>();
                List<SequenceAnnotation> covered1 = new ArrayList<>();
                List<SequenceAnnotation> covered2 = new ArrayList<>();

                String type0 = typeOptions.getFirstType();
                String type1 = typeOptions.getSecondType();
                // In two-way mode type2 is "", so set C is still built below but never drawn or
                // compared.
                String type2 = is3WayComparison ? typeOptions.getThirdType() : "";

                final String prefix = "";

                boolean type0IsPolymorphism = type0.equals("Polymorphism");
                boolean type1IsPolymorphism = type1.equals("Polymorphism");
                boolean type2IsPolymorphism = type2.equals("Polymorphism");

                // The sample layout covers several cases: 2..3 is in every set, 8..9 only in A,
                // 11..12 against 12..13 overlaps by one residue, and 15..18 in A contains B at
                // 16..17 and C at 17.
                covered0.add(createAnnotation(type0IsPolymorphism ? "GA" : prefix + "1", type0, 2, 3));
                covered1.add(createAnnotation(type1IsPolymorphism ? "GA" : prefix + "1", type1, 2, 3));
                covered2.add(createAnnotation(type2IsPolymorphism ? "GA" : prefix + "1", type2, 2, 3));

                covered0.add(createAnnotation(type0IsPolymorphism ? "GA" : prefix + "2", type0, 5, 6));
                // At 5..6, B has an annotation only in two-way mode, so in three-way mode that
                // position is shared by A and C alone. With Polymorphism types, A and B differ in
                // name there (GA against GT).
                if(!is3WayComparison)
                    covered1.add(createAnnotation(type1IsPolymorphism ? "GT" : prefix + "3", type1, 5, 6));
                covered2.add(createAnnotation(type2IsPolymorphism ? "TA" : prefix + "4", type2, 5, 6));

                covered0.add(createAnnotation(type0IsPolymorphism ? "GT" : prefix + "3", type0, 8, 9));

                covered0.add(createAnnotation(type0IsPolymorphism ? "GA" : prefix + "4", type0, 11, 12));
                covered1.add(createAnnotation(type1IsPolymorphism ? "AT" : prefix + "4", type1, 12, 13));

                covered0.add(createAnnotation(type0IsPolymorphism ? "GATT" : prefix + "5", type0, 15, 18));
                covered1.add(createAnnotation(type1IsPolymorphism ? "AT" : prefix + "5", type1, 16, 17));
                covered2.add(createAnnotation(type2IsPolymorphism ? "T" : prefix + "5", type2, 17, 17));



                String title0;
                String title1;
                String title2;
                String title3;
                List<SequenceAnnotation> result0;
                List<SequenceAnnotation> result1;
                List<SequenceAnnotation> result2;
                List<SequenceAnnotation> result3;
                List<SequenceAnnotation> result4;
                List<SequenceAnnotation> result5;
                List<SequenceAnnotation> result6;
                // Every row except the combined one uses a fixed combine method, and the set of
                // interest is passed first with the others after it.
                if(is3WayComparison)
                {
                    title0 = CompareAnnotationsAnnotationGenerator.getThreeSetSubtractTitle("A", "B", "C");
                    title1 = CompareAnnotationsAnnotationGenerator.getThreeSetSubtractTitle("B", "A", "C");
                    title2 = CompareAnnotationsAnnotationGenerator.getThreeSetSubtractTitle("C", "A", "B");
                    title3 = CompareAnnotationsAnnotationGenerator.getThreeSetCombinedTitle("A", "B", "C");

                    result0 = CompareAnnotationsAnnotationGenerator.combineThreeSets(covered0, covered1, covered2, type0, type1, type2, comparisonOptions.getMatchMethod(), comparisonOptions.getSplitMethod(), CompareAnnotationsAnnotationGenerator.CombineMethod.Subtract, -1);
                    result1 = CompareAnnotationsAnnotationGenerator.combineThreeSets(covered1, covered0, covered2, type1, type0, type2, comparisonOptions.getMatchMethod(), comparisonOptions.getSplitMethod(), CompareAnnotationsAnnotationGenerator.CombineMethod.Subtract, -1);
                    result2 = CompareAnnotationsAnnotationGenerator.combineThreeSets(covered2, covered0, covered1, type2, type0, type1, comparisonOptions.getMatchMethod(), comparisonOptions.getSplitMethod(), CompareAnnotationsAnnotationGenerator.CombineMethod.Subtract, -1);
                    result3 = CompareAnnotationsAnnotationGenerator.combinePairOfThreeSets(covered0, covered1, covered2, type0, type1, type2, comparisonOptions.getMatchMethod(), comparisonOptions.getSplitMethod(), -1);
                    result4 = CompareAnnotationsAnnotationGenerator.combinePairOfThreeSets(covered0, covered2, covered1, type0, type2, type1, comparisonOptions.getMatchMethod(), comparisonOptions.getSplitMethod(), -1);
                    result5 = CompareAnnotationsAnnotationGenerator.combinePairOfThreeSets(covered1, covered2, covered0, type1, type2, type0, comparisonOptions.getMatchMethod(), comparisonOptions.getSplitMethod(), -1);
                    // Only the combined row uses the combine method chosen on the results panel.
                    result6 = CompareAnnotationsAnnotationGenerator.combineThreeSets(covered0, covered1, covered2, type0, type1, type2, comparisonOptions.getMatchMethod(), comparisonOptions.getSplitMethod(), resultOptions.getCombineMethod(), -1);
                }
                else
                {
                    title0 = CompareAnnotationsAnnotationGenerator.getTwoSetSubtractTitle("A", "B");
                    title1 = CompareAnnotationsAnnotationGenerator.getTwoSetSubtractTitle("B", "A");
                    title2 = "";
                    title3 = CompareAnnotationsAnnotationGenerator.getTwoSetCombinedTitle("A", "B");

                    result0 = CompareAnnotationsAnnotationGenerator.combineTwoSets(covered0, covered1, type0, type1, comparisonOptions.getMatchMethod(), comparisonOptions.getSplitMethod(), CompareAnnotationsAnnotationGenerator.CombineMethod.Subtract, -1);
                    result1 = CompareAnnotationsAnnotationGenerator.combineTwoSets(covered1, covered0, type1, type0, comparisonOptions.getMatchMethod(), comparisonOptions.getSplitMethod(), CompareAnnotationsAnnotationGenerator.CombineMethod.Subtract, -1);
                    // These rows are only painted inside the three-way branch, so the nulls are
                    // never drawn.
                    result2 = null;
                    result3 = null;
                    result4 = null;
                    result5 = null;
                    result6 = CompareAnnotationsAnnotationGenerator.combineTwoSets(covered0, covered1, type0, type1, comparisonOptions.getMatchMethod(), comparisonOptions.getSplitMethod(), resultOptions.getCombineMethod(), -1);
                }

                // Colours are keyed by type name, so equal types share a colour and the last put
                // wins; for example, if A and B have the same type, both get the colour stored for
                // type1.
                Map<String, Color> typeToColour = new HashMap<>();
                typeToColour.put(type2, new Color(200, 200, 0));
                typeToColour.put(type0, new Color(150, 200, 0));
                typeToColour.put(type1, new Color(100, 230, 100));

                Graphics2D g2 = (Graphics2D)g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // Rows advance by rowHeight from rowHeight-10, with an extra 6 pixels between the
                // input rows and the result rows.
                int y = -10 + CompareAnnotationsOptionsExample.this.rowHeight;
                paintAnnotationRow(g2, y, "Set A", true, true, covered0, typeToColour);
                y += CompareAnnotationsOptionsExample.this.rowHeight;
                paintAnnotationRow(g2, y, "Set B", true, true, covered1, typeToColour);

                if(is3WayComparison)
                {
                    y += CompareAnnotationsOptionsExample.this.rowHeight;
                    paintAnnotationRow(g2, y, "Set C", true, true, covered2, typeToColour);
                }

                y += 6;
                y += CompareAnnotationsOptionsExample.this.rowHeight;
                // Each result row is drawn normally or greyed according to whether that result is
                // enabled on the results panel.
                paintAnnotationRow(g2, y, title0, true, resultOptions.isFirstOnlyEnabled(), result0, typeToColour);
                y += CompareAnnotationsOptionsExample.this.rowHeight;
                paintAnnotationRow(g2, y, title1, true, resultOptions.isSecondOnlyEnabled(), result1, typeToColour);

                if(is3WayComparison)
                {
                    y += CompareAnnotationsOptionsExample.this.rowHeight;
                    paintAnnotationRow(g2, y, title2, true, resultOptions.isThirdOnlyEnabled(), result2, typeToColour);
                    y += CompareAnnotationsOptionsExample.this.rowHeight;
                    paintAnnotationRow(g2, y, CompareAnnotationsAnnotationGenerator.getThreeSetPairTitle("A", "B", "C"), true, resultOptions.isFirstAndSecondEnabled(), result3, typeToColour);
                    y += CompareAnnotationsOptionsExample.this.rowHeight;
                    paintAnnotationRow(g2, y, CompareAnnotationsAnnotationGenerator.getThreeSetPairTitle("A", "C", "B"), true, resultOptions.isFirstAndThirdEnabled(), result4, typeToColour);
                    y += CompareAnnotationsOptionsExample.this.rowHeight;
                    paintAnnotationRow(g2, y, CompareAnnotationsAnnotationGenerator.getThreeSetPairTitle("B", "C", "A"), true, resultOptions.isSecondAndThirdEnabled(), result5, typeToColour);
                }
                y += CompareAnnotationsOptionsExample.this.rowHeight;
                paintAnnotationRow(g2, y, title3, true, resultOptions.isCombinedEnabled(), result6, typeToColour);
            }

            @Override
            public Dimension getPreferredSize()
            {
                // The five extra rows in three-way mode are set C, the third-only row and the
                // three pairwise rows: ten rows against five in two-way mode.
                return new Dimension(scale(390), scale(90) + (is3WayComparison ? rowHeight * 5 : 0));
            }
        };
    }
}

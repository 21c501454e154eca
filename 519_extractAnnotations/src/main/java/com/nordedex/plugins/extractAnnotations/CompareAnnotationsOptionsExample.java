/*
 * Draws a live preview of how the current comparison settings treat a fixed set of sample
 * annotations. On each paint, the embedded panel builds sample annotations for sets A, B and, in
 * three-way mode, C. It combines them with CompareAnnotationsAnnotationGenerator, using the
 * current overlap limits and combine method. It then draws the input rows followed by one row per
 * result through drawAnnotationRow. The constructor hooks one listener onto the comparison, result
 * and type options, so any option change repaints the panel and so recomputes every result.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.bG;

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

public class CompareAnnotationsOptionsExample extends Options {
    /**
     * The panel is created by a field initializer, before the constructor assigns is3Way, the
     * option fields and spacing. This works only because those fields are read during painting and
     * sizing, which happen after construction.
     */
    private JPanel panel = new JPanel() {
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // Sample annotations for each input set
            List inSetA = new ArrayList();
            List inSetB = new ArrayList();
            List inSetC = new ArrayList();
            String nameA = typeOptions.getNameA();
            String nameB = typeOptions.getNameB();
            // In two-way mode nameC is empty, so isPolyC is false and set C's samples are never
            // drawn.
            String nameC = is3Way ? typeOptions.getNameC() : "";
            // For the Polymorphism type, labels become base letters, which drawAnnotationRow can
            // lay out one per index; other types get numeric labels.
            boolean isPolyA = nameA.equals("Polymorphism");
            boolean isPolyB = nameB.equals("Polymorphism");
            boolean isPolyC = nameC.equals("Polymorphism");
            String polyBase = "";
            // Samples at 2-3 match in every set. 5-6 is shared by A and C, and by B in two-way
            // mode. 8-9 is only in A. 11-12 and 12-13 overlap by one index. 15-18, 16-17 and 17-17
            // are nested, so the overlap limits visibly change the results.
            inSetA.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyA ? "GA" : polyBase+"1", nameA, 2, 3));
            inSetB.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyB ? "GA" : polyBase+"1", nameB, 2, 3));
            inSetC.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyC ? "GA" : polyBase+"1", nameC, 2, 3));

            inSetA.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyA ? "GA" : polyBase+"2", nameA, 5, 6));
            // In three-way mode B has nothing at 5-6, so that position demonstrates the
            // in-A-and-C-but-not-B result.
            if (!is3Way) {
                inSetB.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyB ? "GT" : polyBase+"3", nameB, 5, 6));
            }
            inSetC.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyC ? "TA" : polyBase+"4", nameC, 5, 6));

            inSetA.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyA ? "GT" : polyBase+"3", nameA, 8, 9));
            inSetA.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyA ? "GA" : polyBase+"4", nameA, 11, 12));
            inSetB.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyB ? "AT" : polyBase+"4", nameB, 12, 13));

            inSetA.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyA ? "GATT" : polyBase+"5", nameA, 15, 18));
            inSetB.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyB ? "AT" : polyBase+"5", nameB, 16, 17));
            inSetC.add(CompareAnnotationsOptionsExample.createAnnotation(isPolyC ? "T" : polyBase+"5", nameC, 17, 17));

            List uniqueA, uniqueB, uniqueC, abNotC, acNotB, bcNotA, allThree;
            String titleA,titleB,titleC,titleAll;
            if (is3Way) {
                titleA = CompareAnnotationsAnnotationGenerator.getOnlyInFirstOfThreeName("A","B","C");
                titleB = CompareAnnotationsAnnotationGenerator.getOnlyInFirstOfThreeName("B","A","C");
                titleC = CompareAnnotationsAnnotationGenerator.getOnlyInFirstOfThreeName("C","A","B");
                titleAll = CompareAnnotationsAnnotationGenerator.getInAllThreeName("A", "B", "C");

                // Each unique row puts its own set and type name first, with the other two after;
                // the first list is the one whose annotations are kept.
                uniqueA = CompareAnnotationsAnnotationGenerator.combineThreeSets(inSetA, inSetB, inSetC, nameA, nameB, nameC, comparisonOptions.getMinimumOverlap(), comparisonOptions.getMaximumOverlap(), CompareAnnotationsAnnotationGenerator.CombineMethod.Subtract, -1);
                uniqueB = CompareAnnotationsAnnotationGenerator.combineThreeSets(inSetB, inSetA, inSetC, nameB, nameA, nameC, comparisonOptions.getMinimumOverlap(), comparisonOptions.getMaximumOverlap(), CompareAnnotationsAnnotationGenerator.CombineMethod.Subtract, -1);
                uniqueC = CompareAnnotationsAnnotationGenerator.combineThreeSets(inSetC, inSetA, inSetB, nameC, nameA, nameB, comparisonOptions.getMinimumOverlap(), comparisonOptions.getMaximumOverlap(), CompareAnnotationsAnnotationGenerator.CombineMethod.Subtract, -1);
                abNotC = CompareAnnotationsAnnotationGenerator.getInFirstTwoNotThird(inSetA, inSetB, inSetC, nameA, nameB, nameC, comparisonOptions.getMinimumOverlap(), comparisonOptions.getMaximumOverlap(), -1);
                acNotB = CompareAnnotationsAnnotationGenerator.getInFirstTwoNotThird(inSetA, inSetC, inSetB, nameA, nameC, nameB, comparisonOptions.getMinimumOverlap(), comparisonOptions.getMaximumOverlap(), -1);
                bcNotA = CompareAnnotationsAnnotationGenerator.getInFirstTwoNotThird(inSetB, inSetC, inSetA, nameB, nameC, nameA, comparisonOptions.getMinimumOverlap(), comparisonOptions.getMaximumOverlap(), -1);
                // Unlike the unique rows, which always use Subtract, the combined row uses the
                // user's chosen combine method.
                allThree = CompareAnnotationsAnnotationGenerator.combineThreeSets(inSetA, inSetB, inSetC, nameA, nameB, nameC, comparisonOptions.getMinimumOverlap(), comparisonOptions.getMaximumOverlap(), resultOptions.getCombineMethod(), -1);
            } else {
                titleA = CompareAnnotationsAnnotationGenerator.getOnlyInFirstOfTwoName("A","B");
                titleB = CompareAnnotationsAnnotationGenerator.getOnlyInFirstOfTwoName("B","A");
                titleC = "";
                titleAll = CompareAnnotationsAnnotationGenerator.getInBothName("A", "B");

                uniqueA = CompareAnnotationsAnnotationGenerator.combineTwoSets(inSetA, inSetB, nameA, nameB, comparisonOptions.getMinimumOverlap(), comparisonOptions.getMaximumOverlap(), CompareAnnotationsAnnotationGenerator.CombineMethod.Subtract, -1);
                uniqueB = CompareAnnotationsAnnotationGenerator.combineTwoSets(inSetB, inSetA, nameB, nameA, comparisonOptions.getMinimumOverlap(), comparisonOptions.getMaximumOverlap(), CompareAnnotationsAnnotationGenerator.CombineMethod.Subtract, -1);
                // These nulls are passed to drawAnnotationRow only inside is3Way branches, so the
                // loop never iterates over them.
                uniqueC = abNotC = acNotB = bcNotA = null;
                allThree = CompareAnnotationsAnnotationGenerator.combineTwoSets(inSetA, inSetB, nameA, nameB, comparisonOptions.getMinimumOverlap(), comparisonOptions.getMaximumOverlap(), resultOptions.getCombineMethod(), -1);
            }

            // Colours are keyed by type name in the order C, A, B. If two sets share a type name,
            // the later put wins; with every name equal, all rows use B's colour.
            Map<String,Color> colors = new HashMap<String, Color>();
            colors.put(nameC, new Color(200, 200, 0));
            colors.put(nameA, new Color(150, 200, 0));
            colors.put(nameB, new Color(100, 230, 100));

            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // y is the vertical centre of each row, and successive rows are one spacing apart.
            int y = -10+spacing;
            drawAnnotationRow(g2, y, "Set A", true, true, inSetA, colors);
            y += spacing;
            drawAnnotationRow(g2, y, "Set B", true, true, inSetB, colors);
            if(is3Way) {
                y += spacing;
                drawAnnotationRow(g2, y, "Set C", true, true, inSetC, colors);
            }

            // This unscaled six-pixel gap separates the input rows from the result rows.
            y+=6;

            y += spacing;
            // The enabled flag comes from the matching result option, so results the user has not
            // selected are drawn in gray.
            drawAnnotationRow(g2, y, titleA, true, resultOptions.getUniqueToSetA(), uniqueA, colors);
            y += spacing;
            drawAnnotationRow(g2, y, titleB, true, resultOptions.getUniqueToSetB(), uniqueB, colors);
            if(is3Way) {
                y += spacing;
                drawAnnotationRow(g2, y, titleC, true, resultOptions.getUniqueToSetC(), uniqueC, colors);
                y += spacing;
                drawAnnotationRow(g2, y, CompareAnnotationsAnnotationGenerator.getInFirstTwoNotThirdName("A", "B", "C"), true, resultOptions.getAbMinusC(), abNotC, colors);
                y += spacing;
                drawAnnotationRow(g2, y, CompareAnnotationsAnnotationGenerator.getInFirstTwoNotThirdName("A", "C", "B"), true, resultOptions.getAcMinusB(), acNotB, colors);
                y += spacing;
                drawAnnotationRow(g2, y, CompareAnnotationsAnnotationGenerator.getInFirstTwoNotThirdName("B", "C", "A"), true, resultOptions.getBcMinusA(), bcNotA, colors);
            }
            y += spacing;
            drawAnnotationRow(g2, y, titleAll, true, resultOptions.getInAllSets(), allThree, colors);
        }

        public Dimension getPreferredSize() {
            // Two-way mode draws five rows: A, B, the two unique rows and the combined row.
            // Three-way adds exactly five more (Set C, unique C and three pairwise rows), hence
            // spacing*5.
            return new Dimension(scale((390)), scale(60+30)+(is3Way ? (spacing*5) : 0));
        }
    };

    /**
     * Positions map to x as padding + index*baseUnit, the centre of that index's cell. At scale 1
     * in two-way mode, interval 2-3 gives 58..77, widened by baseUnit/2+innerOffset = 10 on each
     * side to 48..87.
     */
    private void drawAnnotationRow(Graphics2D g, int y, String title, boolean drawLabels, boolean enabled, List<SequenceAnnotation> annotations, Map<String,Color> colors) {
        g.setColor(enabled ? Color.BLACK : Color.GRAY);
        g.drawString(title, 5.0F, (float) (y+ bG.a(g, g.getFont())));
        int baseUnit = scale(19);
        int height = scale(12);
        int padding = scale(20);
        // The wider left padding in three-way mode leaves more horizontal room for the row titles
        // drawn at x=5.
        if (is3Way) {
            padding += scale(25);
        }
        int corner = 4;
        int innerOffset = 1;
        int baseY = y-height/2;

        for (SequenceAnnotation annotation : annotations) {
            boolean isPoly = annotation.getType().equals("Polymorphism");
            List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
            // An annotation with several intervals gets a connecting line across its full span.
            // The bounds come from the generator, so each interval's box is drawn over the line
            // afterwards.
            if (intervals.size() > 1) {
                int minIndex = CompareAnnotationsAnnotationGenerator.getMinimumIndex(annotation, true);
                int maxIndex = CompareAnnotationsAnnotationGenerator.getMaximumIndex(annotation, true);
                g.setColor(enabled ? Color.BLACK : Color.GRAY);
                g.drawLine(padding+minIndex*baseUnit-baseUnit/2+innerOffset, y, padding+maxIndex*baseUnit+baseUnit/2-innerOffset, y);
            }
            for (int iiIndex = 0; iiIndex < intervals.size(); iiIndex++) {
                SequenceAnnotationInterval interval = intervals.get(iiIndex);
                int min = padding+interval.getMinimumIndex()*baseUnit;
                int max = padding+interval.getMaximumIndex()*baseUnit;
                min -= baseUnit/2+innerOffset;
                max += baseUnit/2+innerOffset;
                g.setColor(enabled ? colors.get(annotation.getType()) : Color.LIGHT_GRAY);
                // The fill is one innerOffset wider and taller than the outline, with a larger
                // corner radius. Drawing the outline second keeps it on top.
                g.fillRoundRect(min, baseY-innerOffset, max-min+innerOffset, height+innerOffset+innerOffset, corner + 2+2, corner + 2+2);

                g.setColor(enabled ? Color.BLACK : Color.GRAY);
                g.drawRoundRect(min, baseY-innerOffset, max-min, height+innerOffset, corner+2, corner+2);
                if(drawLabels) {
                    String name = annotation.getName();
                    // A two-interval Polymorphism label is split in half across its intervals; for
                    // example, GATT becomes GA and TT. For an odd length, the second half takes
                    // the extra character.
                    if (intervals.size() > 1 && isPoly) {
                        if (iiIndex == 0) {
                            name = name.substring(0, name.length()/2);
                        } else {
                            name = name.substring(name.length()/2);
                        }
                    }
                    int adjust = 1;
                    // Labels containing a slash have their spaces removed, so a / b becomes a/b,
                    // and are nudged one more pixel right.
                    if(name.contains("/")) {
                        name = name.replace(" ", "");
                        adjust++;
                    }
                    // When a Polymorphism label is exactly as long as its interval, each character
                    // is placed at the centre of its own index, starting from the interval's
                    // minimum.
                    if(isPoly && interval.getLength() == name.length()) {
                        for (int ii=0; ii<interval.getLength(); ii++) {
                            int center = padding+(interval.getMinimumIndex()+ii)*baseUnit;
                            bG.a(g, name.substring(ii, ii+1), center, y);
                        }
                    } else {
                        // Otherwise the whole label goes at the horizontal midpoint of the box,
                        // shifted right by adjust.
                        bG.a(g, name, (min+max)/2 + adjust, y);
                    }
                }
            }
        }
    }

    /**
     * The cast truncates toward zero; with a factor of 1.5, scale(19) gives 28 and scale(17) gives
     * 25.
     */
    static int scale(int in) {
        return (int)(in*GuiUtilities.getScaleFactor());
    }
    /**
     * This fixes, for the life of the object, whether set C and the three pairwise rows are
     * computed and drawn, and it also sets the panel height.
     */
    private final boolean is3Way;
    private CompareAnnotationsOptionsComparison comparisonOptions;
    private CompareAnnotationsOptionsResults resultOptions;
    private CompareAnnotationsOptionsTypes typeOptions;

    /**
     * Each sample annotation has a single interval with no direction, spanning min to max.
     */
    private static SequenceAnnotation createAnnotation(String name, String type, int min, int max) {
        return new SequenceAnnotation(name, type, new SequenceAnnotationInterval[] {
                new SequenceAnnotationInterval(min, max, SequenceAnnotationInterval.Direction.none)});
    }

    /**
     * spacing is the vertical pitch between rows, scaled once when the object is created.
     */
    private final int spacing  = scale(17);

    public CompareAnnotationsOptionsExample(boolean is3Way, CompareAnnotationsOptionsComparison comparisonOptions, CompareAnnotationsOptionsResults resultOptions, CompareAnnotationsOptionsTypes typeOptions) {
        this.comparisonOptions = comparisonOptions;
        this.resultOptions = resultOptions;
        this.is3Way = is3Way;
        this.typeOptions = typeOptions;
        // Repainting reruns paintComponent, which rebuilds the samples and results from the
        // options' current values, so no cached result can go stale.
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                panel.repaint();
            }
        };
        comparisonOptions.addChangeListener(listener);
        resultOptions.addChangeListener(listener);
        typeOptions.addChangeListener(listener);
        // The preview spans the full width of the options layout instead of sitting in a labelled
        // column.
        Option customPanel = addCustomComponent(panel);
        customPanel.setFillHorizontalSpace(true);
        customPanel.setSpanningComponent(true);
    }
}

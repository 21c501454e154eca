/*
 * Builds the 'Results' options for comparing annotation sets, with either two sets (A, B) or three
 * (A, B, C), and draws a Venn diagram in which each region maps to one boolean option. The options
 * are created in the constructor. createPanel then builds the diagram panel, whose painting and
 * mouse handling both recompute the ellipse shapes from its current size through getSetShape.
 * Hovering sets selectedOption through selectRegionAt and highlights that region, releasing the
 * mouse toggles it, and a change listener repaints the diagram after any option change. The
 * getters, getCombineMethod and verifyOptionsAreValid expose the chosen regions, and options
 * absent in two-set mode read as false.
 */
package com.nordedex.plugins.extractAnnotations;

import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.GraphicsUtilities;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Options subclass that manages the 'Results' section of the CompareAnnotations options panel.
 *
 * Responsible for displaying the Venn diagram that allows users to select the results they want. Allows viewing and mutation of
 * the state of the options in the 'Results' section.
 */
class CompareAnnotationsOptionsResults extends Options {

    private final Options.BooleanOption uniqueToSetA;
    private final Options.BooleanOption uniqueToSetB;
    /**
     * Null in two-set mode, like abMinusC, acMinusB and bcMinusA. Their getters then return false,
     * while their setters may only be called when threeSets is true.
     */
    private final Options.BooleanOption uniqueToSetC;
    private final Options.BooleanOption inAllSets;
    /**
     * Null in three-set mode, where getCombineMethod falls back to taking properties from set A.
     */
    private final Options.ComboBoxOption<OptionValue> combineOption;
    private final boolean threeSets;
    private final BooleanOption abMinusC;
    private final BooleanOption acMinusB;
    private final BooleanOption bcMinusA;
    /**
     * Created by createPanel and null before then, which is why the change listener checks it
     * before repainting.
     */
    private JPanel vennPanel;
    /**
     * Option of the region currently under the mouse, or null when the pointer is outside every
     * region. It is painted in a different shade and is the option toggled on mouse release.
     */
    private BooleanOption selectedOption;
    /**
     * Combo values that getCombineMethod compares by equals to pick the CombineMethod.
     */
    private OptionValue setAOption;
    private OptionValue prefixDiffersOption;
    private OptionValue prefixAllOption;

    CompareAnnotationsOptionsResults(boolean threeSets) {
        this.threeSets = threeSets;

        // Wording changes with the number of sets, for example 'Both sets, prefix all properties'
        // for two sets and 'All sets, prefix all properties' for three.
        String bothSetsWord = threeSets ? "all" : "both";
        String BothSetsWord = threeSets ? "All" : "Both";

        setAOption = new Options.OptionValue("setA", "Set A");
        prefixDiffersOption = new Options.OptionValue("combineBothPrefixDiffer", BothSetsWord + " sets, prefix properties that differ", "Prefixes the name of properties with different values with set it came from");
        prefixAllOption = new Options.OptionValue("combineBothPrefixAll", BothSetsWord + " sets, prefix all properties",  "Prefixes the name of all properties with set it came from");
        setAOption = new Options.OptionValue("setA", "Set A");

        // Each option sits in its own horizontal row followed by a blank label that fills the
        // remaining space, which keeps the option against the left edge.
        beginAlignHorizontally(null, false);
        uniqueToSetA = addBooleanOption("uniqueToSetA", CompareAnnotationsAnnotationGenerator.joinNames("A", threeSets ? CompareAnnotationsAnnotationGenerator.joinNames("B", "C") : "B")+ " (annotations unique to set A)", true);
        addLabel(" ").setFillHorizontalSpace(true);
        endAlignHorizontally();
        beginAlignHorizontally(null, false);
        uniqueToSetB = addBooleanOption("uniqueToSetB", CompareAnnotationsAnnotationGenerator.joinNames("B", threeSets ? CompareAnnotationsAnnotationGenerator.joinNames("A", "C") : "A") + " (annotations unique to set B)", false);
        addLabel(" ").setFillHorizontalSpace(true);
        endAlignHorizontally();

        if(threeSets) {
            beginAlignHorizontally(null, false);
            uniqueToSetC = addBooleanOption( "uniqueToSetC", CompareAnnotationsAnnotationGenerator.joinNames("C", CompareAnnotationsAnnotationGenerator.joinNames("A", "B")) + " (annotations unique to set C)", false);
            addLabel(" ").setFillHorizontalSpace(true);
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            abMinusC = addBooleanOption("abMinusC", CompareAnnotationsAnnotationGenerator.describeIntersection("A", "B", "C"), false);
            addLabel(" ").setFillHorizontalSpace(true);
            abMinusC.setDescription("Annotations that are in both sets A and B, but not in set C. Properties from annotations in set A are used in the results");
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            acMinusB = addBooleanOption("acMinusB", CompareAnnotationsAnnotationGenerator.describeIntersection("A", "C", "B"), false);
            acMinusB.setDescription("Annotations that are in both sets A and C, but not in set B. Properties from annotations in set A are used in the results");
            addLabel(" ").setFillHorizontalSpace(true);
            endAlignHorizontally();

            beginAlignHorizontally(null, false);
            bcMinusA = addBooleanOption("bcMinusA", CompareAnnotationsAnnotationGenerator.describeIntersection("B", "C", "A"), false);
            bcMinusA.setDescription("Annotations that are in both sets B and C, but not in set A. Properties from annotations in set B are used in the results");
            addLabel(" ").setFillHorizontalSpace(true);
            endAlignHorizontally();
        }
        else {
            uniqueToSetC = null;
            abMinusC = null;
            acMinusB = null;
            bcMinusA = null;
        }

        beginAlignHorizontally(null, false);
        // In two-set mode the label ends with 'Use properties from' because the combo box added
        // next on the same row completes the sentence.
        inAllSets = addBooleanOption("inAllSets", (threeSets ? CompareAnnotationsAnnotationGenerator.describeAll("A", "B", "C") + " (annotations common to " + bothSetsWord + " sets)" : CompareAnnotationsAnnotationGenerator.describeBoth("A", "B") + " (annotations common to " + bothSetsWord + " sets). Use properties from"), false);
        if(!threeSets) {
            inAllSets.setDescription("When an annotation is common to " + bothSetsWord + " sets the result will have the name and type of annotation " +
                    "from set A but share properties from " + bothSetsWord  + " sets.");
            combineOption = addComboBoxOption("howToCombine", "", Arrays.asList(
                    setAOption,
                    prefixDiffersOption,
                    prefixAllOption
            ), prefixDiffersOption);
            combineOption.setFillHorizontalSpace(true);
            // Registers the combo box as a dependent of the shared-annotations checkbox, linking
            // the combine choice to that option.
            inAllSets.addDependent(combineOption, true);
        }
        else {
            inAllSets.setDescription("When an annotation is common to " + bothSetsWord + " sets the result will use properties from set A");
            combineOption = null;
            addLabel(" ").setFillHorizontalSpace(true);
        }
        endAlignHorizontally();

        // Any option change, whether from a checkbox or from a click in the diagram, repaints the
        // diagram so its colours match the values. Before createPanel there is nothing to repaint.
        addChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(vennPanel != null) {
                    vennPanel.repaint();
                }
            }
        });

    }

    public boolean getUniqueToSetA() {
        return (Boolean)uniqueToSetA.getValue();
    }

    public boolean getUniqueToSetB() {
        return (Boolean) uniqueToSetB.getValue();
    }

    public boolean getUniqueToSetC() {
        return uniqueToSetC != null && (Boolean) uniqueToSetC.getValue();
    }

    public boolean getAbMinusC() {
        return abMinusC != null && (Boolean)abMinusC.getValue();
    }

    public boolean getAcMinusB() {
        return acMinusB != null && (Boolean)acMinusB.getValue();
    }

    public boolean getBcMinusA() {
        return bcMinusA != null && (Boolean)bcMinusA.getValue();
    }

    public boolean getInAllSets() {
        return (Boolean) inAllSets.getValue();
    }

    public void setUniqueToSetA(boolean uniqueToSetA) {
        this.uniqueToSetA.setValue(uniqueToSetA);
    }

    public void setUniqueToSetB(boolean uniqueToSetB) {
        this.uniqueToSetB.setValue(uniqueToSetB);
    }

    public void setUniqueToSetC(boolean uniqueToSetC) {
        this.uniqueToSetC.setValue(uniqueToSetC);
    }

    public void setAbMinusC(boolean abMinusC) {
        this.abMinusC.setValue(abMinusC);
    }

    public void setAcMinusB(boolean acMinusB) {
        this.acMinusB.setValue(acMinusB);
    }

    public void setBcMinusA(boolean bcMinusA) {
        this.bcMinusA.setValue(bcMinusA);
    }

    public void setInAllSets(boolean inAllSets) {
        this.inAllSets.setValue(inAllSets);
    }

    /**
     * Maps the combo selection to a CombineMethod. With three sets there is no combo, so
     * properties come from the first annotation (set A). An unrecognised value throws
     * IllegalStateException.
     */
    public CompareAnnotationsAnnotationGenerator.CombineMethod getCombineMethod() {
        if(combineOption == null) {
            return CompareAnnotationsAnnotationGenerator.CombineMethod.And_UsingPropertiesFromFirstAnnotation;
        }

        if(combineOption.getValue().equals(setAOption)) {
            return CompareAnnotationsAnnotationGenerator.CombineMethod.And_UsingPropertiesFromFirstAnnotation;
        }
        else if(combineOption.getValue().equals(prefixAllOption)) {
            return CompareAnnotationsAnnotationGenerator.CombineMethod.And_PrefixingAllProperties;
        }
        else if(combineOption.getValue().equals(prefixDiffersOption)) {
            return CompareAnnotationsAnnotationGenerator.CombineMethod.And_PrefixingPropertiesThatDiffer;
        }
        else {
            throw new IllegalStateException("value=" + combineOption.getValue());
        }
    }

    /**
     * Places the component at the west of a BorderLayout wrapper with an empty label filling the
     * centre, so it keeps its preferred width and stays left-aligned while the wrapper spans the
     * panel.
     */
    private void addWestComponent(OptionsPanel panel, JComponent component) {
        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.add(component, BorderLayout.WEST);
        wrapper.add(new JLabel(""), BorderLayout.CENTER);
        panel.addSpanningComponent(wrapper, true, GridBagConstraints.WEST);
    }

    /**
     * With two sets, the A and B checkboxes sit left of the diagram and the shared-annotations
     * checkbox plus combo sit below it. With three sets, the options panel gets no components and
     * an instruction label goes below, so regions are chosen by clicking the diagram.
     */
    protected JPanel createPanel() {

        OptionsPanel panel = new OptionsPanel();
        if(!threeSets) {
            addWestComponent(panel, uniqueToSetA.getComponent());
            addWestComponent(panel, uniqueToSetB.getComponent());
        }

        vennPanel = new JPanel() {
            @Override
            protected void paintComponent(Graphics g) {
                Graphics2D g2 = (Graphics2D)g;
                super.paintComponent(g2);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                Shape oldClip = g2.getClip();

                // Shapes are rebuilt from the panel's current size on every paint, so the diagram
                // follows resizes. The C shape is computed even for two sets but is only used when
                // threeSets is true.
                Shape aShape = getSetShape(0);
                Shape bShape = getSetShape(1);
                Shape cShape = getSetShape(2);
                // Order matters because later fills overwrite earlier ones: whole ellipses first
                // in their unique-region colours, then the pairwise intersections, and the common
                // intersection last.
                g2.setColor(getColorFor(uniqueToSetA));
                g2.fill(aShape);
                g2.setColor(getColorFor(uniqueToSetB));
                g2.fill(bShape);
                if(threeSets) {
                    g2.setColor(getColorFor(uniqueToSetC));
                    g2.fill(cShape);

                    // Clipping to A and filling B paints only A∩B, and filling C under the same
                    // clip paints only A∩C. setClip(oldClip) restores the clip before the B∩C pass
                    // because clip() only narrows it.
                    g2.clip(aShape);
                    g2.setColor(getColorFor(abMinusC));
                    g2.fill(bShape);
                    g2.setColor(getColorFor(acMinusB));
                    g2.fill(cShape);
                    g2.setClip(oldClip);
                    g2.clip(bShape);                    
                    g2.setColor(getColorFor(bcMinusA));
                    g2.fill(cShape);
                    g2.setClip(oldClip);
                }
                // Clipping to A (and C with three sets) and then filling B paints only A∩B, or
                // A∩B∩C, in the inAllSets colour over any pairwise colour already there.
                g2.clip(aShape);
                if(threeSets) {
                    g2.clip(cShape);
                }
                g2.setColor(getColorFor(inAllSets));
                g2.fill(bShape);

                // Outlines are drawn under the original clip so every ellipse border shows in full
                // over the filled regions.
                g2.setColor(Color.BLACK);
                g2.setStroke(new BasicStroke(1));
                g2.setClip(oldClip);
                g2.draw(aShape);
                g2.draw(bShape);
                if(threeSets) {
                    g2.draw(cShape);
                }


                // Labels are shifted away from the centres (A left, B right, both up with three
                // sets, C down) so they sit in each set's own region rather than in an overlap.
                GraphicsUtilities.drawCenteredString(g2, "Set A", getSetCenterX(0) - (threeSets ? 10 : 8), getSetCenterY(0) - (threeSets ? 8 : 0));
                GraphicsUtilities.drawCenteredString(g2, "Set B", getSetCenterX(1) + (threeSets ? 10 : 8), getSetCenterY(1) - (threeSets ? 8 : 0));
                if(threeSets) {
                    GraphicsUtilities.drawCenteredString(g2, "Set C", getSetCenterX(2), getSetCenterY(2) + 12);
                }
            }

            // Green when the option is on and grey when off, and the hovered region gets a
            // slightly different shade of either. A null option paints grey.
            private Color getColorFor(BooleanOption option) {
                if(option != null && option == selectedOption) {
                    return option.getValue() ? new Color(90, 245, 90) : new Color(205, 205, 205);
                }

                return option != null && option.getValue() ? new Color(100, 230, 100) : new Color(192, 192, 192);
            }

            @Override
            public Dimension getPreferredSize() {
                // 120 by 60 for two sets or 120 by 80 for three, multiplied by the UI scale
                // factor.
                return new Dimension((int)(120 * GuiUtilities.getScaleFactor()), (int)(GuiUtilities.getScaleFactor() * (threeSets ? 80 : 60)));
            }
        };

        // selectRegionAt runs first so the region under the release point is used even if no mouse
        // move came before the click. Toggling the value then fires the change listener, which
        // repaints.
        vennPanel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                super.mouseReleased(e);
                selectRegionAt(e.getPoint());
                if(selectedOption != null) {
                    selectedOption.setValue(!selectedOption.getValue());
                }
            }
        });

        // Hovering only moves the highlight; no option value changes until the mouse is released.
        vennPanel.addMouseMotionListener(new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                super.mouseMoved(e);
                selectRegionAt(e.getPoint());
            }
        });



        JPanel superPanel = new JPanel(new BorderLayout());
        superPanel.add(panel, BorderLayout.WEST);
        superPanel.add(vennPanel, BorderLayout.CENTER);

        JPanel compareBottomPanel = new JPanel(new BorderLayout());
        // Top and bottom padding is added only with three sets, where the bottom holds the
        // instruction label.
        compareBottomPanel.setBorder(new EmptyBorder(threeSets ? 8 : 0, 8, threeSets ? 4 : 0, 0));
        if(threeSets) {
            JLabel comp = new JLabel("Click in the Venn diagram to select which results to produce");
            comp.setToolTipText("<html>For example click in the top left of Set A to produce annotations unique to set A.<br>" +
                "When a region is selected in the intersection of 2 or more sets, annotation properties<br>from set A are used (or set B if the intersection is between sets B and C)</html>");
            compareBottomPanel.add(comp, BorderLayout.CENTER);
        }
        else {
            compareBottomPanel.add(inAllSets.getComponent(), BorderLayout.WEST);
        }
        if(combineOption != null) {
            compareBottomPanel.add(combineOption.getComponent(), BorderLayout.CENTER);
        }

        JPanel compareOuterPanel = new JPanel(new BorderLayout());
        compareOuterPanel.add(superPanel, BorderLayout.CENTER);
        compareOuterPanel.add(compareBottomPanel, BorderLayout.SOUTH);

        return compareOuterPanel;
    }

    /**
     * Classifies the point by which ellipses contain it and picks the option of that exact region,
     * and a point outside all ellipses clears the selection. For two sets inC is ignored. For
     * example, with three sets a point inside A and B but not C selects abMinusC. The panel
     * repaints only when the selection changes, so moving within one region causes no redraw.
     */
    private void selectRegionAt(Point p) {
        Options.BooleanOption newSelectedOption = null;

        boolean inA = getSetShape(0).contains(p);
        boolean inB = getSetShape(1).contains(p);
        boolean inC = getSetShape(2).contains(p);

        if(threeSets) {
            if (inA && !inB && !inC) {
                newSelectedOption = uniqueToSetA;
            }
            else if(inB && !inA && !inC) {
                newSelectedOption = uniqueToSetB;
            }
            else if(inC && !inA && !inB) {
                newSelectedOption = uniqueToSetC;
            }
            else if(inA && inB && !inC) {
                newSelectedOption = abMinusC;
            }
            else if(inA && inC && !inB) {
                newSelectedOption = acMinusB;
            }
            else if(inB && inC && !inA) {
                newSelectedOption = bcMinusA;
            }
            else if(inA && inB && inC) {
                newSelectedOption = inAllSets;
            }
        }
        else {
            if(inA && !inB) {
                newSelectedOption = uniqueToSetA;
            }
            else if(inB && !inA) {
                newSelectedOption = uniqueToSetB;
            } else if(inA && inB) {
                newSelectedOption = inAllSets;
           }
        }

        //noinspection ObjectEquality
        if(newSelectedOption != selectedOption) {
            selectedOption = newSelectedOption;
            vennPanel.repaint();
        }
    }

    /**
     * Converts a centre-based ellipse to Ellipse2D's top-left form. The halving is integer
     * division, so an odd height such as 53 gives an offset of 26.
     */
    private Shape createEllipse(int x, int y, int width, int height) {
        return new Ellipse2D.Double(x - width / 2, y - height / 2, width, height);
    }

    /**
     * Caps the width at three times the panel height so the ellipses keep a usable shape on wide
     * panels. For example, a 300 by 60 panel draws in a width of 180.
     */
    private int getDiagramWidth() {
        int width = vennPanel.getWidth();
        if(width > 3 * vennPanel.getHeight()) {
            width = 3 * vennPanel.getHeight();
        }
        return width;
    }

    /**
     * Caps the height at three quarters of the width. For example, a 120 by 100 panel draws in a
     * height of 90.
     */
    private int getDiagramHeight() {
        int height = vennPanel.getHeight();
        if(height > vennPanel.getWidth() * 3 / 4) {
            height = vennPanel.getWidth() * 3 / 4;
        }
        return height;
    }

    /**
     * Set A sits at one third and set B at two thirds of the diagram width, and any other index
     * (set C) is centred between them.
     */
    private int getSetCenterX(int setIndex) {
        if(setIndex == 0) {
            return getDiagramWidth() / 3;
        }
        else if(setIndex == 1) {
            return getDiagramWidth() * 2 / 3;
        }
        else {
            return getDiagramWidth() / 2;
        }
    }

    /**
     * A and B share a centre row at one third of the height plus 5 pixels. C sits lower, at two
     * thirds minus 2, so with a height of 80 the centres are at 31 and 51 and C overlaps both from
     * below.
     */
    private int getSetCenterY(int setIndex) {
        if(setIndex == 2) {
            return getDiagramHeight() * 2 / 3 - 2;
        }
        else {
            return getDiagramHeight() / 3 + 5;
        }
    }

    /**
     * Each ellipse is half the diagram width wide and three quarters of its height high, or two
     * thirds with three sets. For example, a 120 by 60 two-set panel gives 60 by 45 ellipses
     * centred at (40, 25) and (80, 25), overlapping between x = 50 and 70. The size is read from
     * vennPanel, so it must already exist.
     */
    private Shape getSetShape(int setIndex) {
        int width = getDiagramWidth();
        int height = getDiagramHeight();

        int ellipseWidth = width / 2;
        int ellipseHeight = 3 * height / 4;
        if(threeSets) {
            ellipseHeight = 2 * height / 3;
        }

        return createEllipse(getSetCenterX(setIndex), getSetCenterY(setIndex), ellipseWidth, ellipseHeight);
    }

    /**
     * Returns an error message when no region is chosen, or null when at least one is. Options
     * absent in two-set mode read as false and so never count as chosen.
     */
    public String verifyOptionsAreValid() {
        if(!getInAllSets() && !getUniqueToSetA() && !getUniqueToSetB() && !getUniqueToSetC() && !getAbMinusC() && !getAcMinusB() && !getBcMinusA()) {
            return "If you don't turn on one of the options in the 'Results' section, this operation won't do anything.";
        }
        return null;
    }
}

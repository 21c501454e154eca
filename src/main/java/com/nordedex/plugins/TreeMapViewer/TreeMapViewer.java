/*
 * Draws a rooted taxonomy tree as a zoomable, nested treemap on a Piccolo canvas and greys out
 * hits that miss a user-chosen E-value or identity threshold. The constructor first stores
 * per-node attributes on the tree: identity, min/max E-value and identity, leaf weighting,
 * external-leaf counts and threshold counts. getComponent builds the Swing controls and starts
 * buildTreemap on a background thread, which lays out rectangles by recursing through
 * layoutChildren. Every PTreemapRectangle and PTreeText created is recorded in shared synchronized
 * lists, so threshold changes can later recolour them through countAboveThreshold,
 * updateRectangleColor and greyOutText. Mouse handlers zoom the camera, highlight rectangles and
 * open alignments or URLs.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument.TaxonomicLevel;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
import edu.umd.cs.piccolo.event.PInputEventListener;
import edu.umd.cs.piccolo.event.PPanEventHandler;
import edu.umd.cs.piccolo.event.PZoomEventHandler;
import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;

import org.jdom.Element;

/**
 * Node attributes written here ("weighting", "threshold_exceeded_count", "minEValue" and others)
 * act as the shared per-node cache that layout, colouring and tooltips read, so the constructor
 * must populate them before any rectangle is coloured.
 */
class TreeMapViewer extends DocumentViewer {
    private RootedTree tree;
    private SequenceAlignmentDocument alignmentDocument;

    private static int initialDepth = 5;
    private static int gap = 5;

    /**
     * Four colours; levelIndex maps each rank band to 0..3, and that value indexes this array
     * directly when level colouring is on.
     */
    private static Color[] palette = {
            new Color(0xc2d9ff),
            new Color(0xc5ffc2),
            new Color(0xffc5ab),
            new Color(0xffecc2)
    };
    /**
     * Root of every rectangle in world coordinates; its fixed 40000 x 30000 size is the area the
     * top-level layout divides, and the camera zooms back to it.
     */
    private PPath rootRectangle;

    private boolean useLevelColors;
    private GLabel statusLabel;
    private JPanel mainPanel;
    /**
     * Synchronized because buildTreemap appends from a background thread while threshold changes
     * iterate on the UI thread.
     */
    private final List<PTreemapRectangle> rectangles;
    /**
     * Holds 0 until the constructor reads the root's "maxEValue" attribute; getEValueThreshold
     * interpolates between this and minEValue.
     */
    private double maxEValue = 0;
    private double minEValue;
    private PCanvas canvas;
    private final List<PTreeText> texts;
    private JSlider thresholdSlider;
    private Node rootNode;
    private boolean hasQueryNode;
    private static boolean useLocalViewer = true;
    private JRadioButton eValueButton;
    private JRadioButton identityButton;
    private JLabel thresholdLabel;
    private boolean hasIdentities;
    private Node topHitNode;
    private TopHit topHit;

    public TreeMapViewer(RootedTree tree, SequenceAlignmentDocument alignmentDocument) {
        rootRectangle = PPath.createRectangle(0, 0, 40000, 30000);
        useLevelColors = true;
        rectangles = Collections.synchronizedList(new ArrayList<PTreemapRectangle>());
        texts = Collections.synchronizedList(new ArrayList<PTreeText>());
        rootNode = tree.getRootNode();
        hasQueryNode = false;
        eValueButton = new JRadioButton("E-Value threshold: ", true);
        identityButton = new JRadioButton("Identity threshold: ");
        hasIdentities = false;
        topHitNode = null;
        this.tree = tree;
        this.alignmentDocument = alignmentDocument;

        { // skip the query sequence when it is one of the root's two children
            List children = tree.getChildren(rootNode);
            if (children.size() == 2) {
                Node n1 = (Node) children.get(0);
                Node n2 = (Node) children.get(1);
                Taxon taxon1 = tree.getTaxon(n1);
                Taxon taxon2 = tree.getTaxon(n2);
                if (taxon1 != null && "Query".equals(taxon1.getName())) {
                    rootNode = n2;
                    hasQueryNode = true;
                } else if (taxon2 != null && "Query".equals(taxon2.getName())) {
                    rootNode = n1;
                    hasQueryNode = true;
                }
            }
        }
        // Identities are computed only when the first aligned sequence is named "Query", which
        // also guarantees qSequence is set on iteration 0 before any other sequence is compared
        // with it.
        if (alignmentDocument != null && alignmentDocument.getNumberOfSequences() > 1) {
            String q = alignmentDocument.getSequence(0).getName();
            if (q.equals("Query")) {
                String qSequence = null;
                Map<String, Double> identities = new HashMap<String, Double>();
                for (int i = 0, sequencesLength = alignmentDocument.getNumberOfSequences(); i < sequencesLength; i++) {
                    SequenceDocument sequenceDocument = alignmentDocument.getSequence(i);
                    String name = sequenceDocument.getName();
                    if (name.equals("Query")) {
                        qSequence = sequenceDocument.getSequenceString();
                    } else {
                        identities.put(name, calculateIdentity(qSequence, sequenceDocument.getSequenceString()));
                    }

                }
                // If any leaf has no identity, assignIdentities returns false, and the identity
                // radio button stays unselected and hidden.
                hasIdentities = assignIdentities(rootNode, identities);
                identityButton.setSelected(hasIdentities);
                eValueButton.setSelected(!hasIdentities);
                topHitNode = findTopHitNode(rootNode);
            }
        }
        // Seeds "threshold_exceeded_count" on every node below rootNode, because
        // updateRectangleColor unboxes it as soon as a rectangle is built; updateThreshold
        // recomputes it later.
        countAboveThreshold(rootNode, maxEValue * 1.1);
        // Must run before the two getters below, which unbox the root's cached "minEValue" and
        // "maxEValue" attributes.
        calculateStatistics(tree, rootNode);
        minEValue = getMinEValue(rootNode);
        maxEValue = getMaxEValue(rootNode);
        countExternalNodes(tree, rootNode);
        // Caches "weighting" (leaf count) on every node below rootNode; updateRectangleColor casts
        // that attribute directly and assumes it is present.
        getWeighting(rootNode);
    }

    /**
     * Returns the fraction of matching columns, compared case-insensitively, between query and
     * subject, counted only over the subject's span between its first and last non-gap character.
     * Columns where both are gaps are ignored. For example, q "ACGT-" and s "-CGAA" span columns
     * 1..4: C/C and G/G match, T/A and -/A do not, which gives 2/4 = 0.5. Unequal lengths, empty
     * input or an all-gap span give 0.
     */
    private double calculateIdentity(String qSequence, String sSequence) {
        int qLength = qSequence.length();
        if (qLength != sSequence.length() || qLength == 0)
            return 0;
        int startCol = qLength - 1;
        for (int i = 0; i < qLength; i++) {
            if (sSequence.charAt(i) != '-') {
                startCol = i;
                break;
            }
        }
        int endCol = 0;
        for (int i = qLength - 1; i >= 0; i--) {
            if (sSequence.charAt(i) != '-') {
                endCol = i;
                break;
            }
        }
        int identityScore = 0;
        int gappedSections = 0;
        for (int i = startCol; i <= endCol; i++) {
            if (qSequence.charAt(i) == '-' && sSequence.charAt(i) == '-')
                continue;
            gappedSections++;
            if (Character.toLowerCase(qSequence.charAt(i)) == Character.toLowerCase(sSequence.charAt(i)))
                identityScore++;
        }
        if (gappedSections == 0)
            return 0;
        else return identityScore / (double)gappedSections;
    }

    /**
     * Writes an "identity" attribute on each leaf, looked up by taxon name. It returns false at
     * the first leaf with no entry, so leaves visited earlier keep their attribute and later ones
     * get none.
     */
    private boolean assignIdentities(Node node, Map<String, Double> identities) {
        if (tree.isExternal(node)) {
            String name = tree.getTaxon(node).getName();
            Double identity = identities.get(name);
            if (identity == null) {
                Logs.temp("failed to find identity for "+name);
                return false;

            }
            node.setAttribute("identity", identity);
        } else {
            for (Node child : tree.getChildren(node)) {
                if (!assignIdentities(child, identities))
                    return false;
            }
        }
        return true;
    }

    boolean hasAlignment() {
        return alignmentDocument != null;
    }

    Double getMinEValue(Node node) {
        return (Double) node.getAttribute("minEValue");
    }

    Double getMaxEValue(Node node) {
        return (Double) node.getAttribute("maxEValue");
    }

    /**
     * The attribute key is spelled "minIndentity" here, in calculateStatistics and in
     * layoutChildren; all of them must match.
     */
    Double getMinIdentity(Node node) {
        return (Double) node.getAttribute("minIndentity");
    }

    Double getMaxIdentity(Node node) {
        return (Double) node.getAttribute("maxIdentity");
    }

    /**
     * Bottom-up pass that caches min/max E-value and identity on each node, and returns at once
     * for any node that already has "minEValue". Leaves use getEValue and getIdentity, so a
     * missing value counts as 0. Internal nodes take the min/max over their children after
     * recursing, starting from Double.MAX_VALUE and 0 for E-value and from 1 and 0 for identity.
     */
    public void calculateStatistics(RootedTree tree, Node node) {
        double minEValue = Double.MAX_VALUE;
        double maxEValue = 0;
        double minIdentity = 1;
        double maxIdentity = 0;
        if (node.getAttribute("minEValue") != null)
            return;
        List children = tree.getChildren(node);
        if (children == null || children.size() == 0) { // external node
            minEValue = getEValue(node);
            maxEValue = minEValue;
            minIdentity = getIdentity(node);
            maxIdentity = minIdentity;
        } else {
            for (Object child1 : children) {
                Node child = (Node) child1;
                calculateStatistics(tree, child);
                minEValue = Math.min(minEValue, getMinEValue(child));
                maxEValue = Math.max(maxEValue, getMaxEValue(child));
                minIdentity = Math.min(minIdentity, getMinIdentity(child));
                maxIdentity = Math.max(maxIdentity, getMaxIdentity(child));
            }
        }
        node.setAttribute("minEValue", minEValue);
        node.setAttribute("maxEValue", maxEValue);
        node.setAttribute("minIndentity", minIdentity);
        node.setAttribute("maxIdentity", maxIdentity);
    }


    /**
     * Lays the tree out under rootRectangle, then builds each species subtree's drawing and
     * finally attaches the top-hit marker, which exists only if addText has seen topHitNode. Java
     * evaluates the arguments left to right, so descendSingleChildren updates the levelDepth field
     * before it is read as the starting level index. The -1 gap asks layoutChildren to derive its
     * own gap, and singleNode true makes the start node fill the whole root rectangle.
     */
    public void buildTreemap(PCanvas canvas) {
        rootRectangle.setStroke(null);
        canvas.getLayer().addChild(rootRectangle);
        List<PRootedTree> subtrees = new ArrayList<PRootedTree>();
        layoutChildren(descendSingleChildren(), rootRectangle.getBounds(), -1, 1, false, subtrees, levelDepth, -1, true);

        for (PRootedTree subtree : subtrees) {
            subtree.createTreePath();
        }
        if (topHit != null)
            topHit.addToParent();
    }

    /**
     * Depth-first search, in child order, for the first leaf whose "hitNumber" attribute parses to
     * 0. It returns null if no such leaf exists.
     */
    private Node findTopHitNode(Node node) {
        if (tree.isExternal(node)) {
            Object hitNumber = node.getAttribute("hitNumber");
            if (hitNumber != null && Integer.parseInt(hitNumber.toString()) == 0)
                return node;
            else
                return null;
        } else {
            for (Object child : tree.getChildren(node)) {
                Node topHit = findTopHitNode((Node) child);
                if (topHit != null)
                    return topHit;
            }
            return null;
        }
    }

    private int levelDepth = 0;
    /**
     * Skips chains of single-child nodes below rootNode so the first rectangle is drawn at the
     * first real branching point. The last ranked node passed on the way sets levelDepth, which
     * holds a level index despite its name.
     */
    private Node descendSingleChildren() {
        Node ret = rootNode;

        while (tree.getChildren(ret).size() == 1) {
            ret = (Node) tree.getChildren(ret).get(0);
            String rank = (String) ret.getAttribute("taxonomicLevel");
            int n = levelIndex(TaxonomicLevel.valueOfString(rank));
            if (n >= 0)
                levelDepth = n;
        }
        return ret;
    }

    /**
     * Collapses taxonomic ranks into four palette bands by comparing ordinals with Class, Family
     * and Species: ranks before Class give 0, before Family give 1, before Species give 2, and the
     * rest give 3. NoRank gives -1, which callers treat as "inherit the parent's band".
     */
    private static int levelIndex(TaxonomicLevel rank) {
        if (rank == TaxonomicLevel.NoRank)
            return -1;
        else if (rank.ordinal() < TaxonomicLevel.Class.ordinal())
            return 0;
        else if (rank.ordinal() < TaxonomicLevel.Family.ordinal())
            return 1;
        else if (rank.ordinal() < TaxonomicLevel.Species.ordinal())
            return 2;
        else
            return 3;
    }

    /**
     * Squarified treemap layout. Children are sorted, then consumed in strips along the short side
     * of the remaining bounds. Each strip grows one child at a time until one of its blocks is no
     * longer longer along the strip than across it. Each block is inset by a gap, coloured,
     * labelled, and either filled with a species subtree or recursed into. parentLevelIndex and
     * levelDepth carry the colour band and how many times to lighten it.
     */
    private void layoutChildren(Node node, Rectangle2D bounds, float actualGap, int parentColorIndex, boolean reversePalette,
                                List<PRootedTree> subtrees, int parentLevelIndex, int levelDepth, boolean singleNode) {
        List children = tree.getChildren(node);
        // With singleNode the child list is replaced by the node itself, so the node gets one
        // rectangle covering bounds, and its children are laid out by the recursive call.
        if (singleNode) {
            children.clear();
            children.add(node);
        }
        if (children.size() == 0)
            return;
        Collections.sort(children, new NodeComparator(this));
        for (int i = 0; i < children.size(); /* nothing */) {

            // Total leaf weight of all children not yet placed; the remaining bounds are shared
            // out in proportion to it.
            int weights = 0;
            int k = 0;
            for (int j = i; j < children.size(); j++) {
                weights += getWeighting((Node) children.get(j));
            }
            // isWide is true when the bounds are taller than wide. Strips then run across the full
            // width and stack downward, and units is the height per unit of weight.
            boolean wide = isWide(bounds, null);
            double units = wide ? bounds.getHeight() : bounds.getWidth();
            units /= weights;
            Rectangle2D childBounds = null;
            List<Rectangle2D> blocks = new ArrayList<Rectangle2D>();
            // blocks starts empty, so worstAspectRatio returns MAX_VALUE and at least one child is
            // always taken. For example, bounds 100 wide by 200 tall with four weight-1 children
            // give units 50. With k=1 the strip is 100x50 and the block ratio is 2. With k=2 the
            // strip is 100x100 and the blocks are 50x100, ratio 0.5, so the strip stops at two
            // children.
            while (worstAspectRatio(blocks, wide) > 1 && k + i < children.size()) {
                k++;
                blocks.clear();
                int childWeights = 0;
                for (int j = i; j < i + k; j++) {
                    childWeights += getWeighting((Node) children.get(j));
                }
                childBounds = sliceRectangle(bounds, childWeights, (float) units, wide);
                double childUnits = wide ? childBounds.getWidth() : childBounds.getHeight();
                childUnits /= childWeights;
                for (int j = i; j < i + k; j++) {
                    int weighting = getWeighting((Node) children.get(j));
                    Rectangle2D blockBounds = sliceRectangle(childBounds, weighting, (float) childUnits, !wide);
                    blocks.add(blockBounds);

                    // Each block is cut off the front of the strip, so the next block starts where
                    // it ends. Only the strip's thickness stays unchanged, and the bounds shrink
                    // step relies on that.
                    if (wide)
                        childBounds = new Rectangle2D.Double(childBounds.getX() + blockBounds.getWidth(), childBounds.getY(),
                                childBounds.getWidth() - blockBounds.getWidth(), childBounds.getHeight());
                    else
                        childBounds = new Rectangle2D.Double(childBounds.getX(), childBounds.getY() + blockBounds.getHeight(),
                                childBounds.getWidth(), childBounds.getHeight() - blockBounds.getHeight());
                }
            }

            // Only the top-level call passes a negative gap. It becomes half of 1% of the smaller
            // side, for example min(400, 300) / 2 = 150 for the 40000 x 30000 root. It is then
            // capped at 10% of the smaller side of the current bounds.
            if (actualGap < 0)
                actualGap = (float) Math.min(0.01 * bounds.getWidth(), 0.01 * bounds.getHeight()) / 2;
            float useGap = (float) Math.min(actualGap, Math.min(.1 * bounds.getHeight(), .1 * bounds.getWidth()));
            for (int j = 0; j < blocks.size(); j++) {
                Rectangle2D rect = blocks.get(j);
                double innerGapX = useGap;
                double innerGapY = useGap;
                Rectangle2D r = new Rectangle2D.Float((float) rect.getX() + useGap, (float) rect.getY() + useGap,
                        (float) rect.getWidth() - 2 * useGap,
                        (float) rect.getHeight() - 2 * useGap);
                // Palette slot taken from the child's position, mirrored on alternate depths
                // through reversePalette. Out-of-range values wrap by absolute value modulo 4, and
                // the slot is bumped if it matches the parent's, so neighbouring levels differ.
                // Level colouring below replaces this colour whenever useLevelColors is set.
                int colorIndex = i + j;
                if (reversePalette)
                    colorIndex = palette.length - 1 - colorIndex;
                if (colorIndex > palette.length - 1 || colorIndex < 0)
                    if (colorIndex >= palette.length - 1 || colorIndex < 0)
                        colorIndex = Math.abs(colorIndex) % palette.length;
                if (colorIndex == parentColorIndex)
                    if (colorIndex == palette.length - 1)
                        colorIndex = 0;
                    else
                        colorIndex++;
                Color c = palette[colorIndex];
                Node child1 = (Node) children.get(i + j);

                boolean isExternal = tree.isExternal(child1);
                String levelName = (String) child1.getAttribute("taxonomicLevel");
                int levelIndex = levelIndex(TaxonomicLevel.valueOfString(levelName));
                // A child keeps its parent's band one shade lighter unless it has a rank in a
                // different band, which restarts at depth 0. For example, an unranked child of a
                // band-1 node at depth 0 is drawn with palette[1] lightened once.
                int levelIndex1 = parentLevelIndex;
                int levelDepth1 = levelDepth + 1;
                if (levelIndex >= 0 && levelIndex != levelIndex1) {
                    levelIndex1 = levelIndex;
                    levelDepth1 = 0;
                }
                if (useLevelColors) {
                    c = palette[levelIndex1];
                    for (int k1 = 0; k1 < levelDepth1; k1++)
                        c = lighten(c);
                }

                PTreemapRectangle pathNode = null;
                // Tooltip text is built as an optional rank prefix, then the taxon name or "label
                // (n sequences)", then E-value and identity ranges. For example: "Genus: Foo (3
                // sequences) Has e-value from 1.0e-50 to 2.0e-10."
                String toolTip;
                if (isExternal)
                    toolTip = tree.getTaxon(child1).getName();
                else {
                    String label = (String) child1.getAttribute("label");
                    if (label == null)
                        label = "Untitled";
                    int externalCount = getExternalCount(child1);
                    toolTip = label + " (" + externalCount + " sequence" + (externalCount != 1 ? "s" : "") + ")";
                }
                if (levelName != null)
                    toolTip = levelName + ": " + toolTip;

                Double minEValue1 = getMinEValue(child1);
                Double maxEValue1 = getMaxEValue(child1);
                if (minEValue1 != null)
                    if (Double.compare(maxEValue1, minEValue1) == 0)
                        toolTip += " Has e-value " + formatEValue(minEValue1) + ".";
                    else
                        toolTip += " Has e-value from " + formatEValue(minEValue1) + " to " + formatEValue(maxEValue1) + ".";
                Double minIdentity = getMinIdentity(child1);
                Double maxIdentity = getMaxIdentity(child1);
                if (minIdentity != null)
                    if (Double.compare(maxIdentity, minIdentity) == 0)
                        toolTip += " Has identity " + formatIdentity(minIdentity) + ".";
                    else
                        toolTip += " Has identity from " + formatIdentity(minIdentity) + " to " + formatIdentity(maxIdentity) + ".";

                try {
                    pathNode = new PTreemapRectangle(new Rectangle2D.Float((float) r.getX(), (float) r.getY(),
                            (float) r.getWidth(), (float) r.getHeight()), c, toolTip);
                    pathNode.setNode(child1);
                    // Colours by the share of the node's leaves that pass the current threshold,
                    // which needs the "weighting" and "threshold_exceeded_count" attributes cached
                    // earlier.
                    updateRectangleColor(pathNode);
                    rectangles.add(pathNode);
                } catch (ArrayIndexOutOfBoundsException ex) {
                    Logs.temp("error");
                }
                pathNode.setStroke(new BasicStroke(0));

                // Leaves get only a name label, clickable for their URL or alignment. Species
                // nodes get a label plus a drawn subtree. Every other internal node gets a label,
                // and its children are laid out in the space below it.
                if (isExternal) {
                    PTreeText text = new PTreeText(tree.getTaxon(child1).getName(), (String) child1.getAttribute("URL"),
                            hasAlignment() ? child1 : null, getEValue(node), getIdentity(node), toolTip, 600, false);
                    greyOutText(text);
                    texts.add(text);
                    Rectangle2D rectangle2D = text.getBounds();
                    text.setBounds(r.getX() + (PTreemapRectangle.getRectangleRoundedness(r) / 2), r.getY(),
                            rectangle2D.getWidth(),
                            rectangle2D.getHeight());
                    text.constrainFontSizeTo(r.getWidth() - 2.0 * innerGapX, r.getHeight() - 2.0 * innerGapY);
                    text.setOverrideFontSize(12, false);
                    text.setWidth(r.getWidth());
                    text.setGreekThreshold(0);
                    pathNode.addChild(text);
                    rootRectangle.addChild(pathNode);
                } else if (TaxonomicLevel.Species.toString().equalsIgnoreCase(levelName)) {
                    Object labelString = child1.getAttribute("label");
                    String label = labelString == null ? "Untitled" : labelString.toString();
                    // The font size is fitted while the label still shows the placeholder count;
                    // the real leaf count replaces it only after the subtree is built.
                    PTreeText text = new PTreeText(label + " (1000)", null,
                            hasAlignment() ? pathNode.getNode() : null,
                            (Double) pathNode.getNode().getAttribute("maxEValue"),
                            (Double) pathNode.getNode().getAttribute("minIndentity"), toolTip, 600, false);
                    greyOutText(text);
                    texts.add(text);
                    text.constrainFontSizeTo(r.getWidth() - 2.0, .2 * r.getHeight());
                    text.setOverrideFontSize(12, false);
                    text.setGreekThreshold(0);
                    double heightOffset = text.getSizeHeight();

                    // The subtree gets the rectangle's size minus side gaps and label height,
                    // floored at 0 so a tiny rectangle cannot give a negative size.
                    PRootedTree subTree = new PRootedTree(tree, TreeMapViewer.this, child1,
                            Math.max(r.getWidth() - 2.0 * innerGapX, 0),
                            Math.max(r.getHeight() - heightOffset - innerGapY, 0));

                    int count = subTree.getExternalNodesInSubtree(tree, child1).size();
                    text.setText(label + " (" + count + ")");

                    subTree.setOffset(r.getX() + innerGapX, r.getY() + innerGapY + heightOffset);

                    Rectangle2D rectangle2D = text.getBounds();
                    text.setBounds(r.getX() + (PTreemapRectangle.getRectangleRoundedness(r) / 2), r.getY(),
                            r.getWidth(),
                            rectangle2D.getHeight());

                    text.setWidth(r.getWidth());
                    pathNode.addChild(text);
                    pathNode.addChild(subTree);
                    subtrees.add(subTree);
                    rootRectangle.addChild(pathNode);

                } else {
                    Object labelString = child1.getAttribute("label");
                    PTreeText text = new PTreeText(labelString == null ? "Untitled" : labelString.toString(), null,
                            hasAlignment() ? pathNode.getNode() : null,
                            (Double) pathNode.getNode().getAttribute("maxEValue"),
                            (Double) pathNode.getNode().getAttribute("minIndentity"), toolTip, 600, false);
                    greyOutText(text);
                    texts.add(text);
                    text.constrainFontSizeTo(r.getWidth() - 2.0, .2 * r.getHeight());
                    text.setOverrideFontSize(12, false);
                    text.setGreekThreshold(0);
                    Rectangle2D rectangle2D = text.getBounds();
                    text.setBounds(r.getX() + (PTreemapRectangle.getRectangleRoundedness(r) / 2), r.getY(), rectangle2D.getWidth(),
                            rectangle2D.getHeight());
                    double sizeHeight = text.getSizeHeight();

                    // Children go below the label, inset sideways by the gap and floored at zero
                    // size. The recursive call uses a fresh gap of half of 1% of this rectangle's
                    // smaller side and flips the palette order.
                    Rectangle2D.Double childRectangle = new Rectangle2D.Double(
                            r.getX() + innerGapX, r.getY() + sizeHeight,
                            Math.max(r.getWidth() - 2.0 * innerGapX, 0), Math.max(r.getHeight() - innerGapY - sizeHeight, 0));
                    pathNode.addChild(text);
                    rootRectangle.addChild(pathNode);
                    layoutChildren(child1, childRectangle, (float) Math.min(0.01 * r.getWidth(), 0.01 * r.getHeight()) / 2,
                            colorIndex, !reversePalette, subtrees, levelIndex1,
                            levelDepth1, false);
                }

            }

            // Removes the finished strip from the remaining bounds. A strip spanning the width
            // moves the top edge down by its height; otherwise the left edge moves right by its
            // width.
            if (wide)
                bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY() + childBounds.getHeight(),
                        bounds.getWidth(), bounds.getHeight() - childBounds.getHeight());
            else
                bounds = new Rectangle2D.Double(bounds.getX() + childBounds.getWidth(), bounds.getY(),
                        bounds.getWidth() - childBounds.getWidth(), bounds.getHeight());

            i += blocks.size();
        }

    }

    /**
     * Missing identity counts as 0, so a leaf with no identity fails any positive identity
     * threshold.
     */
    protected static double getIdentity(Node x) {
        Object identity = x.getAttribute("identity");
        if (identity == null)
            return 0;
        else return (Double) identity;
    }

    /**
     * Parses the attribute's string form, so either a number or numeric text is accepted. A
     * missing value gives 0, the best possible E-value.
     */
    protected static double getEValue(Node c) {
        Object eVal = c.getAttribute("eValue");
        if (eVal == null)
            return 0;
        return Double.parseDouble("" + eVal);
    }

    /**
     * Moves each channel 20% of the way toward 255 with integer division. For example, 194 becomes
     * 255 - 61 * 4 / 5 = 207.
     */
    private static Color lighten(Color c) {
        int r = c.getRed();
        r = 255 - (255 - r) * 4 / 5;
        int g = c.getGreen();
        g = 255 - (255 - g) * 4 / 5;
        int b = c.getBlue();
        b = 255 - (255 - b) * 4 / 5;
        return new Color(r, g, b);
    }


    /**
     * Despite its name, returns the smallest block ratio measured along the strip, width/height
     * for a full-width strip. layoutChildren keeps adding children while this value stays above 1.
     */
    private double worstAspectRatio(List<Rectangle2D> blocks, boolean wide) {
        if (blocks.size() == 0)
            return Double.MAX_VALUE;
        double ratio = Double.MAX_VALUE;
        for (Rectangle2D block : blocks) {
            if (wide)
                ratio = Math.min(ratio, block.getWidth() / block.getHeight());
            else
                ratio = Math.min(ratio, block.getHeight() / block.getWidth());
        }
        return ratio;
    }

    /**
     * horizontal keeps the full width and sets the height to units * unitSize; otherwise it keeps
     * the full height and sets the width.
     */
    protected Rectangle2D sliceRectangle(Rectangle2D bounds, float units, float unitSize, boolean horizontal) {
        if (horizontal) {
            return new Rectangle2D.Float((float) bounds.getX(), (float) bounds.getY(), (float) bounds.getWidth(), unitSize * units);
        } else {
            return new Rectangle2D.Float((float) bounds.getX(), (float) bounds.getY(), unitSize * units, (float) bounds.getHeight());
        }
    }

    /**
     * Leaf count of the subtree, memoised in the "weighting" attribute; leaves weigh 1.
     */
    protected int getWeighting(Node parent) {
        Object test = parent.getAttribute("weighting");
        if (test instanceof Integer)
            return (Integer) test;
        if (tree.isExternal(parent)) {
            parent.setAttribute("weighting", 1);
            return 1;
        } else {
            int i = 0;
            for (Object o : tree.getChildren(parent)) {
                Node x = (Node) o;
                i += getWeighting(x);
            }
            parent.setAttribute("weighting", i);
            return i;
        }
    }

    /**
     * Stores on each node how many leaves below it are on the counted side of the threshold. In
     * E-value mode those are leaves strictly above it (failing); in identity mode, leaves at or
     * above it (passing). Internal nodes store the sum over their children.
     */
    protected int countAboveThreshold(Node x, double threshold) {

        double score = isEValueMode() ? getEValue(x) : getIdentity(x);
        if (tree.isExternal(x)) {
            int i = isEValueMode() ? score > threshold ? 1 : 0 : score >= threshold ? 1 : 0;
            x.setAttribute("threshold_exceeded_count", i);
            return i;
        } else {
            int sum = 0;
            for (Object o : tree.getChildren(x)) {
                Node node = (Node) o;
                sum += countAboveThreshold(node, threshold);
            }
            x.setAttribute("threshold_exceeded_count", sum);
            return sum;
        }
    }

    /**
     * Zero prints as "0"; anything else prints in one-decimal scientific notation, such as
     * 3.2e-05.
     */
    private static String formatEValue(double eVal) {
        if (eVal == 0.0)
            return "0";
        else
            return String.format("%1.1e", eVal);
    }

    private static String formatIdentity(double identity) {
        // Values just under 1 are clamped to .999 so they print "99.9%" instead of rounding up to
        // "100.0%"; exactly 1 prints "100%" and 0.5 prints "50.0%".
        if (identity < 1.0 && identity > 0.9994) {
            identity = .999;
        }
        if (identity == 1) {
            return "100%";
        }
        return String.format("%1.1f%%", 100 * identity);
    }

    /**
     * Recounts threshold hits from rootNode, then re-greys every label and recolours every
     * rectangle.
     */
    public void updateThreshold(int v) {
        double threshold = isEValueMode() ? getEValueThreshold() : getIdentityThreshold();
        countAboveThreshold(rootNode, threshold);
        if (isEValueMode()) {
            setStatus("Greying out sequences with E-Value>" + formatEValue(threshold));
        } else
            setStatus("Greying out sequences with Identity<" + formatIdentity(threshold));
        // Snapshots each list while holding its lock, because the layout thread may still be
        // adding entries and iterating a synchronized list without the lock is not safe.
        ArrayList<PTreeText> textsCopy;
        synchronized (texts) {
            textsCopy = new ArrayList<PTreeText>(texts);
        }
        for (PTreeText n : textsCopy) {
            greyOutText(n);
        }
        ArrayList<PTreemapRectangle> rectsCopy;
        synchronized (rectangles) {
            rectsCopy = new ArrayList<PTreemapRectangle>(rectangles);
        }
        for (PTreemapRectangle n : rectsCopy) {
            updateRectangleColor(n);
        }

    }

    /**
     * Text with no value of the current kind keeps its current greyed state.
     */
    private void greyOutText(PTreeText n) {
        if (isEValueMode()) {
            double eValue = getEValueThreshold();
            Double nodeEValue = n.getEValue();
            if (nodeEValue != null) {
                boolean greyOut = nodeEValue > eValue;
                n.setGreyed(greyOut);
            }

        } else {
            double identity = getIdentityThreshold();
            Double nodeIdentity = n.getIdentity();
            if (nodeIdentity != null) {
                boolean greyOut = nodeIdentity < identity;
                n.setGreyed(greyOut);
            }
        }
    }

    /**
     * Turns the cached count into the fraction of leaves that pass. In E-value mode the count is
     * of failures, so it is inverted. For example, 1 of 4 leaves above the E-value threshold gives
     * 0.75.
     */
    private void updateRectangleColor(PTreemapRectangle n) {

        int totalLeaves = (Integer) n.getNode().getAttribute("weighting");
        int greyLeaves = (Integer) n.getNode().getAttribute("threshold_exceeded_count");
        double percentGrey = (double) greyLeaves / totalLeaves;
        if (isEValueMode())
            percentGrey = 1 - percentGrey;
        n.setColorLevel(percentGrey);

    }

    /**
     * Maps slider value s in 0..10000 to an E-value on a log scale between minEValue and
     * maxEValue, where s = 0 sits at the max end. Zero bounds are replaced by Double.MIN_VALUE so
     * log10 stays finite. For example, min 1e-50, max 1e-10 and s = 5000 give 1e-30. The two ends
     * are set just past max or min so the extreme leaf is not greyed.
     */
    private double getEValueThreshold() {
        int v = 10000 - thresholdSlider.getValue();
        double ratio = v / 10000.0d;
        double min = minEValue != 0 ? minEValue : Double.MIN_VALUE;
        double max = maxEValue != 0 ? maxEValue : Double.MIN_VALUE;
        double logMin = Math.log10(min);
        double logMax = Math.log10(max);
        double eValue = Math.pow(10, (logMin + ratio * (logMax - logMin)));
        if (Double.compare(eValue, Double.MIN_VALUE) == 0)
            eValue = 0;
        if (v == 10000)
            eValue = maxEValue * 1.0001;
        else if (v == 0)
            eValue = minEValue * 1.0001;
        return eValue;
    }

    /**
     * Slider value / 10000 as an identity fraction; for example, 7500 gives 0.75.
     */
    private double getIdentityThreshold() {
        int v = thresholdSlider.getValue();
        double ratio = v / 10000.0d;
        return ratio;
    }

    private boolean isEValueMode() {
        return eValueButton.isSelected();
    }

    /**
     * True when the bounds are taller than wide; nodes is not read.
     */
    private boolean isWide(Rectangle2D bounds, List<Node> nodes) {
        return bounds.getWidth() / bounds.getHeight() < 1.0;
    }

    /**
     * Builds the viewer UI and returns at once. Layout runs on thread t, while t2 repaints every
     * second until t sets finished, so the treemap appears as it grows. The threshold controls
     * must exist before updateThresholdDisplay and any threshold event.
     */
    public JComponent getComponent() {
        long time = Logs.start();
        canvas = new PCanvas();
        if (SystemUtilities.isMac()) {
            canvas.setDefaultRenderQuality(PPaintContext.LOW_QUALITY_RENDERING);
        }
        AtomicBoolean finished = new AtomicBoolean(false);
        Thread t = new Thread("TreeMapViewer calculate rectangles in getComponent()") {

            public void run() {
                long time = Logs.start();
                buildTreemap(canvas);
                Logs.duration(time, 0, "calculateRectangles");
                finished.set(true);
                canvas.repaint();
            }
        };

        Thread t2 = new Thread() {
            public void run() {
                while (!finished.get()) {
                    canvas.repaint();
                    ThreadUtilities.sleep(1000);
                }
            }
        };
        // In AWT, BUTTON2_MASK shares its value with ALT_MASK, so these and-masks make panning
        // need Alt plus left drag, as the status text says. mousePressed ignores Alt presses so a
        // pan does not also zoom.
        PZoomEventHandler zoomHandler = canvas.getZoomEventHandler();
        zoomHandler.getEventFilter().setAndMask(InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK);
        PPanEventHandler panHandler = canvas.getPanEventHandler();
        panHandler.getEventFilter().setAndMask(InputEvent.BUTTON2_MASK | InputEvent.BUTTON1_MASK);
        PInputEventListener pInputEventListener = new PBasicInputEventHandler() {
            public void mouseEntered(PInputEvent e) {
                PNode pickedNode = e.getPickedNode();

                onHover(pickedNode, true);
            }

            public void mouseExited(PInputEvent e) {
                PNode pickedNode = e.getPickedNode();
                onHover(pickedNode, false);
            }

            // Right button zooms out. Left button first offers the click to handleClick for
            // alignments and URLs, and zooms in only if handleClick does not consume it.
            public void mousePressed(PInputEvent e) {
                if (e.isAltDown())
                    return;
                PNode pickedNode = e.getPickedNode();
                if (e.isRightMouseButton()) {
                    zoomTo(pickedNode, canvas, e.getPosition(), true);
                } else {
                    if (handleClick(pickedNode))
                        return;
                    zoomTo(pickedNode, canvas, e.getPosition(), false);
                }
            }

        };
        canvas.addInputEventListener(pInputEventListener);
        mainPanel = new JPanel(new BorderLayout()) {
            private boolean firstPaint = true;

            // On the first paint, when the panel has its real size, the camera is fitted to the
            // whole treemap; later paints keep the user's view.
            public void paintComponent(Graphics g) {
                if (firstPaint) {
                    firstPaint = false;
                    PBounds globalBounds = rootRectangle.getGlobalBounds();
                    canvas.getCamera().setViewBounds(globalBounds);
                }
                super.paintComponent(g);
            }
        };
        // Horizontal slider from 0 to 10000, starting at 0. With E-values that start is a
        // threshold above every hit; with identities it is 0.
        thresholdSlider = new JSlider(0, 0, 10000, 0);
        thresholdSlider.setOpaque(false);
        // The label's preferred size is frozen from this wide sample text, so later threshold text
        // does not resize the layout.
        thresholdLabel = new JLabel("8.8e-300x");
        thresholdLabel.setPreferredSize(thresholdLabel.getPreferredSize());
        thresholdLabel.setOpaque(false);
        thresholdSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                onThresholdChanged();
            }
        });
        eValueButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onThresholdChanged();
            }
        });
        identityButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                onThresholdChanged();
            }
        });
        eValueButton.setOpaque(false);
        identityButton.setOpaque(false);
        Font f = eValueButton.getFont();
        eValueButton.setFont(f.deriveFont(f.getSize() - 1f));
        identityButton.setFont(f.deriveFont(f.getSize() - 1f));
        JPanel thresholdPanel = new JPanel(new BorderLayout());
        thresholdPanel.setOpaque(false);
        thresholdPanel.add(thresholdSlider, BorderLayout.CENTER);
        thresholdPanel.add(thresholdLabel, BorderLayout.EAST);
        ButtonGroup bg = new ButtonGroup();
        bg.add(eValueButton);
        eValueButton.setBorder(new EmptyBorder(1, 3, 1, 3));
        identityButton.setBorder(new EmptyBorder(1, 3, 1, 3));
        bg.add(identityButton);
        Box west = Box.createVerticalBox();
        west.add(identityButton);
        west.add(eValueButton);

        // The E-value/identity choice is offered only when every leaf got an identity; otherwise a
        // fixed E-value label stands in its place.
        if (hasIdentities)
            thresholdPanel.add(west, BorderLayout.WEST);
        else
            thresholdPanel.add(new GLabel("E-Value threshold: ", false), BorderLayout.WEST);

        mainPanel.add(thresholdPanel, BorderLayout.NORTH);
        mainPanel.setBackground(Color.white);
        mainPanel.add(canvas, BorderLayout.CENTER);
        JComponent statusBar = createStatusBar();
        mainPanel.add(statusBar, BorderLayout.SOUTH);
        Logs.duration(time, 0, "Initial setup");
        t.start();
        t2.start();
        updateThresholdDisplay();
        return mainPanel;
    }

    /**
     * Shared handler for the slider and both radio buttons: recounts, regreys, refreshes the label
     * and tooltip, and repaints.
     */
    private void onThresholdChanged() {
        updateThreshold(thresholdSlider.getValue());
        updateThresholdDisplay();
        canvas.repaint();
    }

    private void updateThresholdDisplay() {
        thresholdLabel.setText(isEValueMode() ? formatEValue(getEValueThreshold()) : formatIdentity(getIdentityThreshold()));
        thresholdSlider.setToolTipText("Control the identity or e-value threshold at which sequences are greyed out. Currently set to grey out sequences with " + (isEValueMode() ? "E-Value>" + formatEValue(getEValueThreshold()) : "Identity<" + formatIdentity(getIdentityThreshold())));
    }

    private JComponent createStatusBar() {
        statusLabel = new GLabel();
        statusLabel.setBackground(Color.WHITE);
        statusLabel.setOpaque(true);
        statusLabel.setSmall(true);
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        Dimension minSize = statusLabel.getMinimumSize();
        statusLabel.setMinimumSize(new Dimension(0, minSize.height));
        setStatus("");
        return statusLabel;
    }

    /**
     * An empty string restores the default mouse help; calls made before createStatusBar only take
     * effect through the default path later.
     */
    public void setStatus(String text) {
        if (text.equals(""))
            text = "Left click zooms in. Right click" + (SystemUtilities.isMac() ? " (ctrl-click)" : "") + " zooms out. Alt-left button drag scrolls the view.";
        if (statusLabel != null)
            statusLabel.setText(text);
    }

    /**
     * Zoom state: lastZoomed is the rectangle last fitted to the view, and pendingZoom is a
     * rectangle zoomed into past its own bounds.
     */
    private PNode lastZoomed = null;


    private PNode pendingZoom = null;

    /**
     * Clicks on a child node climb to the enclosing rectangle; a click on the top-hit marker first
     * moves the zoom point to the marker's right middle. A left click on a new rectangle fits it
     * to the view, and another left click on it zooms 2x about the click point. A right click then
     * returns to that rectangle, and any other right click shows everything. Each move animates
     * over 500 ms.
     */
    private void zoomTo(PNode pickedNode, PCanvas canvas, Point2D location, boolean zoomOut) {

        if (pickedNode == null)
            return;
        if (!(pickedNode instanceof PTreemapRectangle)) {
            if (pickedNode == topHit)
                location = new Point2D.Double(topHit.getGlobalBounds().getMaxX(), topHit.getGlobalBounds().getCenterY());

            zoomTo(pickedNode.getParent(), canvas, location, zoomOut);
        } else {
            PBounds viewBounds = canvas.getCamera().getViewBounds();

            Rectangle2D animateToBounds;
            if (this.pendingZoom == pickedNode && zoomOut) {
                animateToBounds = pickedNode.getGlobalBounds();
                pendingZoom = null;
                lastZoomed = pickedNode;
            } else if (zoomOut) {
                lastZoomed = null;
                pendingZoom = null;
                animateToBounds = rootRectangle.getGlobalBounds();
            } else if (lastZoomed == pickedNode && pickedNode.getParent() != null) {
                double inverseZoomLevel = 2d;
                double width = viewBounds.getWidth() / inverseZoomLevel;
                double height = viewBounds.getHeight() / inverseZoomLevel;
                double x = location.getX();
                double y = location.getY();
                animateToBounds = new Rectangle2D.Double(x - (double) width / 2, y - (double) height / 2, width, height);
                pendingZoom = pickedNode;
            } else {
                lastZoomed = pickedNode;
                pendingZoom = null;
                animateToBounds = pickedNode.getGlobalBounds();
            }

            long duration = 500;
            canvas.getCamera().animateViewToCenterBounds(animateToBounds, true, duration);
        }
    }

    /**
     * highlightNode runs first and sets the rectangle tooltip; a hovered label then overwrites the
     * status with its own text plus a click hint.
     */
    private void onHover(PNode pickedNode, boolean b) {
        highlightNode(pickedNode, b);
        if (pickedNode instanceof TopHit)
            topHit.setMouseOver(b);
        if (pickedNode instanceof PTreeText) {
            PTreeText text = (PTreeText) pickedNode;
            text.setMouseOver(b);
            String toolTipText = text.getToolTip();
            if (toolTipText == null) {
                toolTipText = text.getText() + ".";
                Double eValue = text.getEValue();
                if (eValue != null)
                    toolTipText += " Has e-value " + formatEValue(eValue) + ".";
                Double identity = text.getIdentity();
                if (identity != null)
                    toolTipText += " Has identity " + formatIdentity(identity) + ".";
            }
            URL url = text.getUrl();
            if (b && text.shouldHandleURLClick(canvas))
                if (text.getNodeToShowAlignmentFor() != null)
                    toolTipText += " Click to view alignment.";
                else if (url != null)
                    toolTipText += " Click to open in web browser.";
            setStatus(toolTipText);
        }
    }

    /**
     * Climbs from any picked node to its nearest PTreemapRectangle ancestor and highlights it or
     * restores it.
     */
    private void highlightNode(PNode pickedNode, boolean b) {
        if (!(pickedNode instanceof PTreemapRectangle) && pickedNode.getParent() != null)
            highlightNode(pickedNode.getParent(), b);
        else if (pickedNode instanceof PTreemapRectangle) {
            PTreemapRectangle pTreemapRectangle = (PTreemapRectangle) pickedNode;
            if (b) {
                pTreemapRectangle.highlight();
                setStatus(pTreemapRectangle.getTooltip());
            } else {
                pTreemapRectangle.backToNormal();
                setStatus("");
            }
        }
    }

    /**
     * Depth-first, in child order, adding the taxon name of every leaf under n.
     */
    private void collectSequenceNames(List<String> names, Node n) {
        if (tree.isExternal(n)) {
            names.add(tree.getTaxon(n).getName());
        } else {
            for (Object child : tree.getChildren(n)) {
                collectSequenceNames(names, (Node) child);
            }
        }
    }

    /**
     * With the local viewer, opens a sub-alignment of the node's leaves, adding "Query" back when
     * it was hidden from the layout. Otherwise it sends a "select" element listing the names to
     * the outgoing message handler. An unlabelled node is titled after its first leaf.
     */
    private void showAlignment(Node n) {
        String label = (String) n.getAttribute("label");
        Logs.temp("show alignment for = " + label);
        List<String> names = new ArrayList<String>();
        collectSequenceNames(names, n);
        if (label == null)
            label = names.get(0);
        assert names.size() > 0;
        Logs.temp("names=" + Logs.collectionToString(names));


        if (TreeMapViewer.useLocalViewer || Program.isRunningFromAnApplet()) {
            if (hasQueryNode)
                names.add("Query");
            SequenceAlignmentUtils.openViewers(SequenceAlignmentUtils.createSubAlignment(label, alignmentDocument, names));
        } else {
            Element select = new Element("select");
            for (String name : names) {
                select.addContent(new Element("sequence").setText(name));
            }
            getOutgoingMessageHandler().handleMessage(select, getClass().getName(), true);
        }
    }

    /**
     * @param pickedNode the node that was clicked
     * @return true if click is consumed, false otherwise.
     */
    private boolean handleClick(PNode pickedNode) {

        // Only labels can consume a click, and a node alignment takes priority over the label's
        // URL.
        if (pickedNode instanceof PTreeText) {
            PTreeText text = (PTreeText) pickedNode;
            if (text.shouldHandleURLClick(canvas)) {
                Node node = text.getNodeToShowAlignmentFor();
                if (node != null) {
                    showAlignment(node);
                    return true;
                } else {
                    URL url = text.getUrl();
                    if (url != null) {
                        Logs.temp("show url=" + url);
                        SystemUtilities.openUrl(url, mainPanel);
                        return true;
                    }

                }
            }
        }
        return false;
    }


    /**
     * Stores "externalChildCount" only on internal nodes, because leaves return 1 without an
     * attribute. getExternalCount is therefore only called for internal nodes.
     */
    private int countExternalNodes(RootedTree tree, Node node) {
        if (tree.isExternal(node))
            return 1;
        else {
            int count = 0;
            for (Object o : tree.getChildren(node)) {
                Node n = (Node) o;
                count += countExternalNodes(tree, n);
            }
            node.setAttribute("externalChildCount", count);
            return count;
        }
    }

    private int getExternalCount(Node node) {
        return (Integer) node.getAttribute("externalChildCount");
    }

    /**
     * Registers a label for threshold greying; the label for topHitNode also gets the top-hit
     * marker that buildTreemap attaches afterwards.
     */
    public void addText(PTreeText text, Node node) {
        texts.add(text);
        if (node == topHitNode)
            topHit=new TopHit(text, text.getFont());
    }
    /**
     * Returns the canvas created by getComponent, which is null until getComponent has run.
     */
    public JComponent getPrintableComponent()
    {
        return canvas;
    }
}

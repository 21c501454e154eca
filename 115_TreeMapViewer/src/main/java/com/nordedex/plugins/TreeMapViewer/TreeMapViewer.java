/*
 * Draws a rooted tree of sequence hits as a nested, squarified treemap on a Piccolo canvas, and
 * greys out sequences by an E-value or identity threshold that the user picks with a slider. The
 * constructor picks the node to display, skipping a sibling leaf named "Query". When the
 * alignment's first row is the query, it also computes an identity for each leaf against that row.
 * It then caches per-node value ranges, leaf counts, weightings and threshold counts as node
 * attributes. getComponent builds the Swing panel and starts a background thread that runs layout,
 * which recursively slices rectangles and attaches text and subtree nodes. Slider and radio-button
 * changes call refresh, which recounts threshold passes from the cached attributes and recolours
 * every recorded rectangle and text.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.common.F;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.TaxonomyDocument.TaxonomicLevel;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.event.PBasicInputEventHandler;
import edu.umd.cs.piccolo.event.PInputEvent;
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
 * Use Node Attributes to store and retrieve
 */
class TreeMapViewer extends DocumentViewer {

    /**
     * The full tree. Its node attributes act as the cache for every derived value this viewer
     * reads back later.
     */
    private RootedTree tree;

    /**
     * May be null. hasAlignment checks it, and only then do text clicks open alignments.
     */
    private SequenceAlignmentDocument alignment;

    /**
     * Four-entry palette. When shadeByLevel is set it is indexed by the rank band from
     * taxonomicLevelDepth (0..3); otherwise it is indexed by sibling position.
     */
    private static Color[] colors = new Color[]{
            new Color(194, 217, 255),
            new Color(197, 255, 194),
            new Color(255, 197, 171),
            new Color(255, 236, 194),
    };

    public static final float spacing = 50;
    /**
     * Fixed logical drawing area. Every top-level rectangle is added as its child, and its global
     * bounds are the fully zoomed-out view.
     */
    private PPath canvasBackground = PPath.createRectangle(0, 0, 40000, 30000);
    public static final float textWidth = 600;
    private boolean shadeByLevel = true;
    private GLabel statusLabel;
    private JPanel mainPanel;
    /**
     * Synchronized because layout fills this list on the background thread while applyThreshold
     * copies it from the Swing thread.
     */
    private final List<PTreemapRectangle> rectangles = Collections.synchronizedList(new ArrayList<PTreemapRectangle>());
    /**
     * Starts at 0 and is replaced by the display root's cached maximum at the end of the
     * constructor.
     */
    private double maxEValue = 0.0;
    private double minEValue;
    private PCanvas canvas;
    /**
     * Filled by layoutChildren and registerText. It is synchronized for the same cross-thread
     * reason as rectangles.
     */
    private final List<PTreeText> texts = Collections.synchronizedList(new ArrayList<PTreeText>());
    private static final String MIN_E_VALUE_KEY = "minEValue";
    private static final String MAX_E_VALUE_KEY = "maxEValue";
    private static final String MIN_IDENTITY_KEY = "minIndentity";
    private static final String MAX_IDENTITY_KEY = "maxIdentity";
    private static final String E_VALUE_KEY = "eValue";
    private static final String IDENTITY_KEY = "identity";
    /**
     * Created in getComponent before the layout thread starts. Both threshold getters read it, so
     * layout depends on that order.
     */
    private JSlider thresholdSlider;
    static final float defaultFontSize = 12.0f;
    /**
     * Starts as the tree root and becomes the non-query child when the root has exactly two
     * children and one leaf is named Query.
     */
    private Node displayRoot;
    private static final String QUERY_NAME = "Query";
    /**
     * When set, showAlignment adds the query's name to the rows it opens.
     */
    private boolean hasQuery = false;
    private static boolean preferNativeAlignment = true;
    /**
     * The slider runs from 0 to this value. The identity threshold is the position divided by it.
     */
    private static final int SLIDER_MAX = 10000;
    /**
     * Selected by default. The constructor switches to identityButton when every leaf received an
     * identity.
     */
    private JRadioButton eValueButton = new JRadioButton("E-Value threshold: ", true);
    private JRadioButton identityButton = new JRadioButton("Identity threshold: ");
    private JLabel thresholdLabel;
    /**
     * True only when each leaf under displayRoot found an identity. It decides whether the mode
     * buttons are shown.
     */
    private boolean allIdentitiesKnown = false;
    /**
     * The first leaf, in child order, whose hitNumber attribute is 0. registerText wraps this
     * leaf's text in a TopHit.
     */
    private Node topHitNode = null;
    private TopHit topHit;

    /**
     * The order of calls matters. computeRanges must run before the root's min/max are read.
     * getWeighting, countExternalChildren and countExceedingThreshold fill the attributes that
     * layoutChildren and updateRectangleColor cast without null checks.
     */
    public TreeMapViewer(RootedTree tree, SequenceAlignmentDocument alignment) {
        this.tree = tree;
        this.alignment = alignment;
        displayRoot = tree.getRootNode();
        List<Node> children = tree.getChildren(displayRoot);
        // Example: if the root's children are a leaf named Query and clade X, then X becomes the
        // display root, and the query gets no rectangle of its own.
        if (children.size() == 2) {
            Node c1 = children.get(0);
            Node c2 = children.get(1);
            Taxon c1t = tree.getTaxon(c1);
            Taxon c2t = tree.getTaxon(c2);
            if (c1t != null && QUERY_NAME.equals(c1t.getName())) {
                displayRoot = c2;
                hasQuery = true;
            } else if (c2t != null && QUERY_NAME.equals(c2t.getName())) {
                displayRoot = c1;
                hasQuery = true;
            }
        }

        // Identities are computed only when row 0 is named Query. Because the query is row 0, its
        // string is set before any other row is compared with it.
        if (alignment != null && alignment.getNumberOfSequences() > 1 && alignment.getSequence(0).getName().equals(QUERY_NAME)) {
            String query = null;
            Map<String, Double> db = new HashMap<String, Double>();
            for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                SequenceDocument sequence = alignment.getSequence(i);
                String name = sequence.getName();
                if(name.equals(QUERY_NAME)) {
                    query = sequence.getSequenceString();
                } else {
                    double identity = pairIdentity(query, sequence.getSequenceString());
                    db.put(name, identity);
                }
            }

            // Stops at the first leaf with no matching name. Leaves after that keep no identity,
            // and getIdentity reports 0 for them.
            allIdentitiesKnown = assignIdentities(displayRoot, db);
            identityButton.setSelected(allIdentitiesKnown);
            eValueButton.setSelected(!allIdentitiesKnown);
            topHitNode = findTopHit(displayRoot);
        }
        // Stores THRESHOLD_COUNT_KEY on every node under displayRoot, so updateRectangleColor can
        // read it while layout runs.
        countExceedingThreshold(displayRoot, maxEValue * 1.1);
        // Fills the min/max E-value and identity attributes bottom-up. The next two lines then
        // read the root's totals.
        computeRanges(tree, displayRoot);
        minEValue = getMinEValue(displayRoot);
        maxEValue = getMaxEValue(displayRoot);
        this.countExternalChildren(tree, displayRoot);
        getWeighting(displayRoot);
    }

    /**
     * Returns the fraction of matching columns, ignoring case. It counts only the span from the
     * first to the last non-gap character of s, and skips columns where both rows have a gap. A
     * gap in q facing a letter in s counts against identity. Example: q="AC-GT" and s="-c-GA" give
     * the span 1..4. Column 2 is skipped. C/c and G/G match and T/A does not, so the result is
     * 2/3.
     */
    private double pairIdentity(String q, String s) {
        int len = q.length();
        if (len != s.length() || len == 0) {  // should be the same length '-'s included.  If not, must be just a bad entry.
            return 0;
        }
        // If s is all gaps, start stays len-1 and end stays 0. The counting loop then does not
        // run, and total stays 0.
        int start = len - 1;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) != '-') {
                start = i;
                break;
            }
        }
        int end = 0;    // inclusive
        for (int i = len - 1; i >= 0; i--) {
            if (s.charAt(i) != '-') {
                end = i;
                break;
            }
        }
        int common = 0;
        int total = 0;
        for (int i = start; i <= end; i++) {
            if (q.charAt(i) != '-' || s.charAt(i) != '-') {
                total++;
                if (Character.toLowerCase(q.charAt(i)) == Character.toLowerCase(s.charAt(i))) {
                    common++;
                }
            }
        }
        // A span with no counted columns gives 0 instead of dividing by zero.
        if (total == 0) {
            return 0;
        }
        return ((double) common) / total;
    }

    /**
     * Stores IDENTITY_KEY on each leaf, looked up by taxon name. It returns false as soon as one
     * leaf has no entry, so the rest of the subtree is left unassigned.
     */
    private boolean assignIdentities(Node n, Map<String, Double> db) {
        if (tree.isExternal(n)) {
            String name = tree.getTaxon(n).getName();
            Double identity = db.get(name);
            if (identity == null) {
                Logs.info("failed to find identity for " + name);
                return false;
            }
            n.setAttribute(IDENTITY_KEY, identity);
            return true;
        } else {
            for (Node child : tree.getChildren(n)) {
                if (!assignIdentities(child, db)) {
                    return false;
                }
            }
            return true;
        }
    }

    boolean hasAlignment() {
        return alignment != null;
    }

    /**
     * These four getters return null for a node that computeRanges never reached. layoutChildren
     * checks the min values for null before formatting.
     */
    Double getMinEValue(Node n) {
        return (Double) n.getAttribute(MIN_E_VALUE_KEY);
    }

    Double getMaxEValue(Node n) {
        return (Double) n.getAttribute(MAX_E_VALUE_KEY);
    }

    Double getMinIdentity(Node n) {
        return (Double) n.getAttribute(MIN_IDENTITY_KEY);
    }

    Double getMaxIdentity(Node n) {
        return (Double) n.getAttribute(MAX_IDENTITY_KEY);
    }

    /**
     * Works post-order. A leaf's range is its own value, which is 0 when the attribute is missing.
     * An internal node takes the min and max over its children. Example: leaves with E-values 1e-5
     * and 3e-2 and identities 0.9 and 0.7 give the parent an E-value range of 1e-5..3e-2 and an
     * identity range of 0.7..0.9.
     */
    public void computeRanges(RootedTree tree, Node node) {
        double minEValue = Double.MAX_VALUE;
        double maxEValue = 0.0;
        double minIdentity = 1.0;
        double maxIdentity = 0.0;

        // A node that already holds MIN_E_VALUE_KEY is treated as done, so calling this again does
        // not recompute stale ranges.
        if (node.getAttribute(MIN_E_VALUE_KEY) != null) {
            return;
        }

        List<Node> children = tree.getChildren(node);
        if(children != null && children.size() != 0) {
            for (Node child : children) {
                computeRanges(tree, child);
                minEValue = Math.min(minEValue, getMinEValue(child));
                maxEValue = Math.max(maxEValue, getMaxEValue(child));
                minIdentity = Math.min(minIdentity, getMinIdentity(child));
                maxIdentity = Math.max(maxIdentity, getMaxIdentity(child));
            }
        } else {// terminal node leaf node
            minEValue = getEValue(node);
            maxEValue = minEValue;
            minIdentity = getIdentity(node);
            maxIdentity = minIdentity;
        }
        node.setAttribute(MIN_E_VALUE_KEY, minEValue);
        node.setAttribute(MAX_E_VALUE_KEY, maxEValue);
        node.setAttribute(MIN_IDENTITY_KEY, minIdentity);
        node.setAttribute(MAX_IDENTITY_KEY, maxIdentity);
    }

    /**
     * Runs on the background thread that getComponent starts. All rectangles are created first.
     * Species subtrees build their paths only afterwards, and the top-hit marker is added last.
     */
    public void layout(PCanvas canvas) {
        canvasBackground.setStroke(null);
        canvas.getLayer().addChild(canvasBackground);
        List<PRootedTree> subTrees = new ArrayList<PRootedTree>();
        // The recursion starts with spacing -1 (automatic), avoid 1 and lightness -1, so the first
        // level gets lightness 0, the unlightened palette colour.
        Node dr = findDisplayRoot();
        layoutChildren(dr, canvasBackground.getBounds(), -1, 1, false, subTrees, taxonomicDepth, -1, true);   // taxonomicDepth is set by findDisplayRoot().
        for (int i = 0; i < subTrees.size(); i++) {
            PRootedTree subtree = subTrees.get(i);
            // Subtrees with zero raw width get no tree path.
            if (subtree.getRawWidth() != 0
                    ) {
                subtree.createTreePath();
            }
        }
        // topHit exists only if registerText received the text for topHitNode during layout.
        if (topHit != null) {
            topHit.addToParent();
        }

    }

    /**
     * Depth-first, in child order. It returns the first leaf whose hitNumber, read as an integer,
     * is 0, or null when no leaf matches.
     */
    private Node findTopHit(Node n) {
        if (tree.isExternal(n)) {
            Object o = n.getAttribute("hitNumber");
            if (o != null && Integer.parseInt(o.toString()) == 0) {
                return n;
            } else {
                return null;
            }
        }
        for (Node child : tree.getChildren(n)) {
            Node topHit = findTopHit(child);
            if (topHit != null) {
                return topHit;
            }
        }
        return null;
    }

    /**
     * The rank band of the displayed root. findDisplayRoot updates it and layout passes it as the
     * starting shade.
     */
    private int taxonomicDepth = 0;
    /**
     * Caches the number of leaves under a node. That count sets the node's rectangle area.
     */
    private static final String WEIGHTING_KEY = "weighting";
    /**
     * Caches the number of leaves under a node that pass the test in countExceedingThreshold.
     */
    private static final String THRESHOLD_COUNT_KEY = "threshold_exceeded_count";

    /**
     * Descends through chains of single children. At each step it records the rank band of a node
     * that has a rank, so the deepest ranked node in the chain decides taxonomicDepth. The walk
     * ends at the first node with zero or several children.
     */
    private Node findDisplayRoot() {
        /*
         * Display at less than an ambiguous rank as defined by taxonomicLevelDepth()
         */
        Node n = displayRoot;
        while (tree.getChildren(n).size() == 1) {
            n = tree.getChildren(n).get(0);
            int depth = taxonomicLevelDepth(TaxonomicLevel.valueOfString((String) n.getAttribute("taxonomicLevel")));
            if (depth >= 0) {
                taxonomicDepth = depth;
            }
        }
        return n;
    }

    /**
     * Maps a rank to one of four bands by its enum position: before Class is 0, before Family is
     * 1, before Species is 2, and Species or later is 3. NoRank gives -1, which callers treat as
     * "keep the inherited band". The result depends on the declaration order of TaxonomicLevel.
     */
    private static int taxonomicLevelDepth(TaxonomicLevel level) {
        if (level == TaxonomicLevel.NoRank) {
            return -1;
        }
        if (level.ordinal() < TaxonomicLevel.Class.ordinal()) {
            return 0;
        }
        if (level.ordinal() < TaxonomicLevel.Family.ordinal()) {
            return 1;
        }
        if (level.ordinal() < TaxonomicLevel.Species.ordinal()) {
            return 2;
        }
        return 3;
    }

    /**
     * Builds a squarified treemap. Starting at child i, a row grows one child at a time until its
     * smallest aspect ratio drops to 1 or below. The row is laid as a strip across one side of
     * bounds, bounds shrinks past that strip, and the loop repeats. Each child is inset by
     * spacing. Leaves get text, species get a drawn subtree, and other internal nodes recurse
     * below their label with reverse flipped.
     */
    private void layoutChildren(Node n, Rectangle2D bounds, float spacing, int avoid, boolean reverse, List<PRootedTree>
            subtrees, int shadeIndex, int lightness, boolean firstIteration) {
        List<Node> c = this.tree.getChildren(n);
        // On the first call, the child list is replaced by n itself, so the display root gets its
        // own labelled rectangle that contains its children.
        if (firstIteration) {
            // as a convenience make sure the root displays the terminology from it's single child.
            c.clear();
            c.add(n);
        }
        if (c.size() == 0) {
            return;
        }
        Collections.sort(c, new ChildOrderComparator(this));
        List<Rectangle2D> row;
        // i advances by the size of the row just laid out, so each child is placed exactly once.
        for (int i = 0; i < c.size(); i += row.size()) {
            // Sums the weights of the children not yet placed. The scaling then turns weight into
            // length along the side the strip spans. Example: bounds 100 wide by 200 tall with
            // weights [4,2,2] give 25 per unit. The first child fills a 100x100 strip with ratio
            // 1, so it forms a row alone. The remaining 100x100 area holds [2,2] as two 100x50
            // strips.
            int total = 0;
            for (int j = i; j < c.size(); j++) {
                total += getWeighting(c.get(j));
            }
            boolean wideBounds = isWide(bounds, null);
            double scaling = wideBounds ? bounds.getHeight() / total : bounds.getWidth() / total;
            row = new ArrayList<Rectangle2D>();
            int rowSize = 0;
            Rectangle2D sliced = null;
            // An empty row reports Double.MAX_VALUE, so at least one child is always added.
            while (worstAspectRatio(row, wideBounds) > 1 && rowSize + i < c.size()) {
                rowSize++;
                row.clear();
                double slicedSum = 0;
                for (int j = i; j < i + rowSize; j++) {
                    slicedSum += getWeighting(c.get(j));
                }
                sliced = sliceRectangle(bounds, (float) slicedSum, (float) scaling, wideBounds);
                double scaling2 = wideBounds ? sliced.getWidth() / slicedSum : sliced.getHeight() / slicedSum;
                for (int j = i; j < i + rowSize; j++) {
                    Rectangle2D sr = sliceRectangle(sliced, getWeighting(c.get(j)), (float) scaling2, !wideBounds);
                    row.add(sr);
                    if (wideBounds) {
                        sliced = new Rectangle2D.Double(sliced.getX() + sr.getWidth(), sliced.getY(), sliced.getWidth() -
                                sr.getWidth(), sliced.getHeight());
                    } else {
                        sliced = new Rectangle2D.Double(sliced.getX(), sliced.getY() + sr.getHeight(), sliced.getWidth
                                (), sliced.getHeight() - sr.getHeight());
                    }
                }
            }
            if (spacing < 0.0f) {
                /* if the caller did not request a spacing, use 0.5% of the smallest of this bounds width/height. */
                spacing = (float) Math.min(0.01 * bounds.getWidth(), 0.01 * bounds.getHeight()) / 2;
            }
            // Caps the inset at 10% of the smaller side, so the two insets take at most 20% of it.
            // Because the value carries into later rows of this call, it can only shrink after the
            // first row.
            spacing = (float) Math.min(spacing, Math.min(0.1 * bounds.getHeight(), 0.1 * bounds.getWidth()));
            for (int j = 0; j < row.size(); j++) {
                Rectangle2D r = row.get(j);
                float inspacing = spacing;
                Rectangle2D ir = new Rectangle2D.Float((float) r.getX() + spacing, (float) r.getY() + spacing,
                        (float) r.getWidth() - 2 * spacing, (float) r.getHeight() - 2 * spacing);
                // The colour index is the sibling position, counted from the other end of the
                // palette on alternate nesting levels.
                int index = i + j;
                if (reverse) {
                    index = colors.length - 1 - index;
                }
                // Indices outside 0..3 wrap by absolute value modulo the palette size. Example: 5
                // becomes 1, and a reversed index of -2 becomes 2.
                if (!((index <= colors.length - 1 && index >= 0) || (index < colors.length - 1 && index >= 0))) {
                    index = Math.abs(index) % colors.length;
                }
                // avoid is the parent's colour index, so a child never shares its parent's sibling
                // colour. Bumping wraps 3 to 0.
                if (index == avoid) {
                    if (index == colors.length - 1) {
                        index = 0;
                    } else {
                        index++;
                    }
                }
                Color color = colors[index];
                Node cn = c.get(i + j);
                boolean isExternal = this.tree.isExternal(cn);
                String taxonomicLevel = (String) cn.getAttribute("taxonomicLevel");
                int newShadeElement = taxonomicLevelDepth(TaxonomicLevel.valueOfString(taxonomicLevel));
                // Lightness rises by one step per nesting level. When a child's rank band differs
                // from the inherited band, the band switches and lightness resets to 0. Example:
                // with an inherited band of 1 and lightness 0, an unranked child gets band 1
                // lightened once, while a band-2 child gets unlightened band 2.
                int newShadeIndex = shadeIndex;
                int newLightness = lightness + 1;
                if (newShadeElement >= 0 && newShadeElement != newShadeIndex) { // we have a taxonomic discontinuity (e.g. we have a child class called Vertibrata and a sibling called Invertibrata (need to shade new Vertibrata like
                    newShadeIndex = newShadeElement;                            // Invertibrata not Class).
                    newLightness = 0;
                }
                // When shade-by-level is on, the sibling colour chosen above is replaced by the
                // band colour, lightened once per lightness level.
                if (this.shadeByLevel) {
                    color = colors[newShadeIndex];
                    for (int l = 0; l < newLightness; l++) {
                        color = lightenColor(color);
                    }
                }
                PTreemapRectangle rectangle = null;
                String tt = null;
                // Builds the hover text. Example: an internal node labelled "Mammalia" at rank
                // Class with three leaves reads "Class: Mammalia (3 sequences)", followed by its
                // E-value and identity ranges.
                if (isExternal) {
                    tt = this.tree.getTaxon(cn).getName();
                } else {
                    String label = (String) cn.getAttribute("label");
                    if (label == null) {
                        label = "Untitled";
                    }
                    int s = getExternalChildCount(cn);
                    tt = label + " (" + s + " sequence" + (s != 1 ? "s" : "") + ")";
                }
                if (taxonomicLevel != null) {
                    tt = taxonomicLevel + ": " + tt;
                }
                Double minEValueDouble = getMinEValue(cn);
                Double maxEValueDouble = getMaxEValue(cn);
                // Equal bounds print a single value; otherwise the range is printed.
                if (minEValueDouble != null) {
                    if (Double.compare(maxEValueDouble, minEValueDouble) == 0) {
                        tt += " Has e-value " + formatEValue(minEValueDouble) + ".";
                    } else {
                        tt += " Has e-value from " + formatEValue(minEValueDouble) + " to " + formatEValue(maxEValueDouble)
                                + ".";
                    }
                }
                Double minIdentityDouble = getMinIdentity(cn);
                Double maxIdentityDouble = getMaxIdentity(cn);
                if (minIdentityDouble != null) {
                    if (Double.compare(maxIdentityDouble, minIdentityDouble) == 0) {
                        tt += " Has identity " + formatIdentity(minIdentityDouble) + ".";
                    } else {
                        tt += " Has identity from " + formatIdentity(minIdentityDouble) + " to " + formatIdentity(maxIdentityDouble) + ".";
                    }
                }

                // updateRectangleColor casts the weighting and threshold-count attributes, so cn
                // must already carry both from the constructor.
                try {
                    rectangle = new PTreemapRectangle(new Rectangle2D.Float(
                            (float) ir.getX(), (float) ir.getY(),
                            (float) ir.getWidth(), (float) ir.getHeight()), color, tt);
                    rectangle.setNode(cn);
                    updateRectangleColor(rectangle);
                    rectangles.add(rectangle);
                } catch (ArrayIndexOutOfBoundsException e) {
                    Logs.info("error");
                }
                rectangle.setStroke(new BasicStroke(0));
                // A leaf gets a text carrying its URL attribute, plus its node when an alignment
                // exists, so a click can open it. Missing E-values and identities arrive as 0, not
                // null.
                if (isExternal) {
                    PTreeText text = new PTreeText(this.tree.getTaxon(cn).getName(), (String) cn.getAttribute("URL"), hasAlignment() ? cn : null, getEValue(cn), getIdentity(cn), tt, textWidth, false);
                    updateTextGreying(text);
                    texts.add(text);
                    Rectangle2D bounds2D = text.getBounds();
                    // The text is shifted right by half of getRectangleRoundedness(ir), away from
                    // the rectangle's rounded corner.
                    text.setBounds(ir.getX() + (PTreemapRectangle.getRectangleRoundedness(ir) / 2), ir.getY(), bounds2D.getWidth(), bounds2D.getHeight());
                    text.constrainFontSizeTo(ir.getWidth() - 2 * inspacing, ir.getHeight() - 2 * inspacing);
                    text.setOverrideFontSize(12, false /* not emphasized */);
                    text.setWidth(ir.getWidth());
                    text.setGreekThreshold(0);
                    rectangle.addChild(text);
                    canvasBackground.addChild(rectangle);
                } else if (TaxonomicLevel.Species.toString().equalsIgnoreCase(taxonomicLevel)) {
                    // Display species differently to higher levels.  Desired behaviour is for the species to be displayed as subtree text or
                    // as many subtrees as is possible while still having text be legible (without manual zooming) for the species.
                    // alt-dragging to scroll one direction will allow users to maximise visable species if they wish.
                    Object l = cn.getAttribute("label");
                    if (l == null) {
                        l = "Untitled";
                    }
                    String label = l.toString();
                    // The text's height is measured with the provisional "(1000)" suffix and used
                    // to size the subtree. setText then replaces that suffix with the subtree's
                    // actual leaf count.
                    final PTreeText text = new PTreeText(label + " (1000)", null,
                            hasAlignment() ? rectangle.getNode() : null,
                            (Double) rectangle.getNode().getAttribute(MAX_E_VALUE_KEY),
                            (Double) rectangle.getNode().getAttribute(MIN_IDENTITY_KEY),
                            tt, textWidth, false);
                    updateTextGreying(text);
                    texts.add(text);
                    // The label's font is limited to 20% of the rectangle's height, leaving the
                    // rest for the subtree.
                    text.constrainFontSizeTo(ir.getWidth() - 2, 0.2 * ir.getHeight());
                    text.setOverrideFontSize(12, false /* not emphasized */);
                    text.setGreekThreshold(0);
                    double textHeight = text.getSizeHeight();
                    // The subtree fills the inset area below the label. Its width and height are
                    // clamped at 0 for tiny rectangles.
                    PRootedTree subtree = new PRootedTree(this.tree, this, cn, Math.max(ir.getWidth() - inspacing * 2, 0), Math.max(ir.getHeight() - textHeight - inspacing, 0));
                    text.setText(label + " (" + subtree.getExternalNodesInSubtree(this.tree, cn).size() + ")");
                    subtree.setOffset(ir.getX() + inspacing, ir.getY() + inspacing + textHeight);
                    Rectangle2D bounds2D = text.getBounds();
                    text.setBounds(ir.getX() + (PTreemapRectangle.getRectangleRoundedness(ir) / 2), ir.getY(),
                            ir.getWidth(), bounds2D.getHeight());
                    text.setWidth(ir.getWidth());
                    rectangle.addChild(text);
                    rectangle.addChild(subtree);
                    // Collected so that layout can create every tree path after all rectangles
                    // exist.
                    subtrees.add(subtree);
                    canvasBackground.addChild(rectangle);
                } else {
                    Object l = cn.getAttribute("label");
                    final PTreeText text = new PTreeText(l == null ? "Untitled" : l.toString(), null,
                            hasAlignment() ? rectangle.getNode() : null, (Double) rectangle.getNode().getAttribute
                            (MAX_E_VALUE_KEY),
                            (Double) rectangle.getNode().getAttribute(MIN_IDENTITY_KEY), tt, textWidth, false);
                    updateTextGreying(text);
                    texts.add(text);

                    text.constrainFontSizeTo(ir.getWidth() - 2, 0.2 * ir.getHeight());

                    text.setOverrideFontSize(12, false /* not emphasized */);
                    text.setGreekThreshold(0);
                    Rectangle2D textBounds = text.getBounds();
                    text.setBounds(ir.getX() + (PTreemapRectangle.getRectangleRoundedness(ir) / 2), ir.getY(), textBounds.getWidth(), textBounds.getHeight());
                    double h = text.getSizeHeight();
                    // The area left for the children: below the label's height h, inset on both
                    // sides, and clamped to non-negative sizes.
                    Rectangle2D.Double b = new Rectangle2D.Double(ir.getX() + inspacing, ir.getY() + h, Math.max(ir
                            .getWidth() - 2 * inspacing, 0), Math.max(ir.getHeight() - inspacing - h, 0));
                    rectangle.addChild(text);
                    canvasBackground.addChild(rectangle);
                    // Recurses with spacing equal to half of 1% of this rectangle's smaller side.
                    // It avoids this rectangle's colour index and reverses the colour order.
                    layoutChildren(cn, b, (float) Math.min(0.01 * ir.getWidth(), 0.01 * ir.getHeight()) / 2,
                            index, !reverse, subtrees, newShadeIndex, newLightness, false);
                }
            }
            // sliced now holds the strip remainder with the strip's full thickness, so bounds
            // moves past the strip just filled: down in a tall area, right in a wide one.
            if (wideBounds) {
                bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY() + sliced.getHeight(), bounds.getWidth
                        (), bounds.getHeight() - sliced.getHeight());
            } else {
                bounds = new Rectangle2D.Double(bounds.getX() + sliced.getWidth(), bounds.getY(), bounds.getWidth()
                        - sliced.getWidth(), bounds.getHeight());
            }
        }
    }

    /**
     * Missing identities count as 0.
     */
    protected static double getIdentity(Node n) {
        Object val = n.getAttribute(IDENTITY_KEY);
        if (val == null) {
            return 0;
        } else {
            return (Double) val;
        }
    }

    /**
     * The value is parsed from its string form, so either a numeric or a string attribute works. A
     * missing value counts as 0.0.
     */
    protected static double getEValue(Node n) {
        Object val = n.getAttribute(E_VALUE_KEY);
        if (val == null) {
            return 0.0;
        }
        return Double.parseDouble("" + val);
    }

    /**
     * Moves each channel one fifth of the way toward 255, using integer division. Example: 194
     * becomes 255 - (61*4)/5 = 255 - 48 = 207.
     */
    private static Color lightenColor(Color c) {
        int r = c.getRed();
        r = 255 - (255 - r) * 4 / 5;
        int g = c.getGreen();
        g = 255 - (255 - g) * 4 / 5;
        int b = c.getBlue();
        b = 255 - (255 - b) * 4 / 5;
        return new Color(r, g, b);
    }

    /**
     * Despite its name, returns the smallest width/height ratio in the row (or height/width when
     * toTheRight is false). layoutChildren keeps adding children while this value is above 1.
     */
    private double worstAspectRatio(List<Rectangle2D> row, boolean toTheRight) {
        if (row.size() == 0) {
            return Double.MAX_VALUE;
        }
        double maxar = Double.MAX_VALUE;
        for (Rectangle2D r : row) {
            if (toTheRight) {
                maxar = Math.min(maxar, r.getWidth() / r.getHeight());
            } else {
                maxar = Math.min(maxar, r.getHeight() / r.getWidth());
            }
        }
        return maxar;
    }

    /**
     * Returns a rectangle at the origin of bounds. With toTheRight it keeps the full width and
     * sets height to scaling*weighting; otherwise it keeps the full height and sets width. Callers
     * move the origin themselves.
     */
    protected Rectangle2D sliceRectangle(Rectangle2D bounds, float weighting, float scaling,
                                         boolean toTheRight) {
        if (toTheRight) {
            return new Rectangle2D.Float(
                    (float) bounds.getX(), (float) bounds.getY(),
                    (float) bounds.getWidth(), scaling * weighting);
        }
        return new Rectangle2D.Float(
                (float) bounds.getX(), (float) bounds.getY(),
                scaling * weighting, (float) bounds.getHeight());
    }

    /**
     * Counts leaves and memoizes the count on every visited node, so a cached Integer is returned
     * without recounting. A leaf weighs 1 and an internal node weighs the sum of its children.
     */
    protected int getWeighting(Node n) {
        Object val = n.getAttribute(WEIGHTING_KEY);
        if (val instanceof Integer) {
            return (Integer) val;
        }
        if (this.tree.isExternal(n)) {
            n.setAttribute(WEIGHTING_KEY, 1);
            return 1;
        }
        int weighting = 0;
        for (Node c : this.tree.getChildren(n)) {
            weighting += getWeighting(c);
        }
        n.setAttribute(WEIGHTING_KEY, weighting);
        return weighting;
    }

    /**
     * In E-value mode, counts leaves whose value is above the threshold (the ones to grey). In
     * identity mode, counts leaves at or above it (the ones to keep). Every node stores its count.
     * Example: E-values 1e-10, 1e-3 and 0.5 against 1e-2 give 1.
     */
    protected int countExceedingThreshold(Node n, double threshold) {
        double val = isEValueMode() ? getEValue(n) : getIdentity(n);
        if (this.tree.isExternal(n)) {
            int i;
            if (isEValueMode()) {
                i = val > threshold ? 1 : 0;
            } else {
                i = val >= threshold ? 1 : 0;
            }
            n.setAttribute(THRESHOLD_COUNT_KEY, i);
            return i;
        }
        int i = 0;
        for (Node c : this.tree.getChildren(n)) {
            i += countExceedingThreshold(c, threshold);
        }
        n.setAttribute(THRESHOLD_COUNT_KEY, i);
        return i;
    }

    /**
     * Zero prints as "0"; anything else uses one-decimal scientific notation, e.g. 0.000123 gives
     * "1.2e-04".
     */
    private static String formatEValue(double val) {
        if (val == 0) {
            return "0";
        } else {
            return String.format("%1.1e", val);
        }
    }

    /**
     * Values just under 1 are clamped to 0.999 because %1.1f would otherwise round them up to
     * "100.0%". Example: 0.9996 shows "99.9%", exactly 1 shows "100%", and 0.85 shows "85.0%".
     */
    private static String formatIdentity(double percentDouble) {
        if (percentDouble < 1 && percentDouble > 0.9994) {
            percentDouble = 0.999;
        }
        if (percentDouble == 1) {
            return "100%";
        } else {
            return String.format("%1.1f%%", percentDouble * 100);
        }
    }

    /**
     * Recounts from displayRoot with the current mode and threshold, then updates the status line.
     * Texts and rectangles are each copied under their lock and updated outside it, so concurrent
     * adds from the layout thread do not break the iteration.
     */
    public void applyThreshold(int sliderPosition) {
        double threshold = isEValueMode() ? getEValueThreshold() : getIdentityThreshold();
        countExceedingThreshold(displayRoot, threshold);
        if (isEValueMode()) {
            setStatusText("Greying out sequences with E-Value>" + formatEValue(threshold));
        } else {
            setStatusText("Greying out sequences with Identity<" + formatIdentity(threshold));
        }
        ArrayList<PTreeText> tempTexts;
        synchronized (texts) {
            tempTexts = new ArrayList<PTreeText>(texts);
        }
        for (PTreeText tr : tempTexts) {
            updateTextGreying(tr);
        }
        ArrayList<PTreemapRectangle> temprectangles;
        synchronized (rectangles) {
            temprectangles = new ArrayList<PTreemapRectangle>(rectangles);
        }
        for (PTreemapRectangle r : temprectangles) {
            updateRectangleColor(r);
        }
    }

    /**
     * A text with no value for the current mode keeps its previous greyed state.
     */
    private void updateTextGreying(PTreeText tr) {
        boolean greyed = false;
        if (isEValueMode()) {
            double threshold = getEValueThreshold();
            Double val = tr.getEValue();
            if (val == null) {
                return;
            }
            greyed = val > threshold;
        } else {
            double threshold = getIdentityThreshold();
            Double val = tr.getIdentity();
            if (val == null) {
                return;
            }
            greyed = val < threshold;
        }
        tr.setGreyed(greyed);
    }

    /**
     * Yields the fraction of leaves that pass in either mode. In E-value mode the stored count is
     * of failures, so it is flipped. Example: a weighting of 4 with 1 leaf above the E-value
     * threshold gives 0.75.
     */
    private void updateRectangleColor(PTreemapRectangle r) {
        int weighting = (Integer) r.getNode().getAttribute(WEIGHTING_KEY);
        int passed = (Integer) r.getNode().getAttribute((THRESHOLD_COUNT_KEY));
        double valuerProportion = ((double) passed) / (double) weighting; // below threshold
        if (isEValueMode()) {
            valuerProportion = 1 - valuerProportion;
        }
        r.setColorLevel(valuerProportion);
    }

    /**
     * The slider runs reversed. Between its ends the threshold is interpolated on a log scale
     * between the cached min and max E-values. Zeros become Double.MIN_VALUE so log10 stays
     * finite, and a result equal to MIN_VALUE maps back to 0. Example: min 1e-50, max 1e-2 and
     * slider 5000 give 10^(-50 + 0.5*48) = 1e-26.
     */
    private double getEValueThreshold() {
        int raw = SLIDER_MAX - thresholdSlider.getValue();
        double proportion = raw / (double) SLIDER_MAX;
        double maxEValue = this.maxEValue != 0 ? this.maxEValue : Double.MIN_VALUE;
        double minEValue = this.minEValue != 0 ? this.minEValue : Double.MIN_VALUE;
        double max = Math.log10(maxEValue);
        double min = Math.log10(minEValue);
        double thresh = Math.pow(10, min + proportion * (max - min));
        if (Double.compare(thresh, Double.MIN_VALUE) == 0) {
            thresh = 0.0;
        }
        // At the slider's ends, the threshold is set just above the max or min so that value
        // itself passes. At the initial position 0, no E-value is greyed.
        if (raw == SLIDER_MAX) {
            thresh = this.maxEValue * 1.0001;    // slightly higher to ensure inclusion
        } else if (raw == 0) {
            thresh = this.minEValue * 1.0001;
        }
        return thresh;
    }

    /**
     * Linear in the slider position, e.g. 7500 gives 0.75.
     */
    private double getIdentityThreshold() {
        return thresholdSlider.getValue() / (double) (SLIDER_MAX);
    }

    private boolean isEValueMode() {
        return eValueButton.isSelected();
    }

    /**
     * True when the rectangle is taller than it is wide. A square gives false. The list argument
     * is not read.
     */
    private boolean isWide(Rectangle2D rect, List<Node> ignoreThese) {
        if (rect.getWidth() / rect.getHeight() < 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the canvas, slider, mode buttons and status bar, then starts the layout thread and a
     * repainter. The repainter repaints once a second until layout sets sizesCalculated. The
     * controls are created before the threads start because layout reads the slider and buttons.
     */
    @Override
    public JComponent getComponent() {
        long t1 = Logs.start();
        canvas = new PCanvas();
        canvas.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        if (SystemUtilities.isMac()) {
            canvas.setDefaultRenderQuality(PPaintContext.LOW_QUALITY_RENDERING);
        } ;
        // Shared by both threads. The layout thread sets it when done, which ends the repainter's
        // loop.
        final AtomicBoolean sizesCalculated = new AtomicBoolean(false);
        Thread rectanglesThread = new Thread("TreeMapViewer calculate rectangles in getComponent()") {
            @Override
            public void run() {
                long t1 = Logs.start();
                layout(canvas);
                Logs.duration(t1, 0, "calculateRectangles");
                sizesCalculated.set(true);
                canvas.repaint();
            }
        };
        Thread repainter = new Thread() {
            @Override
            public void run() {
                while (!sizesCalculated.get()) {
                    canvas.repaint();
                    ThreadUtilities.sleep(1000);
                }
            }
        };
        canvas.getZoomEventHandler().getEventFilter().setAndMask(12);
        canvas.getPanEventHandler().getEventFilter().setAndMask(24);

        canvas.addInputEventListener(new PBasicInputEventHandler() {
            public void mouseEntered(PInputEvent event) {
                PNode n = event.getPickedNode();
                handleHover(n, true);
            }

            public void mouseExited(PInputEvent event) {
                PNode n = event.getPickedNode();
                handleHover(n, false);
            }

            // Presses with Alt held return early, so an Alt-drag scroll (as the status text
            // describes) neither zooms nor clicks. A right click zooms out.
            public void mousePressed(PInputEvent event) {
                if (event.isAltDown()) {
                    return;
                }
                PNode n = event.getPickedNode();
                if (event.isRightMouseButton()) {
                    zoomTo(n, canvas, event.getPosition(), true);
                } else {
                    // A left click first tries to open an alignment or URL. It zooms only when the
                    // click was not consumed.
                    if (handleUrlClick(n)) {
                        return;
                    }
                    zoomTo(n, canvas, event.getPosition(), false);
                }
            }
        });

        // On the first paint, the camera is set to show the whole background area.
        mainPanel = new JPanel(new BorderLayout()) {

            private boolean firstPaint = true;

            @Override
            public void paintComponent(Graphics g) {
                if (firstPaint) {
                    firstPaint = false;
                    PBounds bounds = canvasBackground.getGlobalBounds();
                    canvas.getCamera().setViewBounds(bounds);
                }
                super.paintComponent(g);
            }
        };

        thresholdSlider = new JSlider(JSlider.HORIZONTAL, 0, SLIDER_MAX, 0);
        thresholdSlider.setOpaque(false);
        // The preferred size is frozen at the width of this sample text, so later threshold labels
        // do not resize the slider row.
        thresholdLabel = new JLabel("8.8e-300x");
        thresholdLabel.setPreferredSize(thresholdLabel.getPreferredSize());
        thresholdLabel.setOpaque(false);

        // The slider and both mode buttons all go through refresh, which recounts, relabels and
        // repaints.
        thresholdSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent ce) {
                refresh();
            }
        });
        eValueButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        identityButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                refresh();
            }
        });
        eValueButton.setOpaque(false);
        identityButton.setOpaque(false);
        Font f = eValueButton.getFont();
        eValueButton.setFont(f.deriveFont(f.getSize() - 1f));
        identityButton.setFont(f.deriveFont(f.getSize() - 1f));

        JPanel sliderPanel = new JPanel(new BorderLayout());
        sliderPanel.setOpaque(false);
        sliderPanel.add(thresholdSlider, BorderLayout.CENTER);
        sliderPanel.add(thresholdLabel, BorderLayout.EAST);

        ButtonGroup bg = new ButtonGroup();
        bg.add(eValueButton);
        eValueButton.setBorder(new EmptyBorder(1, 3, 1, 3));
        identityButton.setBorder(new EmptyBorder(1, 3, 1, 3));
        bg.add(identityButton);
        Box buttonPanel = Box.createVerticalBox();
        buttonPanel.add(identityButton);
        buttonPanel.add(eValueButton);

        // The mode buttons appear only when every identity is known. Otherwise a fixed E-value
        // label is shown, and eValueButton stays selected from the constructor.
        if (allIdentitiesKnown) {
            sliderPanel.add(buttonPanel, BorderLayout.WEST);
        } else {
            sliderPanel.add(new GLabel("E-Value threshold: ", false), BorderLayout.WEST);
        }
        mainPanel.add(sliderPanel, BorderLayout.NORTH);
        mainPanel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        mainPanel.add(canvas, BorderLayout.CENTER);
        mainPanel.add(createStatusBar(), BorderLayout.SOUTH);
        Logs.duration(t1, 0, "Initial setup");

        // Both threads start only after the panel and its controls exist.
        rectanglesThread.start();
        repainter.start();

        updateThresholdLabel();
        return mainPanel;
    }

    /**
     * The threshold is reapplied before the label is updated, and both happen before the repaint.
     */
    private void refresh() {
        applyThreshold(thresholdSlider.getValue());
        updateThresholdLabel();
        canvas.repaint();
    }

    /**
     * The label and tooltip are both derived from the current mode and slider position.
     */
    private void updateThresholdLabel() {
        thresholdLabel.setText(isEValueMode() ? formatEValue(getEValueThreshold()) : formatIdentity(getIdentityThreshold()));
        thresholdSlider.setToolTipText("Control the identity or e-value threshold at which sequences are greyed out. Currently set to grey out sequences with " + (isEValueMode() ? "E-Value>" + formatEValue(getEValueThreshold()) : "Identity<" + formatIdentity(getIdentityThreshold())));
    }

    private JComponent createStatusBar() {
        statusLabel = new GLabel();
        statusLabel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        statusLabel.setOpaque(true);
        statusLabel.setSmall(true);
        statusLabel.setHorizontalAlignment(SwingConstants.LEFT);
        Dimension d = statusLabel.getMinimumSize();
        statusLabel.setMinimumSize(new Dimension(0, d.height));  // indicates we are ok with the text being cropped
        setStatusText("");
        return statusLabel;
    }

    /**
     * An empty string shows the usage help. Calls made before createStatusBar are ignored.
     */
    public void setStatusText(String s) {
        if (s.equals("")) {
            s = "Left click zooms in. Right click" + (SystemUtilities.isMac() ? " (ctrl-click)" : "") + " zooms out. Alt-left button drag scrolls the view.";
        }
        if (statusLabel != null) {
            statusLabel.setText(s);
        }
    }

    /**
     * Tracks zoom state: lastZoomNode is the rectangle zoomed to, and pendingZoomNode is the
     * rectangle magnified past its bounds.
     */
    private PNode lastZoomNode = null;
    private PNode pendingZoomNode = null;
    private static final String EXTERNAL_CHILD_COUNT_KEY = "externalChildCount";

    /**
     * Walks up from a picked text or other node to the nearest PTreemapRectangle. A first left
     * click zooms to a rectangle's bounds, and a second left click on it magnifies 2x around the
     * click. A right click then returns to that rectangle, and any other right click shows the
     * whole background and clears both states.
     */
    private void zoomTo(PNode n, PCanvas canvas, Point2D where, boolean out) {
        if (n == null) {
            return;
        } else if (!(n instanceof PTreemapRectangle)) {
            // For a click on the top-hit marker, the zoom centres on the marker's right edge
            // rather than on the click point.
            if (n == topHit) {
                where = new Point2D.Double(topHit.getGlobalBounds().getMaxX(), topHit.getGlobalBounds().getCenterY());
            }
            zoomTo(n.getParent(), canvas, where, out);
            return;
        } else {
            PBounds current = canvas.getCamera().getViewBounds();
            Rectangle2D targetBounds;
            if (pendingZoomNode == n && out) {
                targetBounds = n.getGlobalBounds();
                pendingZoomNode = null;
                lastZoomNode = n;
            } else if (out) {
                lastZoomNode = null;
                pendingZoomNode = null;
                targetBounds = canvasBackground.getGlobalBounds();
            } else if (lastZoomNode == n && n.getParent() != null) {
                double factor = 2;
                double width = current.getWidth() / factor;
                double height = current.getHeight() / factor;
                double x = where.getX();
                double y = where.getY();
                targetBounds = new Rectangle2D.Double(x - width / 2, y - height / 2, width, height);
                pendingZoomNode = n;
            } else {
                lastZoomNode = n;
                pendingZoomNode = null;
                targetBounds = n.getGlobalBounds();
            }
            int duration = 500;
            // The camera animates over 500 ms to centre the target bounds.
            canvas.getCamera().animateViewToCenterBounds(targetBounds, true, duration);
        }
    }

    /**
     * highlightNode sets the status line from the enclosing rectangle first. Hovering a text then
     * replaces that status with the text's own description.
     */
    private void handleHover(PNode n, boolean in) {
        highlightNode(n, in);
        if (n instanceof TopHit) {
            topHit.setMouseOver(in);
        }
        if (n instanceof PTreeText) {
            final PTreeText nt = (PTreeText) n;
            nt.setMouseOver(in);
            String tt = nt.getToolTip();
            // A text with no tooltip of its own gets one built from its text, E-value and
            // identity.
            if (tt != null) {
            } else {
                tt = nt.getText() + ".";
                Double val = nt.getEValue();
                if (val != null) {
                    tt += " Has e-value " + formatEValue(val) + ".";
                }
                val = nt.getIdentity();
                if (val != null) {
                    tt += " Has identity " + formatIdentity(val) + ".";
                }
            }
            URL url = nt.getUrl();
            // Click hints are added only on entry, and only when the text would handle a click. An
            // alignment takes precedence over a URL, matching handleUrlClick.
            if (in && nt.shouldHandleURLClick(canvas)) {
                if (nt.getNodeToShowAlignmentFor() != null) {
                    tt += " Click to view alignment.";
                } else if (url != null) {
                    tt += " Click to open in web browser.";
                }
            }
            setStatusText(tt);
        }
    }

    /**
     * Climbs the parent chain to the nearest PTreemapRectangle. A node with no such ancestor
     * changes nothing.
     */
    private void highlightNode(PNode n, boolean highlight) {
        if (!(n instanceof PTreemapRectangle) && n.getParent() != null) {
            highlightNode(n.getParent(), highlight);
            return;
        }
        if (n instanceof PTreemapRectangle) {
            PTreemapRectangle rect = (PTreemapRectangle) n;
            if (highlight) {
                rect.highlight();
                setStatusText(rect.getTooltip());
            } else {
                rect.backToNormal();
                setStatusText("");
            }
        }

    }

    /**
     * Appends leaf taxon names depth-first, in child order.
     */
    private void collectNames(List<String> names, Node n) {
        if (tree.isExternal(n)) {
            names.add(tree.getTaxon(n).getName());
        } else {
            for (Node c : tree.getChildren(n)) {
                collectNames(names, c);
            }
        }
    }

    /**
     * The title is the node's label, or the first leaf name when there is none. With native
     * alignment preferred or F.m() true, it opens an AlignmentOpener for the collected names (plus
     * the query when present). Otherwise it sends a "select" element listing each name to the
     * outgoing message handler.
     */
    private void showAlignment(Node node) {
        String name = (String) node.getAttribute("label");
        Logs.info("show alignment for = " + name);
        List<String> names = new ArrayList<String>();
        collectNames(names, node);
        if (name == null) {
            name = names.get(0);
        }
        assert (names.size() > 0);
        Logs.info("names=" + StringUtilities.collectionToString(names));
        if (preferNativeAlignment || F.m()) {
            if (hasQuery) {
                names.add(QUERY_NAME);
            }
            AlignmentOpener opener = AlignmentOpener.create(name, alignment, names);
            AlignmentOpener.open(opener);
        } else {
            Element root = new Element("select");
            for (String sname : names) {
                Element sele = new Element("sequence");
                sele.setText(sname);
                root.addContent(sele);
            }
            this.getOutgoingMessageHandler().handleMessage(root, getClass().getName(), true);
        }
    }

    /**
     * Returns true when the click was consumed by opening an alignment or a URL; the caller then
     * skips zooming.
     */
    private boolean handleUrlClick(PNode n) {
        if (n instanceof PTreeText) {
            PTreeText pTreeText = (PTreeText) n;
            if (pTreeText.shouldHandleURLClick(canvas)) {
                // first try to display the alignment, if the plugin is configured to do so
                Node nodeToShowAlignmentFor = pTreeText.getNodeToShowAlignmentFor();
                if (nodeToShowAlignmentFor != null) {
                    showAlignment(nodeToShowAlignmentFor);
                    return true;
                }
                // anything else, just send the user to the web for where we got the data
                URL url = pTreeText.getUrl();
                if (url != null) {
                    Logs.info("show url=" + url);
                    SystemUtilities.openUrl(url, mainPanel);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores the count on internal nodes only. Leaves return 1 without an attribute, so
     * getExternalChildCount must be used only on internal nodes.
     */
    private int countExternalChildren(RootedTree tree, Node n) {
        if (tree.isExternal(n)) {
            return 1;
        } else {
            int count = 0;
            for (Node c : tree.getChildren(n)) {
                count += countExternalChildren(tree, c);
            }
            n.setAttribute(EXTERNAL_CHILD_COUNT_KEY, count);
            return count;
        }
    }

    /**
     * The unboxing cast requires that countExternalChildren has already visited this internal
     * node.
     */
    private int getExternalChildCount(Node n) {
        return (Integer) n.getAttribute(EXTERNAL_CHILD_COUNT_KEY);
    }

    /**
     * Adds the text so threshold updates reach it too. When the text belongs to topHitNode, it is
     * wrapped as the top-hit marker, and a later call for that node replaces it.
     */
    public void registerText(PTreeText text, Node node) {
        texts.add(text);
        if (node == topHitNode) {
            topHit = new TopHit(text, text.getFont());
        }
    }

    /**
     * Returns only the canvas, without the slider or status bar. It is null until getComponent has
     * run.
     */
    public JComponent getPrintableComponent() {
        return canvas;
    }
} // TreeMapViewer

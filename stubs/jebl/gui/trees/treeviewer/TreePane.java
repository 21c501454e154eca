// Stand-in for jebl.gui.trees.treeviewer.TreePane (jebl tree-viewer GUI; not served by any registry).
package jebl.gui.trees.treeviewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.TransformedRootedTree;
import jebl.gui.trees.treeviewer.decorators.BranchDecorator;
import jebl.gui.trees.treeviewer.painters.BasicLabelPainter;
import jebl.gui.trees.treeviewer.painters.Painter;
import jebl.gui.trees.treeviewer.painters.ScaleBarPainter;
import jebl.gui.trees.treeviewer.treelayouts.RectilinearTreeLayout;
import jebl.gui.trees.treeviewer.treelayouts.TreeLayout;

/**
 * Draws a rooted tree in a rectangular layout: branches across by length, tips one row each with their taxon
 * names, a scale bar below. Clicking a node selects it (shift adds to the selection); a filter text marks the
 * tips whose names contain it.
 */
public class TreePane extends JComponent {
    private static final int INSET = 10;
    private static final double NODE_RADIUS = 3;

    private RootedTree sourceTree;
    private RootedTree tree;
    private TransformedRootedTree.Transform branchTransform;
    private final Set<Node> selectedNodes = new LinkedHashSet<Node>();
    private final List<TreeSelectionListener> selectionListeners = new CopyOnWriteArrayList<TreeSelectionListener>();
    private final TreeLayout treeLayout = new RectilinearTreeLayout();
    private final BasicLabelPainter taxonLabelPainter = new BasicLabelPainter(11);
    private final ScaleBarPainter scaleBarPainter = new ScaleBarPainter();
    private BranchDecorator branchDecorator;
    private float branchLineWeight = 1.0f;
    private String referenceSequenceName;
    private final List<Node> filterMatches = new ArrayList<Node>();
    private int filterIndex = -1;

    private Map<Node, Point2D> treePoints = Collections.emptyMap();
    private final Map<Node, Point2D> nodePoints = new HashMap<Node, Point2D>();
    private double pixelsPerUnit;
    private double treeDepth;
    private boolean calibrated;
    private int calibratedWidth = -1, calibratedHeight = -1;

    public TreePane() {
        setBackground(Color.white);
        setOpaque(true);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Node node = getNodeAt(e.getPoint());
                Set<Node> selection = e.isShiftDown() ? new LinkedHashSet<Node>(selectedNodes) : new LinkedHashSet<Node>();
                if (node != null) {
                    selection.add(node);
                }
                setSelectedNodes(selection);
            }
        });
    }

    /**
     * @param tree      the tree to show (the branch transform, if any, is applied to it)
     * @param selection the nodes selected in it
     */
    public void setTree(RootedTree tree, Collection<Node> selection) {
        sourceTree = tree;
        this.tree = branchTransform == null ? tree : new TransformedRootedTree(tree, branchTransform);
        taxonLabelPainter.setTree(this.tree);
        treePoints = tree == null ? Collections.<Node, Point2D>emptyMap() : treeLayout.layout(this.tree);
        selectedNodes.clear();
        selectedNodes.addAll(selection);
        filterMatches.clear();
        filterIndex = -1;
        recalibrate();
    }

    /**
     * @return the tree shown, with the branch transform applied if one is on
     */
    public RootedTree getTree() {
        return tree;
    }

    public TreeLayout getTreeLayout() {
        return treeLayout;
    }

    /**
     * @param on        whether branch lengths are shown transformed
     * @param transform the transform to use when on
     */
    public void setBranchTransform(boolean on, TransformedRootedTree.Transform transform) {
        branchTransform = on ? transform : null;
        setTree(sourceTree, new LinkedHashSet<Node>(selectedNodes));
    }

    /**
     * @return the transform on, or null
     */
    public TransformedRootedTree.Transform getBranchTransform() {
        return branchTransform;
    }

    public Set<Node> getSelectedNodes() {
        return Collections.unmodifiableSet(new LinkedHashSet<Node>(selectedNodes));
    }

    /**
     * Selects these nodes; the listeners are told when the selection changes.
     */
    public void setSelectedNodes(Set<Node> nodes) {
        if (selectedNodes.equals(nodes)) {
            return;
        }
        selectedNodes.clear();
        selectedNodes.addAll(nodes);
        repaint();
        for (TreeSelectionListener listener : selectionListeners) {
            listener.selectionChanged();
        }
    }

    public void addTreeSelectionListener(TreeSelectionListener listener) {
        selectionListeners.add(listener);
    }

    /**
     * @param name the taxon drawn in bold as the reference sequence
     */
    public void setReferenceSequenceName(String name) {
        referenceSequenceName = name;
        repaint();
    }

    public void setBranchDecorator(BranchDecorator branchDecorator) {
        this.branchDecorator = branchDecorator;
        repaint();
    }

    public float getBranchLineWeight() {
        return branchLineWeight;
    }

    public void setBranchLineWeight(float branchLineWeight) {
        this.branchLineWeight = branchLineWeight;
        repaint();
    }

    public Painter<Node> getTaxonLabelPainter() {
        return taxonLabelPainter;
    }

    public ScaleBarPainter getScaleBarPainter() {
        return scaleBarPainter;
    }

    /**
     * Marks the tips whose taxon names contain the text (ignoring case); an empty text clears the marks.
     */
    public void setFilterText(String text) {
        filterMatches.clear();
        filterIndex = -1;
        if (tree != null && text != null && !text.isEmpty()) {
            String lower = text.toLowerCase();
            for (Node node : treePoints.keySet()) {
                String label = taxonLabelPainter.getLabel(node);
                if (tree.isExternal(node) && label != null && label.toLowerCase().contains(lower)) {
                    filterMatches.add(node);
                }
            }
            filterMatches.sort((a, b) -> Double.compare(treePoints.get(a).getY(), treePoints.get(b).getY()));
        }
        repaint();
    }

    /**
     * @return the tips matching the filter text, top to bottom
     */
    public List<Node> getFilterMatches() {
        return Collections.unmodifiableList(filterMatches);
    }

    /**
     * Selects the next (or previous) tip matching the filter, cycling, and scrolls to it.
     */
    public void jumpToNextFilterMatch(boolean forward) {
        if (filterMatches.isEmpty()) {
            return;
        }
        int n = filterMatches.size();
        filterIndex = filterIndex < 0 ? (forward ? 0 : n - 1) : (filterIndex + (forward ? 1 : n - 1)) % n;
        Node node = filterMatches.get(filterIndex);
        setSelectedNodes(Collections.singleton(node));
        Point2D p = nodePoints.get(node);
        if (p != null) {
            scrollRectToVisible(new Rectangle((int) p.getX() - 20, (int) p.getY() - 20, 40, 40));
        }
    }

    /**
     * Lays out again at the next paint (after fonts, colors or the tree changed).
     */
    public void recalibrate() {
        calibrated = false;
        revalidate();
        repaint();
    }

    /**
     * Scales the layout to a drawing area of this size, leaving room on the right for the tip labels and below
     * for the scale bar.
     */
    public void calibrate(Graphics2D g2, int width, int height) {
        nodePoints.clear();
        calibratedWidth = width;
        calibratedHeight = height;
        calibrated = true;
        if (tree == null || treePoints.isEmpty()) {
            return;
        }
        double labelWidth = 0;
        int rows = 0;
        treeDepth = 0;
        for (Map.Entry<Node, Point2D> e : treePoints.entrySet()) {
            if (tree.isExternal(e.getKey())) {
                rows++;
                labelWidth = Math.max(labelWidth, taxonLabelPainter.isVisible() ? taxonLabelPainter.getPreferredWidth(g2, e.getKey()) : 0);
            }
            treeDepth = Math.max(treeDepth, e.getValue().getX());
        }
        double scaleBarHeight = scaleBarPainter.isVisible() ? scaleBarPainter.getPreferredHeight(g2, this) : 0;
        double treeWidth = Math.max(1, width - 2 * INSET - labelWidth - 6);
        double treeHeight = Math.max(1, height - 2 * INSET - scaleBarHeight);
        pixelsPerUnit = treeDepth > 0 ? treeWidth / treeDepth : 0;
        double rowHeight = rows > 1 ? treeHeight / (rows - 1) : 0;
        double top = rows > 1 ? INSET : INSET + treeHeight / 2;
        for (Map.Entry<Node, Point2D> e : treePoints.entrySet()) {
            Point2D p = e.getValue();
            nodePoints.put(e.getKey(), new Point2D.Double(INSET + p.getX() * pixelsPerUnit, top + p.getY() * rowHeight));
        }
    }

    /**
     * @return where the node is drawn after the last calibration, or null
     */
    public Point2D getNodePoint(Node node) {
        return nodePoints.get(node);
    }

    /**
     * @return pixels per unit of branch length after the last calibration
     */
    public double getPixelsPerUnit() {
        return pixelsPerUnit;
    }

    /**
     * @return the greatest distance from the root to a node, in branch-length units
     */
    public double getTreeDepth() {
        return treeDepth;
    }

    private Node getNodeAt(java.awt.Point point) {
        for (Map.Entry<Node, Point2D> e : nodePoints.entrySet()) {
            if (e.getValue().distance(point) <= NODE_RADIUS + 2) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    public Dimension getPreferredSize() {
        if (isPreferredSizeSet() || tree == null) {
            return super.getPreferredSize();
        }
        int rows = tree.getExternalNodes().size();
        return new Dimension(400, rows * (taxonLabelPainter.getLabelFont().getSize() + 4) + 2 * INSET + 20);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getWidth(), getHeight());
        drawTree(g2, true, true, false, true, getWidth(), getHeight(), false);
        g2.dispose();
    }

    /**
     * Draws the tree into an area of this size (calibrating to it if needed).
     *
     * @param drawNodes             whether node markers are drawn
     * @param drawSelection         whether selected nodes and filter matches are highlighted
     * @param hideOverlappingLabels whether a tip label is skipped when it would overlap the one drawn before it
     * @param antialias             whether drawing is antialiased
     * @param isPrinting            whether this is for a printer or a file rather than the screen
     */
    public void drawTree(Graphics2D g2, boolean drawNodes, boolean drawSelection, boolean hideOverlappingLabels, boolean antialias,
                         int width, int height, boolean isPrinting) {
        if (!calibrated || width != calibratedWidth || height != calibratedHeight) {
            calibrate(g2, width, height);
        }
        if (tree == null || nodePoints.isEmpty()) {
            return;
        }
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setStroke(new BasicStroke(branchLineWeight));
        double lastLabelBottom = Double.NEGATIVE_INFINITY;
        List<Node> tips = new ArrayList<Node>();
        for (Node node : treePoints.keySet()) {
            Point2D p = nodePoints.get(node);
            Node parent = tree.getParent(node);
            g2.setPaint(branchDecorator == null ? Color.black : branchDecorator.getBranchPaint(tree, node));
            if (parent != null) {
                Point2D pp = nodePoints.get(parent);
                g2.draw(new Line2D.Double(pp.getX(), pp.getY(), pp.getX(), p.getY()));
                g2.draw(new Line2D.Double(pp.getX(), p.getY(), p.getX(), p.getY()));
            }
            if (tree.isExternal(node)) {
                tips.add(node);
            }
        }
        tips.sort((a, b) -> Double.compare(nodePoints.get(a).getY(), nodePoints.get(b).getY()));
        for (Node tip : tips) {
            Point2D p = nodePoints.get(tip);
            double labelHeight = taxonLabelPainter.getPreferredHeight(g2, tip);
            if (hideOverlappingLabels && p.getY() - labelHeight / 2 < lastLabelBottom) {
                continue;
            }
            lastLabelBottom = p.getY() + labelHeight / 2;
            Rectangle2D bounds = new Rectangle2D.Double(p.getX() + 6, p.getY() - labelHeight / 2, width, labelHeight);
            if (drawSelection && filterMatches.contains(tip)) {
                g2.setColor(new Color(255, 255, 150));
                g2.fill(new Rectangle2D.Double(bounds.getX() - 1, bounds.getY(), taxonLabelPainter.getPreferredWidth(g2, tip) + 2, labelHeight));
            }
            g2.setColor(Color.black);
            String label = taxonLabelPainter.getLabel(tip);
            if (label != null && label.equals(referenceSequenceName)) {
                Font old = taxonLabelPainter.getLabelFont();
                taxonLabelPainter.setLabelFont(old.deriveFont(Font.BOLD));
                taxonLabelPainter.paint(g2, tip, Painter.Justification.LEFT, bounds);
                taxonLabelPainter.setLabelFont(old);
            } else {
                taxonLabelPainter.paint(g2, tip, Painter.Justification.LEFT, bounds);
            }
        }
        for (Map.Entry<Node, Point2D> e : nodePoints.entrySet()) {
            boolean selected = drawSelection && selectedNodes.contains(e.getKey());
            if (drawNodes || selected) {
                Ellipse2D marker = new Ellipse2D.Double(e.getValue().getX() - NODE_RADIUS, e.getValue().getY() - NODE_RADIUS, 2 * NODE_RADIUS, 2 * NODE_RADIUS);
                g2.setColor(selected ? new Color(60, 120, 220) : Color.white);
                g2.fill(marker);
                g2.setColor(Color.darkGray);
                g2.setStroke(new BasicStroke(1f));
                g2.draw(marker);
            }
        }
        if (scaleBarPainter.isVisible()) {
            double barHeight = scaleBarPainter.getPreferredHeight(g2, this);
            scaleBarPainter.paint(g2, this, Painter.Justification.LEFT, new Rectangle2D.Double(INSET, height - INSET - barHeight, width - 2 * INSET, barHeight));
        }
    }
}

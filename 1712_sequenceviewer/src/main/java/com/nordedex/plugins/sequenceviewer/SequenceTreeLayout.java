/*
 * Lays out a phylogenetic tree beside an alignment and maps between tree order and the caller's
 * sequence order. The constructor takes the first tree of a phylogeny document, roots it, copies
 * it and, below 1000 sequences, sorts it. It then collects the leaves depth-first and rewrites the
 * caller's sequence list in place into that leaf order, keeping index maps both ways. Per-node
 * state (number, level, leaf count, shared name, location, visibility) lives in node attributes
 * under the keys below, and the static accessors unbox them, so they need the constructor's passes
 * to have run on that node. The viewer's tree options choose compact or full spacing and widths,
 * and the hover and click handlers find the nearest level marker or visible node within
 * HIT_RADIUS. Most failed checks call reset, which clears the tree and maps so hasTree reports
 * false and index conversion becomes identity.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.PhylogenyDocument;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.ColorBlender;

import java.awt.Color;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.SortedRootedTree;
import jebl.evolution.trees.Tree;
import jebl.gui.trees.treeviewer.TreeViewerUtilities;
import jebl.gui.trees.treeviewer.decorators.RgbBranchDecorator;

public class SequenceTreeLayout {
    /**
     * Horizontal step between levels: the fixed expandedSpacing of 15 when the full-tree option is
     * on, otherwise spacingFactor, which recomputeSpacing sets from 5 down to as low as 1 so the
     * compact column fits.
     */
    public int getLevelSpacing() {
        if (((Boolean) viewer.controls.treeOptions.fullTreeOption.getValue()).booleanValue()) {
            return expandedSpacing;
        }
        else {
            return spacingFactor;
        }
    }

    /**
     * Offset of a level from the column origin, capped at 99; e.g. compact factor 3 puts level 10
     * at 30, while full spacing puts level 7 at 15*7 = 105, clamped to 99.
     */
    public int getScaledSpacing(int level) {
        int levelSpacing = getLevelSpacing();
        return Math.min(99, levelSpacing * level);
    }

    public int getTreeDepth() {
        return treeDepth;
    }

    // true if the levels are drawn at all.
    public boolean isTreeEnabled() {
        return ((Boolean) viewer.controls.treeOptions.showTreeOption.getValue()).booleanValue();
    }

    // True when the full tree display option is on
    public boolean isDisplayingLevels() {
        return ((Boolean) viewer.controls.treeOptions.fullTreeOption.getValue()).booleanValue();
    }

    /**
     * Both widths start at 0 and are set only by recomputeSpacing, which the constructor runs only
     * when the sequence count is within getMaxTreeSequences; otherwise an enabled tree still
     * reports width 0.
     */
    public int getLabelWidth() {
        if (isTreeEnabled()) {
            if (((Boolean) viewer.controls.treeOptions.fullTreeOption.getValue()).booleanValue()) {
                return fullWidth;
            }
            else {
                return compactWidth;
            }
        }
        else {
            return 0;
        }
    }

    /**
     * Owning viewer; supplies the tree option controls, canvas locations, the sequence count and
     * the refresh hook.
     */
    private SequenceViewerManager viewer;
    private int compactWidth = 0;
    private int fullWidth = 0;
    private RootedTree tree;
    /**
     * Tree-order leaf position to index in the caller's original list; null without a tree, so
     * toSequenceIndex then passes indices through.
     */
    private int[] nodeToSequence = null;
    /**
     * Inverse of nodeToSequence: original sequence index to tree-order position.
     */
    private int[] sequenceToNode = null;
    /**
     * One more than the deepest node level, grown by assignLevels; e.g. a root with only leaf
     * children gives 2.
     */
    private int treeDepth;
    private int spacingFactor;
    private int expandedSpacing = 15;
    private List<Node> leaves;
    /**
     * Set when any internal node carries a label attribute; gates shouldShowLabels.
     */
    private boolean hasInternalLabels = false;

    /**
     * Drops the tree and both maps, so hasTree is false and the index converters become identity;
     * a non-null message is logged as an error. Node colors, leaves and per-level counts are not
     * touched.
     */
    public void reset(String debugMessage) {
        if (debugMessage != null) DebugLog.error(debugMessage);
        compactWidth = 0;
        fullWidth = 0;
        nodeToSequence = null;
        sequenceToNode = null;
        tree = null;
    }

    private boolean hasNodeColors = false;
    /**
     * Set only when the sequence count exceeds getMaxColoredSequences; read by isColoringDisabled.
     */
    private boolean tooManyForColors = false;

    /**
     * Returns null unless colors were computed, the index is non-negative and the tree-colors
     * option is on. The index selects from nodeColors, which the constructor fills in tree leaf
     * order. A hovered non-null color is blended with black using factor 7.
     */
    public Color getColor(int forSequence, boolean hovered) {
        if (nodeColors == null || forSequence < 0 || !((Boolean) viewer.controls.treeOptions.treeColorsOption.getValue()).booleanValue()) {
            return null;
        }
        else {
            Color forNode = this.nodeColors[forSequence];
            if (forNode != null && hovered) {
                forNode = ColorBlender.blend(forNode, Color.BLACK, 7);
            }
            return forNode;
        }
    }

    /**
     * Attribute keys under which this class stores state on the tree's nodes; the shared prefix
     * lets describeNode skip all of them with one test.
     */
    private static final String NUMBER_ATTRIBUTE = "sequenceViewerNumber";
    private static final String LOCATION_X_ATTRIBUTE = "sequenceViewerLocationX";
    private static final String LOCATION_Y_ATTRIBUTE = "sequenceViewerLocationY";
    private static final String EXPANDED_ATTRIBUTE = "sequenceViewerExpanded";
    private static final String VISIBLE_ATTRIBUTE = "sequenceViewerVisible";
    private static final String CHILD_COUNT_ATTRIBUTE = "sequenceViewerChildCount";
    private static final String LEVEL_ATTRIBUTE = "sequenceViewerLevel";
    static final String NAME_ATTRIBUTE = "sequenceViewerName";
    static final String LABEL_ATTRIBUTE = "label";
    private static final int HIT_RADIUS = 10; // how far from a node to be before considering hovering over it.

    private int maxLevel; // The maximum level shown

    /**
     * On success the given list is reordered in place to tree order, so it must be mutable and
     * non-empty, since the first element supplies the alignment length.
     */
    public SequenceTreeLayout(SequenceViewerManager viewer, AnnotatedPluginDocument treeDoc, List<SequenceDocument> sequences) {
        this.viewer = viewer;
        nodeColors = null;
        // A null document fails the instanceof test too, leaving the layout without a tree.
        PluginDocument phylogeny = treeDoc.getDocumentOrNull();
        if (!(phylogeny instanceof PhylogenyDocument)) {
            reset((String)null);
            return;
        }
        // Decided up front: above getMaxTreeSequences the order and maps are still built, but
        // levels, names, per-level counts and widths are skipped.
        boolean willDisplayLevels = sequences.size() <= getMaxTreeSequences();
        // Above the color limit (20000 unless set) no tree is kept at all and isColoringDisabled
        // reports true.
        if (sequences.size() > getMaxColoredSequences()) {
            tooManyForColors = true;
            reset("Too many sequences to display tree colors");
            return;
        }

        // Only the first tree in the document is used.
        Tree unsorted = ((PhylogenyDocument) phylogeny).getTrees().get(0);
        if(unsorted == null) {
            this.tree = null;
            return;
        }
        RootedTree rootedTree = jebl.evolution.trees.Utils.rootTheTree(unsorted);
        // Taxa must match sequences one for one by count before names are matched below.
        if (rootedTree.getTaxa().size() != sequences.size()) {
            reset("Taxa missing from tree, probably due to duplicate names");
            return;
        }
        RootedTree cloneTree = jebl.evolution.trees.Utils.copyTree(rootedTree, false);
        // Sorting by increasing node density fixes child order, and so leaf order, only below 1000
        // sequences; larger trees keep the copy's order.
        if(sequences.size() < 1000) {
            cloneTree = new SortedRootedTree(cloneTree, SortedRootedTree.BranchOrdering.INCREASING_NODE_DENSITY);
        }
        tree = cloneTree;
        leaves = new ArrayList<Node>(sequences.size() * 2);
        // Depth-first with children in tree order, so leaves lists external nodes top to bottom; a
        // position in this list is the node index used throughout.
        collectLeaves(cloneTree, cloneTree.getRootNode(), leaves);

        for(Node node : cloneTree.getInternalNodes()) {
            if (node.getAttribute(LABEL_ATTRIBUTE) != null) {
                hasInternalLabels = true;
            }
        }

        List<SequenceDocument> newSequences = new ArrayList<SequenceDocument>(sequences.size() * 2);
        // Length of the first sequence, used as the alignment length for placeholder rows.
        int seqLen = sequences.get(0).getSequenceLength();
        int sequenceIndex = 0;
        nodeToSequence = new int[leaves.size()];
        sequenceToNode = new int[leaves.size()];
        nodeColors = new Color[leaves.size()];
        // Each leaf records its position as its number and gets a lightened color in the same
        // slot; e.g. leaf 3 gets number 3 and nodeColors[3].
        for (int l = 0; l < leaves.size(); l++) {
            Node leaf = leaves.get(l);
            leaf.setAttribute(NUMBER_ATTRIBUTE, l);
            nodeColors[l] = getNodeColor(leaf, true);
            if (nodeColors[l] != null) {
                hasNodeColors = true;
            }
        }

        // assignLevels must precede the tally below, which reads each leaf's level attribute;
        // countLeaves must precede any getNodeLabel call, which reads the leaf count.
        if (willDisplayLevels) {
            assignLevels(this.tree, this.tree.getRootNode(), 0);
            countLeaves(this.tree, this.tree.getRootNode());
            initLayout();
            assignNames(this.tree, this.tree.getRootNode());
            totalCountPerLevel = new int[treeDepth + 1];   // Warning: names levels from 0 to treeDepth, where treeDepth is actually depth + 1
            visibleCountPerLevel = new int[treeDepth + 1];
            selectedCountPerLevel = new int[treeDepth + 1];
            // Only leaves are tallied, so a root with two leaf children (treeDepth 2) gives totals
            // [0, 2, 0].
            for(Node leaf : leaves) {
                int level = getLevel(leaf);
                totalCountPerLevel[level]++;
            }
        }

        // Taxa are matched to sequences by name alone, so a repeated sequence name aborts the
        // layout.
        Map<String,Integer> namesToIndex = new HashMap<String, Integer>();
        for (int i=0; i<sequences.size(); i++) {
            String name = sequences.get(i).getName();
            if (namesToIndex.put(name, i) != null) {
                reset("Sequences with duplicate names encountered: "+name+" (probably renamed sequence in old Geneious version)");
                return;
            }
        }
        // Walks leaves in tree order, appending the matching sequence and filling both maps, so
        // sequenceToNode[nodeToSequence[k]] equals k for each position k.
        for (Node leaf : leaves) {
            Integer index;
            setExpanded(leaf, true);
            if (!cloneTree.isExternal(leaf)) {
                String id = getNodeLabel(leaf);
                SequenceCharSequence s = SequenceCharSequence.withTerminalGaps(seqLen, "", 0);
                newSequences.add(viewer.isNucleotideOff() ? InternalTreeNodeSequence.createAminoAcid(id, s) : InternalTreeNodeSequence.createNucleotide(id, s));
                index = -1;
            }
            else {
                String name = cloneTree.getTaxon(leaf).getName();
                index = namesToIndex.get(name);
                // A taxon with no same-named sequence aborts; the caller's list is still in its
                // original order at this point.
                if (index == null) {
                    reset("Taxon name \""+name+"\" not found in sequences (probably renamed sequence in old Geneious version)");
                    return;
                }
                newSequences.add(sequences.get(index));
            }
            nodeToSequence[sequenceIndex] = index;
            sequenceToNode[index] = sequenceIndex;
            ++sequenceIndex;
        }

        // Checked before the caller's list is touched, so every earlier return leaves the list
        // unchanged.
        if (newSequences.size() != sequences.size()) {
            reset("Not all of the sequences in the alignment ("+sequences.size()+") are in the tree, which contains only "+newSequences.size()+"("+leaves.size()+") nodes.");
            return;
        }
        // The caller sees tree order through its own list; indices held from before must go
        // through toNodeIndex.
        sequences.clear();
        for(SequenceDocument doc : newSequences) sequences.add(doc);

        if (willDisplayLevels) {
            recomputeSpacing();
        }
    }

    private Color[] nodeColors;

    /**
     * Parses the node color attribute set on the tree. For a single sequence row it overlays white
     * with alpha 0xd0 to lighten it, otherwise it converts it for display. Returns null when the
     * attribute is absent or parses to null.
     */
    public Color getNodeColor(Node n, boolean forIndividualSequence) {
        Color nodeColor = null;
        Object attribute = n.getAttribute(TreeViewerUtilities.KEY_NODE_COLOR);
        if (attribute != null) {
            nodeColor = RgbBranchDecorator.getColorFromString(attribute.toString());
            if (nodeColor != null) {
                if (forIndividualSequence) {
                    nodeColor = ColorBlender.overlay(nodeColor, new Color(0xd0ffffff, true));
                }
                else {
                    nodeColor = ColorBlender.toDisplayColor(nodeColor);
                }
            }
        }
        return nodeColor;
    }

    public boolean hasNodeColors() {
        return hasNodeColors;
    }

    /**
     *  The tree is only displayed for up to this number of sequences.
     */
    public static int getMaxTreeSequences() {
        // Read on every call, so a changed preference applies to the next layout built.
        return UserEditablePreferences.getIntSettingIfNotPresent("SequenceView.maxSequenceToDisplayTreeOn", 1000);
    }

    public static int getMaxColoredSequences() {
        return UserEditablePreferences.getIntSettingIfNotPresent("SequenceView.maxSequenceToDisplayTreeColorsOn", 20000);
    }

    private void initLayout() {
    }

    /**
     * Unboxes the stored level, so it throws on a node assignLevels never reached, as when the
     * sequence count is above getMaxTreeSequences.
     */
    public static int getLevel(Node node) {
        return (Integer) node.getAttribute(LEVEL_ATTRIBUTE);
    }

    /**
     * Starts with getNodeLabel, then appends "; name: value" for each attribute other than this
     * class's keys, the label and the two taxonomy attributes; e.g. a node labelled A over 2
     * leaves with one extra attribute support = 0.9 gives "A (2 sequences); support: 0.9".
     */
    public static String describeNode(Node node) {
        StringBuilder out = new StringBuilder();
        out.append(getNodeLabel(node));
        for (String attrName : node.getAttributeNames())  {
            if (attrName.startsWith("sequenceViewer")) continue;
            if (attrName.equals(SequenceTreeLayout.LABEL_ATTRIBUTE)) continue;
            if (attrName.equals("taxonomicLevel")) continue;
            if (attrName.equals("taxonomicGroup")) continue;
            if (attrName.equals(SequenceTreeLayout.LABEL_ATTRIBUTE)) continue;
            out.append("; ").append(attrName).append(": ").append(node.getAttribute(attrName));
        }
        return out.toString();
    }

    /**
     * Prefers the tree's own label over the shared name from assignNames, then appends the leaf
     * count; an unnamed node over one leaf gives "(1 sequence)", and a leaf itself counts 0,
     * giving "(0 sequences)".
     */
    public static String getNodeLabel(Node node) {
        String label = (String) node.getAttribute(LABEL_ATTRIBUTE);
        if(label == null) {
            label = (String) node.getAttribute(NAME_ATTRIBUTE);
        }
        int childCount = getChildCount(node);
        String labelForNode = ("(" + childCount + " sequence" + (childCount == 1 ? "" : "s") + ")");
        String fullLabel;
        if (label == null) {
            fullLabel = labelForNode;
        }
        else {
            fullLabel = (label+" "+labelForNode);
        }
        return fullLabel;
    }


    /**
     * Return the sequence index that corresponds to the node index
     */
    public int toSequenceIndex(int index) {
        // -1 means no row and passes through; without maps there is no tree and indices are
        // already in sequence order.
        if (index == -1) return -1;
        if (nodeToSequence != null) {
            return nodeToSequence[index];
        }
        else {
            return index;
        }
    }

    public int toNodeIndex(int index) {
        if (index == -1) return -1;
        if (sequenceToNode != null) {
            return sequenceToNode[index];
        }
        else {
            return index;
        }
    }

    /**
     * Index is a tree-order position; leaves stays null if the constructor returned before
     * collecting them.
     */
    public Node getNode(int index) {
        return leaves.get(index);
    }

    private static void collectLeaves(RootedTree tree, Node node, List<Node> leaves) {
        if (tree.isExternal(node)) {
            leaves.add(node);
        }
        else {
            for (Node child : tree.getChildren(node)) {
                collectLeaves(tree, child, leaves);
            }
        }
    }

    /**
     * With a tree every row shares one offset, so the given offset is dropped; without one it is
     * returned unchanged.
     */
    public int getOffsetOrZero(int level, int sequence, int offset) {
        if (tree != null) {
            // If we have a tree, every level is the same.
            return 0;
        }
        return offset;
    }

    public boolean hasTree() {
        return tree != null;
    }

    public boolean isColoringDisabled() {
        return tooManyForColors;
    }

    public RootedTree getTree() {
        return tree;
    }

    /**
     * Labels need all three: some labelled internal node, the tree shown and the full-tree option
     * on.
     */
    public boolean shouldShowLabels() {
        if (! hasInternalLabels) return false;
        if (!isTreeEnabled()) return false;
        if (!((Boolean) viewer.controls.treeOptions.fullTreeOption.getValue()).booleanValue()) return false;
        return true;
    }


    public static int getNumber(Node node) {
        return (Integer) node.getAttribute(NUMBER_ATTRIBUTE);
    }
    /**
     * Location attributes are written only by layoutNode, relative to the tree column origin;
     * reading one before that throws on unboxing.
     */
    static int getLocationX(Node node) {
        return (Integer) node.getAttribute(LOCATION_X_ATTRIBUTE);
    }

    static int getLocationY(Node node) {
        return (Integer) node.getAttribute(LOCATION_Y_ATTRIBUTE);
    }


    public static boolean isExpandable(Node node) {
        return true;
    }


    void setExpanded(Node node, boolean newState) {
    }

    private static int getChildCount(Node node) {
        return (Integer) node.getAttribute(CHILD_COUNT_ATTRIBUTE);
    }

    /**
     * A missing attribute counts as not visible, so nodes start hidden until setVisible marks
     * them.
     */
    private static boolean isVisible(Node node) {
        Boolean visible = (Boolean) node.getAttribute(VISIBLE_ATTRIBUTE);
        return visible != null && visible.booleanValue();
    }

    private void setVisible(Node node, boolean newValue) {
        // Skipping no-op changes keeps selectedCountPerLevel an exact tally; e.g. showing two
        // level-2 nodes and hiding one again leaves 1.
        if (isVisible(node) == newValue) return;
        selectedCountPerLevel[getLevel(node)] += (newValue ? 1 : -1);
        node.setAttribute(VISIBLE_ATTRIBUTE, newValue);
    }

    /**
     * Recomputes both hover targets and reports whether either changed, so the caller can repaint
     * only then; nodes are compared by reference.
     */
    public boolean updateHover(Point p) {
        Node prevHover = hoveredNode;
        int prevIndex = hoveredIndex;
        hoveredNode = findNodeAt(p);
        hoveredIndex = getHoveredLevel(p);
        return hoveredNode != prevHover || hoveredIndex != prevIndex;
    }

    private RootedTree getDisplayTree() {
        // Goes through the viewer's current layout object rather than this instance's own tree
        // field.
        return viewer.sequenceTree.getTree();
    }

    /**
     * Level markers win over nodes. A level click expands that level when fewer leaves are shown
     * than exist there, else collapses it. A leaf click returns false, leaving it to the caller;
     * an internal node is updated and refreshed. True means the click was consumed.
     */
    public boolean handleClick(Point p) {
        final Node node = findNodeAt(p);
        final int level = getHoveredLevel(p);
        if (level >= 0) {
            // level heading click.
            if (visibleCountPerLevel[level] < totalCountPerLevel[level]) {
                setLevelExpanded(level, true);
            }
            else {
                setLevelExpanded(level, false);
            }
            return true;
        }
        else if (node != null) {
            if(getDisplayTree().isExternal(node)) {
                return false;
            }
            final int clickedNode = getNumber(node);
            assert clickedNode >= 0;
            setExpanded(node, !isExpandable(node));
            updateNodeState(getDisplayTree(), node, true);
            refresh();
            return true;
        }
        else {
            return false;
        }
    }

    private void setLevelExpanded(int level, boolean newState) {
        setExpandedToLevel(tree, tree.getRootNode(), level, newState);
        refresh();
    }

    private void refresh() {
        // Widths and maxLevel are recomputed before the viewer is asked to refresh.
        recomputeSpacing();
        viewer.refreshDisplay();
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Tries factors 5, 4, 3, 2 for the first compact width within MAX_COMPACT_WIDTH; if none fits
     * the loop ends at 1. E.g. depth 30: 150, 120, then 90 fits, giving factor 3 and width 92
     * after the 2 margin; depth 60 ends at factor 1 and width 62; depth 150 also ends at 1 but is
     * clamped to 100, then 102.
     */
    private void recomputeSpacing() {
        spacingFactor = 5;
        while (spacingFactor >= 2) {
            compactWidth = spacingFactor * treeDepth;
            if (compactWidth <= MAX_COMPACT_WIDTH) break;
            spacingFactor -= 1;
        }
        compactWidth = spacingFactor * treeDepth;
        if (compactWidth > MAX_COMPACT_WIDTH) {
            compactWidth = MAX_COMPACT_WIDTH;
        }
        fullWidth = expandedSpacing * treeDepth;
        compactWidth += 2;
        fullWidth += 2;
        // fullWidth is recalculated from the deepest visible node rather than treeDepth, so with
        // nothing visible it is just the 2 margin.
        maxLevel = 0;
        for(Node node : tree.getNodes()) {
            if(isVisible(node)) {
                maxLevel = Math.max(maxLevel, getLevel(node));
            }
        }
        fullWidth = (maxLevel) * expandedSpacing;
        fullWidth += 2;
    }

    // Set expanded attribute in this node, and its children, so that all
    // nodes with level equal to or below level have the given state
    private void setExpandedToLevel(RootedTree tree, Node node, int level, boolean newState) {
        // Recursion stops at the first node whose level reaches the target; leaves shallower than
        // it have no children and are untouched. E.g. level 2 passes through the root and its
        // children and acts on each grandchild.
        if (level <= getLevel(node)) {
            setExpanded(node, newState);
            updateNodeState(getDisplayTree(), node, true);
        }
        else {
            List<Node> children = tree.getChildren(node);
            for (Node child : children) {
                setExpandedToLevel(tree, child, level, newState);
            }
        }
    }

    public void showAll() {
        for (int index=0; index<viewer.getSequenceCount(); ++index) {
            viewer.setHidden(index, true);
        }
        // Without a tree only the per-row loop runs; with one, node state is updated from the root
        // and widths recomputed.
        if(!hasTree()) return;
        updateNodeState(getDisplayTree(), getDisplayTree().getRootNode(), true);
        recomputeSpacing();
    }

    private void updateNodeState(RootedTree tree, Node node, boolean notify) {
    }

    /**
     * Last results of updateHover; hoveredIndex is a level, -1 when no marker is under the mouse.
     */
    private Node hoveredNode = null;
    private int hoveredIndex = -1;

    public int getHoveredIndex() {
        return hoveredIndex;
    }

    /**
     * Indexed by level 0 to treeDepth and allocated only when levels are displayed, so the
     * per-level queries below throw when they were not.
     */
    private int[] totalCountPerLevel;
    private int[] visibleCountPerLevel;
    private int[] selectedCountPerLevel;


  // Return the level hovered, or -1 for none.
    private int getHoveredLevel(Point p) {
        // Candidates are only levels with a visible node. Markers sit 15 above the row's tree
        // origin at getScaledSpacing(level), and the nearest within HIT_RADIUS wins; e.g. compact
        // factor 5 and origin x 100 put level 3 at x 115, and a mouse at x 117 on the marker row
        // is 2 away, a hit.
        if (! isDisplayingLevels()) return -1;
        SequenceViewerLocations.Location loc = viewer.locations.getLocationAt(p, false, true, false);
        int x = (int) viewer.locations.getPositionAt(0, loc.residueNumber, SequenceViewerLocations.CanvasPosition.TREE, scratchPoint).getX() + 2;
        int y = (int) viewer.locations.getPositionAt(0, loc.residueNumber, SequenceViewerLocations.CanvasPosition.TREE, scratchPoint).getY();
        int mouseX = (int) p.getX();
        int mouseY = (int) p.getY();
        // Outside the tree column nothing can be hit, so the distance loop is skipped.
        if (mouseX < x || mouseX > x+getLabelWidth()) return -1;
        // 999 stands for none found; a hit must still be under HIT_RADIUS.
        double closest = 999.0;
        int closestLevel = -1;
        for (int level = 0; level < treeDepth; ++level) {
            if (selectedCountPerLevel[level] == 0) continue;
            int levelX = x + getScaledSpacing(level);
            int levelY = y - 15; // Draw to the left of the texts lines
            double dist = Math.sqrt((levelX - mouseX)*(levelX - mouseX) + (levelY - mouseY)*(levelY - mouseY));
            if (dist < closest) {
                closest = dist;
                closestLevel = level;
            }
        }
        if (closest < HIT_RADIUS) {
            return closestLevel;
        }
        return -1;
    }

    /**
     * One static buffer shared by all getPositionAt calls; each result is read right away, before
     * the next call overwrites it.
     */
    private static Point2D.Double scratchPoint = new Point2D.Double();

    private Node findNodeAt(Point p) {
        if (! isDisplayingLevels()) return null;
        SequenceViewerLocations.Location loc = viewer.locations.getLocationAt(p, false, true, false);
        // Unlike getHoveredLevel, a sequence row must be under the mouse.
        if (loc.sequenceNumber < 0) return null;
        int x = (int) viewer.locations.getPositionAt(0, loc.residueNumber, SequenceViewerLocations.CanvasPosition.TREE, scratchPoint).getX() + 2;
        int y = (int) viewer.locations.getPositionAt(0, loc.residueNumber, SequenceViewerLocations.CanvasPosition.TREE, scratchPoint).getY();
        int mouseX = (int) p.getX();
        int mouseY = (int) p.getY();
        if (mouseX < x || mouseX > x+getLabelWidth()) return null;
        // Stored node locations are relative to the column origin, so x and y are added before
        // measuring distance to the mouse.
        Set<Node> nodes = getDisplayTree().getNodes();
        double closest = 999.0;
        Node closestNode = null;
        for(Node node : nodes) {
            int nodeX = getLocationX(node)+x;
            int nodeY = getLocationY(node)+y;
            if (!isVisible(node)) continue;
            double dist = Math.sqrt((nodeX - mouseX)*(nodeX - mouseX) + (nodeY - mouseY)*(nodeY - mouseY));
            if (dist < closest) {
                closest = dist;
                closestNode = node;
            }
        }
        if (closest < HIT_RADIUS) {
            return closestNode;
        }
        return null;
    }

    public Node getHoveredNode() {
        return hoveredNode;
    }

// Count the leaves in the subtree for all children of node, and store the result.
// Return the number of leaves in the subtree
    private static int countLeaves(RootedTree tree, Node node) {
        int childCounts = 0;
        for (Node child : tree.getChildren(node)) {
            childCounts += countLeaves(tree, child);
        }
        // The stored count excludes the node itself, so a leaf stores 0 but returns 1 to its
        // parent; a node over two leaves stores 2.
        node.setAttribute(CHILD_COUNT_ATTRIBUTE, childCounts);
        if (tree.isExternal(node)) return childCounts + 1;
        return childCounts;
    }

    // Store the depth of each node in the subtree and track the overall tree depth.
    private void assignLevels(RootedTree tree, Node node, int level) {
        node.setAttribute(LEVEL_ATTRIBUTE, level);
        // treeDepth only grows from its initial 0, ending one past the deepest level.
        treeDepth = Math.max(treeDepth, level + 1);
        for (Node child : tree.getChildren(node)) {
            assignLevels(tree, child, level + 1);
        }
    }

    /**
     * Gives each internal node the words its leaves' names share from the start, compared
     * case-insensitively, and returns them to the parent. E.g. "Homo sapiens A" and "Homo sapiens
     * B" give "Homo sapiens"; adding a sibling "Pan troglodytes" leaves the parent with no shared
     * words.
     */
    private String[] assignNames(RootedTree tree, Node node) {
        if (tree.isExternal(node)) {
            String name = tree.getTaxon(node).getName();
            node.setAttribute(NAME_ATTRIBUTE, name);
            return name.split(" ");
        }
        String [] result = null;
        List<Node> children = tree.getChildren(node);
        assert ! children.isEmpty();
        for (Node child : children) {
            String [] childName = assignNames(tree, child);
            // Simplify to get the common prefix
            if (result == null) {
                // First array; take it as a whole.
                result = childName;
            }
            else {
                int result_end = 0;
                for (int pref=0; pref<result.length && pref<childName.length; ++pref) {
                    if (result[pref].equalsIgnoreCase(childName[pref])) {
                        result_end = pref + 1;
                    }
                    else {
                        break;
                    }
                }
                if (result_end > 0) {
                    result = new String[result_end];
                    // The kept words are copied from the later child's array, so their spelling
                    // follows that child.
                    System.arraycopy(childName, 0, result, 0, result.length);
                }
                else {
                    // Once empty the prefix stays empty for the remaining children, as the loop
                    // then compares zero words.
                    result = new String[0];
                }
            }
        }
        assert result != null;
        // A node with no shared words gets no name, so getNodeLabel falls back to the count alone.
        if (result.length > 0) {
            node.setAttribute(NAME_ATTRIBUTE, StringUtilities.join(" ", Arrays.asList(result)));
        }
        return result;
    }

// Perform layout on this node and its subtree.
// Return the location of the node on the vertical axis.
    private double layoutNode(RootedTree tree, Node node, int x, int y_adjust) {
        int sequenceIndex = getNumber(node);
        SequenceTreeLayout treeLayout = viewer.sequenceTree;
        int level = getLevel(node);
        int loc_x = x + treeLayout.getScaledSpacing(level);
        // Leaves take y from their row on the canvas; each internal node sits midway between its
        // first and last child, and x is the level offset. The stored y is shifted by y_adjust but
        // the returned y is not, so midpoints use unshifted rows; e.g. children at 40 and 80 put
        // the parent at 60.
        if (tree.isExternal(node)) {
            int loc_y = (int)viewer.locations.getPositionAt(sequenceIndex, 0, SequenceViewerLocations.CanvasPosition.TREE, scratchPoint).getY();
            node.setAttribute(LOCATION_X_ATTRIBUTE, loc_x);
            node.setAttribute(LOCATION_Y_ATTRIBUTE, loc_y - y_adjust);
            return loc_y;
        }
        else {
            // Compute each child's location.
            List<Node> children = tree.getChildren(node);
            double first_y = 0.0;
            double last_y = 0.0;
            for (int i=0; i<children.size(); ++i ) {
                double v = layoutNode(tree, children.get(i), x, y_adjust);
                if (i == 0) first_y = v;
                if (i == children.size() - 1) last_y = v;
                int sequenceNumber = (int) Math.round(v);
            }
            double loc_y = (first_y + last_y) / 2;
            node.setAttribute(LOCATION_X_ATTRIBUTE, loc_x);
            node.setAttribute(LOCATION_Y_ATTRIBUTE, (int)(loc_y - y_adjust));
            return loc_y;
        }
    }

    public void onTreeChanged() {
    }

    public int getSelectedCount(int level) {
        return selectedCountPerLevel[level];
    }

    public boolean hasSelected(int level) {
        return selectedCountPerLevel[level] > 0;
    }

    public boolean isFullyShown(int level) {
        // Compares the visible tally with the leaf total for that level.
        return visibleCountPerLevel[level] == totalCountPerLevel[level];
    }

    public boolean isNoneShown(int level) {
        return visibleCountPerLevel[level] == 0;
    }

    private static final String[] TAXONOMY_RANKS = {
                "Domain", "Kingdom", "Phylum", "Class", "Order", "Family", "Genus", "Species"
        };

    String[] nodeNames;
    /**
     * Cap on the compact column before its 2 margin, applied by recomputeSpacing.
     */
    private static final int MAX_COMPACT_WIDTH = 100;

    public String getNodeName(int childNumber) {
        return nodeNames[childNumber];
    }
}

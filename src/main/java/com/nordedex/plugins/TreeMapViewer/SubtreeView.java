/*
 * Presents the subtree under one node of another rooted tree as a RootedTree of its own, without
 * copying nodes or edges. Most queries delegate to the wrapped tree, but the chosen node acts as
 * the root: it has no parent, zero length and no parent edge, and heights are measured from it.
 * The node and edge sets are rebuilt by walking children down from that root on each call, so they
 * cover only the subtree. Attribute changes and taxon renames pass straight through and so modify
 * the wrapped tree.
 */
package com.nordedex.plugins.TreeMapViewer;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.graphs.Edge;
import jebl.evolution.graphs.Graph;
import jebl.evolution.graphs.Node;
import jebl.evolution.taxa.Taxon;
import jebl.evolution.trees.RootedTree;

class SubtreeView implements RootedTree {

    private RootedTree tree;

    private Node root;

    public SubtreeView(RootedTree wrapThis, Node subrootNode) {
        tree = wrapThis;
        root = subrootNode;
    }

    public List<Node> getChildren(Node node) {
        return tree.getChildren(node);
    }

    public boolean hasHeights() {
        return tree.hasHeights();
    }

    public double getHeight(Node node) {
        // Heights are reported relative to the subtree root's height in the wrapped tree, so the
        // root itself gives 0; for example, a root at 10 and a node at 4 give -6.
        return tree.getHeight(node) - tree.getHeight(root);
    }

    public boolean hasLengths() {
        return tree.hasLengths();
    }

    public double getLength(Node node) {
        // The root's branch to its real parent lies outside this view, so it is reported as having
        // zero length.
        if (node.equals(root)) return 0;
        return tree.getLength(node);
    }

    public Node getParent(Node node) {
        // Hiding the root's parent is what makes getParentEdge, getNodes(int) and callers treat
        // this node as the top of the tree.
        if (node.equals(root)) return null;
        return tree.getParent(node);
    }

    public Node getRootNode() {
        return root;
    }

    public boolean conceptuallyUnrooted() {
        return false;
    }

    public boolean isRoot(Node node) {
        return node.equals(root);
    }

    public Edge getParentEdge(Node node) {
        if (node == null) return null;
        // Uses this view's getParent rather than the wrapped tree's, so the root yields null
        // instead of its outside edge.
        Node parent = getParent(node);
        if (parent == null) return null;
        try {
            return getEdge(node, parent);
        } catch (Graph.NoEdgeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public Set<Node> getExternalNodes() {
        // Only nodes inside the subtree are tested, but whether a node is external is decided by
        // the wrapped tree.
        Set<Node> internal = new LinkedHashSet<Node>(getNodes());
        Set<Node> external = new LinkedHashSet<Node>();
        for (Node node : internal) {
            if (tree.isExternal(node)) {
                external.add(node);
            }
        }
        return external;
    }

    public Set<Node> getInternalNodes() {
        Set<Node> nodes = new LinkedHashSet<Node>(getNodes());
        // The root counts as internal here unless it is itself a leaf of the wrapped tree.
        nodes.removeAll(getExternalNodes());
        return nodes;
    }

    public Set<Edge> getExternalEdges() {
        Set<Node> nodes = getNodes();
        Set<Edge> edges = new LinkedHashSet<Edge>();
        for (Node n : nodes) {
            if (tree.isExternal(n)) {
                try {
                    edges.add(tree.getEdge(n, tree.getParent(n)));
                } catch (Graph.NoEdgeException e) {
                    //will not happen
                }
            }
        }
        return edges;
    }

    public Set<Edge> getInternalEdges() {
        // getEdges builds a new set on each call, so removing the external edges changes nothing
        // shared.
        Set<Edge> edges = getEdges();
        edges.removeAll(getExternalEdges());
        return edges;
    }

    public Set<Taxon> getTaxa() {
        Set<Node> nodes = getExternalNodes();
        Set<Taxon> taxa = new LinkedHashSet<Taxon>();
        for (Node n : nodes) {
            // Taxa come from the subtree's external nodes; the LinkedHashSet keeps their preorder
            // and drops repeats.
            taxa.add(getTaxon(n));
        }
        return taxa;
    }

    public Taxon getTaxon(Node node) {
        return tree.getTaxon(node);
    }

    public boolean isExternal(Node node) {
        return tree.isExternal(node);
    }

    public Node getNode(Taxon taxon) {
        return tree.getNode(taxon);
    }

    /**
     * The rename is applied to the wrapped tree, so it is visible outside this subtree as well.
     */
    public void renameTaxa(Taxon from, Taxon to) {
        tree.renameTaxa(from, to);
    }

    public List<Edge> getEdges(Node node) {
        // Delegates unchanged for any non-root node, and for a root that is also the wrapped
        // tree's root; otherwise the edge to the real parent is removed from the returned list.
        if (!node.equals(root) || tree.getParent(root) == null)
            return tree.getEdges(node);
        List<Edge> edges = tree.getEdges(node);
        try {
            edges.remove(tree.getEdge(node, tree.getParent(node)));
        } catch (Graph.NoEdgeException e) {
            //will not happen
        }
        return edges;
    }

    public List<Node> getAdjacencies(Node node) {
        if (node.equals(root)) {
            // The root's adjacencies are limited to its children so that its real parent stays
            // hidden.
            return tree.getChildren(node);
        } else {
            return tree.getAdjacencies(node);
        }
    }

    public Edge getEdge(Node node1, Node node2) throws Graph.NoEdgeException {
        return tree.getEdge(node1, node2);
    }

    public double getEdgeLength(Node node1, Node node2) throws Graph.NoEdgeException {
        return tree.getEdgeLength(node1, node2);
    }

    public Node[] getNodes(Edge edge) {
        return tree.getNodes(edge);
    }

    public Set<Node> getNodes() {
        Set<Node> nodes = new LinkedHashSet<Node>();
        // The root is added first, then collectNodes adds descendants depth-first, so the set
        // iterates in preorder.
        nodes.add(root);
        collectNodes(root, nodes);
        return nodes;
    }

    public Set<Edge> getEdges() {
        Set<Edge> edges = new LinkedHashSet<Edge>();
        // Only parent-to-child edges below the root are collected, so the root's edge to its real
        // parent never appears.
        collectEdges(root, edges);
        return edges;
    }

    private void collectNodes(Node node, Set<Node> nodes) {
        for (Node child : getChildren(node)) {
            nodes.add(child);
            collectNodes(child, nodes);
        }
    }


    private void collectEdges(Node node, Set<Edge> edges) {
        for (Node child : getChildren(node)) {
            try {
                edges.add(getEdge(node, child));
            } catch (Graph.NoEdgeException e) {
                //won't happen
            }
            collectEdges(child, edges);
        }
    }


    /**
     * Node degrees come from the wrapped tree, where the root still counts its edge to its parent.
     * The root is therefore matched against nodeDegree + 1: for nodeDegree 2, a root with two
     * children and a parent (degree 3) is included.
     */
    public Set<Node> getNodes(int nodeDegree) {
        Set<Node> allNodes = getNodes();
        Set<Node> nodes = new LinkedHashSet<Node>();
        for (Node node : allNodes) {
            if (node != root) {
                if (node.getDegree() == nodeDegree) {
                    nodes.add(node);
                }
            } else {
                if (node.getDegree() == nodeDegree + 1) {
                    nodes.add(node);
                }
            }
        }
        return nodes;
    }

    /**
     * Attributes belong to the wrapped tree as a whole, so setting or removing one here changes it
     * for every view of that tree.
     */
    public void setAttribute(String key, Object value) {
        tree.setAttribute(key, value);
    }

    public Object getAttribute(String key) {
        return tree.getAttribute(key);
    }

    public void removeAttribute(String key) {
        tree.removeAttribute(key);
    }

    public Set<String> getAttributeNames() {
        return tree.getAttributeNames();
    }

    public Map<String, Object> getAttributeMap() {
        return tree.getAttributeMap();
    }
}

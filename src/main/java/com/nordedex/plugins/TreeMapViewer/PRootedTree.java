/*
 * Draws a rooted tree, or the subtree under a given node, as a rectangular cladogram in one
 * GeneralPath, with optional leaf labels added as PTreeText children. After construction the
 * caller runs createTreePath. It counts leaves and sets the row height scaleY, then calls
 * getScaleX to fix labelFont and the horizontal scale, which may also change scaleY. Finally it
 * walks the tree recursively, emitting line segments through moveToScaled and lineToScaled.
 * Coordinates stay in tree units (leaf rows vertically, node-height differences horizontally)
 * until they are emitted, and each label is also handed to the TreeMapViewer together with its
 * node.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.common.logs.Logs;

import edu.umd.cs.piccolo.nodes.PPath;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Font;
import java.awt.geom.GeneralPath;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.graphs.Node;
import jebl.evolution.trees.RootedTree;

class PRootedTree extends PPath
{
    private GeneralPath path;
    private double width,height;
    private double currentY;
    private double scaleX;
    private double scaleY;
    private RootedTree tree;
    private Node rootNode;
    private double leafCount;
    private Font labelFont;
    private Set<Node> allNodes = null;
    private TreeMapViewer treeMapViewer;
    private boolean SHOW_LABELS=true;

    public PRootedTree(RootedTree tree, TreeMapViewer treeMapViewer, Node rootNode, double width, double height)
    {
        this.treeMapViewer = treeMapViewer;
        this.width = width;
        this.height = height;
        this.tree = tree;
        this.rootNode = rootNode;
        path = new GeneralPath();
    }

    public void paint(PPaintContext paintContext) {
        // Area on screen in pixels: a 20×20 node at zoom 0.2 gives 400 × 0.04 = 16, so anything
        // below 100 is not painted.
        double pixels = getWidth()*getHeight()*paintContext.getScale()*paintContext.getScale();
        if (pixels<100) {
            return;
        }
        super.paint(paintContext);
    }


    public void createTreePath()
    {
        leafCount = getExternalNodesInSubtree(tree,rootNode).size();
        if(tree == null){
            return;
        }

        // Leaves take rows 0.5, 1.5, 2.5… so each sits in the middle of its band; with height 100
        // and 4 leaves, scaleY is 25 and the leaves land at 12.5, 37.5, 62.5 and 87.5 pixels.
        currentY = 0.5;
        scaleY = height/leafCount;
        // Must come after scaleY is set, because getScaleX sizes labelFont from scaleY and may
        // replace scaleY itself.
        scaleX = getScaleX(tree,rootNode,true);
        addNodeToTreePath(tree,rootNode,0,0);

        // The finished path is added as its own PPath child.
        path.closePath();
        addChild(new PPath(path));
    }

    /**
     * Finds pixels per unit of node height so every leaf's branch end plus its label fits in
     * width: each leaf gives (width − labelWidth) / depth, and the smallest wins. With width 500,
     * a leaf at depth 2 with a 100-pixel label gives 200 and one at depth 4 with a 60-pixel label
     * gives 110, so the scale is 110. If that is not positive, or the longest label is wider than
     * half the width, the first call refits the font to the longest label and retries once with
     * recurse false; the retry throws if the scale is still not positive.
     */
    private Double getScaleX(RootedTree tree, Node root,boolean recurse) {
        Set<Node> nodesOfTree2 = getNodesInSubtree(tree,root);
        double scale = Double.MAX_VALUE;
        String leafName="";
        double fontHeight=0;
        if(SHOW_LABELS) {
            // Only the font and its "A" height are kept from this sample text, so its wording does
            // not matter.
            PTreeText text = new PTreeText("this is a tree labelQqppPp!",null,null,null,null,true);
            text.setFontSizeToHeight(0.9*scaleY); // leave a bit of space between leaves
            labelFont=text.getFont();
            fontHeight=text.getSizeHeight();//TODO: double check how useful this is to vertically lay out items using the new font
            if(fontHeight>scaleY)//probably because font was limited to some maximum size
                Logs.temp("The font height was "+fontHeight+" and scaleY was "+scaleY+ " on "+text.getText());
        }
        double longestTextSize=0;
        //size the tree based on the longest leaf name, using the typical font height measured above
        int leafs=0;
        double maxHeight=0;
        for(Node node : nodesOfTree2){
            if(tree.isExternal(node)){
                leafs++;
                // The leaf's depth below the subtree root, which is its x in tree units before
                // scaling.
                double newHeight = tree.getHeight(root)-tree.getHeight(node);
                maxHeight=Math.max(newHeight,maxHeight);
                if(SHOW_LABELS){
                    // The leading space matches the label text built in addNodeToTreePath, so the
                    // measured widths agree with what is drawn.
                    String name = " "+tree.getTaxon(node).getName();
                    double textSize = PTreeText.getSize(labelFont,name).getWidth();
                    if(textSize> longestTextSize){
                        leafName = name;
                        longestTextSize=textSize;
                    }
                    scale = Math.min(scale,(width-textSize)/newHeight);
                }else{
                    scale = Math.min(scale,width/newHeight);
                }
            }
        }
        if(!SHOW_LABELS)return scale;
        if (scale<=0 || longestTextSize>width/2 ) {
            if(recurse){
                //Forget vertical correspondence.  Need to prevent names from overlapping with tree
                PTreeText ptt = new PTreeText(leafName,null,null,null,null,true);
                // The longest name is fitted to half the width, and rows are then spaced at 1.1
                // times that font's height, so the drawing's height no longer follows the height
                // field.
                ptt.setFontSizeToWidth(0.5*width);
                double fontHeight2 = ptt.getSizeHeight();
                scaleY = 1.1*fontHeight2;
                return getScaleX(tree,root,false);

            }


            if(scale<=0)
                throw new RuntimeException("scale="+scale+" width="+width+" height="+height+" scaley="+scaleY+" #nodes="+nodesOfTree2.size()+" maxHeight="+maxHeight+" #leaves="+leafs+" rootHeight="+tree.getHeight(root)+"labelFont="+labelFont.getSize()+" fontHeight="+fontHeight+" maxLabelWidth="+longestTextSize);
        }
        return scale;
    }

    //get the smallest height in the subtree below and including this node
    private double getMinHeight(RootedTree tree, Node node) {
        Set<Node> nodesOfTree2 = getNodesInSubtree(tree,node);
        double min = Double.MAX_VALUE;
        for(Node node2 : nodesOfTree2){
            if(tree.getHeight(node2)<min){
                min = tree.getHeight(node2);
            }
        }
        return min;
    }

    /**
     * Lays out a node and its descendants depth-first and returns the node's row coordinate.
     * previousNodeX is the parent's x and newX this node's x, both in tree units. Leaves take the
     * next free row in child-list order. An internal node gets a vertical line at its x from its
     * first child's row to its last child's row and sits midway between them, so children at rows
     * 0.5 and 2.5 put it at 1.5.
     */
    private double addNodeToTreePath(RootedTree tree, Node node, double previousNodeX,double newX)
    {
        double newY;
        if(tree.isExternal(node)){
            newY = currentY;
            currentY++;
            if(SHOW_LABELS){
                String name = " "+tree.getTaxon(node).getName();
                // The leaf node is passed for alignment display only when the viewer has an
                // alignment; the URL, e-value and identity are read from the node.
                PTreeText text = new PTreeText(name,(String)node.getAttribute("URL"),treeMapViewer.hasAlignment()?node:null,TreeMapViewer.getEValue(node),TreeMapViewer.getIdentity(node),true);
                // The label is held at 12 screen pixels tall once zooming out would make labelFont
                // larger than that, and it re-centres vertically when it shrinks.
                text.setOverrideFontSize(12,true);
                text.setMaximumFontSize(labelFont);
                // Half a pixel right of the branch end, vertically centred on the leaf's row.
                text.setOffset(newX*scaleX+.5,newY*scaleY - text.getSize().getHeight()/2);
                addChild(text);
                treeMapViewer.addText(text,node);
            }
        }
        else
        {
            List<Node> children = tree.getChildren(node);
            Node child0 = children.get(0);
            // A child's x is its parent's x plus the height drop from parent to child, so branch
            // lengths follow node heights.
            double newY1 = addNodeToTreePath(tree,child0,newX,newX+(tree.getHeight(node)-tree.getHeight(child0)));
            double newY2=newY1;
            for(int n=1; n < children.size(); n++)
            {
                Node child = children.get(n);
                newY2 = addNodeToTreePath(tree,child,newX,newX+(tree.getHeight(node)-tree.getHeight(child)));
            }
            moveToScaled(newX,newY1);
            lineToScaled(newX,newY2);

            newY = (newY1+newY2)/2;
        }

        // Draws the horizontal branch from the parent. It is skipped for the root call, which
        // passes 0 for both values, and for zero-length branches.
        if(previousNodeX!=newX) {
            moveToScaled(previousNodeX,newY);
            lineToScaled(newX,newY);
        }

        return newY;
    }

    public final void moveToScaled(double x,double y) {
        // GeneralPath takes floats, so tree units are scaled to pixels and narrowed here.
        float scaledX = (float) (x*scaleX);
        float scaledY = (float) (y*scaleY);
        path.moveTo(scaledX,scaledY);
    }

    public final void lineToScaled(double x,double y) {
        float scaledX = (float) (x*scaleX);
        float scaledY = (float) (y*scaleY);
        path.lineTo(scaledX,scaledY);
    }

    public Set<Node> getExternalNodesInSubtree(RootedTree tree2, Node node) {
        Set<Node> nodesOfTree2 = getNodesInSubtree(tree2,node);
        Set<Node> result = new HashSet<Node>();
        for (Node node2 : nodesOfTree2) {
            if(tree2.isExternal(node2))
                result.add(node2);
        }
        return result;
    }

    /**
     * The first call for the tree's root stores its set in allNodes, and every later root call
     * returns that same set, so callers share it. Any other node gets a fresh set holding the node
     * and all its descendants.
     */
    public Set<Node> getNodesInSubtree(RootedTree tree2, Node node) {
        if(tree2.isRoot(node) && allNodes!=null)
            return allNodes;
        Set<Node> nodes = new HashSet<Node>();
        nodes.add(node);
        fillSetWithChildren(tree2, node, nodes);
        if(tree2.isRoot(node)){
            allNodes = nodes;
        }
        return nodes;
    }

    private void fillSetWithChildren(RootedTree tree2, Node node, Set<Node> nodes) {
        List<Node> children = tree2.getChildren(node);
        for (Node child : children) {
            nodes.add(child);
            fillSetWithChildren(tree2,child,nodes);
        }
    }
}

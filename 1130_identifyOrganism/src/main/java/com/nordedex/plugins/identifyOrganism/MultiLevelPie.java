/*
 * Draws hierarchical counts as concentric rings of wedges inside a Swing panel. The constructor
 * turns a flat list of name paths with counts into a tree via parseEntries, padding short paths
 * with "Unknown" so every leaf sits on the outermost ring. paintComponent then walks that tree
 * once per WhatToRender pass through drawSection, so fills, ring outlines, connectors and labels
 * are layered in that order. Each node's wedge is a fraction of a full turn, split among its
 * children by their counts, and its colour comes from getColor based on its angular position.
 */
package com.nordedex.plugins.identifyOrganism;

import com.nordedex.utilities.GraphicsUtilities;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

/**
 * JPanel that draws a multi-level pie graph
 */
@SuppressWarnings({"ForLoopReplaceableByForEach"})
public class MultiLevelPie extends JPanel {

    // Built once in the constructor; its count is the sum of all path counts and is the
    // denominator for every label percentage.
    private final TreeNode rootEntry;
    // Length of the longest path, which is also the number of rings and the level of every leaf.
    private int depth = 0;

    // count is the sum of the counts of every path through this node; children come in HashMap
    // iteration order, so sibling wedges don't follow input order.
    private static class TreeNode {
        String name;
        int count;
        List<TreeNode> children;

        private TreeNode(String name, int count, List<TreeNode> children) {
            this.name = name;
            this.count = count;
            this.children = children;
        }

    }

    // One input row: a non-empty path of names from the top level down to the leaf, and how many
    // items follow that path.
    public static class PathCount {
        List<String> path;
        int count;

        public PathCount(List<String> path, int count) {
            this.path = path;
            this.count = count;
        }
    }

    // Groups the paths by their first name, sums their counts per name with a multiset, and
    // recurses on the remaining names with level reduced by one. With depth 2, ([Bacteria,
    // Firmicutes], 3) and ([Bacteria], 1) give Root(4) → Bacteria(4) → "Bacteria Firmicutes"(3)
    // and "Bacteria Unknown"(1).
    private static TreeNode parseEntries(String name, List<PathCount> list, int count, int level) {

        Multiset<String> counts = HashMultiset.create();
        Map<String, List<PathCount>> map = new HashMap<String, List<PathCount>>();
        for (PathCount pathCount : list) {
            String key = pathCount.path.get(0);
            List<PathCount> entries = map.get(key);
            if (entries == null) {
                entries = new ArrayList<PathCount>();
                map.put(key, entries);
            }
            counts.add(key, pathCount.count);
            List<String> list1 = pathCount.path.subList(1, pathCount.path.size());

            // Guards the invariant that at level 0 each path has exactly one name left, which
            // follows from starting at depth - 1.
            if (level == 0 && !list1.isEmpty()) {
                throw new IllegalStateException();
            }

            if (level > 0) {
                if (list1.isEmpty()) {
                    list1 = Collections.singletonList("Unknown");
                }

                // add the rest of the path, or "Unknown" if the path isn't deep enough
                entries.add(new PathCount(list1, pathCount.count));
            }
        }

        List<TreeNode> children = new ArrayList<TreeNode>();

        for (Map.Entry<String, List<PathCount>> entry : map.entrySet()) {
            String childName = entry.getKey();
            // Leaf names get their parent's name in front, so key "b" under node "A" becomes "A
            // b".
            if(level == 0) {
                childName = name + ' ' + childName;
            }
            // At level 0 the entry lists stay empty, so this call at level -1 returns a leaf with
            // no children.
            children.add(parseEntries(childName, entry.getValue(), counts.count(entry.getKey()), level - 1));
        }

        TreeNode node = new TreeNode(name, count, children);
        return node;
    }

    public MultiLevelPie(List<PathCount> paths) {
        int count = 0;
        for (PathCount pathCount : paths) {
            depth = Math.max(depth, pathCount.path.size());
            count += pathCount.count;
        }
        // Starting at depth - 1 puts the leaves exactly at level depth, since drawSection counts
        // the root as level 0.
        rootEntry = parseEntries("Root", paths, count, depth - 1);

        setOpaque(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // The 10 px margin keeps the outer ring inside the panel; a panel too small for that draws
        // nothing.
        int diameter = Math.min(getWidth(), getHeight()) - 10;
        if (diameter < 1) return;
        // The third argument is the diameter; getRadius halves it, so level depth reaches exactly
        // the edge.
        Circle circle = new Circle(getWidth() / 2, getHeight() / 2, diameter);
        List<Color> emptyList = Collections.emptyList();
        Color startColor = new Color(19, 167, 255);

        double startFraction = 0;
        double endFraction = 1;
        // Passes must run in this order, with later passes drawn over earlier ones and labels on
        // top. Each pass restarts at the root with the full turn from 0 to 1.
        drawSection(g2, rootEntry, 0, circle, 0, rootEntry.count, circle.centerX, circle.centerY, 0, 0, WhatToRender.BackgroundColorsFirstPass, true, 0, 0, 0, startColor, emptyList, emptyList, startFraction, endFraction);
        drawSection(g2, rootEntry, 0, circle, 0, rootEntry.count, circle.centerX, circle.centerY, 0, 0, WhatToRender.BackgroundColorsSecondPass, true, 0, 0, 0, startColor, emptyList, emptyList, startFraction, endFraction);

        // Translucent circles mark the borders between rings 1 to depth - 1.
        for (int i = 1; i < depth; i++) {
            int radius = getRadius(circle, i);
            g2.setColor(new Color(255, 255, 255, 80));
            g2.drawOval(circle.centerX - radius, circle.centerY - radius, radius * 2, radius * 2);
        }

        drawSection(g2, rootEntry, 0, circle, 0, rootEntry.count, circle.centerX, circle.centerY, 0, 0, WhatToRender.TaxonomyLines, true, 0, 0, 0, startColor, emptyList, emptyList, startFraction, endFraction);
        drawSection(g2, rootEntry, 0, circle, 0, rootEntry.count, circle.centerX, circle.centerY, 0, 0, WhatToRender.Labels, true, 0, 0, 0, startColor, emptyList, emptyList, startFraction, endFraction);
    }

    private static class Circle {
        int centerX;
        int centerY;
        int radius;

        private Circle(int centerX, int centerY, int radius) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.radius = radius;
        }
    }

    /**
     * Get the radius for a given level
     *
     * @param circle bounding circle
     * @param level  zero is the innermost level and 'depth' is the outermost
     */
    private int getRadius(Circle circle, int level) {
        // Integer arithmetic left to right: with diameter 690 and depth 3, level 1 gives 690*1/3/2
        // = 115 and level 3 gives 345, the full radius.
        return circle.radius * level / depth / 2;
    }

    private enum WhatToRender {
        BackgroundColorsFirstPass,
        BackgroundColorsSecondPass,
        DividingLines,
        TaxonomyLines,
        Labels
    }

    // Draws one node and its subtree for one pass and returns the node's colour, so the next
    // sibling can avoid it. start and end are the span as fractions of a turn, counterclockwise
    // from three o'clock. count is always the root total, level is the ring (0 for the root), and
    // depth1 counts ancestors that have more than one child.
    private Color drawSection(Graphics2D g2, TreeNode node, int level, Circle circle, int cumulative, int count, int parentCenterX, int parentCenterY, double parentDistanceFromCenter, double parentRadiansRotation, WhatToRender whatToRender, boolean onlyChild, int startHighlight, int endHighlight, int depth1, Color firstColor, List<Color> filledColors, List<Color> overlappingColors, double start, double end) {

        int myCenterX = circle.centerX;
        int myCenterY = circle.centerY;
        int numSteps = 400;
        // An empty or reversed span collapses to zero width at its midpoint.
        if (end <= start) {
            end = (end + start) / 2;
            start = end;
        }

        // In the first fill pass every node is painted out to the edge before its children
        // overpaint it. In the second pass each node uses its own ring's radius and is painted
        // after its children, covering their inner part so each child shows only in its own ring.
        int usedLevel = (whatToRender == WhatToRender.BackgroundColorsFirstPass ? depth : level);
        int usedRadius = getRadius(circle, usedLevel);
        // Outer-edge wedges shrink 4 px per branching ancestor.
        if (usedLevel == depth) {
            usedRadius -= depth1 * 4;
        }
        int parentRadius = getRadius(circle, level - 1);

        // position of this node's dot: angle as a fraction of a full turn, and distance from the center
        double radiansRotation = 0;
        int distanceFromCenter = 0;
        // Level-1 nodes sit at the centre; deeper ones sit halfway between the parent's ring and
        // their own. y is subtracted because screen y grows downward, which keeps angles
        // counterclockwise like Arc2D.
        if (level > 0) {
            radiansRotation = (start + end) / 2;
            distanceFromCenter = level > 1 ? (parentRadius + usedRadius) / 2 : 0;
            myCenterX = (int) (circle.centerX + Math.cos(radiansRotation * Math.PI * 2) * distanceFromCenter);
            myCenterY = (int) (circle.centerY - Math.sin(radiansRotation * Math.PI * 2) * distanceFromCenter);
        }

        // Recomputed in every pass; getColor depends only on its arguments, so each node gets the
        // same colour in every pass.
        Color thisColor = getColor(firstColor, start, end, filledColors, overlappingColors);

        if (whatToRender == WhatToRender.BackgroundColorsFirstPass) {
            drawBackground(g2, circle, start, end, usedRadius, thisColor);
        }

        int childCumulative = cumulative;
        List<TreeNode> childEntries = node.children;
        double stepSize = 1d / numSteps;
        Color previousColor = null;
        int childCount = 0;
        for(TreeNode childEntry : childEntries) {
            childCount += childEntry.count;
        }
        // Only nodes with several children reserve 1/400-turn gaps: one before each child, and one
        // more when the children's counts don't sum to the total in count.
        boolean addBeforeGaps = childEntries.size() > 1;

        // For the root with children counted 3 and 1 out of 4, this gives 1 - 2/400 = 0.995. The
        // first child spans 0.0025 to 0.74875 and the second 0.75125 to 1.0.
        double myRemainder = end - start - (addBeforeGaps ? (childEntries.size() + (childCount == count ? 0 : 1)) * stepSize : 0);
        double useStart = start;
        for (int childNum = 0; childNum < childEntries.size(); childNum++) {
            if(addBeforeGaps) {
                useStart += stepSize;
            }

            // The child avoids this node's colour and the one returned by the previous sibling.
            List<Color> filledColors1 = new ArrayList<Color>();
            List<Color> overlappingColors1 = new ArrayList<Color>();
            filledColors1.add(thisColor);
            if(previousColor != null) {
                overlappingColors1.add(previousColor);
            }

            TreeNode childEntry = childEntries.get(childNum);
            int startHighlight1 = childEntries.size() == 1 ? startHighlight : (childNum == 0 ? startHighlight + 2 : 1);
            int endHighlight1 = childEntries.size() == 1 ? endHighlight : (childNum == childEntries.size() - 1 ? endHighlight + 2 : 1);

            int newDepth1 = childEntries.size() == 1 ? depth1 : depth1 + 1;
            double percentage = myRemainder * childEntry.count / childCount;
            double newDepth2 = useStart + percentage;
            // An only child inherits this node's colour; with siblings firstColor is null, so
            // getColor picks one.
            Color color = drawSection(g2, childEntry, level + 1, circle, childCumulative, count,
                    myCenterX, myCenterY, distanceFromCenter, radiansRotation, whatToRender, node.children.size() == 1,
                    startHighlight1, endHighlight1,
                    newDepth1,
                    childEntries.size() == 1 ? thisColor : (Color) null,
                    filledColors1,
                    overlappingColors1,
                    useStart,
                    newDepth2);
            previousColor = color;
            childCumulative += childEntry.count;
            useStart += percentage;
        }

        Color count1 = new Color(0, 0, 0, 80);

        if (whatToRender == WhatToRender.TaxonomyLines) {
            // No connector when the node shares its parent's position, as the root and every
            // level-1 node do at the centre.
            if (myCenterX != parentCenterX || myCenterY != parentCenterY) {
                g2.setColor(count1);
                g2.setStroke(new BasicStroke(2));
                // At the same angle, within 0.0001 of a turn, a straight radial line is enough.
                // Otherwise a SpiralShape links the two distances and angles around the centre,
                // with turns converted to radians.
                if (Math.abs(parentRadiansRotation - radiansRotation) < 0.0001) {
                    g2.drawLine(myCenterX, myCenterY, parentCenterX, parentCenterY);
                }
                else {
                    g2.draw(new SpiralShape(20, circle.centerX, circle.centerY, parentDistanceFromCenter, distanceFromCenter, parentRadiansRotation * (Math.PI * 2), radiansRotation * Math.PI * 2));
                }
                g2.setStroke(new BasicStroke(1));
            }
        }

        if (whatToRender == WhatToRender.Labels) {

            if(level > 0) {
                g2.setColor(count1);
                int dotWidth = 4;
                g2.fillOval(myCenterX -dotWidth, myCenterY - dotWidth, dotWidth * 2, dotWidth * 2);
                g2.setColor(Color.BLACK);

                // Percent of the overall total, not of the parent: 3 of 4 items shows 75%.
                int percentage = (int) Math.round(node.count * 100.0 / count);


                String label = node.name + " (" + percentage + "%)";

                boolean leftMost = level == this.depth;
                // Only outermost nodes and inner nodes that branch are labelled.
                if (leftMost || node.children.size() > 1) {

                    // Outer labels go to the right of the dot, or end left of it, depending on the
                    // dot's side of a 40 px vertical band around the centre. Inside the band they
                    // go below or above. The ±1 nudge moves the baseline away from the centre
                    // line.
                    if (leftMost) {
                        int xSide = 40;


                        int offset = (int) (myCenterY + GraphicsUtilities.getTextYOffset(g2, g2.getFont()));
                        if(myCenterY > circle.centerY) {
                            offset++;
                        } else {
                            offset--;
                        }

                        if (myCenterX > circle.centerX + xSide) {
                            g2.drawString(label, myCenterX + 7, offset);
                        }
                        else if (myCenterX < circle.centerX - xSide) {
                            g2.drawString(label, myCenterX - 7 - GraphicsUtilities.getStringWidth(label, g2.getFont(), g2), offset);
                        }
                        else if (myCenterY > circle.centerY) {
                            GraphicsUtilities.drawLabel(g2, label, myCenterX + 7, myCenterY + 9);
                        }
                        else {
                            GraphicsUtilities.drawLabel(g2, label, myCenterX + 7, myCenterY - 9);
                        }
                    }
                    else {
                        GraphicsUtilities.drawLabel(g2, label, myCenterX + 7, myCenterY - 9);
                    }
                }

            }
        }

        if (whatToRender == WhatToRender.BackgroundColorsSecondPass) {
            drawBackground(g2, circle, start, end, usedRadius, thisColor);
        }

        if(whatToRender == WhatToRender.DividingLines) {
            // A node holding the whole total has no boundary to mark.
            if(node.count == count) {
                //nothing to draw
            } else {
                // Lines get 10 gray levels lighter and 1 px thinner per level, from 8 px at level
                // 0 down to a minimum of 1.
                int gray = Math.min(255, 90 + (level * 10));
                g2.setColor(new Color(gray, gray, gray));
                float extraStokeWidth = Math.max(1, 8 - level);
                g2.setStroke(new BasicStroke(extraStokeWidth));

                // Radial line along the span's start angle, from just inside the outer edge to
                // just outside the parent's ring.
                int radius = (int) (getRadius(circle, this.depth) - extraStokeWidth + 1);
                g2.drawLine((int) (circle.centerX + Math.cos(start * (Math.PI * 2)) * radius),
                            (int) (circle.centerY - Math.sin(start * (Math.PI * 2)) * radius),

                            (int) (circle.centerX + Math.cos(start * (Math.PI * 2)) * (parentRadius + extraStokeWidth - 1)),
                            (int) (circle.centerY - Math.sin(start * (Math.PI * 2)) * (parentRadius + extraStokeWidth - 1))
                        );

                g2.setStroke(new BasicStroke(1));
            }
        }

        return thisColor;
    }

    private void drawBackground(Graphics2D g2, Circle circle, double start, double end, int radius, Color color) {
        g2.setColor(color);
        // Arc2D takes degrees counterclockwise from three o'clock, hence the factor 360; PIE
        // closes the arc through the centre.
        g2.fill(new Arc2D.Double(circle.centerX - radius, circle.centerY - radius, radius * 2, radius * 2, start * 360, (end - start) * 360, Arc2D.PIE));
    }

    // Returns firstColor when given. Otherwise it starts at a palette index derived from the span
    // and steps forward cyclically until a colour passes the check against the passed-in colours.
    private Color getColor(Color firstColor, double start, double end, List<Color> filledColors, List<Color> overlappingColors) {
        if(firstColor != null) {
            return firstColor;
        }

        List<Color> colors = new ArrayList<Color>(filledColors);
        colors.addAll(overlappingColors);

        // start + end is twice the midpoint, 0 to 2, and folding keeps the index below 1. A span
        // of 0.4–0.6 gives 1.0 → 0.4 → index 9 of 24; a span of 0.8–1.0 gives 1.8 → 0.5 → index
        // 12.
        double index = start + end;
        if (index >= 1.5) {
            index -= 1.3;
        }
        else if (index >= 1) {
            index -= .6;
        }

        int indexAfterRainbow = (int) (index * colorList.length);
        if (indexAfterRainbow >= colorList.length) {
            throw new IllegalStateException();
        }

        int insideLoopCount = 0;
        while (true) {

            Color color = colorList[indexAfterRainbow];
            boolean matches = false;

            for (Color alreadyUsed : colors) {
                if (alreadyUsed.equals(color) || insideLoopCount <= colorList.length || isSimilar(alreadyUsed, color)) {
                    matches = true;
                    break;
                }
            }

            if (!matches) {
                return color;
            }
            indexAfterRainbow = (indexAfterRainbow + 1) % colorList.length;
            insideLoopCount++;
        }
    }

    private boolean isSimilar(Color color1, Color color2) {
        // Similar means red, green and blue each differ by less than 80.
        int tolerance = 80;
        return Math.abs(color1.getRed() - color2.getRed()) < tolerance &&
               Math.abs(color1.getGreen() - color2.getGreen()) < tolerance &&
               Math.abs(color1.getBlue() - color2.getBlue()) < tolerance;
    }

    @Override
    public Dimension getPreferredSize() {
        return new Dimension(900, 700);
    }

    // Palette of 24 entries that getColor indexes by angular position.
    private static Color[] colorList = new Color[]{
            new Color(0x13a7ff),
            new Color(0xff6150),
            new Color(0xe8e800),
            new Color(0x00ff00),
            new Color(0xffc800),
            new Color(0xffafaf),
            new Color(0x00ffff),
            new Color(0xff00ff),
            new Color(0xa3bf00),
            new Color(0xf3f3b0),
            new Color(0xf0c800),
            new Color(0x008000),
            new Color(0x00978f),
            new Color(0x95E2FF),
            new Color(0xEEEEEE),
            new Color(0x919191),
            new Color(0x6260ff),
            new Color(0xad6aff),
            new Color(0x9d009d),
            new Color(0xe84e51),
            new Color(0xdcaa8c),
            new Color(0x555555),
            new Color(0xbc7600),
            new Color(0xb68ea1),
    };

}

/*
 * Filled rounded rectangle for one treemap cell. Its fill is its colour, mid-grey, or a blend of
 * the two chosen by colorLevel. It brightens on highlight and returns to the level colour on
 * backToNormal, and it can also hold a tree node and a previous paint for callers.
 */
package com.nordedex.plugins.TreeMapViewer;

import edu.umd.cs.piccolo.nodes.PPath;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import jebl.evolution.graphs.Node;

class PTreemapRectangle extends PPath
{
    private Color color;
    private String tooltip;
    private Node node;
    private Paint oldPaint;
    private double colorLevel = 1;

    public String getTooltip()
    {
        return tooltip;
    }
    public static final Color grey = new Color(128,128,128);

    public PTreemapRectangle(Rectangle2D.Float bounds, Color color, String tooltip)
    {
        super(new RoundRectangle2D.Float((float)bounds.getX(),
                                           (float)bounds.getY(),
                                           (float)bounds.getWidth(),
                                           (float)bounds.getHeight(),
                                           getRectangleRoundedness(bounds),
                                           getRectangleRoundedness(bounds)));
        this.color = color;
        this.tooltip = tooltip;
        setPaint(color);
    }

    /**
     * Corner arcs are 5% of the shorter side, capped at 500; a 200×80 cell gets 4.
     */
    public static float getRectangleRoundedness(Rectangle2D bounds) {
        return Math.min(500,Math.min((float)bounds.getWidth(), (float)bounds.getHeight())*.05f);
    }


    public void highlight()
    {
        setPaint(getColor().brighter());
    }

    public void backToNormal()
    {
        setPaint(getColor());
    }

    public Color getColor() {
        // Level 1 gives the colour, exactly 0 gives grey, and any other value blends the two.
        if(colorLevel==1) {
            return color;
        }else if(colorLevel==0) {
            return grey;
        }else {
            return blendColors(color,grey);
        }
    }

    private Color blendColors(Color realColor, Color grey) {
        // For levels from 0 to 1 at least half the weight goes to the colour. Level 0.5 gives 0.75
        // colour and 0.25 grey, so red 200 becomes 150 + 32 = 182. Levels above 1 can push
        // channels outside 0 to 255, which the Color constructor rejects.
        double colorMultiplier = colorLevel*.5+.5;
        double greyMultiplier = 1-colorMultiplier;
        Color mixed= new Color((int)(colorMultiplier*realColor.getRed()+greyMultiplier*grey.getRed()),
                (int)(colorMultiplier*realColor.getGreen()+greyMultiplier*grey.getGreen()),
                (int)(colorMultiplier*realColor.getBlue()+greyMultiplier*grey.getBlue()));
        return mixed;
    }

    public void setColor(Color color)
    {
        // Does not repaint; the new colour shows on the next highlight, backToNormal or
        // setColorLevel.
        this.color = color;
    }

    public Node getNode()
    {
        return node;
    }

    public void setNode(Node node)
    {
        this.node = node;
    }

    public Paint getOldPaint()
    {
        return oldPaint;
    }

    public void setOldPaint(Paint oldPaint)
    {
        this.oldPaint = oldPaint;
    }

    public void setColorLevel(double newColorLevel) {
        colorLevel = newColorLevel;
        setPaint(getColor());
    }
}

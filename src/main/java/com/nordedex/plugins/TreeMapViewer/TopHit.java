/*
 * Piccolo node placed just left of a tree label. It paints a "Top Hit" caption with a green arrow
 * pointing right at the label, or, when topHitAsArrow is false, an ellipse outline around its
 * bounds. Every size is given in screen pixels and divided by the zoom scale, so the marker keeps
 * the same on-screen size at any zoom. Each paint resizes the bounds to fit the caption and arrow
 * while keeping the right edge and vertical centre fixed. The constructor copies the label's
 * offset, addToParent must be called to attach the marker beside the label, and setMouseOver turns
 * the caption blue.
 */
package com.nordedex.plugins.TreeMapViewer;

import edu.umd.cs.piccolo.PNode;
import edu.umd.cs.piccolo.util.PBounds;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

/**
 * Marker drawn beside a tree label to flag it as the top hit.
 */
class TopHit extends PNode{
    private boolean topHitAsArrow = true;//otherwise reverts to an ellipse
    private FontCache fontCache;
    private PTreeText nodeLabel;

    public TopHit(PTreeText nodeLabel, Font font) {
        this.nodeLabel = nodeLabel;
        this.fontCache = new FontCache(font);
        // Starts as a 10×10 box whose right edge is 5 units left of the label, centred on the
        // label's middle.
        setBounds(nodeLabel.getBounds().getX()-5-10,nodeLabel.getBounds().getY()+nodeLabel.getBounds().getHeight()/2-5,10,10);
        setOffset(nodeLabel.getOffset());
    }

    protected void paint(PPaintContext paintContext) {
        super.paint(paintContext);
        Graphics2D canvasGraphics = paintContext.getGraphics();
        double zoomScale = paintContext.getScale();

        PBounds bounds = getBoundsReference();
        double x=bounds.getX();
        double y=bounds.getY();
        double w=bounds.getWidth();
        double h=bounds.getHeight();
        double xc=x+w/2;
        double yc=y+h/2;
        if(topHitAsArrow){

            //paint the label
            double textRightPaddingPixels = 5;
            // At zoom 2 the 5-pixel padding becomes 2.5 units.
            textRightPaddingPixels/=zoomScale;
            double textLeftPaddingPixels = 5;
            textLeftPaddingPixels/=zoomScale;
            double arrowHeadSizePixels = 20;
            arrowHeadSizePixels/=zoomScale;
            double arrowSiteLineWidthPixels = 2;
            arrowSiteLineWidthPixels/=zoomScale;
            double arrowHeadPointHeightPixels = 10;
            arrowHeadPointHeightPixels/=zoomScale;
            double arrowHeadPointWidthPixels = 10;
            arrowHeadPointWidthPixels/=zoomScale;

            double goodSizePixels = 12;
            goodSizePixels/=zoomScale;
            Font font = getFont((float)goodSizePixels);
            canvasGraphics.setFont(font);
            canvasGraphics.getFontRenderContext();
            String text = "Top Hit";
            Rectangle2D textSize = PTreeText.getSize(font,text);
            double width = textLeftPaddingPixels+textSize.getWidth()+arrowHeadSizePixels;
            double height = Math.max(textSize.getHeight(),arrowHeadPointHeightPixels);
            if(w!=width || h!=height) {
                // Grows leftwards and equally up and down, so x + w and yc are unchanged and the
                // drawing below can still use the old locals.
                setBounds(x-(width-w),y-(height-h)/2,width,height);
            }
            float xOffsetForText = (float) (x+w-textRightPaddingPixels-arrowHeadSizePixels-textSize.getWidth());
            float yOffsetForText = (float) (yc+PTreeText.getFontBaseOffsetFromCentre(canvasGraphics,font));
            // Four white copies, one screen pixel off in each direction, form a halo so the
            // caption stands out from whatever lies beneath; the final black or blue copy is drawn
            // on top.
            float epsilon = (float) (1/zoomScale);
            canvasGraphics.setPaint(Color.WHITE);
            canvasGraphics.drawString(text, xOffsetForText+epsilon, yOffsetForText);
            canvasGraphics.drawString(text, xOffsetForText-epsilon, yOffsetForText);
            canvasGraphics.drawString(text, xOffsetForText, yOffsetForText+epsilon);
            canvasGraphics.drawString(text, xOffsetForText, yOffsetForText-epsilon);
            canvasGraphics.drawString(text, xOffsetForText, yOffsetForText);
            canvasGraphics.setPaint(mouseOver?Color.BLUE:Color.BLACK);
            canvasGraphics.drawString(text,xOffsetForText,yOffsetForText);

            //paint the arrow, being sure to keep it within the bounds
            canvasGraphics.setPaint(Color.GREEN.darker());
            // Tip at the right edge, barbs 10 pixels back and 10 tall, and a 2-pixel shaft running
            // back to 20 pixels from the edge. This leaves a 5-pixel gap before the caption, which
            // ends 25 pixels from the edge.
            GeneralPath arrowHead = new GeneralPath();
            arrowHead.moveTo((float)(x+w-arrowHeadPointWidthPixels),(float)(yc-arrowHeadPointHeightPixels/2));//upper point
            arrowHead.lineTo((float)(x+w),(float)(yc));//top point
            arrowHead.lineTo((float)(x+w-arrowHeadPointWidthPixels), (float) (yc+arrowHeadPointHeightPixels/2)); //lower point
            arrowHead.lineTo((float)(x+w-arrowHeadPointWidthPixels), (float) (yc+arrowSiteLineWidthPixels/2));//bottom
            arrowHead.lineTo((float)(x+w-arrowHeadSizePixels), (float) (yc+arrowSiteLineWidthPixels/2));//bottom
            arrowHead.lineTo((float)(x+w-arrowHeadSizePixels), (float) (yc-arrowSiteLineWidthPixels/2));//top
            arrowHead.lineTo((float)(x+w-arrowHeadPointWidthPixels), (float) (yc-arrowSiteLineWidthPixels/2));//top
            arrowHead.closePath();
            canvasGraphics.fill(arrowHead);
            canvasGraphics.setPaint(Color.BLACK);
            canvasGraphics.draw(arrowHead);
        }else{
            // Ellipse with a 3-pixel stroke, 1.5 times the bounds but at least 40×15 screen
            // pixels, centred on the bounds.
            canvasGraphics.setStroke(new BasicStroke((float)(3/zoomScale)));
            double width = w*3/2;
            double height = h*3/2;
            double widthMin = 40/zoomScale;
            double heightMin = 15/zoomScale;
            width = Math.max(widthMin,width);
            height = Math.max(heightMin,height);
            canvasGraphics.draw(new Ellipse2D.Double(xc-width/2,yc-height/2,width,height));

        }
    }

    private static final float fontTolerance = 0.1f;

    private Font getFont(float smallerThanSize) {
        // Always asks for bold, with a 0.1 tolerance.
        return fontCache.getFont(smallerThanSize,fontTolerance,true);
    }

    public void addToParent() {
        // Joins the label's parent, so the offset copied from the label places the marker in the
        // same frame; the label must already have a parent.
        nodeLabel.getParent().addChild(this);
    }
    private boolean mouseOver = false;

    public void setMouseOver(boolean mouseOver) {
        this.mouseOver = mouseOver;
        repaint();
    }
}

/*
 * Draws in the sequence's own coordinates: toScreenPoint and fromScreenPoint return their argument
 * unchanged. Each drawing method translates the Graphics2D to the shape's origin, draws at (0,0),
 * and then translates back by the same amount, so the caller's transform is left as it was. The
 * min and max index queries throw a RuntimeException.
 */
package com.nordedex.plugins.sequenceviewer;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public class SequenceViewerGraphicsTransformerFlat extends SequenceViewerGraphicsTransformer {

    @Override
    public Point toScreenPoint(Point screenPoint) {
        return screenPoint;
    }
    
    @Override
    public Point fromScreenPoint(Point p) {
        return p;
    }

    @Override
    public void drawLine(Graphics2D g2, int x1, int y1, int x2, int y2) {
        g2.translate(x1, y1);
        g2.drawLine(0,0,x2-x1, y2-y1);
        g2.translate(-x1, -y1);
    }
    
    @Override
    public void drawString(Graphics2D g2, String s, int leftX, int baselineY) {
        g2.translate(leftX, baselineY);
        g2.drawString(s, 0, 0);
        g2.translate(-leftX, -baselineY);
    }

    @Override
    public void drawCenteredString(Graphics2D g2, String text, int centerX, int centerY) {
        Font font = g2.getFont();
        int baselineY = (int)(centerY + SequenceViewerUtilities.getCenteringOffset(g2, font));
        int startX = centerX - SequenceViewerUtilities.getStringWidth(text, font) / 2;
        drawString(g2, text, startX, baselineY);
    }

    @Override
    public void fillRect(Graphics2D g2, int x, int y, int width, int height) {
        g2.translate(x,y);
        g2.fillRect(0, 0, width, height);
        g2.translate(-x, -y);
    }


    @Override
    public void drawRect(Graphics2D g2, int x, int y, int width, int height) {
        g2.translate(x,y);
        g2.drawRect(0, 0, width, height);
        g2.translate(-x, -y);
    }

    @Override
    public boolean isAxisAligned() {
        return true;
    }

    @Override
    public void clipRect(Graphics2D g2, int x, int y, int width, int height) {
        g2.clip( new Rectangle2D.Double(x,y,width,height) );
    }

    @Override
    public int getMinIndex(int dummy, int _dummy, Rectangle parentClip) {
        throw new RuntimeException("YOU LOSE! GOOD DAY SIR!");
    }

    @Override
    public int getMaxIndex(int dummy, int _dummy, Rectangle parentClip) {
        throw new RuntimeException("YOU LOSE! GOOD DAY SIR!");
    }

    @Override
    public void drawPolygon(Graphics2D g, Polygon poly) {
        int x = poly.xpoints[0];
        int y = poly.ypoints[0];
        poly.translate(-x,-y);
        g.translate(x,y);
        g.drawPolygon(poly);
        poly.translate(x,y);
        g.translate(-x,-y);
    }

    @Override
    public void fillPolygon(Graphics2D g, Polygon poly) {
        int x = poly.xpoints[0];
        int y = poly.ypoints[0];
        poly.translate(-x,-y);
        g.translate(x,y);
        g.fillPolygon(poly);
        poly.translate(x,y);
        g.translate(-x,-y);
    }
    
}

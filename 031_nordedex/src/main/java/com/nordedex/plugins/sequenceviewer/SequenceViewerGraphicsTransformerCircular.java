/*
 * Maps the viewer's flat sequence layout onto a ring and draws with that mapping. A point's x,
 * taken as a fraction of the sequence width after the left offset, becomes an angle measured
 * clockwise from the top, and its y is the depth inward from the outer circle. The centre sits at
 * half the visible width past the left offset, and at a height equal to the radius.
 * toCircularPoint and fromScreenPoint are the forward and inverse maps that every drawing,
 * clipping and visible-range method builds on. Polygons and rectangles become curved shapes whose
 * horizontal edges are arcs, and text is laid out one rotated glyph at a time.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.DimensionWithDoublePrecision;
import com.nordedex.utilities.SquashedText;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class SequenceViewerGraphicsTransformerCircular extends SequenceViewerGraphicsTransformer {
    /**
     * The radius comes from treating the sequence width as the circumference, but it is raised to
     * the sequence height plus 25 so that the deepest row stays outside the centre. Example: width
     * 628 gives about 100; with height 90, 90+25=115 wins.
     */
    private double computeRadius() {
        double circleLength = getSequenceWidth();
        double radius = circleLength / Math.PI / 2;
        if (radius < getSequenceHeight() + 25) {
            radius = getSequenceHeight() + 25;
        }
        return radius;
    }
    /**
     * The result is the fraction of one turn for an x position, with the left offset as turn zero.
     * Example: left offset 10 and width 400 put x=110 at 0.25.
     */
    private double toAngleFraction(Point originalPoint)
    {
        return ((double)originalPoint.x - getLeftOffset() ) / (double)getSequenceWidth();
    }
    
    /**
     * Angle 0 is at the top and angles grow clockwise, because screen y points down. y=0 lies on
     * the outer circle and larger y moves toward the centre. Example: fraction 0.25 puts the point
     * at (cx + radius - y, cy), the three o'clock position.
     */
    public Point2D toCircularPoint(Point originalPoint) {
        double radius = computeRadius();
        double angle = 2 * Math.PI * toAngleFraction(originalPoint);
        double cx = getLeftOffset() + getVisibleWidth() / 2;
        double cy = radius;
        double distance = radius - originalPoint.y;
        double x = cx + Math.sin(angle) * distance;
        double y = cy - Math.cos(angle) * distance;
        return new Point2D.Double(x, y);
    }

    @Override
    public Point toScreenPoint(Point originalPoint) {
        // The double-precision result is truncated to whole pixels.
        Point2D p = toCircularPoint(originalPoint);
        return new Point((int)p.getX(), (int)p.getY());
    }
    
    @Override
    public Point fromScreenPoint(Point p) {
        double radius = computeRadius();
        double cx = getLeftOffset() + getVisibleWidth() / 2;
        double cy = radius; 
        
        double dx = p.x - cx;
        double dy = p.y - cy;
        
        // atan2(dx, -dy) measures clockwise from straight up, matching toCircularPoint. A point
        // directly below the centre gives π and so fraction 0.5. Negative results are wrapped into
        // [0, 2π).
        double fi = Math.atan2( dx, -dy );
        if( fi < 0 ) {
            fi += 2*Math.PI;
        }
        double fraction = fi / (2*Math.PI);
        double d = Math.sqrt( dx*dx + dy*dy );
        
        double x = getSequenceWidth() * fraction;
        double y = radius - d;
        // The left offset is added back and the result is brought under one sequence width when it
        // reaches or passes that width.
        x += getLeftOffset();
        if( x >= getSequenceWidth()) {
            x -= getSequenceWidth();
        }
        return new Point( (int) x, (int) y);
    }

    @Override
    public Dimension getTransformedSize(Dimension visibleSize, Dimension rightOffset) {
        double width = visibleSize.getWidth();
        double height = visibleSize.getHeight();
        double rightOffsetWidth = rightOffset.getWidth();

        int additionalHeight = 25;
        if (additionalHeight > height) {
            additionalHeight = (int)height;
        }

        return new Dimension((int)(width + rightOffsetWidth) - 1, (int)height + additionalHeight);
    }

    @Override
    public boolean isTooSmall(DimensionWithDoublePrecision visibleSize, Dimension rightOffset) {
        double width = visibleSize.getWidth();
        double height = visibleSize.getHeight();
        double rightOffsetWidth = rightOffset.getWidth();
        double rightOffsetHeight = rightOffset.getHeight();

        double radius = width / Math.PI / 2;
        if(radius < height / 2 + 25) {
            return true;
        }

        return radius*2 < rightOffsetWidth && radius*2 < rightOffsetHeight;
    }

    /**
     * Polygons with fewer than two points are returned unchanged. Otherwise each edge is traced in
     * order: edges of constant y become arcs at that depth, and other edges become straight lines
     * between the mapped vertices.
     */
    private Shape toCurvedShape(Polygon polygon) {
        
        GeneralPath ret = new GeneralPath();

        int n = polygon.npoints;
        if( n < 2 ) {
            // too few points to form a curved outline
            return polygon;
        }
        
        // The path starts at the last vertex, so the first loop step draws the closing edge from
        // the last vertex to the first.
        Point previousPoint = new Point(polygon.xpoints[n-1], polygon.ypoints[n-1]);
        Point2D previousPointOnCircle = toCircularPoint(previousPoint);
        ret.moveTo( (float) previousPointOnCircle.getX(), (float) previousPointOnCircle.getY() );
        double radius = computeRadius();
        double cx = getLeftOffset() + getVisibleWidth() / 2;
        double cy = radius; 
        for ( int i = 0; i < n; i++) {

            int x = polygon.xpoints[i];
            int y = polygon.ypoints[i];
            
            Point currentPoint = new Point(x,y);

            Point2D pointOnCircle = toCircularPoint(currentPoint);
            if( y == previousPoint.y ) {
                double r = radius - y;
                double left = cx - r;
                double top = cy - r;
                double width = 2*r;
                // Arc2D takes degrees counterclockwise from three o'clock, so 90 - 360·fraction
                // converts the clockwise-from-top fraction. Fraction 0 gives 90° (top), and 0.25
                // gives 0°.
                double startAngdsrah = 90.0 - (360.0*toAngleFraction(previousPoint));
                double endAngle = 90.0 - (360.0 * toAngleFraction(currentPoint));
                double arcAngle = endAngle - startAngdsrah;
                Arc2D arc = new Arc2D.Double(left,top,width,width, startAngdsrah, arcAngle, Arc2D.OPEN);
                // With connect set to true, the arc joins onto the current end of the path instead
                // of starting a new subpath.
                ret.append(arc,true);
            } else {
                ret.lineTo( (float) pointOnCircle.getX(), (float) pointOnCircle.getY());
            }
            previousPoint = currentPoint;
        }
        ret.closePath();
        return ret;
    }

    @Override
    public void drawPolygon(Graphics2D g2, Polygon polygon)
    {
        g2.draw(toCurvedShape(polygon));
    }
    
    @Override
    public void fillPolygon(Graphics2D g2, Polygon polygon) {
        g2.fill(toCurvedShape(polygon));
    }
    
    @Override
    public void drawLine(Graphics2D g2, int x1, int y1, int x2, int y2) {
        // Horizontal lines follow the ring at depth y, using the same degree conversion as
        // toCurvedShape. Other lines are drawn as straight chords between the mapped endpoints.
        if(y1==y2) {
            // horizontal line
            double radius = computeRadius();
            double cx = getLeftOffset() + getVisibleWidth() / 2;
            double cy = radius; 
            double r = radius - y2;
            double left = cx - r;
            double top = cy - r;
            double width = 2 * r;
            
            Point p1 = new Point(x1,y1);
            Point p2 = new Point(x2,y2);
            double startAngle = 90.0 - (360.0 * toAngleFraction(p1));
            double endAngle = 90.0 - (360.0 * toAngleFraction(p2));
            double arcAngle = endAngle - startAngle;
            Arc2D line = new Arc2D.Double(left,top,width,width,startAngle, arcAngle, Arc2D.OPEN);
            g2.draw(line);
        }
        else
        {
            Point2D p1 = toCircularPoint(new Point(x1, y1));
            Point2D p2 = toCircularPoint(new Point(x2, y2));
            Line2D line = new Line2D.Double(p1.getX(), p1.getY(), p2.getX(), p2.getY());
            g2.draw(line);
        }
    }
    
    private AffineTransform createStretchTransform(int x, int y) {
        AffineTransform transform = new AffineTransform();

        transform.translate(x, y);
        transform.scale( 1.0, 1.0);
        transform.translate(-x, -y);

        return transform;
    }
    
    @Override
    public void drawCenteredString(Graphics2D g2, String s, int centerX, int baselineY) {

        Font font = g2.getFont();
        int maxWidth = SequenceViewerUtilities.getStringWidth(s, font);
        int centeringOffset = (int)SequenceViewerUtilities.getCenteringOffset(g2, font);
        int startX = centerX - maxWidth / 2;

        double sumWidth = 0;
        
        FontMetrics metrics = g2.getFontMetrics();

        AffineTransform transform = g2.getTransform();
        
        // Each character gets its own translate, rotate and scale, and the saved transform is
        // restored at the end of each iteration, so the rotations never add up.
        for (char c : s.toCharArray()) {
            String string = "" + c;
            int charWidth = metrics.charWidth( c );
            Point charPositionInScreenSpace = new Point(centerX, baselineY);
            Point charEndPositionInScreenSpace = new Point(centerX + charWidth, baselineY);
            // The factor is the on-screen length of one character width at centerX on this
            // baseline, divided by that width. Scaling the glyph by it widens or narrows it to fit
            // the ring. Example: a mapped length of 12 for a width of 10 gives 1.2.
            double stretchFactor = toScreenPoint(charPositionInScreenSpace).distance( toScreenPoint(charEndPositionInScreenSpace) ) / charWidth;
            int x = startX + (int)(sumWidth);
            int centerOfCharX = x + charWidth / 2;
            sumWidth += charWidth;
            // The rotation uses the character's centre, so the glyph stands along the radius at
            // its middle, while the translation uses its left edge.
            double fraction = toAngleFraction( new Point(centerOfCharX, baselineY) );
            double rotateAngle = fraction*2*Math.PI;
            
            boolean useSimpleVersion = true;
            
            Point2D circlePosition;
            Point left = new Point(x,baselineY);

            if( useSimpleVersion ) {
                circlePosition = toCircularPoint(left);
                g2.translate( circlePosition.getX(), circlePosition.getY());
                g2.rotate( rotateAngle );
                g2.scale( stretchFactor, 1);
                try {
                    g2.drawString(string, 0, centeringOffset);
                }
                catch( InternalError ie ) {
                    Logs.log("error drawing " + string);
                }
            } else {
                circlePosition = toCircularPoint(new Point(x,baselineY));
                AffineTransform transform2 = createStretchTransform((int)circlePosition.getX(), (int)circlePosition.getY());
                transform2.rotate(rotateAngle, (int)circlePosition.getX(), (int)circlePosition.getY());
                g2.transform(transform2);
                g2.drawString(string, (float)circlePosition.getX(), (float)circlePosition.getY() + centeringOffset);
            }
            g2.setTransform(transform);
        }
    }

    @Override
    public void fillRect(Graphics2D g2, int x, int y, int width, int height) {
        // The four corners pass through toCurvedShape and become a ring sector: two arcs joined by
        // two radial lines.
        Polygon p = new Polygon();
        p.addPoint(x,y);
        p.addPoint(x+width,y);
        p.addPoint(x+width,y+height);
        p.addPoint(x,y+height);
        fillPolygon(g2, p);
    }

    @Override
    public void drawRect(Graphics2D g2, int x, int y, int width, int height) {
        Polygon p = new Polygon();
        p.addPoint(x,y);
        p.addPoint(x+width,y);
        p.addPoint(x+width,y+height);
        p.addPoint(x,y+height);
        drawPolygon(g2, p);
    }

    @Override
    public List getVisibleRectangles(Rectangle clipBounds) {
        List ret = new ArrayList();
        double r = computeRadius();
        int y = clipBounds.y + clipBounds.height;
        // When the bottom of the clip reaches the centre height (y = radius), the whole ring is
        // treated as visible.
        if( r <= y ) {
            // the whole sequence is visible
            ret.add( new Rectangle(0,0,getSequenceWidth(),getSequenceHeight()));
        }
        else {
            // The bottom corners of the clip are mapped back to sequence x. If left is not below
            // right, the range crosses the start of the sequence and is split in two. Example:
            // width 1000, left 900 and right 100 give [0,100) and [900,1000).
            Point left = fromScreenPoint( new Point(clipBounds.x, clipBounds.y + clipBounds.height));
            Point right = fromScreenPoint( new Point(clipBounds.x + clipBounds.width, clipBounds.y + clipBounds.height));
            if( left.x < right.x) {
                Rectangle r1 = new Rectangle( left.x, 0, right.x - left.x, getSequenceHeight());
                ret.add(r1);
            }
            else {
                Rectangle r1 = new Rectangle( 0, 0, right.x, getSequenceHeight());
                Rectangle r2 = new Rectangle( left.x, 0, getSequenceWidth() - left.x, getSequenceHeight());
                ret.add(r1);
                ret.add(r2);
            }
        }

        return ret;
    }

    @Override
    public void drawText(Graphics2D g2, String text, int x, int y, int width, int height, boolean variableTextOnLeft, boolean burnOffGaps) {

        AffineTransform backup = g2.getTransform();
        SquashedText squashedText = getSquashedText(true);
        // The box width on screen is the distance between its mapped bottom corners. The text is
        // then drawn centred at the origin of a frame that is translated to the mapped box centre
        // and rotated by its angle.
        int charWidth = (int)toScreenPoint( new Point(x, y+height)).distance(toScreenPoint(new Point(x+width, y+height)) );
        Point center = new Point(x+width/2, y+height/2);
        double rotationAngle = toAngleFraction( center )*2*Math.PI;
        Point position = toScreenPoint( center );
        int screenX = position.x;
        int screenY = position.y;

        toScreenPoint(new Point(x + (width-charWidth)/2, y));

        g2.translate(screenX, screenY);
        g2.rotate(rotationAngle);

        squashedText.draw(g2, text, g2.getColor(), -charWidth/2,-height/2, charWidth, height, variableTextOnLeft);

        // Restoring the saved transform stops the translation and rotation from leaking into later
        // drawing.
        g2.setTransform(backup);


    }


    @Override
    public int getLayerCount(Dimension visibleSize, Options options) {
        return 1;
    }

    @Override
    public AffineTransform createFitTransform(int i, Rectangle2D bounds) {
        AffineTransform t = new AffineTransform();
        getSequenceWidth();
        double cx = getLeftOffset() + getVisibleWidth() / 2;
        double radius = computeRadius();
        double r = radius * 2;

        double dx = bounds.getX()+bounds.getWidth()/2;
        double dy = bounds.getY()+bounds.getHeight()/2;

        double scale = bounds.getWidth()/r;
        cx = scale * cx - dx;
        double cy = scale * radius - dy;
        t.translate(-cx, -cy);
        t.scale(scale, scale);

        return t;
    }
    
    @Override
    public int getFirstColumn() {
        return 0;
    }
    
    @Override
    public int mapIndex(int index) {
        return index;
    }

    @Override
    /**
     * Clipping rectangles for circular views is treated as the arc on the screen that will contain the rectangle.
     */
    public void clipRect(Graphics2D g2, int x, int y, int width, int height) {
        Polygon p = new Polygon();
        p.addPoint(x,y);
        p.addPoint(x+width,y);
        p.addPoint(x+width,y+height);
        p.addPoint(x,y+height);
        g2.clip(toCurvedShape(p));
    }

    @Override
    public int getMinIndex(int y, int dummyHeight, Rectangle parentClip) {
        double x = parentClip.x;
        double centerOfCircleScreen = getLeftOffset() + getVisibleWidth() / 2;
        double radius = computeRadius();
        double radians = Math.asin((x-centerOfCircleScreen)/(radius-y));

        if(radians > 0) {
            radians = Math.PI/2.0;
        }

        double circumference = getSequenceWidth()/(Math.PI*2.0);

        double xI = radians*circumference + getLeftOffset();

        if(Double.isNaN(xI)) {
            return Integer.MIN_VALUE;
        }

        return (int)xI;
    }

    @Override
    public int getMaxIndex(int y, int dummyHeight, Rectangle parentClip) {
        double x = parentClip.x+parentClip.width;
        double centerOfCircleScreen = getLeftOffset() + getVisibleWidth() / 2;
        double radius = computeRadius();
        double angle = Math.asin((x-centerOfCircleScreen)/(radius-y));

        if(angle < 0) {
            angle = -Math.PI/2.0;
        }

        double circumference = getSequenceWidth()/(Math.PI*2.0);
        
        double xI = angle*circumference + getLeftOffset();

        if(Double.isNaN(xI)) {
            return Integer.MAX_VALUE;
        }

        return (int)xI;
    }

    @Override
    public boolean isCircular() {
        return true;
    }
    
    @Override
    public void scrollToPoint(Point point) {
        // Only the horizontal position is passed on, and y is fixed at 0.
        scrollTo(point.x, 0);
    }

    @Override
    public Point toSequencePoint(Rectangle clipBounds) {
        // The top-centre of the clip is mapped back to sequence coordinates.
        return fromScreenPoint(new Point((int)clipBounds.getCenterX(), 0));
    }

}

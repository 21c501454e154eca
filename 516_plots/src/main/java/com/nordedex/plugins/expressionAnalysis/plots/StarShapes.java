/*
 * Builds star outlines as paths that alternate between an outer and an inner radius around a
 * centre.
 */
package com.nordedex.plugins.expressionAnalysis.plots;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

public class StarShapes {

  public static Shape createStar(Point2D centre, double innerRadius, double outerRadius, int numRays) {
    double segmentAngle = 2 * Math.PI / numRays;
    Path2D path = new Path2D.Double();
    double theta = -Math.PI / 2;
    // Starts at the top outer point. Each ray adds an inner corner half a segment further round,
    // then the next outer point. That gives 2×numRays corners before the path is moved to the
    // centre.
    path.moveTo(0, -outerRadius);
    for (int i=0; i < numRays; i++) {
      double nextTheta = theta + segmentAngle / 2;
      path.lineTo(Math.cos(nextTheta) * innerRadius, Math.sin(nextTheta) * innerRadius);
      theta += segmentAngle;
      path.lineTo(Math.cos(theta) * outerRadius, Math.sin(theta) * outerRadius);
    }
    path.closePath();
    return path.createTransformedShape(AffineTransform.getTranslateInstance(centre.getX(), centre.getY()));
  }
}

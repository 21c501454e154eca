/*
 * Turns a LinearGradientPaint into an SVG linearGradient definition element plus a url(#id)
 * reference that a fill or stroke can use, and hands any other paint to the inherited handler. The
 * element carries the gradient's end points, cycle method and any non-identity transform, with one
 * stop element per colour.
 */
package com.nordedex.core.imageio;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.AffineTransform;

import org.apache.batik.svggen.DefaultExtensionHandler;
import org.apache.batik.svggen.SVGColor;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGPaintDescriptor;
import org.apache.batik.util.SVGConstants;
import org.w3c.dom.Element;

/**
 * Writes the paints that the SVG generator does not know itself: Java's linear gradients (as used by
 * the sequence viewer) become SVG linear gradients.
 */
class SvgExtensionHandler extends DefaultExtensionHandler {

    @Override
    public SVGPaintDescriptor handlePaint(Paint paint, SVGGeneratorContext context) {
        // Radial gradients and plain colours fail this test and fall back to the default handling.
        if (!(paint instanceof LinearGradientPaint)) {
            return super.handlePaint(paint, context);
        }
        LinearGradientPaint gradient = (LinearGradientPaint) paint;
        Element element = context.getDOMFactory().createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_LINEAR_GRADIENT_TAG);
        // The generator context gives out distinct ids, so several gradients in one document never
        // share a reference.
        String id = context.getIDGenerator().generateID("gradient");
        element.setAttributeNS(null, SVGConstants.SVG_ID_ATTRIBUTE, id);
        // The end points are absolute coordinates, as in Java, not fractions of the filled shape's
        // bounding box.
        element.setAttributeNS(null, SVGConstants.SVG_GRADIENT_UNITS_ATTRIBUTE, SVGConstants.SVG_USER_SPACE_ON_USE_VALUE);
        element.setAttributeNS(null, SVGConstants.SVG_X1_ATTRIBUTE, context.doubleString(gradient.getStartPoint().getX()));
        element.setAttributeNS(null, SVGConstants.SVG_Y1_ATTRIBUTE, context.doubleString(gradient.getStartPoint().getY()));
        element.setAttributeNS(null, SVGConstants.SVG_X2_ATTRIBUTE, context.doubleString(gradient.getEndPoint().getX()));
        element.setAttributeNS(null, SVGConstants.SVG_Y2_ATTRIBUTE, context.doubleString(gradient.getEndPoint().getY()));
        element.setAttributeNS(null, SVGConstants.SVG_SPREAD_METHOD_ATTRIBUTE, toSpreadMethod(gradient.getCycleMethod()));
        AffineTransform transform = gradient.getTransform();
        if (!transform.isIdentity()) {
            // SVG's matrix(a b c d e f) takes the columns in this order, so a plain shift by (5,
            // 0) is written with the values 1 0 0 1 5 0.
            element.setAttributeNS(null, SVGConstants.SVG_GRADIENT_TRANSFORM_ATTRIBUTE, "matrix("
                    + context.doubleString(transform.getScaleX()) + " " + context.doubleString(transform.getShearY()) + " "
                    + context.doubleString(transform.getShearX()) + " " + context.doubleString(transform.getScaleY()) + " "
                    + context.doubleString(transform.getTranslateX()) + " " + context.doubleString(transform.getTranslateY()) + ")");
        }

        float[] fractions = gradient.getFractions();
        Color[] colors = gradient.getColors();
        // LinearGradientPaint gives both arrays the same length, with fractions rising from 0 to
        // 1; fractions {0, 1} produce two stops.
        for (int i = 0; i < fractions.length; i++) {
            SVGPaintDescriptor color = SVGColor.toSVG(colors[i], context);
            Element stop = context.getDOMFactory().createElementNS(SVGConstants.SVG_NAMESPACE_URI, SVGConstants.SVG_STOP_TAG);
            stop.setAttributeNS(null, SVGConstants.SVG_OFFSET_ATTRIBUTE, context.doubleString(fractions[i]));
            stop.setAttributeNS(null, SVGConstants.SVG_STOP_COLOR_ATTRIBUTE, color.getPaintValue());
            // Each stop keeps its own colour's alpha, which is why the whole descriptor below is
            // marked opaque.
            stop.setAttributeNS(null, SVGConstants.SVG_STOP_OPACITY_ATTRIBUTE, color.getOpacityValue());
            element.appendChild(stop);
        }
        return new SVGPaintDescriptor("url(#" + id + ")", SVGConstants.SVG_OPAQUE_VALUE, element);
    }

    private static String toSpreadMethod(MultipleGradientPaint.CycleMethod cycleMethod) {
        switch (cycleMethod) {
            case REFLECT:
                return SVGConstants.SVG_REFLECT_VALUE;
            case REPEAT:
                return SVGConstants.SVG_REPEAT_VALUE;
            // NO_CYCLE ends up here: pad holds the end colours beyond the end points.
            default:
                return SVGConstants.SVG_PAD_VALUE;
        }
    }
}

/*
 * Forwards each Graphics2D call it overrides to the wrapped graphics, unchanged and in the same
 * argument order, and returns the wrapped graphics' own results. The adapter keeps no drawing
 * state of its own, so paint, colour, font, transform, clip, background and hints all live in the
 * target, and a value set through the adapter is read back from there. Convenience methods that
 * Graphics implements in terms of the abstract ones, such as drawRect or getFontMetrics(), also
 * reach the target through these overrides. Only create() builds a new object.
 */
package com.nordedex.core.imageio;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * Lets a printable draw on an EPS graphics: passes every drawing call on to the graphics it wraps.
 */
class EpsGraphicsAdapter extends Graphics2D {

    /**
     * The only state the adapter holds; all drawing and all settings end up on this graphics.
     */
    private final Graphics2D target;

    /**
     * Takes the target as given, with no null check, so a null target fails with a
     * NullPointerException at the first forwarded call.
     */
    EpsGraphicsAdapter(Graphics2D target) {
        this.target = target;
    }

    @Override
    public void draw(Shape a) {
        target.draw(a);
    }

    /**
     * Returns the target's answer, which in AWT is false while the image is still loading; the
     * observer is then told as more of it arrives.
     */
    @Override
    public boolean drawImage(Image a, AffineTransform b, ImageObserver c) {
        return target.drawImage(a, b, c);
    }

    /**
     * Filters the image with the op and draws the result at (c, d), all inside the target.
     */
    @Override
    public void drawImage(BufferedImage a, BufferedImageOp b, int c, int d) {
        target.drawImage(a, b, c, d);
    }

    @Override
    public void drawRenderedImage(RenderedImage a, AffineTransform b) {
        target.drawRenderedImage(a, b);
    }

    @Override
    public void drawRenderableImage(RenderableImage a, AffineTransform b) {
        target.drawRenderableImage(a, b);
    }

    /**
     * The position is the left end of the text baseline, not the top corner.
     */
    @Override
    public void drawString(String a, int b, int c) {
        target.drawString(a, b, c);
    }

    @Override
    public void drawString(String a, float b, float c) {
        target.drawString(a, b, c);
    }

    @Override
    public void drawString(AttributedCharacterIterator a, int b, int c) {
        target.drawString(a, b, c);
    }

    @Override
    public void drawString(AttributedCharacterIterator a, float b, float c) {
        target.drawString(a, b, c);
    }

    @Override
    public void drawGlyphVector(GlyphVector a, float b, float c) {
        target.drawGlyphVector(a, b, c);
    }

    @Override
    public void fill(Shape a) {
        target.fill(a);
    }

    /**
     * Answered by the target using its own transform, clip and, when c is true, stroke, so the
     * result depends on state set earlier through this adapter.
     */
    @Override
    public boolean hit(Rectangle a, Shape b, boolean c) {
        return target.hit(a, b, c);
    }

    @Override
    public GraphicsConfiguration getDeviceConfiguration() {
        return target.getDeviceConfiguration();
    }

    @Override
    public void setComposite(Composite a) {
        target.setComposite(a);
    }

    @Override
    public void setPaint(Paint a) {
        target.setPaint(a);
    }

    @Override
    public void setStroke(Stroke a) {
        target.setStroke(a);
    }

    @Override
    public void setRenderingHint(RenderingHints.Key a, Object b) {
        target.setRenderingHint(a, b);
    }

    @Override
    public Object getRenderingHint(RenderingHints.Key a) {
        return target.getRenderingHint(a);
    }

    /**
     * Replaces all of the target's hints, whereas addRenderingHints below only adds to or
     * overwrites the keys given.
     */
    @Override
    public void setRenderingHints(Map<?, ?> a) {
        target.setRenderingHints(a);
    }

    @Override
    public void addRenderingHints(Map<?, ?> a) {
        target.addRenderingHints(a);
    }

    @Override
    public RenderingHints getRenderingHints() {
        return target.getRenderingHints();
    }

    /**
     * Moves the target's origin in place, so later calls through this adapter and directly on the
     * target both see the shift.
     */
    @Override
    public void translate(int a, int b) {
        target.translate(a, b);
    }

    @Override
    public void translate(double a, double b) {
        target.translate(a, b);
    }

    @Override
    public void rotate(double a) {
        target.rotate(a);
    }

    /**
     * Rotates by angle a in radians about the point (b, c); for example, rotate(Math.PI / 2, 10,
     * 10) leaves (10, 10) fixed and moves (20, 10) to (10, 20).
     */
    @Override
    public void rotate(double a, double b, double c) {
        target.rotate(a, b, c);
    }

    @Override
    public void scale(double a, double b) {
        target.scale(a, b);
    }

    @Override
    public void shear(double a, double b) {
        target.shear(a, b);
    }

    @Override
    public void transform(AffineTransform a) {
        target.transform(a);
    }

    /**
     * Replaces the target's whole transform instead of composing with it; passing back a value
     * from getTransform() restores an earlier state.
     */
    @Override
    public void setTransform(AffineTransform a) {
        target.setTransform(a);
    }

    @Override
    public AffineTransform getTransform() {
        return target.getTransform();
    }

    @Override
    public Paint getPaint() {
        return target.getPaint();
    }

    @Override
    public Composite getComposite() {
        return target.getComposite();
    }

    @Override
    public void setBackground(Color a) {
        target.setBackground(a);
    }

    @Override
    public Color getBackground() {
        return target.getBackground();
    }

    @Override
    public Stroke getStroke() {
        return target.getStroke();
    }

    /**
     * Intersects the current clip with the shape in user space, so the clip can only shrink.
     */
    @Override
    public void clip(Shape a) {
        target.clip(a);
    }

    @Override
    public FontRenderContext getFontRenderContext() {
        return target.getFontRenderContext();
    }

    /**
     * Wraps the target's copy in a new adapter so child graphics keep this type; translating the
     * copy by (5, 5) leaves this adapter's origin where it was, because only the copied target
     * moves.
     */
    @Override
    public Graphics create() {
        return new EpsGraphicsAdapter((Graphics2D) target.create());
    }

    @Override
    public Color getColor() {
        return target.getColor();
    }

    @Override
    public void setColor(Color a) {
        target.setColor(a);
    }

    @Override
    public void setPaintMode() {
        target.setPaintMode();
    }

    /**
     * Later drawing swaps pixels of the current colour with the given colour; setPaintMode above
     * returns to plain overwriting.
     */
    @Override
    public void setXORMode(Color a) {
        target.setXORMode(a);
    }

    @Override
    public Font getFont() {
        return target.getFont();
    }

    @Override
    public void setFont(Font a) {
        target.setFont(a);
    }

    @Override
    public FontMetrics getFontMetrics(Font a) {
        return target.getFontMetrics(a);
    }

    /**
     * The target returns null here when it has no clip at all.
     */
    @Override
    public Rectangle getClipBounds() {
        return target.getClipBounds();
    }

    /**
     * Intersects with the current clip, while setClip below replaces it outright.
     */
    @Override
    public void clipRect(int a, int b, int c, int d) {
        target.clipRect(a, b, c, d);
    }

    @Override
    public void setClip(int a, int b, int c, int d) {
        target.setClip(a, b, c, d);
    }

    @Override
    public Shape getClip() {
        return target.getClip();
    }

    @Override
    public void setClip(Shape a) {
        target.setClip(a);
    }

    /**
     * Copies the rectangle at (a, b) of size c by d to a place offset by (e, f).
     */
    @Override
    public void copyArea(int a, int b, int c, int d, int e, int f) {
        target.copyArea(a, b, c, d, e, f);
    }

    @Override
    public void drawLine(int a, int b, int c, int d) {
        target.drawLine(a, b, c, d);
    }

    @Override
    public void fillRect(int a, int b, int c, int d) {
        target.fillRect(a, b, c, d);
    }

    /**
     * Fills with the target's background colour, set by setBackground above, not with the current
     * paint.
     */
    @Override
    public void clearRect(int a, int b, int c, int d) {
        target.clearRect(a, b, c, d);
    }

    @Override
    public void drawRoundRect(int a, int b, int c, int d, int e, int f) {
        target.drawRoundRect(a, b, c, d, e, f);
    }

    @Override
    public void fillRoundRect(int a, int b, int c, int d, int e, int f) {
        target.fillRoundRect(a, b, c, d, e, f);
    }

    @Override
    public void drawOval(int a, int b, int c, int d) {
        target.drawOval(a, b, c, d);
    }

    @Override
    public void fillOval(int a, int b, int c, int d) {
        target.fillOval(a, b, c, d);
    }

    @Override
    public void drawArc(int a, int b, int c, int d, int e, int f) {
        target.drawArc(a, b, c, d, e, f);
    }

    @Override
    public void fillArc(int a, int b, int c, int d, int e, int f) {
        target.fillArc(a, b, c, d, e, f);
    }

    @Override
    public void drawPolyline(int[] a, int[] b, int c) {
        target.drawPolyline(a, b, c);
    }

    @Override
    public void drawPolygon(int[] a, int[] b, int c) {
        target.drawPolygon(a, b, c);
    }

    @Override
    public void fillPolygon(int[] a, int[] b, int c) {
        target.fillPolygon(a, b, c);
    }

    @Override
    public boolean drawImage(Image a, int b, int c, ImageObserver d) {
        return target.drawImage(a, b, c, d);
    }

    @Override
    public boolean drawImage(Image a, int b, int c, int d, int e, ImageObserver f) {
        return target.drawImage(a, b, c, d, e, f);
    }

    @Override
    public boolean drawImage(Image a, int b, int c, Color d, ImageObserver e) {
        return target.drawImage(a, b, c, d, e);
    }

    @Override
    public boolean drawImage(Image a, int b, int c, int d, int e, Color f, ImageObserver g) {
        return target.drawImage(a, b, c, d, e, f, g);
    }

    /**
     * Maps the source corners (f, g) and (h, i) onto the destination corners (b, c) and (d, e),
     * scaling as needed; a source of 0, 0 to 10, 10 drawn to 0, 0 to 20, 20 comes out twice as
     * large.
     */
    @Override
    public boolean drawImage(Image a, int b, int c, int d, int e, int f, int g, int h, int i, ImageObserver j) {
        return target.drawImage(a, b, c, d, e, f, g, h, i, j);
    }

    @Override
    public boolean drawImage(Image a, int b, int c, int d, int e, int f, int g, int h, int i, Color j, ImageObserver k) {
        return target.drawImage(a, b, c, d, e, f, g, h, i, j, k);
    }

    /**
     * Releases the wrapped graphics; neither this adapter nor its target can be drawn on
     * afterwards.
     */
    @Override
    public void dispose() {
        target.dispose();
    }
}

/*
 * Text node for tree labels that picks font sizes to fit a target height or width and resizes
 * itself while drawing, so labels stay readable at any zoom. Fonts come from one static FontCache
 * that is shared by all instances and built from the first font it is asked about. The fitting
 * methods store their result in oldFont. paint then either shrinks the font so its on-screen size
 * tracks overrideFontSize, never going above oldFont, or re-derives it at oldFont's size so
 * boldness follows the greyed state.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.publicapi.utilities.Logs;

import edu.umd.cs.piccolo.PCanvas;
import edu.umd.cs.piccolo.nodes.PText;
import edu.umd.cs.piccolo.util.PPaintContext;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.net.MalformedURLException;
import java.net.URL;

import jebl.evolution.graphs.Node;

class PTreeText extends PText {
    /**
     * A value of zero or less turns off zoom tracking in paint; a positive value is the on-screen
     * font size that paint aims for.
     */
    public float overrideFontSize = -1;
    private boolean verticalCentreText;
    /**
     * Upper bound for the painted font when zoom tracking is on, and the size re-derived when it
     * is off.
     */
    public Font oldFont = null;
    public Font originalFont = null;
    /**
     * Static, so it caps the size searches and sets the default size for every label.
     */
    public static float maximumFontSize = 600;
    private boolean isMouseOver = false;
    private URL url;
    private Double eValue;
    private boolean greyed = false;
    private String toolTip;
    private boolean canBold = false;
    private Node nodeToShowAlignmentFor;
    private Double identity;

    public PTreeText(String text, String url, Node nodeToShowAlignmentFor, Double eValue, Double identity, boolean canBold) {
        this(text, url, nodeToShowAlignmentFor, eValue, identity, null, maximumFontSize, canBold);
    }

    public void setOverrideFontSize(float overrideFontSize, boolean verticalCentreText) {
        this.overrideFontSize = overrideFontSize;
        this.verticalCentreText = verticalCentreText;
    }

    public PTreeText(String text, String url, Node nodeToShowAlignmentFor, Double eValue, Double identity, String toolTip, float fontSize, boolean canBold) {
        super(text);
        this.nodeToShowAlignmentFor = nodeToShowAlignmentFor;
        this.identity = identity;
        // This bold font becomes the base of the shared cache if no instance has called
        // getFont(float) yet.
        setFont(getFont().deriveFont(Font.BOLD));
        this.canBold = canBold;
        this.toolTip = toolTip;
        this.eValue = eValue;
        try {
            if (url != null) {
                this.url = new URL(url);
            }
        } catch (MalformedURLException e) {
            // A malformed link is only printed; url stays null, so the label is not highlighted on
            // mouse-over unless it has an alignment node.
            e.printStackTrace();
        }
        setFont(getFont(fontSize));
        originalFont = getFont();
        oldFont = getFont();
    }

    Rectangle2D previousSize = null;

    /**
     * Reuses the last bounds only when font and text are the very same objects as last time,
     * compared by reference.
     */
    public Rectangle2D getSize() {
        if (getFont() == previousGetSizeFont && getText() == previousGetSizeText) {
            return previousSize;
        }
        previousGetSizeFont = getFont();
        previousGetSizeText = getText();
        previousSize = getSize(getFont(), getText());
        return previousSize;
    }

    private Font previousGetSizeFont = null;
    private String previousGetSizeText = null;

    /**
     * Measures the letter A, so the height is the same for any label text at a given font.
     */
    public double getSizeHeight() {
        return getSize(getFont(), "A").getHeight();
    }

    /**
     * An identity transform keeps all measurements independent of the canvas zoom.
     */
    private static FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
    private static FontCache fontCache;
    private static final float fontTolerance = 0.1f;
    private static final float fontTolerance2 = 0.9f;

    public static Rectangle2D getSize(Font font, String text) {
        return font.getStringBounds(text, frc);
    }

    private Font getFont(float size) {
        if (fontCache == null) {
            fontCache = new FontCache(getFont());
        }
        // Labels are drawn bold only when bolding is allowed and the label is not greyed.
        return fontCache.deriveFont(size, 0.099f, canBold && !isGreyed());
    }

    @Override
    public void paint(PPaintContext paintContext) {
        Font newFontSize = oldFont;
        if (overrideFontSize > 0 && oldFont != null) {
            // Divides the wanted screen size by the zoom. 12 at scale 4 gives 3; at scale 0.01 it
            // gives 1200, which is over oldFont, so oldFont is kept. The floor is 0.5.
            float fontSize = Math.max((float) (overrideFontSize / paintContext.getScale()), .5f);
            if (fontSize < oldFont.getSize()) {
                newFontSize = getFont(fontSize);
            } else {
                newFontSize = oldFont;
            }
        } else if (canBold && oldFont != null) {
            // Re-derives the same size, so a change in the greyed state switches between bold and
            // plain.
            newFontSize = getFont(oldFont.getSize());
        }


        if (getFont() != newFontSize) {
            double sizeHeight = getSize().getHeight();
            setFont(newFontSize);
            // Shifts the bounds by half the change in text height so the label stays centred on
            // its row; shrinking from 20 to 14 pixels moves it down by 3.
            if (verticalCentreText) {
                double offset = (getSize().getHeight() - sizeHeight) / 2.0;
                setBounds(getBounds().getX(), getBounds().getY() - offset, getBounds().getWidth(), getBounds().getHeight());
            }
        }
        super.paint(paintContext);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public static double getFontBaseOffsetFromCentre(Graphics2D g2, Font font) {
        FontMetrics m = g2.getFontMetrics(font);
        int descent = m.getDescent();
        return (m.getAscent() - descent) / 2;
    }

    public Color getColor() {
        // Highlighted only when the label leads somewhere, through a link or an alignment node.
        if (isMouseOver && (url != null || nodeToShowAlignmentFor != null)) {
            return Color.BLUE;
        } else if (isGreyed()) {
            return Color.GRAY.darker();
        }
        return Color.BLACK;
    }


    public void setFontSizeToHeight(double height) {
        oldFont = getFont(getFontSizeForHeight(height));
        setFont(oldFont);
    }

    /**
     * Interpolation search between size 0 (height 0) and maximumFontSize. Each guess assumes
     * height grows in proportion to size between the current bounds, and the measured height then
     * replaces the lower or upper bound. A target outside the range returns that bound at once;
     * after 1000 guesses the last one is logged and returned.
     */
    public float getFontSizeForHeight(double height) {
        float lowFontSize = 0;
        float highFontSize = maximumFontSize;
        double lowHeight = 0;
        String s = "A";
        double highHeight = getSize(getFont(highFontSize), s).getHeight();
        float bestFontSize = originalFont.getSize();
        int i = 0;

        for (; i < 1000; i++) {
            //range of heights between the current low and high font sizes
            double nextTolerance = highHeight - lowHeight;
            if (height <= lowHeight) {
                assert i == 0 || height == lowHeight;
                return lowFontSize;
            } else if (height >= highHeight) {
                assert i == 0;
                return highFontSize;
            } else if (nextTolerance <= 0) {
                //height is equal to low and high height
                return bestFontSize;
            }


            // With bounds 0 and 600 whose heights are 0 and 700, a target of 20 gives 20 / 700 *
            // 600, about 17.1.
            float fontSize = lowFontSize + (float) ((height - lowHeight) / nextTolerance) * (highFontSize - lowFontSize);
            bestFontSize = fontSize;

            double textHeight = getSize(getFont(fontSize), s).getHeight();
            // A size is accepted once its height lies strictly between 90% and 100% of the target.
            if (textHeight < (height * (1)) && textHeight > (height * (fontTolerance2))) {
                return fontSize;
            } else if (textHeight > height) {
                highFontSize = fontSize;
                highHeight = textHeight;
            } else {
                lowFontSize = fontSize;
                lowHeight = textHeight;
            }
        }
        Logs.info("text=" + getText() + " i=" + i + " height=" + height + " low=" + lowFontSize + " high=" + highFontSize + " lowHeight=" + lowHeight + " highHeight=" + highHeight + " best=" + bestFontSize);
        return bestFontSize;
    }


    public void setFontSizeToWidth(double width) {
        oldFont = getFont(getFontSizeForWidth(width));
        setFont(oldFont);
    }

    public void constrainFontSizeTo(double width, double height) {
        // The smaller of the two fitted sizes meets both limits.
        oldFont = getFont(Math.min(getFontSizeForWidth(width), getFontSizeForHeight(height)));
        setFont(oldFont);
    }

    public float getFontSizeForWidth(double width) {
        float lowFontSize = 0;
        float highFontSize = maximumFontSize;
        // Clears zoom tracking, so a width-fitted label keeps its fitted size in paint.
        this.overrideFontSize = -1;
        double lowWidth = 0;
        double highWidth = getSize(getFont(highFontSize), getText()).getWidth();
        float bestFontSize = originalFont.getSize();

        int i = 0;
        for (; i < 100; i++) {
            //range of widths between the current low and high font sizes
            double nextTolerance = highWidth - lowWidth;
            if (width <= lowWidth) {
                assert i == 0 || width == lowWidth;
                //means the lowest font is too big already
                return lowFontSize;
            } else if (width >= highWidth) {
                assert i == 0;
                return highFontSize;
            } else if (nextTolerance <= 0) {
                //width is equal to low and high width
                return bestFontSize;
            }

            float fontSize = lowFontSize + (float) ((width - lowWidth) / nextTolerance) * (highFontSize - lowFontSize);
            // Unlike the height search, the fallback is the smallest guess so far and never
            // exceeds the original font size.
            bestFontSize = Math.min(bestFontSize, fontSize);

            double textWidth = getSize(getFont(fontSize), getText()).getWidth();
            // Here a width exactly equal to the target is also accepted.
            if (textWidth <= width && textWidth > (width * (fontTolerance2))) {
                return fontSize;
            } else if (textWidth > width) {
                highFontSize = fontSize;
                highWidth = textWidth;
            } else {
                lowFontSize = fontSize;
                lowWidth = textWidth;
            }
        }
        Logs.info("text=" + getText() + "i=" + i + " width=" + width + " low=" + lowFontSize + " high=" + highFontSize + " lowWidth=" + lowWidth + " highWidth=" + highWidth + " best=" + bestFontSize);
        return bestFontSize;
    }

    public void bold() {
    }

    public void setMouseOver(boolean isMouseOver) {
        this.isMouseOver = isMouseOver;
        setTextPaint(getColor());
    }

    public URL getUrl() {
        return url;
    }

    public Node getNodeToShowAlignmentFor() {
        return nodeToShowAlignmentFor;
    }

    public boolean shouldHandleURLClick(PCanvas canvas) {
        // A click counts only when the font size scaled by the camera is above the greek
        // threshold, that is, when the text is drawn as text rather than greeked.
        return getGreekThreshold() < getFont().getSize() * canvas.getCamera().getViewScale();
    }

    public boolean isGreyed() {
        return greyed;
    }

    public void setGreyed(boolean greyed) {
        this.greyed = greyed;
        setTextPaint(getColor());
    }

    public Double getEValue() {
        return eValue;
    }

    public Double getIdentity() {
        return identity;
    }

    public String getToolTip() {
        return toolTip;
    }

    /**
     * Sets the cap that paint keeps the font under while zoom tracking is on.
     */
    public void setMaximumFontSize(Font f) {
        oldFont = f;
        setFont(oldFont);
    }
}

/*
 * Text node for a tree label that can carry a link URL, a node whose alignment can be shown, an
 * e-value, an identity and a tooltip. Fonts come from one static FontCache shared by every
 * instance. The fitting methods search for a size at which "A" fits a height, or the whole text
 * fits a width, and store the result in oldFont as the base font. At paint time a positive
 * overrideFontSize shrinks that base font so the text keeps a fixed on-screen size, and the colour
 * follows mouse-over and greyed state. Size measurements are cached against the current font and
 * text objects.
 */
package com.nordedex.plugins.TreeMapViewer;

import com.nordedex.geneious.common.logs.Logs;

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

class PTreeText extends PText
{
    /**
     * Upper end of every size search and the starting size the short constructor asks for; shared
     * by all instances.
     */
    public static float maximumFontSize = 600;


    //a negative number means no override
    public float overrideFontSize = -1;
    /**
     * When true, paint shifts the bounds by half the height change on a font switch, so the text
     * stays centred on the same line.
     */
    private boolean verticalCentreText;

    public void setOverrideFontSize(float overrideFontSize, boolean verticalCentreText) {
        this.overrideFontSize = overrideFontSize;
        this.verticalCentreText = verticalCentreText;
    }

    private boolean isMouseOver = false;
    private URL url;
    private Double eValue;
    private boolean greyed = false;
    private String toolTip;

    public PTreeText(String text, String urlString, Node node, Double eValue, Double identity,boolean canBold)
    {
        // Uses the static maximumFontSize and no tooltip.
        this(text,urlString,node,eValue,identity,null,maximumFontSize,canBold);
    }

    public void bold() {
    }

    private boolean canBold = false;
    public PTreeText(String text, String urlString, Node nodeToShowAlignmentFor, Double eValue, Double identity, String toolTip, float maximumFontSize, boolean canBold)
    {
        super(text);
        this.nodeToShowAlignmentFor = nodeToShowAlignmentFor;
        this.identity=identity;
        // Bold is derived first and then replaced below by the cache font at the maximum size;
        // originalFont and oldFont both start as that font.
        this.setFont(getFont().deriveFont(Font.BOLD));
        this.canBold=canBold;
        this.toolTip = toolTip;
        this.eValue=eValue;
        // A malformed URL is printed and leaves url null, so the label is not treated as a link.
        try {
            if(urlString!=null) {
                url = new URL(urlString);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        this.setFont(getFont(maximumFontSize));
        this.originalFont = getFont();
        oldFont = getFont();
    }

    public Font oldFont = null;
    public Font originalFont = null;
    Rectangle2D previousSize = null;
    private Font previousGetSizeFont=null;
    private String previousGetSizeText=null;
    public Rectangle2D getSize() {
        // Hits compare by reference, so a different but equal String or Font is measured again; on
        // a hit the same Rectangle2D instance is returned.
        if(getFont()==previousGetSizeFont && getText()==previousGetSizeText)return previousSize;
        previousGetSizeFont=getFont();
        previousGetSizeText=getText();
        previousSize = getSize(getFont(),getText());
        return previousSize;
    }

    /**
     * Measures "A" rather than the label, so every label in the same font reports the same height.
     */
    public double getSizeHeight() {
        return getSize(getFont(),"A").getHeight();
    }

    /**
     * Identity transform with antialiasing and fractional metrics, so sizes come out in the node's
     * own units whatever the zoom.
     */
    private static FontRenderContext frc = new FontRenderContext(new AffineTransform(),true,true);
    //todo - is this really the best solution to getting the size?  use attributededstringinstead?  this must be how Text does it?
    public static Rectangle2D getSize(Font font, String text) {
        return font.getStringBounds(text,frc);
    }

    private static FontCache fontCache;

    /**
     * The cache is built from the font of the first instance that needs it. Bold is asked for only
     * when canBold is set and the text is not greyed.
     */
    private Font getFont(float smallerThanSize) {
        if(fontCache==null)
            fontCache = new FontCache(getFont());
        return fontCache.getFont(smallerThanSize,0.099f,canBold && !isGreyed());
    }

    /**
     * Picks the font to draw with. With an override, the size is override / zoom, at least 0.5,
     * and it is used only when below the base font's size. Override 12 at zoom 4 gives 3, so a
     * base size of 10 drops to 3 and the text shows 12 pixels tall; at zoom 0.5 it gives 24 and
     * the base font stays. Without an override, canBold refetches the base size, so greying
     * switches bold off.
     */
    public void paint(PPaintContext paintContext) {

        Font scaledFont = oldFont;
        if(overrideFontSize>0 && oldFont!=null) {
            float paperFontSize = (float) (overrideFontSize/paintContext.getScale());
            paperFontSize = Math.max(paperFontSize,0.5f);
            if(paperFontSize<oldFont.getSize()){
                scaledFont = getFont(paperFontSize);
            }else{
                scaledFont = oldFont;
            }
        }else if(canBold && oldFont!=null){
            scaledFont = getFont(oldFont.getSize());
        }
        // Fonts are compared by identity, so the bounds move only when the chosen font object
        // differs.
        if(getFont()!=scaledFont){
            double oldHeight = getSize().getHeight();
            setFont(scaledFont);
            if(verticalCentreText) {
                double difference = (getSize().getHeight()-oldHeight)/2;
                setBounds(getBounds().getX(),getBounds().getY()-difference,getBounds().getWidth(),getBounds().getHeight());
            }
        }

        super.paint(paintContext);
    }

    /**
     * Half the gap between ascent and descent, in integer arithmetic; adding it to a centre y
     * gives a baseline that roughly centres the text. For example, ascent 11 and descent 3 give 4.
     */
    public static double getFontBaseOffsetFromCentre(Graphics2D graphics, Font font) {
        Font smallFont = font;
        FontMetrics metrics = graphics.getFontMetrics(smallFont);
        int down = metrics.getDescent();
        int up = metrics.getAscent();
        return (up-down)/2; //todo : properly account for letter height using linemetrics or some such?
    }

    public Color getColor() {
        // Blue only when hovered and there is something to open, either a URL or an alignment
        // node; hover takes priority over greyed.
        if((isMouseOver)&&(url!=null||nodeToShowAlignmentFor!=null))
            return Color.BLUE;
        else if(isGreyed())
            return Color.GRAY.darker();
        else
            return Color.BLACK;
    }

    public void setFontSizeToHeight(double height) {
        float fontSize = getFontSizeForHeight(height);
        // oldFont becomes the base font that paint shrinks from.
        oldFont = getFont(fontSize);
        setFont(oldFont);
    }

    /**
     * Interpolation search between size 0 (height 0) and maximumFontSize. Each step guesses a size
     * by linear interpolation on the current bracket and accepts it when "A" is between 0.9 and 1
     * times the target; if size 600 measured 700 high and the target is 35, the first guess is 30.
     * A target at or below the low end returns the low size, and one at or above the high end
     * returns maximumFontSize. A collapsed bracket returns the last guess (originalFont's size
     * before any guess), and after 1000 steps the method logs and returns the last guess.
     */
    public float getFontSizeForHeight(double height) {
        float lowSize=0,highSize=maximumFontSize;
        String letterA = "A";
        PTreeText text = this;
        double lowHeight = 0,highHeight = text.getSize(getFont(highSize),letterA).getHeight();
        float bestSize = originalFont.getSize();
        int i = 0;
        for(i=0;i<1000;i++){
            double heightDifference = highHeight - lowHeight;
            if(height<=lowHeight){
                assert(i==0 || height==lowHeight);
                return lowSize;
            }else if(height>=highHeight){
                assert (i==0);
                return highSize;
            }else if(heightDifference<=0) {
                return bestSize;
            }
            float currentSize = lowSize + (float) ((height-lowHeight)/heightDifference) * (highSize -lowSize);
            bestSize = currentSize;
            Font currentFont = text.getFont(currentSize);
            double stringHeight = text.getSize(currentFont,letterA).getHeight();
            if(stringHeight<height*1 && (stringHeight> height*fontTolerance2)){
                return bestSize;
            }else if(stringHeight>height){
                highSize = currentSize;
                highHeight = stringHeight;
            }else{
                lowSize = currentSize;
                lowHeight = stringHeight;
            }
        }
        Logs.temp("text="+text.getText()+" i="+i+" height="+height+" low="+lowSize+" high="+highSize+" lowHeight="+lowHeight+" highHeight="+highHeight+" best="+bestSize);
        return bestSize;
    }

    public void setFontSizeToWidth(double width) {
        float fontSize = getFontSizeForWidth(width);
        oldFont = getFont(fontSize);
        setFont(oldFont);
    }

    public void constrainFontSizeTo(double width, double height) {
        // Takes the smaller of the two sizes, so the text fits both limits.
        float fontSize = Math.min(getFontSizeForWidth(width),getFontSizeForHeight(height));
        oldFont = getFont(fontSize);
        setFont(oldFont);
    }

    private static final float fontTolerance = 0.1f;
    /**
     * Lower edge of the acceptance band, 0.9 of the target.
     */
    private static final float fontTolerance2 = 1-fontTolerance;

    /**
     * Same search as getFontSizeForHeight, applied to the width of the whole text. It is limited
     * to 100 steps, accepts up to exactly the target width, and falls back to the smallest guess
     * made. It also clears overrideFontSize so paint does not shrink the fitted font.
     */
    public float getFontSizeForWidth(double width) {
        float lowSize=0,highSize=maximumFontSize;
        PTreeText text = this;
        double lowWidth = 0,highWidth = text.getSize(getFont(highSize),text.getText()).getWidth();
        float bestSize = originalFont.getSize();
        int i = 0;
        overrideFontSize=-1;
        for(i=0;i<100;i++){
            double widthDifference = highWidth - lowWidth;
            if(width<=lowWidth){
                assert(i==0 || width==lowWidth);
                return lowSize;
            }else if(width>=highWidth){
                assert (i==0);
                return highSize;
            }else if(widthDifference<=0) {
                return bestSize;
            }
            float currentSize = lowSize + (float) ((width-lowWidth)/widthDifference) * (highSize -lowSize);
            bestSize = Math.min(bestSize,currentSize);
            Font currentFont = text.getFont(currentSize);
            double stringWidth = text.getSize(currentFont,text.getText()).getWidth();
            if(stringWidth<=width*1 && (stringWidth> width*fontTolerance2)){
                return currentSize;
            }else if(stringWidth>width){
                highSize = currentSize;
                highWidth = stringWidth;
            }else{
                lowSize = currentSize;
                lowWidth = stringWidth;
            }
        }
        Logs.temp("text="+text.getText()+"i="+i+" width="+width+" low="+lowSize+" high="+highSize+" lowWidth="+lowWidth+" highWidth="+highWidth+" best="+bestSize);
        return bestSize;
    }

    public void setMouseOver(boolean mouseOver) {
        isMouseOver = mouseOver;
        // Applies the new colour at once.
        setTextPaint(getColor());
    }

    public URL getUrl() {
        return url;
    }
    private Node nodeToShowAlignmentFor;
    private Double identity;

    public Node getNodeToShowAlignmentFor() {
        return nodeToShowAlignmentFor;
    }

    /**
     * @return true if the URL link should be handled
     */
    public boolean shouldHandleURLClick(PCanvas canvas) {
        // Links act only when the on-screen font size (font size times camera scale) is above the
        // greek threshold, so text too small to be drawn as letters does not respond.
        return getGreekThreshold()<getFont().getSize()*canvas.getCamera().getViewScale();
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

    public void setMaximumFontSize(Font font) {
        // Sets the base font and the current font directly; the Font passed becomes the size paint
        // shrinks from.
        oldFont = font;
        setFont(oldFont);
    }
}

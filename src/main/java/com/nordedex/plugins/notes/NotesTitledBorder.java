package com.nordedex.plugins.notes;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.Point;
import java.awt.PrintGraphics;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.print.PrinterGraphics;
import java.security.AccessController;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;


/**
 * TitledBorder with bold title text, a gradient line under the title and a delete button for deleting a DocumentNote.
 */
public class NotesTitledBorder extends TitledBorder {

    /**
     * Pixels between the title baseline and the gradient underline.
     */
    private static int LINESPACING = 2;
    private static int LINELENGTH = 600;

    /**
     * Identity transform, no antialiasing and no fractional metrics; used only when laying out
     * text for printing.
     */
    private static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, false, false);
    private static final boolean AA_TEXT_DEFINED;
    private static final boolean AA_TEXT;

    /**
     * StringBuffer does not override equals, so client-property lookups match only this exact
     * object.
     */
    public static final Object AA_TEXT_PROPERTY_KEY = new StringBuffer("AATextPropertyKey");

    static {
        // Read once when the class loads. When the property is set, only the exact value "true"
        // enables antialiasing for every border.
        Object aa = System.getProperty("swing.aatext");
        AA_TEXT_DEFINED = aa != null;
        AA_TEXT = "true".equals(aa);
    }

    /**
     * Shared by all borders and loaded on the first construction.
     */
    private static Image deleteButton;
    private static Image deleteButtonRoll;

    private boolean rollOver = false;
    private boolean showDeleteButton;
    private int x = 0, y = 0, width = 0, height = 0;

        /**
     * Creates a TitledBorder instance with the specified title.
     *
     * @param title the title to display on the border
     */
    public NotesTitledBorder(String title, boolean showDeleteButton) {
        super(title);
        this.showDeleteButton = showDeleteButton;
        if(deleteButton == null) {
            deleteButton = IconUtilities.getImage("delete12.png");
            // Waits until the image is fully loaded so the first paint can draw it; an
            // interruption is ignored.
            MediaTracker mt = new MediaTracker( new JPanel());
            mt.addImage(deleteButton, 0);
            try{mt.waitForAll();}catch(InterruptedException e){}
        }
        if(deleteButtonRoll == null) {
            deleteButtonRoll = IconUtilities.getImage("delete12_roll.png");
            MediaTracker mt = new MediaTracker( new JPanel());
            mt.addImage(deleteButtonRoll, 0);
            try{mt.waitForAll();}catch(InterruptedException e){}
        }
    }

    /**
     * Paints the border for the specified component,
     * with the specified position and size.
     * @param c the component for which this border is being painted
     * @param g the paint graphics
     * @param x the x position of the painted border
     * @param y the y position of the painted border
     * @param width the width of the painted border
     * @param height the height of the painted border
     */
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Bounds are kept for getDeleteBounds; before the first paint they are all 0.
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        Graphics2D g2 = (Graphics2D) g;
        // The title is indented 10 px when there is no delete button; the baseline sits at y+13.
        Point textLoc = new Point(x + (showDeleteButton ? 0 : 10), y+4+10-1);  //the -1 makes the text line up with the other header etc
        JComponent comp = c instanceof JComponent? (JComponent)c : null;

        Font originalFont = g.getFont();
        // Bold in the same family and size; the original font is restored at the end.
        Font newFont = new Font(originalFont.getName(), Font.BOLD, originalFont.getSize());
        g2.setFont(newFont);

        drawString(comp, g, getTitle(), textLoc.x, textLoc.y);
        FontMetrics fm = g.getFontMetrics(g.getFont());
        int textHeight = fm.getDescent() + fm.getAscent();

        // draw the line under the text
        Paint oldPaint = g2.getPaint();
        Color lineColour = new Color(50, 84, 128);
        // Same colour as the line but fully transparent, so the underline fades out across the
        // width.
        Color startColour = new Color(lineColour.getRed(), lineColour.getGreen(), lineColour.getBlue(), 0);
        g2.setPaint(new GradientPaint(textLoc.x, textLoc.y+LINESPACING, lineColour, textLoc.x+width, textLoc.y+LINESPACING, startColour));
        g.drawLine(textLoc.x, textLoc.y+LINESPACING, textLoc.x+width, textLoc.y+LINESPACING);
        g2.setPaint(oldPaint);

        if (showDeleteButton) {
            // The icon's top is at y+13+2-12 = y+3, and its left edge is 16 px in from the right
            // end. getDeleteBounds must match this.
            g.drawImage(rollOver ? deleteButtonRoll : deleteButton, textLoc.x+width-16, textLoc.y+LINESPACING-12, null);
        }

        g2.setFont(originalFont);
    }

    /**
     * @return The position of the delete button, i.e., the bounds that respond to clicks to delete the note
     */
    public Rectangle getDeleteBounds() {
        if (!showDeleteButton) {
            return null;
        }
        // With the delete button shown the title has no indent, so this 12×12 area at (x+width-16,
        // y+3) covers the icon.
        return new Rectangle(x+width-16, y+LINESPACING+1, 12, 12);
    }

    /**
     * Called by containing component (e.g., NotePanel) when it is rolled over
     * @param rollOver if the component is rolled over
     */
    public void setRolledover(boolean rollOver) {
        this.rollOver = rollOver;
    }

    /**
     *
     * @return if this border is currently rolled over
     */
    public boolean getRolledover() {
        return this.rollOver;
    }

    /**
     * Reimplements the method in TitledBorder so that for field types that are to be included in every note of that type,
     * the delete button isn't taken into account.
     * @param c
     * @return
     */
    public Insets getBorderInsets(Component c) {
        // Without a delete button only the top inset is kept, so content uses the full width and
        // bottom.
        Insets insets = super.getBorderInsets(c);
        if (showDeleteButton) {
            return insets;
        } else {
            return new Insets(insets.top, 0, 0, 0);
        }
    }

    private static void drawString(JComponent c, Graphics g, String text, int x, int y) {
        // A null or empty title draws nothing.
        if ((text == null) || (text.length() <= 0)) {
            return;
        }

        // Printing uses a TextLayout with the default render context. If no Graphics2D is
        // available, drawing falls through to the normal path.
        if(isPrinting(g)) {
            Graphics2D g2d = getGraphics2D(g);
            if (g2d != null) {
                TextLayout layout = new TextLayout(text, g2d.getFont(), DEFAULT_FRC);

                layout.draw(g2d, x, y);
                return;
            }
        }

        if(drawTextAntialiased(c) && g instanceof Graphics2D ){
            Graphics2D graphics2D = (Graphics2D)g;
            Object aaHint = graphics2D.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
            // The previous hint is restored after drawing so later painting is unaffected.
            graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.drawString(text, x, y);
            graphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, aaHint);
        } else {
            g.drawString(text, x, y);
        }


    }

    private static boolean isPrinting(Graphics g) {
        return (g instanceof PrinterGraphics || g instanceof PrintGraphics);
    }

    private static Graphics2D getGraphics2D(Graphics g) {
        if (g instanceof Graphics2D) {
            return (Graphics2D) g;
        }
        return null;
    }


    private static boolean drawTextAntialiased(JComponent c) {
        // Without the system property, the component's client property decides. A missing value
        // throws NullPointerException, which is caught, and the result is false.
        if (!AA_TEXT_DEFINED) {
            try {
                if (c != null) {
                    return ((Boolean)c.getClientProperty(AA_TEXT_PROPERTY_KEY)).
                            booleanValue();
                }
            }
            catch (NullPointerException npe) {
            }
            return false;
        }

        return AA_TEXT;
    }

}

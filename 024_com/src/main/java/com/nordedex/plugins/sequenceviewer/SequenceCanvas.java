/*
 * Swing panel that hands all painting to a SequencePainter, building a paint context whose flags
 * switch between screen and print behaviour depending on whether printing options are set. It also
 * tracks focus so it can repaint when focus changes. It computes the usable viewport size from its
 * scroll pane minus scrollbars and border, or takes explicit overrides. Text is measured with
 * anti-aliasing forced on. setPainter must be called before painting, and setScroll before any
 * size method unless overrides are in place.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.plugins.sequenceviewer.rendering.SequencePainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPrintingOptions;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import unnamed.TextAntialiasing;

/**
 * A panel onto which alignments and sequences may be drawn.
 */
public class SequenceCanvas extends JPanel
{
    private SequencePainter painter;
    protected JScrollPane scroll;
    private Dimension overrideViewportSize;
    private Dimension overrideSize;

    /**
     * Can report true before focus has actually arrived: requestFocusInWindow sets the flag
     * optimistically and the real owner state is checked again later.
     */
    public boolean isFocussedNowOrWillBeSoon() {
        return isFocused;
    }

    private boolean isFocused = false;
    /**
     * Resyncs the flag with the actual focus owner, correcting an optimistic true from
     * requestFocusInWindow if focus never arrived.
     */
    private Runnable checkFocusNow = new Runnable() {
        public void run() {
            isFocused = isFocusOwner();
        }

    };

    @Override 
    public boolean requestFocusInWindow() {

        boolean result = super.requestFocusInWindow();
        if (result) {
            isFocused = true;
            // Scheduled through CallSoon with a delay of 1000 to recheck real focus ownership
            // after the optimistic update above.
            CallSoon.add(checkFocusNow, 1000, true);
        }
        return result;
    }

    /**
     * On the event thread the repaint is deferred with invokeLater so it runs after the current
     * event finishes; off it, repaint is called directly.
     */
    private void repaintSoon() {
        if (SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    repaint();
                }
            });
        } else {
            repaint();
        }
    }
    public SequenceCanvas()
    {
        setBackground(Color.white);
        // Repaints only when the focus state actually flips, so repeated events reporting the same
        // state trigger no extra painting.
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                if (!isFocused) {
                    isFocused = true;
                    repaintSoon();
                }
            }

            public void focusLost(FocusEvent e) {
                if (isFocused) {
                    isFocused = false;
                    repaintSoon();
                }
            }
        });
    }

    public void setPainter(SequencePainter painter) {
        this.painter = painter;
    }


    @Override
    public void invalidate() {
        super.invalidate();
    }

    public void invalidateViewport(){
        scroll.getViewport().getView().invalidate();
    }

    private boolean visibleCursorWhenEditing = true;

    /**
     * Each call flips the flag, so two calls restore the original setting; the flag only affects
     * on-screen painting.
     */
    public void invertCursorVisibilityWhenEditing() {
        visibleCursorWhenEditing = !visibleCursorWhenEditing;
    }

    /**
     * Null means screen painting; any non-null value switches every paint call into print mode.
     */
    private SequenceViewerPrintingOptions printingOptions = null;

    public void setPrintingOptions(SequenceViewerPrintingOptions printingOptions) {
        this.printingOptions = printingOptions;
    }

    private boolean isPrinting() {
        return printingOptions != null;
    }

    public boolean isShadedAnnotations() {
        // Shade annotations if we aren't printing or we are printing and have selected to shade annotations
        return printingOptions == null || printingOptions.isShadeAnnotations();
    }

    public void paint(Graphics g, Rectangle rectangle, SequencePainter.PaintContext.Region region) {

        // When printing, row and column highlights and the cursor are off, while colours,
        // selection and shading follow the printing options. On screen, colours and shading are
        // on, selection is off, and the cursor shows only if visibleCursorWhenEditing is set.
        SequencePainter.PaintContext context = new SequencePainter.PaintContext((Graphics2D)g, isPrinting(), -1, -1, isPrinting() ? false : DisplaySettings.showRowHighlights, isPrinting() ?
                false : DisplaySettings.showColumnHighlights, rectangle, getVisibleRect(), isPrinting() ? printingOptions.isShowColors() : true, isPrinting() ?
                printingOptions.isShowSelection() : false, visibleCursorWhenEditing && !isPrinting(), !isPrinting(), !isPrinting(), isPrinting() ? printingOptions.isShadeAnnotations() : true, region, null);
        painter.paint(context);
    }

    public void paint(Graphics g) {

        // Replaces Swing's usual paint chain, so the painter alone draws the visible rectangle as
        // the MAIN region.
        paint(g, getVisibleRect(), SequencePainter.PaintContext.Region.MAIN);
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        super.repaint(tm, x, y, width, height);
    }

    @Override
    public void repaint(Rectangle r) {
        super.repaint(r);
    }

    /**
     * Set by setScrollbarsVisibility rather than read from the scroll pane, so getViewportSize is
     * only as accurate as the last call to that setter.
     */
    private boolean hasVerticalScrollbars = false;
    private boolean hasHorizontalScrollbars = false;

    public boolean hasVerticalScrollbars() {
        return hasVerticalScrollbars;
    }

    public boolean hasHorizontalScrollbars() {
        return hasHorizontalScrollbars;
    }

    public void setScrollbarsVisibility(boolean hasVerticalScrollbars, boolean hasHorizontalScrollbars) {
        this.hasVerticalScrollbars = hasVerticalScrollbars;
        this.hasHorizontalScrollbars = hasHorizontalScrollbars;
    }

    /**
     * Returns a copy of any override so callers cannot alter it. Otherwise it starts from the
     * scroll pane bounds and subtracts scrollbar thickness and border insets. For an 800x600 pane
     * with a 15-pixel vertical bar and a 1-pixel border all round, the result is 783x598.
     */
    public Dimension getViewportSize() {
        if(overrideViewportSize != null) {
            return new Dimension(overrideViewportSize);
        }

        //get the size
        Dimension dim = scroll.getBounds().getSize();
        double width = dim.getWidth();
        double height = dim.getHeight();

        if(hasHorizontalScrollbars) {
            height -= scroll.getHorizontalScrollBar().getPreferredSize().getHeight();
        }
        if(hasVerticalScrollbars) {
            width -= scroll.getVerticalScrollBar().getPreferredSize().getWidth();
        }

        Insets borderInsets = scroll.getBorder().getBorderInsets(scroll);
        dim.setSize(
                width-(borderInsets.left + borderInsets.right),
                height-(borderInsets.top + borderInsets.bottom)
        );

        return dim;
    }

    /**
     * Either argument may be null, and each null falls back to the computed size in its own
     * getter.
     */
    public void overrideViewportAndCanvasSize(Dimension viewportSize, Dimension canvasSize) {
        this.overrideViewportSize = viewportSize;
        this.overrideSize = canvasSize;
    }

    public int getCanvasWidth() {
        if(overrideSize != null) {
            return (int)overrideSize.getWidth();
        } else {
            // Adds the row header view's width, so the scroll pane needs a row header with a view;
            // the height getter likewise needs a column header.
            return getWidth() + scroll.getRowHeader().getView().getWidth();
        }
    }

    public int getCanvasHeight() {
        if(overrideSize != null) {
            return (int)overrideSize.getHeight();
        } else {
            return getHeight() + scroll.getColumnHeader().getView().getHeight();
        }
    }

    public int getViewPortWidth() {
        return (int)getViewportSize().getWidth();
    }

    public int getViewPortHeight() {
        return (int)getViewportSize().getHeight();
    }

    public void setScroll(JScrollPane scroll) {
        this.scroll = scroll;
    }

    public interface PaintHook
    {
        public void execute();
    }

    /**
     * getGraphics is null when the panel is not displayable; anti-aliasing is then left alone and
     * TextMetrics receives a null graphics. Otherwise the earlier setting returned by
     * setAntialiasing is restored after measuring.
     */
    public int textWidth(String text, Font font) {
        Graphics2D g = (Graphics2D)getGraphics();

        // if anti-aliasing is off, turn it on at least temporarily for text metric calculations
        boolean saveAntiAliasing = g != null && TextAntialiasing.setAntialiasing(g, true);
        int w = TextMetrics.getWidth(text, font, g);
        if(g != null) TextAntialiasing.setAntialiasing(g, saveAntiAliasing);
        return w;
    }

    /**
     * Same anti-aliasing handling as textWidth, with trimming to maxWidth and maxLength done by
     * TextMetrics.
     */
    public String trimToWidth(String text, Font font, int maxWidth, int maxLength) {
         Graphics2D g = (Graphics2D)getGraphics();

        // if anti-aliasing is off, turn it on at least temporarily for text metric calculations
        boolean saveAntiAliasing = g != null && TextAntialiasing.setAntialiasing(g, true);
        String result = TextMetrics.trimToWidth(text, font, maxWidth, maxLength, g);
        if(g != null) TextAntialiasing.setAntialiasing(g, saveAntiAliasing);
        return result;

    }

}

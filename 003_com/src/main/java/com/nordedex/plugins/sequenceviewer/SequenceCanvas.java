/*
 * Swing panel for a sequence view that does no drawing itself. paint builds a
 * RenderTarget.RenderContext and hands it to the painter given through setPainter, with
 * interactive features switched off while printing options are set. The panel also keeps an early
 * focus flag for the renderer. It reports its usable viewport size, computed from the enclosing
 * JScrollPane unless overridden. setScroll and setPainter must be called before painting or size
 * queries, since both fields start null and are used without checks. saveSize followed by
 * sizeChanged detects a viewport resize.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.rendering.RenderTarget;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPrintingOptions;
import com.nordedex.utilities.CallSoon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A canvas that can be placed in e. g. a scroll view of sequence alignment.
 * This canvas uses external RenderTarget to render its elements.
 */

public class SequenceCanvas extends JPanel {
    private RenderTarget painter;

    /**
     * Notified on every sizeChanged call, whether or not the size changed.
     */
    private InvalidationListener invalidationHandler;

    protected JScrollPane scroll;

    private Dimension overrideViewportSize;
    private Dimension overrideSize;

    /** Listener notified by {@link #sizeChanged()}. */
    public interface InvalidationListener {
        void invalidated();
    }
    /**
     * Set true as soon as a focus request is accepted, and corrected later from isFocusOwner.
     */
    private boolean isFocused = false;
    public boolean isFocussedNowOrWillBeSoon() {
        return isFocused;
    }

    private Runnable checkFocusNow = new Runnable() {
            public void run() {
                isFocused = isFocusOwner();
            }
        };

    // Marks the canvas as focused as soon as the request succeeds, before the focus actually arrives.
    @Override
    public boolean requestFocusInWindow() {
        // Because the flag is already true when focus arrives, focusGained sees no change and
        // skips its repaint; if the focus never arrives, checkFocusNow resets the flag.
        boolean requestedNowFocus = super.requestFocusInWindow();
        if(requestedNowFocus)
        {
            isFocused = true;
            // check the real focus state again a second later
            CallSoon.add(checkFocusNow, 1000, true);
        }
        return requestedNowFocus;
    }

    private void repaintSoon() {
        // On the event thread the repaint is queued with invokeLater, so it runs after the current
        // event is handled; elsewhere repaint is called directly.
        if (SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    repaint();
                }
            });
        }
        else {
            repaint();
        }
    }

    public SequenceCanvas(InvalidationListener invalidationHandler) {
        super();
        this.invalidationHandler = invalidationHandler;
        this.setBackground(Color.white);
        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Repaints only when the flag actually flips, so there is one redraw per focus
                // change.
                if(!isFocused)
                {
                    isFocused = true;
                    repaintSoon();
                }
            }

            public void focusLost(FocusEvent e) {
                if(isFocused)
                {
                    isFocused = false;
                    repaintSoon();
                }
            }
        });
    }


    /** To make this class independent from the engine that paints its elements (and thus, its content), a painter is needed.
     *
     * @param painter
     */
    public void setPainter(RenderTarget painter) {
        this.painter = painter;
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
    }

    /**
     * Read at each paint, so toggling it affects the next paint; the cursor is never drawn while
     * printing.
     */
    private boolean visibleCursorWhenEditing = true;

    @SuppressWarnings({"UnusedDeclaration"})
    public void invertCursorVisibilityWhenEditing()
    {
        visibleCursorWhenEditing = !visibleCursorWhenEditing;
    }


    /**
     * Non-null means the canvas is being printed; paint then takes the selection and full-name
     * choices from it.
     */
    private SequenceViewerPrintingOptions printingOptions = null;

    public void setPrintingOptions(SequenceViewerPrintingOptions printingOptions) {
        this.printingOptions = printingOptions;
    }

    private boolean isPrinting() {
        return printingOptions != null;
    }

    /**
     * While printing, every interactive flag in the context is false, including both ViewerFlags
     * values and the cursor; on screen the selection is always drawn and full names never are.
     */
    public void paint(Graphics g, Rectangle clipRect, RenderTarget.RenderContext.Region region) {
        RenderTarget.RenderContext renderSettings = new RenderTarget.RenderContext(
                (Graphics2D) g, isPrinting(), -1, -1,
                isPrinting() ? false : ViewerFlags.isEnabled,
                isPrinting() ? false : ViewerFlags.isWindows,
                clipRect, getVisibleRect(),
                isPrinting() ? printingOptions.isPrintSelection() : true,
                isPrinting() ? printingOptions.isPrintFullNames() : false,
                visibleCursorWhenEditing && (!isPrinting()),
                !isPrinting(),
                !isPrinting(),
                region, null);
        painter.render(renderSettings);
    }

    @Override
    public void paint(Graphics g) {
        paint(g, getVisibleRect(), RenderTarget.RenderContext.Region.MAIN);
    }

    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        super.repaint(tm, x, y, width, height);
    }

    @Override
    public void repaint(Rectangle r) {
        super.repaint(r);
    }

    private boolean hasVerticalScrollbars = false;
    private boolean hasHorizontalScrollbars = false;

    public void setScrollbarsVisibility(boolean hasVerticalScrollbars, boolean hasHorizontalScrollbars) {
        this.hasVerticalScrollbars = hasVerticalScrollbars;
        this.hasHorizontalScrollbars = hasHorizontalScrollbars;
    }

    /**
     * Example: bounds of 500x300, both scrollbars flagged with a preferred thickness of 15, and a
     * 1-pixel border on each side give 500-15-2 = 483 by 300-15-2 = 283. The scrollbar deductions
     * follow setScrollbarsVisibility, not what the pane currently shows. An override is returned
     * as a copy.
     */
    public Dimension getViewportSize()
    {
        if(overrideViewportSize != null)
            return new Dimension(overrideViewportSize);

        java.awt.Rectangle bounds = scroll.getBounds();
        Dimension dim = bounds.getSize();
        double width = dim.getWidth();
        double height = dim.getHeight();

        if(hasHorizontalScrollbars)
            height -= scroll.getHorizontalScrollBar().getPreferredSize().getHeight();

        if(hasVerticalScrollbars)
            width -= scroll.getVerticalScrollBar().getPreferredSize().getWidth();

        javax.swing.border.Border border = scroll.getBorder();
        java.awt.Insets insets = border.getBorderInsets(scroll);
        width -= insets.left + insets.right;
        height -= insets.top + insets.bottom;

        dim.setSize(width, height);
        return dim;
    }

    public void overrideViewportAndCanvasSize(Dimension overrideViewportSize, Dimension canvasSize)
    {
        this.overrideViewportSize = overrideViewportSize;
        this.overrideSize = canvasSize;
    }
    public int getCanvasWidth() {
        if(overrideSize != null)
            return (int)overrideSize.getWidth();
        // Adds the row header view's width, so unless an override is set the scroll pane needs a
        // row header with a view.
        return this.getWidth() + (int) scroll.getRowHeader().getView().getWidth();
    }

    public int getCanvasHeight() {
        if(overrideSize != null)
            return (int)overrideSize.getHeight();
        // Likewise needs a column header view, whose height is added.
        return getHeight() + (int) scroll.getColumnHeader().getView().getHeight();
    }

    int getViewPortWidth() {
        return (int) getViewportSize().getWidth();
    }

    int getViewPortHeight() {
        return (int) getViewportSize().getHeight();
    }

    private int previousHeight = 0;
    private int previousWidth = 0;
    /**
     * Stores the size for a later sizeChanged; until this is first called both stored values are
     * 0, so any non-empty viewport counts as changed.
     */
    public void saveSize() {
        previousHeight = getViewPortHeight();
        previousWidth = getViewPortWidth();
    }

    public boolean sizeChanged() {
        invalidationHandler.invalidated();
        return (previousHeight != getViewPortHeight() || previousWidth != getViewPortWidth());
    }

    public void setScroll(JScrollPane scroll) {
        this.scroll = scroll;
    }
}

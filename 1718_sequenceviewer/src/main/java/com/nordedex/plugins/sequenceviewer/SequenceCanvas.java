/*
 * A white Swing panel on which a SequenceViewerPainter draws; it also tracks focus, printing mode,
 * scrollbar flags and optional size overrides. setPainter and setScroll must be called before
 * painting or size queries, because those methods dereference painter and scroll. paint builds a
 * PaintParameters object whose flags depend on whether printing options are set, then hands it to
 * the painter. Viewport and canvas sizes come from the scroll pane's bounds, bars and headers
 * unless an override has been set. Focus is tracked optimistically: a successful focus request
 * marks the canvas as focused at once, and a scheduled check later corrects the flag.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPrintingOptions;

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

/**
 * This is the canvas the sequences and annotations are painted on.
 * It is contained in a scrollpane.
 */
@SuppressWarnings({"SameParameterValue", "serial"})
public class SequenceCanvas extends JPanel {
    private final am manager;
    private SequenceViewerPainter painter;

    protected JScrollPane scroll;
    private Dimension overrideViewportSize;
    private Dimension overrideSize;

    // Set by the focus listener, set to true right away when a focus request succeeds, and later
    // reset by checkFocusNow to the real focus state.
    private boolean isFocused = false;

    public boolean isFocussedNowOrWillBeSoon() {
        return isFocused;
    }
    private Runnable checkFocusNow = new Runnable() {
        public void run() {
            isFocused = isFocusOwner();
        }
    };

    @Override
    public boolean requestFocusInWindow() {
        // assume the request succeeds and re-check the real focus owner after a delay
        final boolean retval = super.requestFocusInWindow();
        if (retval) {
            isFocused = true;
            // Schedules checkFocusNow through CallSoon, so an optimistic true is replaced by
            // isFocusOwner() if focus never actually arrived.
            CallSoon.add(checkFocusNow, 1000, true);
        }
        return retval;
    }

    private void repaintSoon() {
        if (SwingUtilities.isEventDispatchThread()) {
            // on the event dispatch thread, defer the repaint
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    repaint();
                }
            });
        } else {
            // Off the event dispatch thread, repaint is called directly instead of being queued.
            repaint();
        }
    }

    public SequenceCanvas(am myViewFrame) {
        this.manager = myViewFrame;
        setBackground(Color.white);

        addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
                // Repaints only when the flag really changes, so a focus event that follows an
                // optimistic requestFocusInWindow triggers no extra repaint.
                if (!isFocused ) {
                    isFocused  = true;
                    repaintSoon();
                }
            }

            public void focusLost(FocusEvent e) {
                if (isFocused) {
                    isFocused  = false;
                    repaintSoon();
                }
            }
        });
    }

    public void setPainter(SequenceViewerPainter painter) {
        this.painter = painter;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    public void invalidateViewport() {
        // Requires setScroll to have been called and the viewport to have a view.
        scroll.getViewport().getView().invalidate();
    }

    private boolean visibleCursorWhenEditing = true;

    public void invertCursorVisibilityWhenEditing() {
        // Each call flips the flag. The paint parameters use it only when not printing, so it
        // never affects printed output.
        visibleCursorWhenEditing = !visibleCursorWhenEditing;
    }

    private SequenceViewerPrintingOptions printingOptions = null;

    public void setPrintingOptions(SequenceViewerPrintingOptions printingOptions) {
        this.printingOptions = printingOptions;
    }

    private boolean isPrinting() {
        // Printing mode is signalled only by non-null options; passing null to setPrintingOptions
        // returns to screen painting.
        return printingOptions != null;
    }

    public boolean isShadedAnnotations() {
        // With no printing options this defaults to true; otherwise it comes from the options'
        // d().
        return printingOptions==null||printingOptions.d();
    }

    public void paint(Graphics g, Rectangle clipRect, SequenceViewerPainter.PaintParameters.Region pinboardLayout) {
        // Screen painting turns on most flags. While printing, several positions instead take
        // values from the printing options (c, b, d, h). For example, with no options the argument
        // after the visible rect is true, the next is false, and the cursor flag equals
        // visibleCursorWhenEditing.
        SequenceViewerPainter.PaintParameters paintParameters = new SequenceViewerPainter.PaintParameters(
                (Graphics2D) g,
                isPrinting(),
                -1,
                -1, !isPrinting(),
                !isPrinting(),
                clipRect,
                getVisibleRect(),
                isPrinting() ? printingOptions.c() : true,
                isPrinting() && printingOptions.b(),
                visibleCursorWhenEditing && !isPrinting(),
                !isPrinting(),
                !isPrinting(),
                isPrinting() ? printingOptions.d() : true,
                isPrinting() && printingOptions.h(),
                pinboardLayout, null
        );
        painter.a(paintParameters);
    }

    public boolean isHighlightReferenceSequence() {
        return printingOptions==null||printingOptions.e();
    }

    public void paint(Graphics g) {
        // super.paint is not called, so everything drawn comes from the painter, limited to the
        // visible rectangle in the MAIN region.
        paint(g, getVisibleRect(), SequenceViewerPainter.PaintParameters.Region.MAIN);
    }

    public void repaint(long tm, int x, int y, int width, int height)
    {
        super.repaint(tm, x, y, width, height);
    }

    public void repaint(Rectangle r)
    {
        super.repaint(r);
    }

    private boolean hasVerticalScrollbars = false;
    private boolean hasHorizontalScrollbars = false;

    public boolean hasVerticalScrollbars() {
        return hasVerticalScrollbars;
    }

    public boolean hasHorizontalScrollbars() {
        return hasHorizontalScrollbars;
    }

    // These flags are not read from the scroll pane. Callers must keep them in step with the real
    // bars, because getViewportSize subtracts a bar only when its flag is set.
    public void setScrollbarsVisibility(boolean hasVerticalScrollbars, boolean hasHorizontalScrollbars) {
        this.hasVerticalScrollbars = hasVerticalScrollbars;
        this.hasHorizontalScrollbars = hasHorizontalScrollbars;
    }

    /**
     * Size of the scrollpane minus the scrollbars flagged as visible and the border insets.
     */
    public Dimension getViewportSize() {

        if (overrideViewportSize != null) {
            // Returns a copy, so callers cannot change the stored override.
            return new Dimension(overrideViewportSize);
        }

        Rectangle bounds = scroll.getBounds();
        Dimension parentSize = bounds.getSize();
        double viewWidth = parentSize.getWidth();
        double viewHeight = parentSize.getHeight();

        if (hasHorizontalScrollbars) {
            viewHeight -= scroll.getHorizontalScrollBar().getPreferredSize().getHeight();
        }
        if (hasVerticalScrollbars) {
            viewWidth -= scroll.getVerticalScrollBar().getPreferredSize().getWidth();
        }

        Insets insets = scroll.getBorder().getBorderInsets(scroll);
        // getSize returned a new Dimension, so resizing it here is harmless. Example: 500 by 300
        // bounds, 15-pixel bars flagged on both sides and insets of 1 give 483 by 283.
        parentSize.setSize(viewWidth - insets.left - insets.right, viewHeight - insets.top - insets.bottom); // don't include insets

        return parentSize;
    }

    public Rectangle getVisibleRectUsingHasVerticalScrollbars() {
        // position from the visible rect, size from the viewport size minus the headers
        Rectangle superRect = super.getVisibleRect();
        Rectangle r = new Rectangle();
        r.x = superRect.x;
        r.y = superRect.y;

        Dimension viewportSize = getViewportSize();
        // Expects the scroll pane to have both a row header and a column header, whose sizes are
        // removed from the viewport size.
        r.width = viewportSize.width - (int) scroll.getRowHeader().getWidth();
        r.height = viewportSize.height - (int) scroll.getColumnHeader().getHeight();
        return r;
    }

    public void overrideViewportAndCanvasSize(Dimension overrideViewportSize, Dimension overrideSize) {
        // Passing null for either value restores the size computed from the scroll pane.
        this.overrideViewportSize = overrideViewportSize;
        this.overrideSize = overrideSize;
    }

    public int getCanvasWidth() {
        if (overrideSize != null) return (int) overrideSize.getWidth();
        // The canvas width includes the row header view's width, and the height below includes the
        // column header view's height.
        return getWidth() + (int) scroll.getRowHeader().getView().getWidth();
    }

    public int getCanvasHeight() {
        if (overrideSize != null) return (int) overrideSize.getHeight();
        return getHeight() + (int) scroll.getColumnHeader().getView().getHeight();
    }

    public int getViewPortWidth() {
        return (int) getViewportSize().getWidth();
    }

    public int getViewPortHeight() {
        return (int) getViewportSize().getHeight();
    }

    public void setScroll(JScrollPane scroll)
    {
        this.scroll = scroll;
    }

    public int textWidth(String text, Font font)
    {
        // getGraphics can return null when the panel is not displayable. In that case antialiasing
        // is left alone and bF.a receives null; otherwise the previous antialiasing setting is
        // restored afterwards.
        Graphics2D g = (Graphics2D) getGraphics();
        Boolean antiAliasing = null;
        if (g != null)
            antiAliasing = GuiUtilities.setAntialiasing(g, true);
        int textWidth = com.nordedex.utilities.bF.a(text, font, g);
        if (g != null)
            GuiUtilities.setAntialiasing(g, antiAliasing);
        return textWidth;
    }

    public String trimToWidth(String text, Font font, int requiredWidth, int minCharactersToIgnoreWidth)
    {
        Graphics2D g = (Graphics2D) getGraphics();

        Boolean antiAliasing = null;
        if (g != null)
            antiAliasing = GuiUtilities.setAntialiasing(g, true);
        String trimmedText = com.nordedex.utilities.bF.a(text, font, requiredWidth, minCharactersToIgnoreWidth, g);
        if (g != null)
            GuiUtilities.setAntialiasing(g, antiAliasing);
        return trimmedText;
    }

    @Override
    public void scrollRectToVisible(Rectangle aRect) {
        // Scroll requests are ignored while manager.w_2() is true.
        if (manager.w_2()) return;
        super.scrollRectToVisible(aRect);
    }

    public static interface Callback {
        public void call();
    }
}

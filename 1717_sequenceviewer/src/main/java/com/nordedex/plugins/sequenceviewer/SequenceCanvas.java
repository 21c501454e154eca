/*
 * A Swing panel that draws a sequence view by passing a render context to its SequenceRenderer,
 * which must be set before painting. The context is built from the current printing options,
 * focus-driven cursor visibility and anti-alias settings. Focus changes update a shared flag and
 * trigger a repaint. Size queries read the attached scroll pane, so setScroll must come first
 * unless overrideViewportAndCanvasSize has supplied fixed sizes.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.rendering.SequenceRenderer;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPrintingOptions;
import com.nordedex.utilities.DelayedInvoker;
import com.nordedex.utilities.TextUtilities;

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

public class SequenceCanvas extends JPanel {

    private SequenceRenderer painter;
    protected JScrollPane scroll;
    private Dimension overrideViewportSize;
    private Dimension overrideSize;

    private boolean isFocused = false;

    /**
     * Can report true before the focus-gained event arrives, because requestFocusInWindow sets the
     * flag as soon as the request succeeds.
     */
    public boolean isFocussedNowOrWillBeSoon() {
        return isFocused;
    }

    /**
     * Re-syncs isFocused with the actual focus owner state.
     */
    private Runnable checkFocusNow = new Runnable() {
        public void run() {
            isFocused = SequenceCanvas.this.isFocusOwner();
        }
    };

    @Override
    public boolean requestFocusInWindow() {
        final boolean result = super.requestFocusInWindow();
        if (result) {
            isFocused = true;
            // The flag is set at once so callers see focus before the asynchronous event. After
            // 1000 ms checkFocusNow resets it from isFocusOwner in case focus never arrived.
            DelayedInvoker.invokeAfterDelay(checkFocusNow, 1000, true);
        }
        return result;
    }

    private void repaintSoon() {
        // On the event thread the repaint is queued with invokeLater so it runs after the current
        // focus event has been handled.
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

    public SequenceCanvas() {
        setBackground(Color.white);
        addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
                // Repaints only when the flag really changes. If requestFocusInWindow has already
                // set it, the later focusGained does not repaint.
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

    public void setPainter(SequenceRenderer painter) {
        this.painter = painter;
    }

    public void invalidate() {
        super.invalidate();
    }

    /**
     * Invalidates the scroll pane's view component rather than this panel, so setScroll must have
     * been called.
     */
    public void invalidateViewport() { scroll.getViewport().getView().invalidate(); }

    private boolean visibleCursorWhenEditing = true;


    /**
     * The cursor is drawn only while this is true and the canvas is not printing.
     */
    public void invertCursorVisibilityWhenEditing() {
        visibleCursorWhenEditing = !visibleCursorWhenEditing;
    }

    private SequenceViewerPrintingOptions printingOptions = null;

    public void setPrintingOptions(SequenceViewerPrintingOptions printingOptions) {
        this.printingOptions = printingOptions;
    }

    /**
     * Any non-null options switch paint into printing mode.
     */
    private boolean isPrinting() {
        return printingOptions != null;
    }

    /**
     * @param g must be able to be cast to Graphics2D
     */
    public void paint(Graphics g, Rectangle bounds, SequenceRenderer.RenderContext.Region region) {

        // When printing, both anti-alias flags and the cursor and the two following flags are off,
        // and colour and fit-to-page come from the options. On screen, anti-aliasing follows
        // RenderSettings, colour is on and fit-to-page is off.
        SequenceRenderer.RenderContext renderContext = new SequenceRenderer.RenderContext((Graphics2D)g,
                isPrinting(), -1, -1,
                isPrinting() ? false : RenderSettings.antiAliasText,
                isPrinting() ? false : RenderSettings.antiAliasLines,
                bounds,
                getVisibleRect(),
                isPrinting() ? printingOptions.isPrintInColor() : true,
                isPrinting() ? printingOptions.isFitToPageWidth() : false,
                visibleCursorWhenEditing && !isPrinting(),
                !isPrinting(),
                !isPrinting(),
                region,
                null
        );
        painter.render(renderContext);
    }

    public void paint(Graphics g) {
        // Normal Swing painting renders only the visible rectangle, and only the MAIN region.
        paint(g, getVisibleRect(), SequenceRenderer.RenderContext.Region.MAIN);
    }

    public void repaint(long i, int x, int y, int w, int h) {
        super.repaint(i, x, y, w, h);
    }

    public void repaint(Rectangle r) {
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

    public void setScrollbarsVisibility(boolean vertical, boolean horizontal) {
        hasVerticalScrollbars = vertical;
        hasHorizontalScrollbars = horizontal;
    }

    public Dimension getViewportSize() {
        if (overrideViewportSize != null) {
            // Returns a copy so callers cannot change the stored override.
            return new Dimension(overrideViewportSize);
        }
        // Example: scroll bounds 500x400, both scrollbar flags set, bar thickness 15, border
        // insets 1 on every side gives 500-15-2 = 483 by 400-15-2 = 383. The flags from
        // setScrollbarsVisibility decide the subtraction, not whether the bars are actually shown.
        Dimension result = scroll.getBounds().getSize();
        double width = result.getWidth();
        double height = result.getHeight();
        if (hasHorizontalScrollbars) height -= scroll.getHorizontalScrollBar().getPreferredSize().getHeight();
        if (hasVerticalScrollbars) width -= scroll.getVerticalScrollBar().getPreferredSize().getWidth();
        Insets insets = scroll.getBorder().getBorderInsets(scroll);
        result.setSize(width - (insets.left + insets.right
), height - (insets.top + insets.bottom));
        return result;
    }

    /**
     * Either argument may be null, which restores live measurement for that size only.
     */
    public void overrideViewportAndCanvasSize(Dimension viewport, Dimension size) {
        this.overrideViewportSize = viewport;
        this.overrideSize = size;
    }

    public int getCanvasWidth() {
        if (overrideSize != null) {
            return (int)(overrideSize.getWidth());
        }
        // Adds the row header view's width, so the scroll pane must have a row header with a view
        // unless an override size is set.
        int width = getWidth() + (int)scroll.getRowHeader().getView().getWidth();
        return width;
    }

    public int getCanvasHeight() {
        if (overrideSize != null) {
            return (int)(overrideSize.getHeight());
        }
        // Adds the column header view's height, which likewise requires a column header view.
        int height = getHeight() + (int)scroll.getColumnHeader().getView().getHeight();
        return height;
    }

    public int getViewPortWidth() {
        return (int) getViewportSize().getWidth();
    }

    public int getViewPortHeight() {
        return (int) getViewportSize().getHeight();
    }

    public void setScroll(JScrollPane scrollHolder) {
        this.scroll = scrollHolder;
    }

    public int textWidth(String s, Font font) {
        // Measures with this panel's own graphics context, so widths match the on-screen font
        // metrics.
        return TextUtilities.getTextWidth(s, font, (Graphics2D)getGraphics());
    }

    public String trimToWidth(String s, Font font, int width, int extra) {
        return TextUtilities.trimToWidth(s, font, width, extra, (Graphics2D)getGraphics());
    }

}

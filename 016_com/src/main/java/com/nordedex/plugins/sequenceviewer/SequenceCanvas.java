/*
 * Swing panel that draws the sequence view by handing a RenderPass to its RegionPainter, which
 * holds either screen or print settings. It reports viewport and canvas sizes taken from its
 * enclosing JScrollPane unless explicit override sizes have been set. Focus is tracked in a cached
 * flag kept by a focus listener and set early when a focus request succeeds. setPainter and
 * setScroll must be called before painting or size queries, since those dereference painter and
 * scroll.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.plugins.sequenceviewer.rendering.RegionPainter;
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

public class SequenceCanvas extends JPanel {
    
    private RegionPainter painter;
    private InvalidationHandler invalidationHandler;
    protected JScrollPane scroll;

    private Dimension overrideViewportSize = null;
    private Dimension overrideSize = null;

    /**
     * Can be true before the focus event arrives; see requestFocusInWindow.
     */
    private boolean isFocused = false;

    public boolean isFocussedNowOrWillBeSoon() {
        return isFocused;
    }

    /**
     * Resyncs the cached flag with real focus ownership, undoing an early true if focus never
     * arrived.
     */
    private Runnable checkFocusNow = new Runnable() {
        public void run() {
            isFocused=isFocusOwner();
        }
    };

    @Override
    public boolean requestFocusInWindow() {
        boolean gotFocus = super.requestFocusInWindow();
        if(gotFocus) {
            isFocused = true;
            // The flag is set early on a successful request, and checkFocusNow is queued through
            // CallSoon to confirm it later.
            CallSoon.add(checkFocusNow, 1000L, true);
        }
        return gotFocus;
    }

    private void repaintSoon() {

        // On the event thread the repaint is deferred with invokeLater; from any other thread
        // repaint is called directly.
        if(SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    repaint();
                }
            });
        } else {
            repaint();
        }

    }
    
    /**
     * Callback that sizeChanged forwards to.
     */
    public interface InvalidationHandler {
        void onInvalidated();
    }

    public SequenceCanvas(InvalidationHandler invalidationHandler) {
        this.invalidationHandler = invalidationHandler;
        
        setBackground(Color.white);

        addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
                // Only a real change of state triggers a repaint, so repeated focus events do not
                // repaint.
                if(!isFocused) {
                    isFocused = true;
                    repaintSoon();
                }
            }

            public void focusLost(FocusEvent e) {
                if(isFocused) {
                    isFocused = false;
                    repaintSoon();
                }
            }
        });
        
    }

    public void setPainter(RegionPainter painter) {
        this.painter = painter;
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Toggled, not set; the cursor is drawn only when this is true and the canvas is not printing.
     */
    private boolean visibleCursorWhenEditing = true;

    public void invertCursorVisibilityWhenEditing() {
        visibleCursorWhenEditing =! visibleCursorWhenEditing;
    }
    
    /**
     * A non-null value puts every later paint into print mode.
     */
    private SequenceViewerPrintingOptions printingOptions = null;

    public void setPrintingOptions(SequenceViewerPrintingOptions o) {
        this.printingOptions = o;
    }
    
    private boolean isPrinting() {
        return printingOptions != null;
    }
    

    
    public void paint(Graphics g, Rectangle paintLocation, RegionPainter.RenderPass.Region region) {
        Graphics2D g2d = (Graphics2D)g;

        // When printing, both platform flags are false, selection and full-name drawing come from
        // the printing options, and the cursor and the last two boolean flags are off. On screen,
        // selection is drawn and full names are not.
        RegionPainter.RenderPass renderPass = new RegionPainter.RenderPass(
                g2d,
                isPrinting(),
                -1,
                -1,
                isPrinting()?false:PlatformFlags.enabledFlag,
                isPrinting()?false:PlatformFlags.windowsFlag,
                paintLocation,
                this.getVisibleRect(),
                isPrinting()?printingOptions.isPrintSelection():true,
                isPrinting()?printingOptions.isPrintFullNames():false,
                visibleCursorWhenEditing && !isPrinting(),
                !isPrinting(),
                !isPrinting(),
                region,
                null
        );

        painter.render(renderPass);

    }

    @Override
    public void paint(Graphics g) {
        // The standard Swing paint renders only the visible rectangle, in the MAIN region.
        paint(g, getVisibleRect(), RegionPainter.RenderPass.Region.MAIN);
    }
    
    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        super.repaint(tm, x, y, width, height);
    }

    @Override
    public void repaint(Rectangle rect) {
        super.repaint(rect);
    }

    /**
     * Set only through setScrollbarsVisibility, not read from the scroll pane, so getViewportSize
     * is only as accurate as the caller keeps these.
     */
    private boolean hasVerticalScrollbars = false;
    private boolean hasHorizontalScrollbars = false;

    public boolean hasVerticalScrollbars() {
        return hasVerticalScrollbars;
    }

    public boolean hasHorizontalScrollbars() {
        return hasHorizontalScrollbars;
    }

    public void setScrollbarsVisibility(boolean verticalBarVisible, boolean horizontalBarVisible) {
        this.hasVerticalScrollbars = verticalBarVisible;
        this.hasHorizontalScrollbars = horizontalBarVisible;
    }

    /**
     * Starts from the scroll pane bounds, subtracts the preferred thickness of each scrollbar
     * flagged visible, then the border insets. Example: a 500x400 pane with a 15-wide vertical bar
     * and 1-pixel insets on every side gives 483x398.
     */
    public Dimension getViewportSize() {

        if(overrideViewportSize != null) {
            // A copy is returned, so callers cannot alter the stored override.
            return new Dimension(overrideViewportSize);
        }

        Dimension jspViewport = scroll.getBounds().getSize();

        double w = jspViewport.getWidth();
        double h = jspViewport.getHeight();

        if(hasHorizontalScrollbars) {
            h -= scroll.getHorizontalScrollBar().getPreferredSize().getHeight();
        }

        if(hasVerticalScrollbars) {
            w -= scroll.getVerticalScrollBar().getPreferredSize().getWidth();
        }

        Insets insets = scroll.getBorder().getBorderInsets(scroll);

        jspViewport.setSize(w - (insets.left +insets.right), h - (insets.top + insets.bottom));

        return jspViewport;
    }


    /**
     * Each override is checked on its own; passing null for one restores its computed size.
     */
    public void overrideViewportAndCanvasSize(Dimension viewport, Dimension vsize) {

        this.overrideViewportSize = viewport;
        this.overrideSize = vsize;
    }
    
    public int getCanvasWidth() {
        if(overrideSize != null) {
            return (int)overrideSize.getWidth();
        }
        // The canvas width includes the row header view, and the height below includes the column
        // header view.
        return getWidth() + scroll.getRowHeader().getView().getWidth();
    }

    public int getCanvasHeight() {
        if(overrideSize != null) {
            return (int)overrideSize.getHeight();
        }
        return getHeight() + scroll.getColumnHeader().getView().getHeight();
    }

    /**
     * Fractional sizes are truncated toward zero.
     */
    int getViewPortWidth() {
        return (int)(getViewportSize().getWidth());
    }

    int getViewPortHeight() {
        return (int)(getViewportSize().getHeight());
    }


    public void sizeChanged() {
        invalidationHandler.onInvalidated();

    }

    public void setScroll(JScrollPane scroll) {
        

        this.scroll = scroll;
    }

}

/*
 * A JPanel that the sequence viewer paints on, plus the size, focus and text-measuring helpers the
 * viewer uses. Painting builds a PaintParameters object from the optional printing options and
 * hands it to the painter, so setPainter must be called before the first paint. setScroll must be
 * called before the size methods are used, unless overrideViewportAndCanvasSize has supplied fixed
 * sizes. A focus flag is set early when focus is requested, then corrected by a focus listener and
 * by a delayed re-check. On Mac, an InputMethodRequests object places the input-method popup at
 * the start of the current selection.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPrintingOptions;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.TextMetrics;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.font.TextHitInfo;
import java.awt.geom.Point2D;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The canvas that the Sequence Viewer is drawn on. It holds a few miscellaneous settings.
 */
public class SequenceCanvas extends JPanel {

    /**
     * Supplies the selection, locations and viewport layout used to place the input-method popup,
     * and the sub-viewer check in scrollRectToVisible.
     */
    private final SequenceViewerManager manager;
    /**
     * Set after construction through setPainter; paint dereferences it without a null check.
     */
    private SequenceViewerPainter painter;

    /**
     * The enclosing scroll pane. The viewport, visible-rect, canvas-size and invalidateViewport
     * methods all read it.
     */
    protected JScrollPane scroll;

    /**
     * When non-null, getViewportSize returns a copy of this instead of measuring the scroll pane.
     */
    private Dimension overrideViewportSize;
    /**
     * When non-null, getCanvasWidth and getCanvasHeight return this instead of adding the header
     * views to the panel size.
     */
    private Dimension overrideSize;

    /**
     * Set to true as soon as a focus request succeeds, before any focus event arrives. The focus
     * listener and checkFocusNow later bring it back in line with real focus ownership.
     */
    private boolean isFocused = false;

    /**
     * Can be true in the gap between a successful requestFocusInWindow and the matching
     * focusGained event, which gives the method its name.
     */
    public boolean isFocussedNowOrWillBeSoon() {
        return this.isFocused;
    }

    /**
     * Only setIsHighlightReferenceSequenceOverride sets this, and nothing in this class clears it.
     */
    private boolean isOverrideReferenceSequenceHighlighting = false;

    /**
     * Re-reads the real focus owner state, which clears the early true if focus never actually
     * arrived.
     */
    private Runnable checkFocusNow = new Runnable() {
        public void run() {
            isFocused = isFocusOwner();
        }
    };

    @Override
    public boolean requestFocusInWindow() {       
        // Swing returns false only when the request is sure to fail; in that case the flag is left
        // untouched.
        boolean shouldBeFocused = super.requestFocusInWindow();
        if (shouldBeFocused) {
            isFocused = true;            
            // Queues checkFocusNow through CallSoon so that the guessed value is checked against
            // isFocusOwner afterwards.
            CallSoon.add(checkFocusNow, 1000, true);
        }
        return shouldBeFocused;
    }

    /**
     * On the event thread the repaint is deferred to a later event; off it, repaint is called
     * directly. Either way, the overridden repaint below also runs the HiDPI parent repaint.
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

    public SequenceCanvas(SequenceViewerManager manager) {
        this.manager = manager;
        this.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        // Both handlers act only when the flag actually changes. A focusGained that follows an
        // early true from requestFocusInWindow therefore causes no second repaint.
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

    public void setPainter(SequenceViewerPainter painter) {
        this.painter = painter;
    }

    /**
     * Returned only on Mac. Apart from getTextLocation, every method reports no composed or
     * committed text, and the selection is an empty iterator.
     */
    private final InputMethodRequests suppressNonRepeatMenu = new InputMethodRequests() {
        public Rectangle getTextLocation(TextHitInfo offset) {
            int x;
            int y;
            List<SelectedRegion> sel = manager.selectionManager
                    .getSelection().getSelectedRegions();
            // If dynamic zooming is not turned on.
            if (!manager.graphicsTransformer.isDynamicZooming() && sel.size() > 0) {
                // Get the min column and row of a selection region and translate those into x and y coordinates.
                // This will be used as the location for the nonrepeat menu.
                int actualx = sel.get(0).getColumnRange().getMin();
                int actualy = sel.get(0).getRowRange().getMin();
                // Converts the first selected region's minimum column and row to a canvas point in
                // the residue area. The point is then shifted into screen space: for example, x
                // 500 with scrollX 200 and a canvas screen x of 100 gives 400.
                Point2D point = manager.locations.getPosition(actualx, actualy,
                        SequenceViewerLocations.CanvasPosition.RESIDUES, null);
                // Calculate where on the screen these are.
                x = (int)point.getX() - manager.viewportLayout.getScrollX() + getLocationOnScreen().x;
                y = (int)point.getY() - manager.viewportLayout.getScrollY() + getLocationOnScreen().y;
            } else {
                // Otherwise use the centre of the sequence viewer, so the menu is as non-distracting as possible.
                x = manager.sequenceCanvas.getLocationOnScreen().x + manager.sequenceCanvas.getWidth() / 2;
                y = manager.sequenceCanvas.getLocationOnScreen().y + manager.sequenceCanvas.getHeight() / 2;
            }

            // A zero-size rectangle, because only the position is used to place the popup.
            return (new Rectangle(x, y, 0, 0));
        }

        public TextHitInfo getLocationOffset(int x, int y) {
            return null;
        }

        public int getInsertPositionOffset() {
            return 0;
        }

        public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
                AttributedCharacterIterator.Attribute[] attributes) {
            return null;
        }

        public int getCommittedTextLength() {
            return 0;
        }

        public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
            return null;
        }

        public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
            return (new AttributedString("")).getIterator();
        }
    };

    @Override
    public InputMethodRequests getInputMethodRequests() {
        // On other platforms null is returned, so no input-method requests are offered.
        return (SystemUtilities.isMac() ? suppressNonRepeatMenu : null);
    }

    public void invalidate() {
        super.invalidate();
    }

    /**
     * Invalidates whatever component is the viewport's view, which need not be this panel.
     */
    public void invalidateViewport() {
        scroll.getViewport().getView().invalidate();
    }

    /**
     * Toggled by invertCursorVisibilityWhenEditing and passed into the paint parameters. It is
     * forced false while printing.
     */
    private boolean visibleCursorWhenEditing = true;
    public void invertCursorVisibilityWhenEditing() {
        visibleCursorWhenEditing = !visibleCursorWhenEditing;    
    }

    /**
     * A non-null value switches paint into printing mode and makes several getters defer to these
     * options; setting null returns to screen mode.
     */
    private SequenceViewerPrintingOptions printingOptions = null;
    public void setPrintingOptions(SequenceViewerPrintingOptions options) {
        this.printingOptions = options;
    }

    private boolean isPrinting() {
        return printingOptions != null;
    }

    public interface CanvasAction {
        public void perform();
    }

    /**
     * Always true on screen; when printing, the printing options decide.
     */
    public boolean isShadedAnnotations() {
        return printingOptions == null || printingOptions.isShadedAnnotations();
    }

    /**
     * Each printing-dependent argument follows isPrinting(). On screen, colours are drawn,
     * monochrome and transparent background are off, and annotations are shaded. When printing,
     * those values come from printingOptions and the editing-cursor flag is forced false.
     */
    public void paint(Graphics g, Rectangle canvasRect, SequenceViewerPainter.PaintParameters.Region regionToDraw) {
        SequenceViewerPainter.PaintParameters paintParams = new SequenceViewerPainter.PaintParameters((Graphics2D)g,
                isPrinting(), -1, -1, !isPrinting(),  !isPrinting(), canvasRect,
                getVisibleRect(), isPrinting() ? printingOptions.isDrawColors() : true,
                isPrinting() ? printingOptions.isMonochrome() : false, visibleCursorWhenEditing
                && !isPrinting(), !isPrinting(), !isPrinting(), isPrinting() ? printingOptions.isShadedAnnotations() : true,
                isPrinting() && printingOptions.isTransparentBackground(), regionToDraw, null);
        painter.paint(paintParams);
    }

    public boolean isHighlightReferenceSequence() {
        // True on screen unless the override has been set; when printing, it also requires the
        // options to ask for reference highlighting.
        return !isOverrideReferenceSequenceHighlighting && (this.printingOptions == null || this.printingOptions.isHighlightReferenceSequence());
    }

    public void setIsHighlightReferenceSequenceOverride() {
        isOverrideReferenceSequenceHighlighting = true;
    }


    /**
     * Swing painting draws only the visible rectangle, and only the MAIN region.
     */
    public void paint(Graphics g) {
        paint(g, getVisibleRect(), SequenceViewerPainter.PaintParameters.Region.MAIN);
    }
    
    /**
     * Every repaint overload here calls the Swing version first and then the HiDPI parent check.
     */
    public void repaint(long tm, int x, int y, int width, int height) {
        super.repaint(tm, x, y, width, height);
        repaintHackForHiDpi();
    }

    public void repaint(Rectangle r) {
        super.repaint(r);
        repaintHackForHiDpi();
    }

    public void repaint() {
        super.repaint();
        repaintHackForHiDpi();
    }

    /**
     * When the scaled canvas is too large for Java to draw, repainting the parent seems to be sufficient to keep
     * it filled with the draw of the canvas. Repainting the canvas itself is not sufficient.
     */
    private void repaintHackForHiDpi() {
        // getGraphics can return null, for example when the panel is not displayable; instanceof
        // then fails and nothing is done.
        Graphics g = getGraphics();
        if (g instanceof Graphics2D) {
            double scale = SystemUtilities.getHighDPIScale(((Graphics2D)g));
            // The products are doubles, so the test itself cannot overflow. For example, scale 2
            // and width 1,200,000,000 give 2.4e9, which is at least Integer.MAX_VALUE, so the
            // parent is repainted.
            if (scale * getWidth() >= Integer.MAX_VALUE || scale * getHeight() >= Integer.MAX_VALUE) {
                Container parent = getParent();
                if (parent != null) {
                    parent.repaint();
                }
            }
        }
    }

    /**
     * These flags are not read from the scroll pane; they hold whatever setScrollbarsVisibility
     * last received, and getViewportSize relies on them.
     */
    private boolean hasVerticalScrollbars = false;
    private boolean hasHorizontalScrollbars = false;

    public boolean hasVerticalScrollbars() {
        return hasVerticalScrollbars;
    }

    public boolean hasHorizontalScrollbars() {
        return hasHorizontalScrollbars;
    }

    public void setScrollbarsVisibility(boolean hasVertical, boolean hasHorizontal) {
        hasVerticalScrollbars = hasVertical;
        hasHorizontalScrollbars = hasHorizontal;
    }

    /**
     * Returns the size of the viewport, less any visible scrollbars and the scroll pane's border.
     */
    public Dimension getViewportSize() {
        if (overrideViewportSize != null) {
            // A copy is returned so that callers cannot change the stored override.
            return new Dimension(overrideViewportSize);
        }
        // Worked example: bounds of 800x600, a vertical scrollbar 15 wide, no horizontal scrollbar
        // and a border inset of 1 on each side give 783x598.
        Dimension size = scroll.getBounds().getSize();
        double width = size.getWidth();
        double height = size.getHeight();
        if (hasHorizontalScrollbars) {
            height -= scroll.getHorizontalScrollBar().getPreferredSize().getHeight();
        }
        if (hasVerticalScrollbars) {
            width -= scroll.getVerticalScrollBar().getPreferredSize().getWidth();
        }
        // The scroll pane must have a border, since its insets are read without a null check.
        Insets i = scroll.getBorder().getBorderInsets(scroll);
        size.setSize(width - (i.left + i.right), height - (i.top + i.bottom));
        return size;
    }

    public Rectangle getVisibleRectUsingHasVerticalScrollbars() {
        Rectangle rectangle = super.getVisibleRect();
        Rectangle visibleRect = new Rectangle();
        visibleRect.x = rectangle.x;
        visibleRect.y = rectangle.y;
        Dimension viewPortDim = getViewportSize();
        // The x and y come from Swing's visible rect. Width and height come from the viewport size
        // minus the row header width and the column header height, so both headers must exist.
        visibleRect.width = (int)viewPortDim.getWidth() - scroll.getRowHeader().getWidth();
        visibleRect.height = (int)viewPortDim.getHeight() - scroll.getColumnHeader().getHeight();
        return visibleRect;
    }

    /**
     * Overrides the estimates of the viewport and canvas sizes with arbitrary values.
     */
    public void overrideViewportAndCanvasSize(Dimension viewportDimensions, Dimension canvasSize) {
        // Both values are stored by reference; passing null restores the measured size for that
        // value.
        overrideViewportSize = viewportDimensions;
        overrideSize = canvasSize;
    }

    /**
     * Get the canvasWidth.
     *
     * @return the canvasWidth as an int.
     */
    public int getCanvasWidth() {
        if (overrideSize != null) {
            return (int)overrideSize.getWidth();
        }
        // The row header is a separate component from this panel, so its view width is added to
        // give the full canvas width.
        return getWidth() + scroll.getRowHeader().getView().getWidth();
    }

    /**
     * Get the canvasHeight.
     *
     * @return the canvasHeight as an int.
     */
    public int getCanvasHeight() {
        if (overrideSize != null) {
            return (int)overrideSize.getHeight();
        }
        // Likewise, the column header view height is added to the panel height.
        return getHeight() + scroll.getColumnHeader().getView().getHeight();
    }

    /**
     * Get the viewportWidth.
     *
     * @return the viewportWidth as an int.
     */
    public int getViewPortWidth() {
        return (int)getViewportSize().getWidth();
    }

    /**
     * Get the viewportHeight.
     *
     * @return the viewportHeight as an int.
     */
    public int getViewPortHeight() {
        return (int)getViewportSize().getHeight();
    }

    /**
     * Set the scroller.
     */
    public void setScroll(JScrollPane scroll) {
        this.scroll = scroll;
    }

    /**
     * Turns antialiasing on for a fresh Graphics, measures the string, then restores the previous
     * setting and adds 1 pixel. When getGraphics returns null, TextMetrics is given null and no
     * antialiasing change is made.
     */
    public int textWidth(String string, Font font){
        Graphics2D graphics = (Graphics2D)getGraphics();
        Boolean aa = null;
        if(graphics != null){
            aa = GuiUtilities.setAntialiasing(graphics, true);
        }

        int width = TextMetrics.getStringWidth(string, font, graphics);
        if(graphics != null){
            GuiUtilities.setAntialiasing(graphics, aa);
        }
        return width + 1;
    }

    /**
     * Uses the same antialiasing set-and-restore around TextMetrics.truncateToWidth, with minChars
     * passed straight through.
     */
    public String trimToWidth(String string, Font font, int requiredWidth, int minChars){
        Graphics2D graphics = (Graphics2D)getGraphics();
        Boolean aa = null;
        if(graphics != null){
            aa = GuiUtilities.setAntialiasing(graphics, true);
        }

        String result = TextMetrics.truncateToWidth(string, font, requiredWidth, minChars, graphics);
        if(graphics != null){
            GuiUtilities.setAntialiasing(graphics, aa);
        }
        return result;
    }
    /**
     * Overridden in order to prevent this method from doing anything if this viewer is a sub-viewer
     * 
     * @param aRect the rectangle to scroll to
     */
    @Override
    public void scrollRectToVisible(Rectangle aRect) {
        // A sub-viewer ignores every scroll request, including those that Swing would otherwise
        // forward up to enclosing scroll panes.
        if (!manager.isSubViewer()) {
            super.scrollRectToVisible(aRect);
        }
    }
}

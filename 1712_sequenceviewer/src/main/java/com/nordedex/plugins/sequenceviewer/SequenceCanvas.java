/*
 * Swing panel that hands all drawing to a painter set after construction, and builds a parameter
 * set for screen display or for printing; printing is on whenever printing options are non-null.
 * It keeps its own focus flag, which is set early on a successful focus request and checked again
 * later, and it repaints when focus changes. Size queries combine the scroll pane bounds, the
 * scrollbar flags set by callers, the border insets and the row and column headers, unless
 * override sizes are set. setScroll and setPainter must be called before painting or size queries,
 * because those use scroll and painter directly.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPainter;
import com.nordedex.plugins.sequenceviewer.rendering.SequenceViewerPrintingOptions;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.utilities.TextMetrics;

import java.awt.Color;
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
import javax.swing.border.Border;

/**
 * Panel that paints the sequence viewer through a {@link SequenceViewerPainter}.
 */

public class SequenceCanvas extends JPanel {

    private final SequenceViewerManager manager;
    private SequenceViewerPainter painter;
    protected JScrollPane scroll;

    private Dimension overrideViewportSize;
    /**
     * Reported focus state. requestFocusInWindow sets it to true before the focus event arrives,
     * and the focus listener and checkFocusNow bring it back in line with the real focus owner.
     */
    private boolean isFocused = false;

    /**
     * Can return true right after a successful focus request, before focus has actually moved to
     * this panel.
     */
    public boolean isFocussedNowOrWillBeSoon() {
        return isFocused;
    }

    /**
     * Replaces the early flag with the real focus-owner state, so the flag is corrected if the
     * requested focus never arrives.
     */
    private Runnable checkFocusNow = new Runnable() {
        @Override
        public void run() {
            isFocused = isFocusOwner();
        }
    };

    @Override
    public boolean requestFocusInWindow() {
        boolean requestFocusInWindow = super.requestFocusInWindow();
        if(requestFocusInWindow) {
            isFocused = true;
            // Schedules checkFocusNow through CallSoon so that the early true value is checked
            // again later.
            CallSoon.add(checkFocusNow, 1000, true);
        }
        return requestFocusInWindow;
    }

    /**
     * On the event dispatch thread the repaint is put off with invokeLater until the current event
     * is done; on other threads repaint is called directly.
     */
    private void repaintSoon() {
        if (SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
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
        setBackground(Color.white);
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // Repaints only when the flag changes. After requestFocusInWindow has already set
                // it to true, the focus event that follows causes no repaint.
                if (!isFocused) {
                    isFocused = true;
                    repaintSoon();
                }
            }

            @Override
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

    // Input method requests used on Mac; the selected text is an empty attributed string rather than null.
    private final InputMethodRequests suppressNonRepeatMenu = new InputMethodRequests() {
        @Override
        public Rectangle getTextLocation(TextHitInfo offset) {
            // Only the first selected region is used to place the input-method window.
            List regions = manager.selectionManager.getSelection().getRegions();
            int x, y;
            if (!manager.graphicsTransformer.isPrinting() && regions.size() > 0) {
                int min = ((SelectedRegion) regions.get(0)).getSequences().getMin();
                int min1 = ((SelectedRegion) regions.get(0)).getResidues().getMin();
                // Canvas position of the first selected residue: the lowest sequence index and
                // lowest residue index of the first region.
                Point2D canvasLocation = manager.locations.getPositionAt(min, min1, SequenceViewerLocations.CanvasPosition.RESIDUES, null);
                // Canvas coordinates become screen coordinates by removing the scroll offset and
                // adding the canvas screen origin. For example, canvas x 200 with scrollX 120 and
                // the canvas at screen x 300 gives 380.
                x = (int) canvasLocation.getX() - manager.layout.getScrollX() + getLocationOnScreen().x;
                y = (int) canvasLocation.getY() - manager.layout.getScrollY() + getLocationOnScreen().y;
            } else {
                // When printing or when nothing is selected, the centre of the manager panel on
                // screen is used.
                x = manager.panel.getLocationOnScreen().x + manager.panel.getWidth() / 2;
                y = manager.panel.getLocationOnScreen().y + manager.panel.getHeight() / 2;
            }
            return new Rectangle(x, y, 0, 0);
        }

        @Override
        public TextHitInfo getLocationOffset(int x, int y) {
            return null;
        }

        @Override
        public int getInsertPositionOffset() {
            return 0;
        }

        @Override
        public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex, AttributedCharacterIterator.Attribute[] attributes) {
            return null;
        }

        @Override
        public int getCommittedTextLength() {
            return 0;
        }

        @Override
        public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
            return null;
        }

        @Override
        public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
            return new AttributedString("").getIterator();
        }
    };

    /**
     * Returns the custom input method requests on Mac, and null elsewhere.
     */
    @Override
    public InputMethodRequests getInputMethodRequests() {
        if (SystemUtilities.isMac()) {
            return suppressNonRepeatMenu;
        } else {
            return null;
        }
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    /**
     * Invalidates whatever component the scroll pane viewport shows, not necessarily this canvas,
     * so scroll must already be set.
     */
    public void invalidateViewport() {
        scroll.getViewport().getView().invalidate();
    }


    /**
     * Toggled by invertCursorVisibilityWhenEditing. The cursor flag passed to the painter is true
     * only when this is true and the canvas is not printing.
     */
    private boolean visibleCursorWhenEditing = true;
    public void invertCursorVisibilityWhenEditing() {
        visibleCursorWhenEditing = !visibleCursorWhenEditing;
    }

    /**
     * Non-null means printing. While it is null, isShadedAnnotations, isHighlightReferenceSequence
     * and paint use screen defaults.
     */
    private SequenceViewerPrintingOptions printingOptions = null;
    public void setPrintingOptions(SequenceViewerPrintingOptions options) {
        this.printingOptions = options;
    }

    private boolean isPrinting() {
        return this.printingOptions != null;
    }

    public boolean isShadedAnnotations() {
        return printingOptions == null || printingOptions.isShadedAnnotations();
    }

    /**
     * Builds PaintParameters from the caller's rectangle and this panel's visible rectangle. On
     * screen, print-selection and shaded annotations are true and full names and high-resolution
     * graphics are false; when printing, these four come from printingOptions. Several other flags
     * are just the inverse of isPrinting().
     */
    public void paint(Graphics g2, Rectangle visibleRectangle, SequenceViewerPainter.PaintParameters.Region region) {

        SequenceViewerPainter.PaintParameters paintParameters = new SequenceViewerPainter.PaintParameters(
                (Graphics2D) g2,
                isPrinting(),
                -1,
                -1,
                !isPrinting(),
                !isPrinting(),
                visibleRectangle,
                this.getVisibleRect(),
                isPrinting() ? printingOptions.isPrintSelection() : true,
                isPrinting() ? printingOptions.isPrintFullNames() : false,
                (visibleCursorWhenEditing && !isPrinting()),
                !isPrinting(),
                !isPrinting(),
                isPrinting() ? printingOptions.isShadedAnnotations() : true,
                isPrinting() ? printingOptions.isHighResolutionGraphics() : false,
                region,
                null
        );
        // painter must have been set with setPainter, or this throws a NullPointerException.
        painter.paint(paintParameters);
    }

    public boolean isHighlightReferenceSequence() {
        return printingOptions == null || printingOptions.isHighlightReferenceSequence();
    }

    @Override
    public void paint(Graphics g2) {
        // Swing's paint entry point draws only the visible rectangle, as the MAIN region.
        paint(g2,getVisibleRect(),SequenceViewerPainter.PaintParameters.Region.MAIN);
    }


    /**
     * Every repaint overload also runs repaintHackForHiDpi after the normal request.
     */
    @Override
    public void repaint(long tm, int x, int y, int width, int height) {
        super.repaint(tm, x, y, width, height);
        repaintHackForHiDpi();
    }

    @Override
    public void repaint(Rectangle r) {
        super.repaint(r);
        repaintHackForHiDpi();
    }

    @Override
    public void repaint() {
        super.repaint();
        repaintHackForHiDpi();
    }

    /**
     * When the canvas width or height scaled by the high DPI factor reaches {@link Integer#MAX_VALUE},
     * the parent is repainted as well.
     */
    private void repaintHackForHiDpi() {
        // getGraphics returns null when the panel is not displayable, and instanceof is false for
        // null, so nothing more happens in that case.
        Graphics graphics = getGraphics();
        if (graphics instanceof Graphics2D) {
            double scale = SystemUtilities.getHighDPIScale((Graphics2D) graphics);
            // The product is computed in double, so it cannot overflow. For example, scale 2.0 and
            // height 1,100,000,000 give 2.2e9, which is at least Integer.MAX_VALUE, so the parent
            // repaints.
            if (scale * getWidth() >= Integer.MAX_VALUE || scale * getHeight() >= Integer.MAX_VALUE) {
                Container parent = getParent();
                if (parent != null) {
                    parent.repaint();
                }
            }
        }
    }

    /**
     * Set only through setScrollbarsVisibility, not read from the scroll pane. getViewportSize
     * subtracts a bar's preferred size only when its flag is true.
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


    // Viewport size computed from the scroll pane bounds, minus the
    // scrollbars flagged as visible and the border insets.
    public Dimension getViewportSize() {
        // Returns a copy, so callers cannot change the stored override.
        if (overrideViewportSize != null) {
            return new Dimension(overrideViewportSize);
        }
        // Example: bounds 800x600, both bars flagged with a preferred thickness of 15, and insets
        // of 1 on every side give 783x583.
        Dimension viewportSize = scroll.getBounds().getSize();
        double w = viewportSize.getWidth();
        double h = viewportSize.getHeight();
        if (hasHorizontalScrollbars) {
            h = h - scroll.getHorizontalScrollBar().getPreferredSize().getHeight();
        }
        if (hasVerticalScrollbars) {
            w = w - scroll.getVerticalScrollBar().getPreferredSize().getWidth();
        }
        // The scroll pane must have a border; getBorderInsets is called on it without a null
        // check.
        Border b = scroll.getBorder();
        Insets insets = b.getBorderInsets(scroll);
        // Dimension.setSize(double, double) rounds fractional values up.
        viewportSize.setSize(
                w - (insets.left + insets.right),
                h - (insets.top + insets.bottom)
        );
        return viewportSize;
    }

    /**
     * Keeps the origin of the visible rectangle, but takes width and height from getViewportSize
     * minus the row header width and column header height. Both headers must be present on the
     * scroll pane.
     */
    public Rectangle getVisibleRectUsingHasVerticalScrollbars() {
        Rectangle r1 = super.getVisibleRect();
        Rectangle r2 = new Rectangle();
        r2.x = r1.x;
        r2.y = r1.y;
        Dimension viewPort = getViewportSize();
        r2.width = viewPort.width - scroll.getRowHeader().getWidth();
        r2.height = viewPort.height - scroll.getColumnHeader().getHeight();
        return r2;
    }

    /**
     * Set together with overrideViewportSize. While non-null it replaces the computed canvas width
     * and height.
     */
    private Dimension overrideSize;

    /**
     * Passing null for either argument brings back the normal computation for that size.
     */
    public void overrideViewportAndCanvasSize(Dimension viewportDimensions, Dimension canvasSize) {
        this.overrideViewportSize = viewportDimensions;
        this.overrideSize = canvasSize;
    }

    /**
     * Without an override, the width includes the row header view, so it spans the header plus the
     * body; getCanvasHeight adds the column header in the same way.
     */
    public int getCanvasWidth() {
        if (overrideSize != null) {
            return (int) overrideSize.getWidth();
        } else return getWidth() + scroll.getRowHeader().getView().getWidth();
    }

    public int getCanvasHeight() {
        if (overrideSize != null) {
            return (int) overrideSize.getHeight();
        } else return getHeight() + scroll.getColumnHeader().getView().getHeight();
    }

    public int getViewPortWidth() {
        return (int) getViewportSize().getWidth();
    }

    public int getViewPortHeight() {
        return (int) getViewportSize().getHeight();
    }

    public interface Callback {
        void perform();
    }

    public void setScroll(JScrollPane scroll) {
        this.scroll = scroll;
    }

    /**
     * Measures with antialiasing turned on, then restores the previous setting. When the panel has
     * no graphics, null is passed to TextMetrics.
     */
    public int textWidth(String test, Font forFont) {
        Graphics2D g2 = (Graphics2D) getGraphics();
        Boolean isAntialiased = null;
        if(g2 != null) {
            // The returned previous setting is kept so it can be restored after measuring.
            isAntialiased = GuiUtilities.setAntialiasing(g2, true);
        }
        int width = TextMetrics.measureWidth(test, forFont, g2);
        if(g2 != null) {
            GuiUtilities.setAntialiasing(g2, isAntialiased);
        }
        return width;
    }

    /**
     * Same antialiasing save and restore as textWidth, around TextMetrics.trimToWidth.
     */
    public String trimToWidth(String test,  Font forFont, int maxWidth, int minCharactersAfterTrim) {
        Graphics2D g2 = (Graphics2D) getGraphics();
        Boolean isAntialiased = null;
        if(g2 != null) {
            isAntialiased = GuiUtilities.setAntialiasing(g2, true);
        }
        String trimmed = TextMetrics.trimToWidth(test, forFont, maxWidth, minCharactersAfterTrim, g2);
        if(g2 != null) {
            GuiUtilities.setAntialiasing(g2, isAntialiased);
        }
        return trimmed;
    }

    @Override
    public void scrollRectToVisible(Rectangle aRect) {
        // A canvas whose manager has a parent manager ignores scroll requests and never passes
        // them to its ancestors.
        if(manager.hasParentManager()) return;
        super.scrollRectToVisible(aRect);
    }
}

/*
 * Draws a domain sequence document as coloured domain boxes inside a Swing panel held by a scroll
 * pane. Every rectangle comes from a DomainPositioner chosen by the wrap and slice flags, and
 * drawing goes through a DomainRenderer. Zoom, wrap and slice changes rebuild or refit the
 * positioner and switch the horizontal scroll bar policy, and resizes and shows refit it as well.
 * Mouse movement keeps a current and a previous hovered domain index that pick each domain's hover
 * style. Drags build a selection rectangle snapped to rows, pass the selection to the positioner
 * and fire the selection listeners. setZoomPanel must run before updatePositioner, paint or a
 * resize, because they all read the zoom panel.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.components.ZoomPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.pfam.domain.DomainEntry;
import com.nordedex.plugins.pfam.domain.DomainSequenceDocument;
import com.nordedex.utilities.Mutable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A rectangular panel that shows a domain sequence annotated with its
 * annotations. The 0th amino acid is at the top left.
 */
public class DomainSequenceViewer extends JPanel {
    /**
     * One renderer is reused for every paint; paint sets its value from the zoom before any
     * rectangle is drawn.
     */
    private final DomainRenderer domainRenderer = new DomainRenderer();

    /**
     * Stays null until updatePositioner first runs. After that it is replaced only when wrap or
     * slice call for a different positioner class.
     */
    private DomainPositioner domainPositioner = null;
    
    /**
     * Set only while printing. It replaces the viewport width in getAvailableWidth, and its
     * presence turns the padding to 0 and antialiasing off.
     */
    private Dimension overrideSize;

    private final DomainSequenceDocument document;

    private ZoomPanel zoomPanel;

    /**
     * Starts at -1 so that the first setZoomLevel call, which clamps to at least 0.01, always
     * differs from it and does the refit.
     */
    private double oldZoomLevel = -1;

    /**
     * All the actions that should be show on a right click on a region of the
     * sequence.
     */
    private final List actions;

    /**
     * True if line wrapping is enabled, false otherwise.
     */
    private boolean wrap = true;

    /**
     * True if slicing is enabled, false otherwise
     */
    private boolean slice = true;

    /**
     * Empty space at the edges of the viewer.
     */
    private int exteriorPadding = 10;

    private final JScrollPane scrollPane;

    /**
     * Index into document.a() of the domain now under the mouse, or -1 when there is none.
     */
    private int mouseoveredDomain = -1;
    
    /**
     * Index hovered just before the current one, or -1. getMouseoveredness gives it one of the
     * PREVIOUS styles while repainting it.
     */
    private int previousMouseoveredDomain = -1;

    /**
     * Fired at the end of every selectRange call.
     */
    private SimpleListenerManager selectionListeners = new SimpleListenerManager();

    public DomainSequenceViewer(final DomainSequenceDocument document, final JScrollPane scrollPane, final List actions, final List domainList) {
        this.actions = actions;
        this.document = document;
        this.scrollPane = scrollPane;
        // Each selection change refills the caller's domainList in place with the positioner's
        // domain rectangles. The factory gives that same list to document.a, so the actions it
        // returned see the current rectangles.
        this.addSelectionListener(new SimpleListener() {
            public void objectChanged() {
                domainList.clear();
                domainList.addAll(getDomainRectangles());
            }
        });
        // The listener registers itself on this panel in its constructor, so no reference to it
        // needs to be kept.
        new DomainSequenceViewerMouseListener(this);
        this.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                // The layout area is the available width minus padding on both sides, offset by
                // the padding at the top left.
                Rectangle viewRect = new Rectangle(exteriorPadding, exteriorPadding, getAvailableWidth() - 2*exteriorPadding, getHeight());
                domainPositioner.a(zoomPanel.a(),viewRect);
            }

            public void componentMoved(ComponentEvent e) {
                // ignored
            }

            public void componentShown(ComponentEvent e) {
                Rectangle viewRect = new Rectangle(exteriorPadding, exteriorPadding, getAvailableWidth() - 2*exteriorPadding, getHeight());
                domainPositioner.a(zoomPanel.a(),viewRect);
            }

            public void componentHidden(ComponentEvent e) {
                // ignored
            }
        });
    }

    /**
     * Updates the zoom panel that this DomainSequenceViewer is using.
     *
     * @param zoomPanel the new zoom panel
     */
    public void setZoomPanel(ZoomPanel zoomPanel) {
        this.zoomPanel = zoomPanel;
    }

    /**
     * Every residue-count calculation here uses the document's sequence string length.
     */
    private int getSequenceLength() {
        return document.getSequenceString().length();
    }

    private double fitZoomLevel() {
        // Sizes the sequence to fill the padded width at 3 pixels per residue at zoom 1. With a
        // width of 620 and padding of 10, 400 residues give 600 / 1200 = 0.5. The result is capped
        // at maxZoomLevel, so an empty sequence (600 / 0.0 = Infinity) gives 1.0.
        int sequenceLengthInPixels = getSequenceLength() * 3;
        double fittedZoomLevel =  (double)(getAvailableWidth() - 2*exteriorPadding)/
                                  (double)sequenceLengthInPixels;

        if(fittedZoomLevel > maxZoomLevel()) {
            fittedZoomLevel = maxZoomLevel();
        }
        return fittedZoomLevel;
    }

    /**
     * The maximum zoom level that this viewer should allow
     * @return the maximum zoom level
     */
    private double maxZoomLevel() {
        return 1.0;
    }

    /**
     * Hands the fitted level and the maximum to the zoom panel. The options class calls this on
     * every resize so the fit follows the panel width.
     */
    public void updateZoomPanel() {
        zoomPanel.b(fitZoomLevel());
        zoomPanel.a(maxZoomLevel());
    }

    /**
     * The width available to this component, including the vertical scroll bar
     * when it is visible. The padding is not subtracted.
     *
     * @return the override width if set, otherwise the viewport width.
     */
    public int getAvailableWidth() {
        if(overrideSize != null) {
            return overrideSize.width;
        }
        // The viewport width leaves out a visible vertical scroll bar, so that bar's preferred
        // width is added back in.
        int usableWidth = scrollPane.getViewport().getSize().width;
        if(scrollPane.getVerticalScrollBar().isVisible())
            usableWidth += scrollPane.getVerticalScrollBar().getUI().getPreferredSize(scrollPane).width;
        return usableWidth;
    }

    public int getContentHeight() {
        // The factory's print code divides this height by the page height to count pages.
        return (domainPositioner.b()+ domainPositioner.d())*domainPositioner.a_6()+20-domainPositioner.d();
    }

    public void setOverrideSize(Dimension size) {
        overrideSize = size;
        // Padding is 10 on screen and 0 while an override size is in force.
        exteriorPadding = size == null ? 10 : 0;
    }

    /**
     * Sets the zoom level for this viewer.
     * 
     * @param zoomLevel the zoom level for this viewer
     * @see ZoomPanel
     */
    public void setZoomLevel(double zoomLevel) {
        // Levels below 0.01 are raised to 0.01. An unchanged level returns before any layout or
        // revalidate work.
        zoomLevel = Math.max(zoomLevel, 0.01);
        if(oldZoomLevel != zoomLevel) {
            oldZoomLevel = zoomLevel;

            // The options constructor hooks the zoom panel to this method, and a zoom change there
            // can reach it before updatePositioner has made a positioner.
            if(domainPositioner != null) {
                Rectangle viewRect = new Rectangle(exteriorPadding, exteriorPadding, getAvailableWidth() - 2*exteriorPadding,
                                                        getHeight());
                domainPositioner.a(zoomLevel,viewRect);
            }

            updateScrollBarPolicy();

            revalidate();
        }
    }

    /**
     * Sets whether or not line wrapping is enabled.
     *
     * @param wrap true if line wrapping should be enabled
     */
    public void setWrap(boolean wrap) {
        // The scroll policy is set before the positioner is chosen, and repaint follows both so
        // the new layout is drawn.
        this.wrap = wrap;
        updateScrollBarPolicy();
        updatePositioner();
        repaint();
    }

    /**
     * Whether or not line wrapping is enabled
     *
     * @return true if line wrapping is enabled
     */
    public boolean isWrap() {
        return wrap;
    }

    /**
     * Sets whether or not slicing should be enabled.
     *
     * @param slice true if slicing should be enabled
     */
    public void setSlice(boolean slice) {
        this.slice = slice;
        updateScrollBarPolicy();
        updatePositioner();
        repaint();
    }

    /**
     * Picks WrappedAndSlicedDomainPositioner, WrappedDomainPositioner or UnwrappedDomainPositioner
     * from wrap and slice. A new one is built and laid out only when the current one is of another
     * class, so repeated calls with the same flags keep the existing layout.
     */
    public void updatePositioner() {
        List domains = document.a();
        int sequenceLength = document.getSequenceString().length();
        Rectangle viewRect = new Rectangle(exteriorPadding, exteriorPadding, getAvailableWidth() - 2*exteriorPadding, getHeight());
        if (wrap) {
            if (slice) {
                if (!(domainPositioner instanceof WrappedAndSlicedDomainPositioner)) {
                    domainPositioner = new WrappedAndSlicedDomainPositioner(domains, sequenceLength);
                    domainPositioner.a(zoomPanel.a(),viewRect);
                }
            } else {
                if (!(domainPositioner instanceof WrappedDomainPositioner)) {
                    domainPositioner = new WrappedDomainPositioner(domains, sequenceLength);
                    domainPositioner.a(zoomPanel.a(),viewRect);
                }
            }
        } else {
            if (!(domainPositioner instanceof UnwrappedDomainPositioner)) {
                domainPositioner = new UnwrappedDomainPositioner(domains, sequenceLength);
                domainPositioner.a(zoomPanel.a(),viewRect);
            }
        }
    }

    /**
     * Sets the appropriate scrollbar policy for the scroll pane to use based
     * on the users preference for wrapping
     */
    private void updateScrollBarPolicy() {
        // Wrapped layouts fit the width, so the horizontal bar is hidden. An unwrapped row can be
        // wider than the viewport and needs the bar.
        if(wrap) {
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }
    }

    private int getRendererScale() {
        return scaleFor(zoomPanel.a());
    }

    private int scaleFor(double zoom) {
        // Integer arithmetic: zoom 0.5 gives 1 + 50/8 = 7, and paint halves this with integer
        // division to 3.
        return 1 + (int)(zoom*100)/8;
    }

    private boolean hasZoom() {
        return zoomPanel.a() != 0;
    }

    @Override
    public void paint(Graphics g) {
        // While zoomPanel.a() is 0, nothing is painted, not even the background.
        if(!hasZoom()) {
            return;  //no zoom has been set yet
        }


        domainRenderer.a(getRendererScale() / 2);

        // Unwrapped layouts are filled across the whole sequence width, which can be wider than
        // the viewport.
        int usableWidth = wrap ? getAvailableWidth() : getUnwrappedWidth();

        // Antialiasing is switched on only when no override size is set, so print output is drawn
        // without it.
        if(overrideSize == null) {
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        g.setColor(Color.WHITE);
        g.fillRect(0, 0, usableWidth, getSize().height);

        // When the width cannot even hold both paddings, only the white background is drawn.
        if(usableWidth < 2*exteriorPadding) {
            return;  //if we don't have space to draw anything, don't try.
        }

        paintDomains(g);
    }

    private int getUnwrappedWidth() {
        // Two paddings plus the sequence length times a_8(), truncated to an int.
        return 2*exteriorPadding + (int)(document.getSequenceString().length()*domainPositioner.a_8());
    }

    /**
     * Layers, bottom to top: rectangles from a_3(), then for each domain its b_3 rectangles and
     * its own pieces, then the c_2() rectangles, which therefore end up over the domains. It is
     * synchronized with repaintDomain, which reads the same positioner.
     */
    private synchronized void paintDomains(Graphics g) {
        for (Rectangle rectangle : (List<Rectangle>) domainPositioner.a_3()) {
            domainRenderer.a(rectangle, g);
        }
        for (int i = 0; i < document.a().size(); i++) {
            for (Rectangle rectangle : (List<Rectangle>) domainPositioner.b_3(i)) {
                domainRenderer.b(rectangle, g);
            }
            DomainEntry domain = (DomainEntry)document.a().get(i);
            List domainRects =domainPositioner.a_2(i);
            boolean alternateRow = domainPositioner.a(i);

            Color domainColor = colorFor(domain.a(), alternateRow);
            DomainRenderer.Mouseoveredness mouseoveredness = getMouseoveredness(i);
            // A domain laid out in one rectangle is drawn COMPLETE. With more pieces the first is
            // START, the last is END and any in between are MIDDLE. Three pieces give START,
            // MIDDLE, END, and two give START, END.
            if(domainRects.size()==1) {
                DomainRenderer.Position position = DomainRenderer.Position.COMPLETE;
                domainRenderer.a(
                    (Rectangle)domainRects.get(0), domainColor, domain.a(), g,
                    position, mouseoveredness
                );
            } else {
                DomainRenderer.Position position = DomainRenderer.Position.START;
                domainRenderer.a(
                    (Rectangle)domainRects.get(0), domainColor, domain.a(), g,
                    position, mouseoveredness
                );
                position = DomainRenderer.Position.MIDDLE;
                for(int j=1; j<domainRects.size()-1; j++) {
                    domainRenderer.a(
                        (Rectangle)domainRects.get(j), domainColor, domain.a(), g,
                        position, mouseoveredness
                    );
                }
                position = DomainRenderer.Position.END;
                domainRenderer.a(
                    (Rectangle)domainRects.get(domainRects.size()-1), domainColor, domain.a(), g,
                    position, mouseoveredness
                );
            }
        }
        for (Rectangle rectangle : (List<Rectangle>) domainPositioner.c_2()) {
            domainRenderer.b(rectangle, g);
        }
    }

	private DomainRenderer.Mouseoveredness getMouseoveredness(int index) {
        // The current domain is tested first, so an index that is both current and previous gets
        // CURRENT.
        if(mouseoveredDomain == index) {
            return DomainRenderer.Mouseoveredness.CURRENT;
        }
        if(previousMouseoveredDomain == index) {
            // For the first domain the left side is tested on that entry's a() directly. This
            // equals getGapLength(-1), since that uses 0 as the earlier end.
            boolean gapLeft = index==0 ? ((DomainEntry)document.a().get(0)).a() > 0 : getGapLength(index-1) > 0;
            boolean gapRight = getGapLength(index) > 0;
            if(gapLeft && gapRight)
                return DomainRenderer.Mouseoveredness.PREVIOUS;
            else if(gapLeft)
                return DomainRenderer.Mouseoveredness.PREVIOUS_NO_GAP_RIGHT;
            else if(gapRight)
                return DomainRenderer.Mouseoveredness.PREVIOUS_NO_GAP_LEFT;
            else
                return DomainRenderer.Mouseoveredness.PREVIOUS_NO_GAP_LEFT_OR_RIGHT;
        }
        else
            return DomainRenderer.Mouseoveredness.NONE;
    }

    /**
     * When a domain is hit, the old current index becomes the previous one and both are repainted.
     * When none is hit, the old one is repainted as previous and the current index is cleared to
     * -1.
     */
    public void updateMouseover(Point point) {
        Mutable domainUnderMouse = new Mutable(false);
        int i = domainPositioner.b(point);
        if(i!=-1) {
            previousMouseoveredDomain = mouseoveredDomain;
            mouseoveredDomain = i;
            if(previousMouseoveredDomain != -1)
                repaintDomain(previousMouseoveredDomain);
            repaintDomain(mouseoveredDomain);
            domainUnderMouse.a(true);
        }
        else {
            previousMouseoveredDomain = mouseoveredDomain;
            if(previousMouseoveredDomain != -1) {
                repaintDomain(previousMouseoveredDomain);
            }
            mouseoveredDomain = -1;
        }
    }

    /**
     * One piece is repainted within its own bounds, grown by 1 pixel on every side. Several pieces
     * repaint a full-width band from the first piece's top to the last piece's bottom. For
     * example, first minY 40 and last minY 100 with height 20 give y 39 and height 100 + 20 + 1 -
     * 40 = 81.
     */
    private synchronized void repaintDomain(int domainNumber) {
        List domainRects = domainPositioner.a_2(domainNumber);
        if(domainRects.size()==1)
            repaint(
                (int)((Rectangle)domainRects.get(0)).getMinX()-1,
                (int)((Rectangle)domainRects.get(0)).getMinY()-1,
                (int)((Rectangle)domainRects.get(0)).getWidth()+2,
                (int)((Rectangle)domainRects.get(0)).getHeight()+2
            );
        else {
            repaint(
                exteriorPadding-1,
                (int)((Rectangle)domainRects.get(0)).getMinY()-1,
                getAvailableWidth()+2,
                (int)((Rectangle)domainRects.get(domainRects.size()-1)).getMinY()+(int)((Rectangle)domainRects.get(domainRects.size()-1)).getHeight()+1-
                (int)((Rectangle)domainRects.get(0)).getMinY()
            );
        }
    }

    public void addSelectionListener(SimpleListener listener) {
        selectionListeners.add(listener);
    }

    @Override
    public final Dimension getPreferredSize() {
        // Wrapped layouts use the Swing default size. Unwrapped ones ask for the full sequence
        // width, so the as-needed horizontal bar can scroll to the end.
        if (wrap) {
            return super.getPreferredSize();
        }
        int height = super.getPreferredSize().height+exteriorPadding;
        return new Dimension(getUnwrappedWidth(), height);
    }

    public void selectRange(final Point pressPoint, Point dragPoint) {
        Rectangle oldSelectionRect = null;
        // The old selection rectangle is read before the selection is replaced, so that its area
        // can still be repainted.
        if (domainPositioner.a() != null) {
            oldSelectionRect = domainPositioner.a_9();
        }
        Object newSelection = null;
        Rectangle newSelectionRect = null;
        // When the press and drag points are equal, newSelection stays null, and that null is what
        // reaches domainPositioner.a below.
        if(!pressPoint.equals(dragPoint)) {
            final int pressAasIndex = domainPositioner.a(pressPoint);
            final int dragAasIndex = domainPositioner.a(dragPoint);
            final int firstAasIndex;
            final int lastAasIndex;
            // The two indices are ordered so that start is never greater than end, whichever way
            // the drag went.
            if(pressAasIndex < dragAasIndex) {
                firstAasIndex = pressAasIndex;
                lastAasIndex = dragAasIndex;
            } else {
                firstAasIndex = dragAasIndex;
                lastAasIndex = pressAasIndex;
            }
            newSelection = new Object() {
                public final int start = firstAasIndex;
                public final int end = lastAasIndex;


                public int getStart() {
                    return start;
                }

                public int getEnd() {
                    return end;
                }
            };
            int selectionLeft = Math.min(pressPoint.x, dragPoint.x);
            int selectionTop = Math.min(pressPoint.y, dragPoint.y);
            // Snaps the top down to exteriorPadding plus a multiple of c(). With padding 10 and
            // c() = 30, y = 75 becomes 75 - (65 % 30) = 70, while y = 75 as the bottom becomes 70
            // + b().
            selectionTop = selectionTop - (selectionTop - exteriorPadding)%domainPositioner.c();
            int selectionWidth = Math.max(pressPoint.x, dragPoint.x) - selectionLeft;
            int selectionBottom = Math.max(pressPoint.y, dragPoint.y);
            selectionBottom = ((selectionBottom-exteriorPadding)/domainPositioner.c())*domainPositioner.c() +
                                exteriorPadding+domainPositioner.b();

            // When both points fall in one row, the rectangle spans only the dragged x range.
            // Across rows it runs the full width from the padding.
            if(selectionBottom == (selectionTop+domainPositioner.b())) {
                newSelectionRect = new Rectangle(selectionLeft, selectionTop, selectionWidth, selectionBottom-selectionTop);
            }
            else {
                newSelectionRect = new Rectangle(exteriorPadding, selectionTop, getAvailableWidth()-exteriorPadding, selectionBottom-selectionTop);
            }
            repaint(domainRenderer.a(newSelectionRect));
        }

        if (oldSelectionRect != null) {
            repaint(domainRenderer.a(oldSelectionRect));
        }

        domainPositioner.a(newSelection);
        // Listeners are fired even when the selection was cleared, so the domain list in the
        // constructor is refilled each time.
        selectionListeners.fire();
    }

    public void showPopupMenu(Point point) {
        JPopupMenu menu = new JPopupMenu();
        // Every entry in the actions list must be a GeneiousAction, or the cast fails.
        for (Object action : actions) {
            menu.add((GeneiousAction) action);
        }
        menu.show(DomainSequenceViewer.this, (int)point.getX(), (int)point.getY());
    }

    /**
     * Rectangles for all the drawable domains in this document.
     */
    public List getDomainRectangles() {
        return domainPositioner.b_2();
    }

    public int getGapLength(int index) {
        // Gap after entry index: the next entry's a(), or the sequence length for the last entry,
        // minus this entry's b(), or 0 when index is -1. For example, for the last entry with a
        // length of 300 and b() of 280, the gap is 20.
        int currentDomainStart = index==document.a().size()-1 ? getSequenceLength() :
                                    ((DomainEntry)document.a().get(index+1)).a();
        int previousDomainEnd = index==-1 ? 0 : ((DomainEntry)document.a().get(index)).b();
        return (currentDomainStart-previousDomainEnd);
    }

    /**
     * The color that that domain should be drawn.
     * 
     * @param domainKey
     *            a human readable description of the domain
     * @param alternateColor
     *            will the color is a alternate row color.
     * @return The color that this domain should be drawn
     */
    public static Color colorFor(String domainKey, boolean alternateColor) {
        // The key is cut into thirds; a length of 10 gives the substrings [0,3), [3,6) and [6,10).
        // Each third is hashed into a seed, and the first seed is limited to below 150.
        int L = domainKey.length();
        int[] colorSeed = new int[3];
        colorSeed[0] = Math.abs(domainKey.substring(0, L / 3).hashCode()) % 150;
        colorSeed[1] = Math.abs(domainKey.substring(L / 3, 2 * L / 3).hashCode()) % 255;
        colorSeed[2] = Math.abs(domainKey.substring(2 * L / 3).hashCode()) % 255;
        // The whole key's hash rotates which seed goes to red, green and blue. c1 = 1 gives seeds
        // 1, 2 and 0 in that order.
        int c1 = Math.abs(domainKey.hashCode()) % 3;
        int c2 = (c1 + 1) % 3;
        int c3 = (c2 + 1) % 3;
        if (alternateColor) {
            // Alternate rows are darkened by lowering each seed by 20, with a floor of 0.
            for (int i = 0; i < 3; i++) {
                colorSeed[i] = Math.max(colorSeed[i] - 20, 0);
            }
        }
        return new Color(colorSeed[c1],colorSeed[c2],colorSeed[c3]);
    }
}

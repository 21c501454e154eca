/*
 * Draws a protein's domain sequence as coloured domain bars joined by backbone gaps, and handles
 * zoom, hover and drag selection over that drawing. A DomainLayout, chosen from the wrap and slice
 * flags by setDomainPositioner, computes every rectangle; it is laid out again on resize, show and
 * zoom changes. paint then asks the layout for selection, gap and row rectangles and passes them
 * to DomainPainter. setMouseoveredDomain and setSelectedResidues change hover and selection state,
 * repaint only the affected regions, and push each selection change into the caller's
 * selectedDomains list. setZoomPanel must be called before painting or setDomainPositioner,
 * because both read the zoom level.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.components.ZoomPanel;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.plugins.pfam.domain.DomainEntry;
import com.nordedex.plugins.pfam.domain.DomainSequenceDocument;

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
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

class DomainSequenceViewer extends JPanel {

    public DomainSequenceViewer(DomainSequenceDocument document, JScrollPane scrollPane,
                                final List<GeneiousAction> actions, final List<DomainEntry> selectedDomains) {
        this.actions = actions;
        this.document = document;
        this.scrollPane = scrollPane;

        // Keeps the caller's list in step with the layout's selected entries. It is cleared first
        // so that domains from an earlier selection do not remain in it.
        addSelectionListener(new SimpleListener() {
            public void objectChanged() {
                selectedDomains.clear();
                selectedDomains.addAll(getSelectedDomains());
            }
        });

        new DomainMouseListener(this);
        addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                // The content area is inset by exteriorPadding on the left, right and top, and
                // keeps the full component height. For example, a 500 px viewport with 10 px
                // padding gives x=10, y=10 and width 480.
                Rectangle availableSpace = new Rectangle(
                        exteriorPadding, exteriorPadding, getViewPortWidthWithoutScrollBars() - exteriorPadding * 2, getHeight());
                // The layout is null until setDomainPositioner runs, so resize events before that
                // point are only logged.
                if (domainPositioner != null) {
                    Logs.temp("domain positioner was set");
                    domainPositioner.layout(zoomPanel.getZoomLevel(), availableSpace);
                } else {
                    Logs.temp("domain positioner was not set");
                }
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
                Rectangle availableSpace = new Rectangle(
                        exteriorPadding, exteriorPadding, getViewPortWidthWithoutScrollBars() - exteriorPadding * 2, getHeight());
                if (domainPositioner != null) {
                    Logs.temp("domain positioner was set");
                    domainPositioner.layout(zoomPanel.getZoomLevel(), availableSpace);
                } else {
                    Logs.temp("domain positioner was not set");
                }
            }

            public void componentHidden(ComponentEvent e) {
            }
        });
    }

    public List<GeneiousAction> getActions() {
        return actions;
    }

    /**
     * The -1 sentinel can never equal a clamped zoom, which is at least .01, so the first zoomTo
     * always lays out.
     */
    private double oldZoomLevel = -1;
    private final List<GeneiousAction> actions;

    void setZoomPanel(ZoomPanel zoomPanel) {
        this.zoomPanel = zoomPanel;
    }

    /**
     * Returns the zoom at which the whole sequence fits the usable width, at three slots per
     * residue plus one extra residue. For example, a total length of 99 gives 300 slots; a 620 px
     * viewport with 10 px padding gives 600/300 = 2.0, which is capped to the maximum of 1. Needs
     * a non-null layout.
     */
    private double getMinimumZoom() {
        int slotsRequired = (domainPositioner.getTotalLength() + 1) * 3;
        double zoom = (getViewPortWidthWithoutScrollBars() - 2.0 * exteriorPadding) / slotsRequired;
        return zoom > getMaximumZoom() ? getMaximumZoom() : zoom;
    }

    private double getMaximumZoom() {
        return 1;
    }

    void calculateMinimumAndMaximumZooms() {
        // The fit-the-whole-sequence zoom also serves as the zoom panel's minimum, so the user
        // cannot zoom out past the point where everything fits.
        zoomPanel.setMinimumAndFitToScreenZoomLevel(getMinimumZoom());
        zoomPanel.setMaximumZoomLevel(getMaximumZoom());
    }

    /**
     * Gets the width of the current viewport without any scroll bars that may or may not be in the viewport.
     * <p/>
     * If this is a printer viewer, the 'viewport' is whatever is currently set by <code>setOverrideSize(Dimension)</code>
     *
     * @return the width of the viewport
     */
    int getViewPortWidthWithoutScrollBars() {
        // When printing, the page size replaces the viewport.
        if (overrideSize != null) {
            return overrideSize.width;
        }
        int width = scrollPane.getViewport().getSize().width;
        // The viewport narrows while the vertical bar is shown, so adding the bar's width back
        // gives a width that stays the same whether or not the bar appears. This keeps the layout
        // from changing as the bar toggles.
        if (scrollPane.getVerticalScrollBar().isVisible()) {
            width += scrollPane.getVerticalScrollBar().getUI().getPreferredSize(scrollPane).width;
        }
        return width;
    }

    int getRequiredHeight() {
        // Row count times row pitch, plus the default padding at top and bottom, minus one row gap
        // because nothing follows the last row. For example, 3 rows with pitch 30 and gap 10 give
        // 90 + 20 - 10 = 100.
        return domainPositioner.getRowPitch() * domainPositioner.getRowCount() + 2 * DEFAULT_EXTERIOR_PADDING - domainPositioner.getRowGap();
    }

    public void setOverrideSize(Dimension overrideSize) {
        this.overrideSize = overrideSize;
        // A set override size drops the exterior padding to 0; clearing it restores the default.
        exteriorPadding = overrideSize == null ? DEFAULT_EXTERIOR_PADDING : 0;
    }

    void zoomTo(double zoomLevel) {
        // The zoom is clamped to at least .01. An unchanged value skips the relayout, the scroll
        // bar reset and the revalidate.
        zoomLevel = Math.max(zoomLevel, .01);
        if (oldZoomLevel != zoomLevel) {
            oldZoomLevel = zoomLevel;
            if (domainPositioner != null) {
                Rectangle availableSpace = new Rectangle(
                        exteriorPadding, exteriorPadding, getViewPortWidthWithoutScrollBars() - exteriorPadding * 2, getHeight());
                domainPositioner.layout(zoomLevel, availableSpace);
            }
            resetScrollPane();
            // revalidate lets the enclosing scroll pane pick up the new preferred size.
            revalidate();
        }
    }

    /**
     * Whether or not the sequence is wrapped
     */
    private boolean wrap = true;

    void setWrap(boolean wrap) {
        this.wrap = wrap;
        // The scroll bar policy is set before the layout is swapped, so the new layout sees a
        // viewport that matches the wrap mode.
        resetScrollPane();
        setDomainPositioner();
        repaint();
    }

    boolean getWrap() {
        return wrap;
    }

    /**
     * Only matters while wrap is true; setDomainPositioner ignores it otherwise.
     */
    private boolean slice = true;

    /**
     * The default amount of space required inside this component around the viewable area.  
     */
    public static final int DEFAULT_EXTERIOR_PADDING = 10;

    /**
     * Whether wrapping will wrap on domains or not.  If true, domains are not split over two lines.
     *
     * @param slice true if domains should not be split over multiple lines
     */
    void setSlice(boolean slice) {
        this.slice = slice;
        resetScrollPane();
        setDomainPositioner();
        repaint();
    }

    /**
     * Wrap with slice gives DomainSliceLayout, wrap alone gives WrappedDomainLayout, and no wrap
     * gives SingleRowLayout. A layout that already has the right class is kept and not laid out
     * again, so a size change alone does not rebuild it. The printing code toggles wrap to force a
     * rebuild for that reason.
     */
    void setDomainPositioner() {
        List<DomainEntry> domains = document.getDomainEntries();
        int sequenceLength = document.getSequenceLength();
        Rectangle availableSpace = new Rectangle(
                exteriorPadding, exteriorPadding, getViewPortWidthWithoutScrollBars() - exteriorPadding * 2, getHeight());
        if (wrap) {
            if (slice) {
                if (!(domainPositioner instanceof DomainSliceLayout)) {
                    domainPositioner = new DomainSliceLayout(domains, sequenceLength);
                    domainPositioner.layout(zoomPanel.getZoomLevel(), availableSpace);
                }
            } else {
                if (!(domainPositioner instanceof WrappedDomainLayout)) {
                    domainPositioner = new WrappedDomainLayout(domains, sequenceLength);
                    domainPositioner.layout(zoomPanel.getZoomLevel(), availableSpace);
                }
            }
        } else {
            if (!(domainPositioner instanceof SingleRowLayout)) {
                domainPositioner = new SingleRowLayout(domains, sequenceLength);
                domainPositioner.layout(zoomPanel.getZoomLevel(), availableSpace);
            }
        }
    }

    private void resetScrollPane() {
        // Wrapped rows are fitted to the width, so horizontal scrolling is switched off; a single
        // unwrapped row may need it.
        if (wrap) {
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        } else {
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }
    }

    private int getPadding() {
        return getPaddingForZoom(zoomPanel.getZoomLevel());
    }

    private int getPaddingForZoom(double zoom) {
        // Uses integer division: zoom 1 gives 1 + 100/8 = 13, and zoom 0.5 gives 1 + 50/8 = 7.
        // paint halves this value for the painter's margin.
        return 1 + ((int) (zoom * 100)) / 8;
    }

    /**
     * The amount of space that must be present around the drawn domain viewer on the sides.
     */
    private int exteriorPadding = DEFAULT_EXTERIOR_PADDING;
    private final DomainPainter domainRenderer = new DomainPainter();
    private ZoomPanel zoomPanel;
    private DomainLayout domainPositioner = null;
    private final DomainSequenceDocument document;
    private final JScrollPane scrollPane;

    JScrollPane getScrollPane() {
        return scrollPane;
    }

    private Dimension overrideSize;

    private boolean zoomSet() {
        return zoomPanel.getZoomLevel() != 0.000D;
    }


    @Override
    public void paint(Graphics g) {
        // A zoom level of 0 means the zoom has not been set yet, so nothing is painted
        if (!zoomSet()) {
            return;
        }
        domainRenderer.setMargin(getPadding() / 2);

        int width;
        // Unwrapped, the background must cover the full sequence width even when that is wider
        // than the viewport, so scrolled-in areas are not left unpainted.
        if (wrap) {
            width = getViewPortWidthWithoutScrollBars();
        } else {
            width = Math.max(getViewPortWidthWithoutScrollBars(), getPreferredUnwrappedWidth());
        }

        // Antialiasing is applied only to on-screen painting, not while an override size is set
        // for printing.
        if (overrideSize == null) {
            Graphics2D g2D = (Graphics2D) g;
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, getSize().height);
        // A width narrower than both paddings leaves no room for domains, so only the background
        // is drawn.
        if (width < exteriorPadding * 2) {
            return;
        }
        drawLines(g);
    }

    private int getPreferredUnwrappedWidth() {
        // Residues times residue width, plus padding on both sides. For example, 200 residues at
        // 2.5 px with 10 px padding give 500 + 20 = 520.
        return 2 * exteriorPadding + (int) (domainPositioner.getTotalLength() * domainPositioner.getResidueWidth());
    }

    /**
     * The selection rectangles are painted first so they sit under everything else. Then each
     * domain's preceding backbone gap and its rows are drawn, and the trailing gap comes last.
     * Each domain is assumed to have at least one row rectangle.
     */
    private synchronized void drawLines(Graphics graphics) {
        for (Rectangle gap : domainPositioner.getSelectionRectangles()) {
            domainRenderer.paintGap(gap, graphics);
        }
        for (int index = 0; index < document.getDomainEntries().size(); index++) {
            List<Rectangle> gaps = domainPositioner.getGapBefore(index);
            for (Rectangle gap : gaps) {
                domainRenderer.paintBackbone(gap, graphics);
            }
            DomainEntry entry = document.getDomainEntries().get(index);
            List<Rectangle> rows = domainPositioner.getRowRectangles(index);
            // The colour comes only from the domain's name and is darkened when the domain
            // overlaps the selection.
            Color color = getColor(entry.getName(), domainPositioner.overlapsSelection(index));
            DomainPainter.Mouseoveredness mouseoveredness = getMouseoveredness(index);
            DomainPainter.Position position;
            // One rectangle is drawn as COMPLETE. Several are drawn as START, then MIDDLE for the
            // inner rows, then END. Two rows give START and END, and the MIDDLE loop does not run.
            if (rows.size() == 1) {
                position = DomainPainter.Position.COMPLETE;
                domainRenderer.paintDomain(rows.get(0), color, entry.getName(), graphics, position, mouseoveredness);
            } else {
                position = DomainPainter.Position.START;
                domainRenderer.paintDomain(rows.get(0), color, entry.getName(), graphics, position, mouseoveredness);

                position = DomainPainter.Position.MIDDLE;
                for (int i = 1; i < rows.size() - 1; i++) {
                    domainRenderer.paintDomain(rows.get(i), color, entry.getName(), graphics, position, mouseoveredness);
                }
                position = DomainPainter.Position.END;
                domainRenderer.paintDomain(rows.get(rows.size() - 1), color, entry.getName(), graphics, position, mouseoveredness);
            }
        }
        List<Rectangle> trailingGap = domainPositioner.getTrailingGap();
        for (Rectangle rectangle : trailingGap) {
            domainRenderer.paintBackbone(rectangle, graphics);
        }
    }

    private int mouseoveredDomain = -1;
    private int previousMouseoveredDomain = -1;

    /**
     * The hovered domain gets CURRENT. The previously hovered domain gets a PREVIOUS variant
     * chosen by whether residues separate it from each neighbour. For index 0, the left gap exists
     * only if the first domain starts after residue 0.
     */
    private DomainPainter.Mouseoveredness getMouseoveredness(Integer index) {
        if (mouseoveredDomain == index) {
            return DomainPainter.Mouseoveredness.CURRENT;
        } else if (previousMouseoveredDomain == index) {
            boolean leftGap;
            if (index == 0) {
                leftGap = document.getDomainEntries().get(0).getStartIndex() > 0;
            } else {
                leftGap = residuesInGapAfterDomain(index - 1) > 0;
            }

            boolean rightGap = residuesInGapAfterDomain(index) > 0;
            if (leftGap && rightGap) {
                return DomainPainter.Mouseoveredness.PREVIOUS;
            } else if (leftGap) {
                return DomainPainter.Mouseoveredness.PREVIOUS_NO_GAP_RIGHT;
            } else if (rightGap) {
                return DomainPainter.Mouseoveredness.PREVIOUS_NO_GAP_LEFT;
            } else {
                return DomainPainter.Mouseoveredness.PREVIOUS_NO_GAP_LEFT_OR_RIGHT;
            }
        }
        return DomainPainter.Mouseoveredness.NONE;
    }

    public void setMouseoveredDomain(Point point) {

        AtomicBoolean setMouseoveredness = new AtomicBoolean(false);
        // getRowAt yields a domain index, or -1 when the point is over no domain.
        int index = domainPositioner.getRowAt(point);
        if (index != -1) {
            // The current domain becomes the previous one, and both are repainted so the old hover
            // effect is redrawn. Hovering the same domain again sets both indices to it.
            previousMouseoveredDomain = mouseoveredDomain;
            mouseoveredDomain = index;
            if (previousMouseoveredDomain != -1) {
                repaintByDomain(previousMouseoveredDomain);
            }
            repaintByDomain(mouseoveredDomain);
            setMouseoveredness.set(true);
        } else {
            // Leaving all domains moves the current domain to previous and clears the current one.
            previousMouseoveredDomain = mouseoveredDomain;
            if (previousMouseoveredDomain != -1) {
                repaintByDomain(previousMouseoveredDomain);
            }
            mouseoveredDomain = -1;
        }
    }

    private synchronized void repaintByDomain(int index) {
        List<Rectangle> rows = domainPositioner.getRowRectangles(index);
        // A single-row domain repaints its own rectangle with a one-pixel border. A domain
        // spanning rows repaints a full-width band from its first row's top to its last row's
        // bottom.
        if (rows.size() == 1) {
            repaint(rows.get(0).x - 1, rows.get(0).y - 1, rows.get(0).width + 2, rows.get(0).height + 2);
        } else {
            repaint(exteriorPadding -1 , rows.get(0).y - 1,
                getViewPortWidthWithoutScrollBars() + 2, rows.get(rows.size() - 1).y + rows.get(rows.size() - 1).height + 1 - rows.get(0).y);
        }
    }


    /**
     * Fired by setSelectedResidues after each selection change.
     */
    private SimpleListenerManager selectionListeners = new SimpleListenerManager();

    void addSelectionListener(SimpleListener listener) {
        selectionListeners.add(listener);
    }

    void removeSelectionListener(SimpleListener listener) {
        selectionListeners.remove(listener);
    }

    @Override
    final public Dimension getPreferredSize() {
        if (wrap) {
            return super.getPreferredSize();
        } else {
            // Unwrapped, the width is the full sequence width and the height gets extra padding,
            // for example room for the horizontal scroll bar.
            int veticalSize = super.getPreferredSize().height + exteriorPadding;
            return new Dimension(getPreferredUnwrappedWidth(), veticalSize);
        }
    }


    void setSelectedResidues(Point start, Point end) {
        Rectangle originalBounds = null;

        if (domainPositioner.getSelection() != null) {
            originalBounds = domainPositioner.getSelectionBounds();
        }
        DomainLayout.Range selection;
        // A press and release at the same point clears the selection.
        if (start.equals(end)) {
            selection = null;
        } else {
            int startIndex = domainPositioner.getResidueIndexAt(start);
            int endIndex = domainPositioner.getResidueIndexAt(end);
            if (startIndex > endIndex) {
                // endIndex may not be before start index
                int temp = startIndex;
                startIndex = endIndex;
                endIndex = temp;
            }

            selection = new DomainLayout.Range(startIndex, endIndex);
            int newX = Math.min(start.x, end.x);
            int newY = Math.min(start.y, end.y);
            // Snaps the upper point to the top of its row. For example, with padding 10, pitch 30
            // and newY 75: (75 - 10) % 30 = 5, so topY is 70.
            int topY = newY - ((newY - exteriorPadding) % domainPositioner.getRowPitch());
            int width = Math.max(start.x, end.x) - newX;
            // Snaps the lower point to its row's top and adds the bar height. For example, y 130
            // gives (120 / 30) * 30 + 10 + a bar of 20 = 150.
            int bottomY = (Math.max(start.y, end.y) - exteriorPadding) / domainPositioner.getRowPitch()
                    * domainPositioner.getRowPitch() + exteriorPadding + domainPositioner.getBarHeight();
            Rectangle newBounds;
            // When both points fall in one row, only the dragged x range is repainted; otherwise
            // the repainted band spans the full width.
            if (bottomY == topY + domainPositioner.getBarHeight()) {
                newBounds = new Rectangle(newX, topY, width, bottomY - topY);
            } else {
                newBounds = new Rectangle(
                        exteriorPadding, topY, getViewPortWidthWithoutScrollBars() - exteriorPadding, bottomY - topY);
            }
            repaint(domainRenderer.expand(newBounds));
        }
        // The old selection's area is repainted too, so its highlight is erased.
        if (originalBounds != null) {
            repaint(domainRenderer.expand(originalBounds));
        }

        // Swing repaints are queued, so painting runs after the layout holds the new selection,
        // and listeners see it as well.
        domainPositioner.setSelection(selection);
        selectionListeners.fire();
    }

    protected void showPopupMenu(Point where) {
        JPopupMenu menu = new JPopupMenu();
        // Each action is added in list order.
        for(GeneiousAction action : actions) {
            menu.add(action);
        }
        menu.show(this, (int)where.getX(), (int)where.getY());
    }

    public List<DomainEntry> getSelectedDomains() {
        return domainPositioner.getSelectedEntries();
    }

    /**
     * Counts the residues between domain index's end and the next domain's start. For the last
     * domain it counts up to the total length; index -1 measures from 0. For example, a domain
     * ending at 40 with the next starting at 45 gives 45 - 40 - 1 = 4.
     */
    int residuesInGapAfterDomain(int index) {
        return (index == document.getDomainEntries().size() - 1 ? domainPositioner.getTotalLength() : document.getDomainEntries().get(index + 1).getStartIndex()) -
                (index == -1 ? 0 : document.getDomainEntries().get(index).getEndIndex()) - 1;
    }

    /**
     * Splits the name into thirds and hashes each third to a channel value, the first in 0–149 and
     * the others in 0–254. The whole name's hash picks a rotation of the three values into red,
     * green and blue, so a given name always gets the same colour. For example, x=2 gives
     * Color(order[2], order[0], order[1]).
     */
    static Color getColor(String name, boolean selected) {
        int length = name.length();
        String a = name.substring(0, length / 3);
        String b = name.substring(length / 3, 2 * length / 3);
        String c = name.substring(2 * length / 3);

        int[] order = new int[] {Math.abs(a.hashCode() % 150), Math.abs(b.hashCode() % 255), Math.abs(c.hashCode() % 255)};
        int x = Math.abs(name.hashCode() % 3);
        int y = (x + 1) % 3;
        int z = (y + 1) % 3;

        // Selection darkens each channel by 20, with a floor of 0.
        if(selected)
            for(int i = 0; i < order.length; i++)
                order[i] = Math.max(order[i] - 20, 0);

        return new Color(order[x], order[y], order[z]);
    }
}

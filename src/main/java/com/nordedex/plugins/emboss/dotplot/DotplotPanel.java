/*
 * Shows a dotplot renderer inside a scroll pane, with axis components as the column and row
 * headers, the first document's name above and the second's name drawn vertically on the left.
 * Mouse input on the renderer does one of four things: it builds a rectangular selection, pans,
 * zooms, or scrolls. A finished selection is sent out as a SequenceSelection through the outgoing
 * message handler. The shared ZoomPanel holds the zoom level, and setZoom passes each new level to
 * the renderer and both axes and then re-centres the view. Every mouse position and selection
 * point is kept in sequence coordinates: renderer pixels divided by the current zoom level. The
 * same live panel is also laid out and painted onto a single printed page.
 */
package com.nordedex.plugins.emboss.dotplot;

import com.nordedex.geneious.publicapi.components.ZoomPanel;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.emboss.dotplot.colorscheme.ColorScheme;
import com.nordedex.plugins.emboss.dotplot.data.DotplotDocuments;
import com.nordedex.plugins.emboss.dotplot.data.DotplotTileManager;
import com.nordedex.utilities.VerticalTextIcon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.print.PrinterException;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.virion.jam.util.PrintUtilities;

/**
 * Uses a BorderLayout. The centre holds the name labels and the scroll pane, and the south and
 * east filler panels compute their preferred sizes from this panel's current size, so they take up
 * whatever space the plot does not.
 */
public class DotplotPanel extends JPanel {

    /**
     * Its viewport holds the renderer and its headers hold the two axes. Zooming, panning,
     * printing and getMinimumZoom all read its viewport rectangle and whether its scroll bars are
     * visible.
     */
    protected final JScrollPane dotplotScrollPane;
    /**
     * Single-page printable built in the constructor and returned unchanged by
     * getExtendedPrintable.
     */
    protected final ExtendedPrintable extendedPrintable;
    private final DotplotRenderer dotplotRenderer;
    private final AxisComponent horizontalAxisComponent;
    private final AxisComponent verticalAxisComponent;
    private final ZoomPanel zoomPanel;
    /**
     * Zoom level seen at the previous setZoom call, or at construction. setZoom divides the new
     * level by it to scale the old view centre; for example, going from 2.0 to 3.0 gives a factor
     * of 1.5.
     */
    private double oldZoom;

    /**
     * Receives the selection that a plain mouse release produces. It is public and not final, so
     * it can be replaced after construction.
     */
    public DocumentViewerMessageHandler documentViewerOutgoingMessageHandler;
    private final DotplotDocuments dotplotDocuments;

    /**
     * Builds every component with the ZoomPanel's current level, so the renderer and axes agree
     * before the first setZoom. It then registers the zoom, print and mouse handlers, which all
     * share the fields set here.
     */
    public DotplotPanel(ZoomPanel zoomPanel, final ColorScheme initialColorScheme, final DotplotTileManager tileManager, DotplotDocuments dotplotDocuments, DocumentViewerMessageHandler documentViewerOutgoingMessageHandler) {
        this.zoomPanel = zoomPanel;
        oldZoom = zoomPanel.getZoomLevel();
        this.dotplotDocuments = dotplotDocuments;
        this.documentViewerOutgoingMessageHandler = documentViewerOutgoingMessageHandler;

        setLayout(new BorderLayout());
        setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        setBorder(new MatteBorder(0, 0, 0, 1, UI.ThemeInvertedColor.THEMED_GRAY));

        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);

        final JLabel northLabel = new JLabel("   " + dotplotDocuments.getFirstName(), JLabel.CENTER);
        centerPanel.add(northLabel, BorderLayout.NORTH);

        // The second name is drawn as an icon, and its minimum size of zero lets BorderLayout
        // shrink the label instead of forcing the panel wider.
        final JLabel westLabel = new JLabel(new VerticalTextIcon(centerPanel, dotplotDocuments.getSecondName(), 2));
        westLabel.setMinimumSize(new Dimension(0,0));
        centerPanel.add(westLabel, BorderLayout.WEST);

        dotplotRenderer = new DotplotRenderer(zoomPanel.getZoomLevel(), initialColorScheme, tileManager, dotplotDocuments);

        // The first sequence runs along x and the second along y; mouseReleased relies on this
        // order when it builds its two selection intervals.
        horizontalAxisComponent = new AxisComponent(zoomPanel.getZoomLevel(), dotplotDocuments.getFirstCharSequence(), true);
        verticalAxisComponent = new AxisComponent(zoomPanel.getZoomLevel(), dotplotDocuments.getSecondCharSequence(), false);
        horizontalAxisComponent.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        verticalAxisComponent.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);

        dotplotScrollPane = new JScrollPane(dotplotRenderer);
        dotplotScrollPane.setColumnHeaderView(horizontalAxisComponent);
        dotplotScrollPane.setRowHeaderView(verticalAxisComponent);
        dotplotScrollPane.setBorder(null);
        dotplotScrollPane.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        // draws the bottom and right edges only when the matching scroll bar is hidden
        dotplotScrollPane.setViewportBorder(new Border() {
            // Lines stop at width - 1 and height - 1, so every stroke stays inside the one-pixel
            // insets returned below.
            public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
                Graphics2D g2 = (Graphics2D)graphics;
                g2.setColor(UI.ThemeInvertedColor.THEMED_BLACK);
                g2.drawLine(x, y, x + width - 1, y);
                g2.drawLine(x, y, x, y + height - 1);
                if(!dotplotScrollPane.getHorizontalScrollBar().isVisible()) {
                    g2.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
                }
                if(!dotplotScrollPane.getVerticalScrollBar().isVisible()) {
                    g2.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
                }
            }

            // One pixel on each side reserves room for the lines paintBorder draws, even for the
            // edges it skips while a scroll bar is visible.
            public Insets getBorderInsets(Component c) {
                return new Insets(1, 1, 1, 1);
            }

            // Not opaque, because an edge left unpainted shows whatever lies behind it.
            public boolean isBorderOpaque() {
                return false;
            }
        });

        // In simple scroll mode the viewport repaints its view on each scroll instead of copying
        // the pixels already on screen.
        dotplotScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

        centerPanel.add(dotplotScrollPane, BorderLayout.CENTER);

        add(centerPanel, BorderLayout.CENTER);

        // Local alias for the panel, needed because inside the anonymous classes below this refers
        // to the anonymous object.
        DotplotPanel dotplotPanel = this;
        // fills the space below the scroll pane so the plot keeps its preferred size
        final JPanel southPanel = new JPanel() {
            public Dimension getPreferredSize() {
                // Worked example: a panel 600 high, a scroll pane preferring 400 and a label of 20
                // give 180. A visible horizontal bar 15 high leaves 165. A negative result is
                // clamped to 0.
                int height = dotplotPanel.getHeight() - dotplotScrollPane.getPreferredSize().height - northLabel.getPreferredSize().height;
                final JScrollBar horizontalScrollBar = dotplotScrollPane.getHorizontalScrollBar();
                if(horizontalScrollBar.isVisible()) {
                    height -= horizontalScrollBar.getHeight();
                }
                height = Math.max(height, 0);
                return new Dimension(dotplotPanel.getWidth(), height);
            }
        };
        southPanel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        southPanel.setOpaque(false);

        add(southPanel, BorderLayout.SOUTH);

        // fills the space to the right of the scroll pane
        final JPanel eastPanel = new JPanel() {
            public Dimension getPreferredSize() {
                // Worked example: 800 wide minus a 500 scroll pane and a 20 label is 280. The
                // one-pixel right matte border leaves 279, and a visible vertical bar, when
                // present, is also taken off.
                int width = dotplotPanel.getWidth() - dotplotScrollPane.getPreferredSize().width - westLabel.getPreferredSize().width;
                if(dotplotPanel.getBorder() != null) {
                    Insets borderInsets = dotplotPanel.getBorder().getBorderInsets(dotplotPanel);
                    width = width - borderInsets.left - borderInsets.right;
                }
                final JScrollBar verticalScrollBar = dotplotScrollPane.getVerticalScrollBar();
                if(verticalScrollBar.isVisible()) {
                    width -= verticalScrollBar.getWidth();
                }
                width = Math.max(width, 0);
                // The height reads southPanel's current height, not its preferred height, so it
                // follows the last layout pass.
                return new Dimension(width, dotplotPanel.getHeight() - southPanel.getHeight() - northLabel.getPreferredSize().height);
            }
        };
        eastPanel.setBackground(UI.ThemeInvertedColor.THEMED_WHITE);
        eastPanel.setOpaque(false);

        add(eastPanel, BorderLayout.EAST);

        // Every ZoomPanel change runs setZoom, which keeps oldZoom, the renderer and the axes in
        // step.
        this.zoomPanel.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent changeEvent) {
                setZoom();
            }
        });

        this.zoomPanel.addZoomToSelectionActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                zoomToSelection();
            }
        });

        extendedPrintable = new ExtendedPrintable() {

            // Ten pixels are taken off the page size before layout and added to both default
            // sizes.
            private final int printMargin = 10;

            public int print(Graphics2D graphics, Dimension pageSize, int pageIndex, Options ignored) throws PrinterException {
                // Only page index 0 exists, matching getPagesRequired.
                if(pageIndex > 0) return Printable.NO_SUCH_PAGE;
                // Prints by laying out and painting the live panel at page size, then undoing each
                // change. Scroll bars are turned off and the border removed so the printout holds
                // only the plot, axes and labels.
                PrintUtilities.disableDoubleBuffering(dotplotPanel);
                dotplotScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                dotplotScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                Border previousBorder = dotplotPanel.getBorder();
                dotplotPanel.setBorder(null);
                dotplotPanel.setSize(pageSize.width - printMargin, pageSize.height - printMargin);
                dotplotPanel.validate();
                // The renderer's current visible origin, that is its scroll position, is kept, and
                // only the size is replaced by the page size. The result is passed as the
                // override, which is cleared with null after painting.
                Rectangle renderSize = dotplotRenderer.getVisibleRect();
                renderSize.setSize(pageSize);
                dotplotRenderer.setVisibleRectOverride(renderSize);
                graphics.setColor(UI.ThemeInvertedColor.THEMED_WHITE);
                graphics.fillRect(0, 0, pageSize.width, pageSize.height);
                dotplotPanel.paint(graphics);
                dotplotRenderer.setVisibleRectOverride(null);
                // Both policies are set back to AS_NEEDED whatever they were before printing. The
                // revalidate then lays the panel out again for its on-screen size.
                dotplotScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                dotplotScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                PrintUtilities.enableDoubleBuffering(dotplotPanel);
                dotplotPanel.setBorder(previousBorder);
                dotplotPanel.revalidate();
                dotplotPanel.repaint();
                return Printable.PAGE_EXISTS;
            }

            public int getDefaultWidth(Options ignored) {
                // Default width is the west label plus the scroll pane plus the margin. A visible
                // vertical bar is subtracted because print turns the bars off.
                int width = westLabel.getWidth() + dotplotScrollPane.getWidth() + printMargin;
                if(dotplotScrollPane.getVerticalScrollBar().isVisible()) {
                    width -= dotplotScrollPane.getVerticalScrollBar().getWidth();
                }
                return width;
            }

            public int getDefaultHeight(int pageWidth, Options ignored) {
                // Same as the width: the north label plus the scroll pane plus the margin, less a
                // visible horizontal bar.
                int height = northLabel.getHeight() + dotplotScrollPane.getHeight() + printMargin;
                if(dotplotScrollPane.getHorizontalScrollBar().isVisible()) {
                    height -= dotplotScrollPane.getHorizontalScrollBar().getHeight();
                }
                return height;
            }

            @Override
            public int getPagesRequired(Dimension pageSize, Options options) {
                // Always one page; print returns NO_SUCH_PAGE for any index above 0.
                return 1;
            }
        };

        // screen position of the last drag point while panning, null when not panning
        final AtomicReference<Point> dragStartPoint = new AtomicReference<Point>();
        dotplotRenderer.addMouseListener(new MouseListener() {

            // Command on macOS, Ctrl elsewhere. Together with Alt it starts a pan; without Alt it
            // is one of the modifiers that blocks publishing on release.
            private final int modifierMask = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

            public void mouseClicked(MouseEvent mouseEvent) {}

            public void mousePressed(MouseEvent mouseEvent) {
                // Modifier plus Alt starts a pan and stores the press point in screen coordinates,
                // so it stays fixed while the view scrolls under the renderer. Each test masks
                // getModifiersEx and compares the result with 0.
                if(((mouseEvent.getModifiersEx() & modifierMask) > 0) && (mouseEvent.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0) {
                    Point clone = (Point)mouseEvent.getPoint().clone();
                    SwingUtilities.convertPointToScreen(clone, dotplotRenderer);
                    dragStartPoint.set(clone);
                } else if((mouseEvent.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0) {
                    // Alt alone zooms in, and Alt with Shift zooms out. The mouse marker is then
                    // refreshed because the zoom change alters the pixel-to-sequence mapping.
                    if((mouseEvent.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0) {
                        zoomPanel.zoomOut();
                    } else {
                        zoomPanel.zoomIn();
                    }
                    // Swing's getMousePosition returns null when the pointer is not over the
                    // renderer, and updateMousePosition treats null as clearing the markers.
                    updateMousePosition(dotplotRenderer.getMousePosition());

                } else {
                    // A plain press starts a new selection and clears its end, so a click with no
                    // drag leaves the end point null.
                    Point newPoint = convertRendererToSequenceCoordinate(mouseEvent.getPoint());
                    dotplotRenderer.setSelectionStartPointInSequenceCoordinates(newPoint);
                    dotplotRenderer.setSelectionEndPointInSequenceCoordinates(null);
                    repaint();
                }
            }

            // Ends any pan. Publishing happens only when none of the modifier, Alt or Shift is
            // held, so panning and zoom clicks never send a selection.
            public void mouseReleased(MouseEvent mouseEvent) {
                dragStartPoint.set(null);
                if((mouseEvent.getModifiersEx() & (modifierMask | InputEvent.ALT_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK)) == 0) {
                    Point start = dotplotRenderer.getSelectionStartPointInSequenceCoordinates();
                    Point end = dotplotRenderer.getSelectionEndPointInSequenceCoordinates();
                    SequenceSelection selection;
                    // Worked example: start x 10 and end x 4 give startX 4 and endX 11, one past
                    // the larger value, so the interval spans the seven positions 4 to 10 before
                    // gap mapping. When gap information exists, both ends are converted with
                    // getGappedIndex.
                    if(start != null && end != null) {
                        int startX = Math.min(start.x, end.x);
                        int endX = Math.max(start.x, end.x) + 1;

                        SequenceGapInformation firstGapInformation = DotplotPanel.this.dotplotDocuments.getFirstGapInformation();
                        if(firstGapInformation != null) {
                            startX = firstGapInformation.getGappedIndex(startX);
                            endX = firstGapInformation.getGappedIndex(endX);
                        }

                        Interval firstInterval = new Interval(startX, endX);
                        SequenceSelection.SelectionInterval firstSelectionInterval =
                                new SequenceSelection.SelectionInterval(DotplotPanel.this.dotplotDocuments.getFirstIndex(),
                                        firstInterval);


                        // y follows the same rule as x, but uses the second document's index and
                        // gap information.
                        int startY = Math.min(start.y, end.y);
                        int endY = Math.max(start.y, end.y) + 1;

                        SequenceGapInformation secondGapInformation = DotplotPanel.this.dotplotDocuments.getSecondGapInformation();
                        if (secondGapInformation != null) {
                            startY = secondGapInformation.getGappedIndex(startY);
                            endY = secondGapInformation.getGappedIndex(endY);
                        }

                        
                        Interval secondInterval = new Interval(startY, endY);
                        SequenceSelection.SelectionInterval secondSelectionInterval =
                                new SequenceSelection.SelectionInterval(DotplotPanel.this.dotplotDocuments.getSecondIndex(),
                                        secondInterval);
                        selection = new SequenceSelection(new SequenceSelection.SelectionInterval[]{firstSelectionInterval, secondSelectionInterval});
                    } else {
                        // A missing start or end point, as after a click with no drag, publishes
                        // an empty selection.
                        selection = new SequenceSelection(new ArrayList<SequenceSelection.SelectionInterval>());
                    }
                    // Inside this anonymous listener, getClass().getName() is the listener's own
                    // class name, and it is passed as the second argument.
                    documentViewerOutgoingMessageHandler.setSequenceSelection(selection, getClass().getName());
                }
            }

            public void mouseEntered(MouseEvent mouseEvent) {}

            public void mouseExited(MouseEvent mouseEvent) {
                // Leaving the renderer clears the position markers on the renderer and on both
                // axes.
                updateMousePosition(null);
            }
        });
        dotplotRenderer.addMouseMotionListener(new MouseMotionListener() {
            // A stored drag point means a pan is under way. Otherwise the drag extends the
            // selection.
            public void mouseDragged(MouseEvent mouseEvent) {
                if(dragStartPoint.get() != null) {
                    Point previousPoint = dragStartPoint.get();
                    Point currentPoint = (Point)mouseEvent.getPoint().clone();
                    SwingUtilities.convertPointToScreen(currentPoint, dotplotRenderer);
                    // The shift is previous minus current, so the content follows the pointer:
                    // dragging 4 pixels right moves the view 4 pixels left, or 20 with Shift held.
                    int xShift = previousPoint.x - currentPoint.x;
                    int yShift = previousPoint.y - currentPoint.y;
                    if((mouseEvent.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0) {
                        xShift *= 5;
                        yShift *= 5;
                    }
                    final JViewport viewport = dotplotScrollPane.getViewport();
                    final Point viewPosition = viewport.getViewPosition();
                    Point newPosition = new Point(viewPosition.x + xShift, viewPosition.y + yShift);
                    Dimension viewSize = viewport.getViewSize();
                    // The upper limit is applied before the lower one. When the view is smaller
                    // than the viewport, the position therefore ends at 0.
                    if(newPosition.x + viewport.getWidth() > viewSize.getWidth()) {
                        newPosition.x = (int)viewSize.getWidth() - viewport.getWidth();
                    }
                    if(newPosition.x < 0) {
                        newPosition.x = 0;
                    }

                    if(newPosition.y + viewport.getHeight() > viewSize.getHeight()) {
                        newPosition.y = (int)viewSize.getHeight() - viewport.getHeight();
                    }
                    if(newPosition.y < 0) {
                        newPosition.y = 0;
                    }
                    viewport.setViewPosition(newPosition);
                    // The current point becomes the reference, so the next drag event moves the
                    // view only by the extra distance since this one.
                    dragStartPoint.set(currentPoint);
                } else {
                    final JViewport viewport = dotplotScrollPane.getViewport();
                    // The pointer is clamped to the view's bounds, from 0 to the view size, before
                    // being used as the selection end.
                    Point destination = (Point)mouseEvent.getPoint().clone();
                    if(destination.x < 0) {
                        destination.x = 0;
                    } else if(destination.x > viewport.getViewSize().width) {
                        destination.x = viewport.getViewSize().width;
                    }
                    if(destination.y < 0) {
                        destination.y = 0;
                    } else if(destination.y > viewport.getViewSize().height) {
                        destination.y = viewport.getViewSize().height;
                    }
                    Rectangle existing = viewport.getViewRect();
                    Point viewportPosition = existing.getLocation();
                    // Scrolls just far enough to bring the pointer into view. For example, with a
                    // view rect at x 100, width 300, a destination of 450 moves the viewport to x
                    // 150.
                    if(destination.x < existing.x) {
                        viewportPosition.x = destination.x;
                    } else if(destination.x > existing.x + existing.width) {
                        viewportPosition.x = destination.x - existing.width;
                    }
                    if(destination.y < existing.y) {
                        viewportPosition.y = destination.y;
                    } else if(destination.y > existing.y + existing.height) {
                        viewportPosition.y = destination.y - existing.height;
                    }
                    viewport.setViewPosition(viewportPosition);
                    // The selection end uses the clamped point, so it never falls outside the
                    // plot.
                    Point newPoint = convertRendererToSequenceCoordinate(destination);
                    dotplotRenderer.setSelectionEndPointInSequenceCoordinates(newPoint);
                    updateMousePosition(destination);
                }
            }

            public void mouseMoved(MouseEvent mouseEvent) {
                updateMousePosition(mouseEvent.getPoint());
            }
        });
        dotplotRenderer.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent mouseWheelEvent) {
                // Ctrl or Alt (not Meta) turns the wheel into zoom: rotating away from the user
                // (negative rotation) zooms in, and the mouse marker is refreshed afterwards.
                if((mouseWheelEvent.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) > 0) {
                    if(mouseWheelEvent.getWheelRotation() < 0) {
                        zoomPanel.zoomIn();
                    } else {
                        zoomPanel.zoomOut();
                    }
                    updateMousePosition(dotplotRenderer.getMousePosition());
                } else {
                    JScrollBar scrollBar;
                    // Shift scrolls horizontally; otherwise the wheel scrolls vertically.
                    if((mouseWheelEvent.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0) {
                        scrollBar = dotplotScrollPane.getHorizontalScrollBar();
                    } else {
                        scrollBar = dotplotScrollPane.getVerticalScrollBar();
                    }
                    // The renderer's unit increment sets the step size, and the distance moved is
                    // the rotation times that step.
                    final int unitIncrement = dotplotRenderer.getScrollableUnitIncrement(
                            dotplotScrollPane.getViewport().getViewRect(), scrollBar.getOrientation(), mouseWheelEvent.getWheelRotation());
                    final int change = mouseWheelEvent.getWheelRotation() * unitIncrement;
                    scrollBar.setValue(scrollBar.getValue() + change);
                    Point newMousePoint;
                    // The event point is in renderer coordinates, which move with the view.
                    // Shifting it by the same change keeps the marker under the stationary
                    // pointer.
                    if(scrollBar.getOrientation() == JScrollBar.HORIZONTAL) {
                        newMousePoint = new Point(mouseWheelEvent.getPoint().x + change, mouseWheelEvent.getPoint().y);
                    } else {
                        newMousePoint = new Point(mouseWheelEvent.getPoint().x, mouseWheelEvent.getPoint().y + change);
                    }
                    updateMousePosition(newMousePoint);
                }
            }
        });
    }

    /**
     * Null clears the marker on the renderer and both axes. Otherwise the point is converted once
     * and the same sequence point goes to all three. The whole panel is repainted in both cases.
     */
    private void updateMousePosition(Point renderPositon) {
        Point mousePoint;
        if(renderPositon == null) {
            mousePoint = null;
            dotplotRenderer.setMousePositionInSequenceCoordinates(mousePoint);
            horizontalAxisComponent.setMousePositionInSequenceCoordinates(null);
            verticalAxisComponent.setMousePositionInSequenceCoordinates(null);
        } else {
            mousePoint = convertRendererToSequenceCoordinate(renderPositon);
            dotplotRenderer.setMousePositionInSequenceCoordinates(mousePoint);
            horizontalAxisComponent.setMousePositionInSequenceCoordinates(mousePoint);
            verticalAxisComponent.setMousePositionInSequenceCoordinates(mousePoint);
        }
        repaint();
    }

    private Point convertRendererToSequenceCoordinate(Point renderPoint) {
        // Divides by the zoom and truncates toward zero. For example, x 26 at zoom 2.5 gives 10.4,
        // which becomes 10.
        return new Point((int)(renderPoint.x / zoomPanel.getZoomLevel()), (int)(renderPoint.y / zoomPanel.getZoomLevel()));
    }

    /**
     * Passes the notice to the renderer.
     */
    public void notifyRenderingOptionsChanged() {
        dotplotRenderer.notifyRenderingOptionsChanged();
    }

    /**
     * Changes the renderer's colour scheme, then repaints the whole panel.
     */
    public void setColorScheme(ColorScheme selectedColorScheme) {
        dotplotRenderer.setColorScheme(selectedColorScheme);
        repaint();
    }

    /**
     * Sets both points directly and repaints only the renderer. Unlike a mouse release, it does
     * not send anything through the message handler.
     */
    public void setSelection(Point selectionStartPointInSequenceCoordinates, Point selectionEndPointInSequenceCoordinates) {
        dotplotRenderer.setSelectionStartPointInSequenceCoordinates(selectionStartPointInSequenceCoordinates);
        dotplotRenderer.setSelectionEndPointInSequenceCoordinates(selectionEndPointInSequenceCoordinates);
        dotplotRenderer.repaint();
    }

    /**
     * The zoom factor is computed before oldZoom is overwritten. The scroll pane is validated
     * after the renderer and axes take the new level, so the second view rect reflects the new
     * view size.
     */
    public void setZoom() {
        double zoomLevel = zoomPanel.getZoomLevel();
        double zoomFactor = zoomLevel / oldZoom;
        oldZoom = zoomLevel;

        dotplotRenderer.setZoom(zoomLevel);
        horizontalAxisComponent.setZoom(zoomLevel);
        verticalAxisComponent.setZoom(zoomLevel);

        Rectangle oldViewRect = dotplotScrollPane.getViewport().getViewRect();
        dotplotScrollPane.validate();
        Rectangle newViewRect = dotplotScrollPane.getViewport().getViewRect();

        // keep the selection centred if there is one, otherwise the previous view centre
        int centerNewX;
        // Selection example: x from 10 to 30 at zoom 2 gives minX 10 and deltaX 20, so the centre
        // is 2 × (10 + 10) = 40. deltaX / 2 uses integer division.
        int centerNewY;
        if(dotplotRenderer.getSelectionStartPointInSequenceCoordinates() != null &&
                dotplotRenderer.getSelectionEndPointInSequenceCoordinates() != null) {
            Point selectionStart = dotplotRenderer.getSelectionStartPointInSequenceCoordinates();
            Point selectionEnd = dotplotRenderer.getSelectionEndPointInSequenceCoordinates();
            int minX = Math.min(selectionStart.x, selectionEnd.x);
            int minY = Math.min(selectionStart.y, selectionEnd.y);
            int deltaX = Math.abs(selectionStart.x - selectionEnd.x);
            int deltaY = Math.abs(selectionStart.y - selectionEnd.y);
            centerNewX = (int)(zoomLevel * (minX + (deltaX / 2)));
            centerNewY = (int)(zoomLevel * (minY + (deltaY / 2)));
        } else {
            // No-selection example: a view rect at x 100, width 200, with the zoom going from 1 to
            // 2 gives a centre of 2 × (100 + 100) = 400. With a new width of 200, newX is 300.
            int x = (int)(zoomFactor * (oldViewRect.x + (oldViewRect.getWidth() / 2)));
            int y = (int)(zoomFactor * (oldViewRect.y + (oldViewRect.getHeight() / 2)));
            centerNewX = x;
            centerNewY = y;
        }
        // Subtracting half the new view size turns the centre into a top-left position. Only the
        // lower bound, 0, is clamped here.
        int newX = Math.max(0, centerNewX - (newViewRect.width / 2));
        int newY = Math.max(0, centerNewY - (newViewRect.height / 2));
        dotplotScrollPane.getViewport().setViewPosition(new Point(newX, newY));
        revalidate();
        repaint();
    }

    /**
     * Does nothing unless both selection points are set. The zoom level is chosen so the
     * selection's size in sequence units fills the current view rect.
     */
    public void zoomToSelection() {
        Point selectionStartPointInSequenceCoordinates = dotplotRenderer.getSelectionStartPointInSequenceCoordinates();
        Point selectionEndPointInSequenceCoordinates = dotplotRenderer.getSelectionEndPointInSequenceCoordinates();
        if(selectionStartPointInSequenceCoordinates == null ||
                selectionEndPointInSequenceCoordinates == null) return;
        int selectionWidth = Math.abs(selectionStartPointInSequenceCoordinates.x - selectionEndPointInSequenceCoordinates.x);
        int selectionHeight = Math.abs(selectionStartPointInSequenceCoordinates.y - selectionEndPointInSequenceCoordinates.y);
        final Rectangle viewRect = dotplotScrollPane.getViewport().getViewRect();
        // Example: a 600×400 view and a 100×50 selection give xScale 6 and yScale 8. The smaller
        // value, 6, is used so the selection fits in both directions.
        double xScale = viewRect.getWidth() / selectionWidth;
        double yScale = viewRect.getHeight() / selectionHeight;
        zoomPanel.setZoomLevel(Math.min(xScale, yScale));
    }

    /**
     * Returns the zoom at which a whole sequence fits the view, using the tighter of the two axes.
     * The thickness of any showing scroll bar is added back, because at that zoom the bar's space
     * would belong to the view.
     */
    public double getMinimumZoom() {
        final Rectangle viewRect = dotplotScrollPane.getViewport().getViewRect();
        final JScrollBar verticalScrollBar = dotplotScrollPane.getVerticalScrollBar();
        int verticalBarWidth = verticalScrollBar.isShowing() ? verticalScrollBar.getWidth() : 0;
        // Example: a view 485 wide plus a 15-pixel bar is 500. Divided by a first sequence of
        // length 1000, this gives 0.5.
        double xScale = (viewRect.getWidth() + verticalBarWidth) / dotplotDocuments.getFirstCharSequence().length();
        final JScrollBar horizontalScrollBar = dotplotScrollPane.getHorizontalScrollBar();
        int horizontalBarHeight = horizontalScrollBar.isShowing() ? horizontalScrollBar.getHeight() : 0;
        double yScale = (viewRect.getHeight() + horizontalBarHeight) / dotplotDocuments.getSecondCharSequence().length();
        return Math.min(xScale, yScale);
    }

    /**
     * Returns the printable built in the constructor.
     */
    public ExtendedPrintable getExtendedPrintable() {
        return extendedPrintable;
    }
}

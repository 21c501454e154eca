/*
 * Picks the mouse cursor for the viewer's canvases and sets it on the enclosing root pane. Mouse
 * listeners on each canvas component record whether the pointer is inside and trigger a refresh on
 * enter, exit, click, press and release. The key listener also calls refreshCursor when alt or
 * shift changes. updateCursor checks states in a fixed priority order: zoom out, zoom in,
 * annotation resize, text hand, handle resize, row hand, column default, then the selection
 * cursor. The constructor builds the two zoom cursors once and pads them to the platform's
 * preferred cursor size.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;

public class ZoomCursorManager {

    private SequenceViewer2 viewer;
    /**
     * Set by the canvas mouse listeners; while it is false, updateCursor picks the default cursor.
     */
    private boolean mouseInside = false;

    private static final Image zoomInImage = IconUtilities.getImage("zoominCursor.png");
    private static final Image zoomOutImage = IconUtilities.getImage("zoomoutCursor.png");
    private Cursor zoomInCursor;
    private Cursor zoomOutCursor;
    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    private static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    private static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    /**
     * Built once from a blank image and shown instead of the text cursor while a selected interval
     * can be dragged.
     */
    private static final Cursor invisibleCursor = creatInvisibleCursor();

    /**
     * Reset at the start of each updateCursor call and set only in the invisible-cursor branch.
     */
    private boolean usingInvisibleCursor = false;

    public ZoomCursorManager(SequenceViewer2 viewer) {
        this.viewer = viewer;

        // Button actions refresh the cursor as well as enter and exit, so the cursor is recomputed
        // after each press, release or click.
        for(JComponent component : viewer.canvasContainer.getCanvasComponents()) {
            component.addMouseListener(
                    new MouseAdapter() {
                        @Override
                        public void mouseEntered(MouseEvent event) {
                            mouseInside = true;
                            refreshCursor();
                        }

                        @Override
                        public void mouseExited(MouseEvent event) {
                            mouseInside = false;
                            refreshCursor();
                        }

                        @Override
                        public void mouseClicked(MouseEvent event) {
                            refreshCursor();
                        }

                        @Override
                        public void mousePressed(MouseEvent event) {
                            refreshCursor();
                        }

                        @Override
                        public void mouseReleased(MouseEvent event) {
                            refreshCursor();
                        }
                    }
            );

        }

        // The toolkit may prefer another size and resize a mismatched image, so the artwork is
        // placed unscaled inside an image of the preferred size.
        java.awt.Dimension d = Toolkit.getDefaultToolkit().getBestCursorSize(16, 16);
        int bestHeight = (int)d.getHeight();
        int bestWidth = (int)d.getWidth();
        //Cursors are usually 16x16, we shouldn't need to go through all the hassle below
        if(bestHeight == 16 && bestWidth == 16) {
            zoomInCursor = Toolkit.getDefaultToolkit().createCustomCursor(zoomInImage, new Point(9,5), "zoomIn");
            zoomOutCursor = Toolkit.getDefaultToolkit().createCustomCursor(zoomOutImage, new Point(9,5), "zoomOut");
        }
        else {
            //centre the 16x16 image in a cursor image of the best size
            int xplace = bestWidth/2 - 8;
            int yplace = bestHeight/2 - 8;

            BufferedImage b = new BufferedImage(bestWidth, bestHeight, BufferedImage.TYPE_INT_ARGB);
            ImageIcon icon = new ImageIcon(zoomInImage);
            Graphics g = b.getGraphics();
            icon.paintIcon(new JLabel(), g, xplace, yplace);
            g.dispose();

            // Shifting the (9,5) hotspot by the same offset keeps it on the same pixel of the
            // artwork; in the 32x32 example it becomes (17,13).
            Point p = new Point(xplace + 9, yplace + 5);
            zoomInCursor = Toolkit.getDefaultToolkit().createCustomCursor(b, p, "zoomIn");

            b = new BufferedImage(bestWidth, bestHeight, BufferedImage.TYPE_INT_ARGB);
            icon = new ImageIcon(zoomOutImage);
            g = b.getGraphics();
            icon.paintIcon(new JLabel(), g, xplace, yplace);
            g.dispose();

            p = new Point(xplace + 9, yplace + 5);
            zoomOutCursor = Toolkit.getDefaultToolkit().createCustomCursor(b, p, "zoomOut");
        }
    }

    public void refreshCursor() {
        updateCursor(false);
    }

    /**
     * Returns whether the last cursor update chose the invisible cursor.
     */
    public boolean isUsingInvisibleCursor() {
        return usingInvisibleCursor;
    }

    /**
     * Chooses the cursor for the current hover and key state and sets it on the root pane if it changed.
     *
     * @param hack True to use the default cursor regardless of the hover and key state.
     */
    public void updateCursor(boolean hack) {
        // Cleared first so that the flag reflects only this call's choice.
        usingInvisibleCursor = false;

        Cursor newCursor;
        // Branch order sets the priority: zoom modifiers win over every hover case, and the
        // selection cursors are used only when no annotation, text, handle, row or column is
        // hovered.
        if(mouseInside && !hack)  {
            if(viewer.keyListener.isAltShiftDown()) {
                newCursor = zoomOutCursor;
            }
            else if(viewer.keyListener.isAltDown()) {
                newCursor = zoomInCursor;
            }
            else if(viewer.hoverState.isOverAnnotation()) {
                newCursor = resizeCursor;
            }
            else if(viewer.textLayout.isOverText()) {
                newCursor = handCursor;
            }
            else if(viewer.hoverState.isOverHandle()) {
                    newCursor = resizeCursor;
            }
            // -2 means nothing is hovered
            else if(viewer.hoverState.hoverRow() != -2) {
                newCursor = handCursor;
            }
            else if(viewer.hoverState.hoverColumn() != -2) {
                newCursor = defaultCursor;
            }
            else if(viewer.hoverState.hasSelectedInterval()) {
                // With a selected interval, the text cursor shows when dragging isn't possible;
                // otherwise the pointer is hidden.
                if(!viewer.dragState.canDrag()) {
                    newCursor = textCursor;
                }
                else {
                    newCursor = invisibleCursor;
                    usingInvisibleCursor = true;
                }
            }
            else {
                newCursor = defaultCursor;
            }
        }
        else {
            newCursor = defaultCursor;
        }

        JRootPane root  = viewer.mainComponent.getRootPane();
        // Cursors are compared by identity, which skips redundant setCursor and cursorChanged
        // calls. getRootPane returns null before the component is in a window, and then nothing is
        // set.
        if(root != null && root.getCursor() != newCursor) {
            root.setCursor(newCursor);
            viewer.cursorChanged();
        }
    }

    private static Cursor creatInvisibleCursor() {
        int width = 16;
        int height = 16;

        // A zero-filled pixel array is fully transparent under the default ARGB colour model used
        // by this MemoryImageSource constructor.
        int[] pixels = new int[width * height];
        Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(width, height, pixels, 0, width));
        return Toolkit.getDefaultToolkit().createCustomCursor(image, new java.awt.Point(0, 0), "invisibleCursor");
    }
}

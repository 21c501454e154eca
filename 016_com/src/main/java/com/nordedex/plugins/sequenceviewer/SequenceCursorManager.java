/*
 * Chooses the mouse cursor for the sequence canvas and applies it to the window's root pane. The
 * choice is based on modifier flags from viewer.editHandler, hover and drag state from
 * viewer.viewRefresher, and the selection model. Mouse listeners on every canvas component track
 * whether the pointer is inside and recompute the cursor on enter, exit, click, press and release.
 * Other code can trigger the same recomputation through refreshCursor.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;

import javax.swing.JComponent;
import javax.swing.JRootPane;

public class SequenceCursorManager {
    private SequenceViewerController viewer;
    /**
     * Cleared by mouseExited; while false, updateCursor always picks the default cursor.
     */
    private boolean mouseInside = false;

    private Cursor zoomInCursor, zoomOutCursor;

    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor resizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    private static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    private static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private static final Cursor openHandCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("openHand16.png").getOriginalIcon(), "open hand", 8, 8);
    private static final Cursor closedHandCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("closedHand16.png").getOriginalIcon(), "closed hand", 8, 8);

    private static final Cursor invisibleCursor;


    static {
        // 256 entries fill a 16 by 16 image with scan width 16. Zero pixels have zero alpha under
        // the default color model, so the resulting cursor is transparent.
        int[] dummy = new int[256];
        Image transparentImage = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(16, 16, dummy, 0, 16));
        invisibleCursor = Toolkit.getDefaultToolkit().createCustomCursor(transparentImage, new Point(0,0), "invisibleCursor");
    }

    public SequenceCursorManager(final SequenceViewerController viewer) {
        this.viewer = viewer;
        for(JComponent c : viewer.panel.getCanvasComponents()) {
            c.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent event) {
                    mouseInside = true;
                    refreshCursor();
                }

                public void mouseExited(MouseEvent event) {
                    mouseInside = false;
                    refreshCursor();
                }

                public void mouseClicked(MouseEvent event) {
                    refreshCursor();
                }

                public void mousePressed(MouseEvent event) {
                    refreshCursor();
                }

                public void mouseReleased(MouseEvent event) {
                    refreshCursor();
                }
            });
        }

        zoomInCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("zoominCursor.png").getIcon16(), "zoom in", 9, 5);
        zoomOutCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("zoomoutCursor.png").getIcon16(), "zoom out", 9, 5);
    }

    public void refreshCursor() {
        updateCursor(false);
    }
    
    private boolean cursorHidden = false;
    public boolean isCursorHidden() {
    	return cursorHidden;
    }
    
    public boolean isMouseInside() {
    	return mouseInside;
    }

    /**
     * Passing true skips all state checks and forces the default cursor. Otherwise the first
     * matching rule wins: the zoom chord gives a closed hand while the mouse is pressed and an
     * open hand otherwise, then command-shift gives zoom out, then command gives zoom in, then
     * annotation edges, the selection, selection edges and hovered items.
     */
    public void updateCursor(boolean skipInitCheck) {
        // Reset on every call; it stays true only when the invisible cursor is chosen below.
        cursorHidden = false;
        Cursor cursor;
        if(mouseInside && !skipInitCheck) {
            if(viewer.editHandler.isZoomDown()) {
                if(viewer.viewRefresher.isMousePressed()) {
                    cursor = closedHandCursor;
                } else {
                    cursor = openHandCursor;
                }
            } else if(viewer.editHandler.isCommandShiftDown()) {
                cursor = zoomOutCursor;
            } else if (viewer.editHandler.isCommandDown()) {
                cursor = zoomInCursor;
            } else if(viewer.viewRefresher.isDraggingAnnotationEdge()) {
                cursor = resizeCursor;
            } else if(viewer.viewRefresher.isOverAnnotationEdge()) {
                cursor = resizeCursor;
            } else if(viewer.selectionModel.isOverSelection()) {
                cursor = handCursor;
            } else if(viewer.viewRefresher.isOverSelectionEdge()) {
                cursor = resizeCursor;
            } else if(viewer.viewRefresher.getHoveredAnnotation() != -2) {
                cursor = handCursor;
            } else if(viewer.viewRefresher.getHoveredSequence() != -2) {
                cursor = defaultCursor;
            } else {
                if(!viewer.viewRefresher.isOverResidues()) {
                    cursor = defaultCursor;
                } else {
                    // Over residues the text cursor is shown unless the layout renderer asks to
                    // hide the pointer.
                    if(!viewer.layoutRenderer.shouldHideMouseCursor()) {
                        cursor = textCursor;
                    } else {
                        cursor = invisibleCursor;
                        cursorHidden = true;
                    }
                }
            }
        } else {
            cursor = defaultCursor;
        }

        // The root pane is null until the canvas is placed in a window, and then no cursor is
        // applied.
        JRootPane rootPane = viewer.canvas.getRootPane();
        // Compared by reference, so the cursor is set and the canvas repainted only when a
        // different Cursor object is chosen, not on every mouse event.
        if(rootPane != null && rootPane.getCursor() != cursor) {
            rootPane.setCursor(cursor);
            viewer.repaintCanvas();
        }
    }
    
}

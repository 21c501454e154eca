/*
 * Chooses and applies the mouse cursor for the sequence viewer's canvas components. Mouse
 * listeners keep a hover flag and call updateCursor, which walks a priority chain of manager state
 * queries and stops at the first match. When the view is rotated, the predefined text and resize
 * cursors are replaced either by rotated custom cursors or by an invisible cursor. Rotated cursors
 * are cached per type, DPI scale and one of 100 rotation steps. Replacing a cursor with the
 * invisible one sets a flag that the isXxxReplaced getters expose. applyCursor sets the result on
 * the canvas on the event thread, showing the wait cursor while the status bar is busy.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.CursorGlyphRenderer;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.CursorFactory;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import jebl.util.ProgressListener;

/**
 * <p/>
 * Manages switching of cursors for the Sequence Viewer's main canvas.
 */
public class SequenceViewerCursor {

    /**
     * Supplies the canvas, helpers and status bar that every cursor decision reads.
     */
    private SequenceViewerManager manager;
    /**
     * Whether the pointer is over a canvas component; while false, updateCursor always picks the
     * default cursor.
     */
    private boolean cursorOverCanvas = false;

    // Different artistic custom cursors.
    private static final CursorFactory textCursorFactory = CursorFactory.TEXT;
    /**
     * Factory cursors are built from a Graphics, so they can depend on the display scale.
     */
    private static final CursorFactory verticalResizeCursorFactory = CursorFactory.VERTICAL_RESIZE;

    // Default cursors.
    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    /**
     * These predefined cursors are matched with equals after the priority chain. Only
     * horizontalResizeCursor, verticalResizeCursor and textCursor are swapped for rotated
     * versions.
     */
    private static final Cursor horizontalResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    private static final Cursor verticalResizeCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    private static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    private static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    // Custom cursors for horizontal resizing and the crosshair.
    private static final CursorFactory horizontalResizeCursorFactory = CursorFactory.HORIZONTAL_RESIZE;
    /**
     * Used when spacing is circular, either at the pointer or on the selection.
     */
    private static final CursorFactory horizontalCircularCursorFactory = CursorFactory.HORIZONTAL_RESIZE;
    private static final CursorFactory crosshairCursorFactory = CursorFactory.CROSSHAIR;

    // An invisible cursor used in place of the rotatable cursors when native rotated cursors are turned off.
    private static final Cursor invisibleCursor;
    static {
        // The zero-filled pixel array is fully transparent in the default ARGB colour model; the
        // hotspot is at 0,0.
        int width = 16;
        int[] pix = new int[width * width];
        Image mouseImage = Toolkit.getDefaultToolkit().createImage(
                new MemoryImageSource(width, width, pix, 0, width));
        invisibleCursor = GuiUtilities.createCustomCursor(new ImageIcon(mouseImage), "invisibleCursor", 0, 0);
    }

    /**
     * The constant names are used in both the cache keys and the custom cursor names.
     */
    private enum CustomRotatableCursor {
        Text, HorizontalResize, VerticalResize
    }

    private static final int ROTATION_STEPS = 100;
    /**
     * Maps a key such as "Text_2.0" to an array of ROTATION_STEPS slots that is filled lazily. The
     * map is shared by every instance and guarded by the static synchronized method.
     */
    private static final Map<String, Cursor[]> rotatedCursorCache = new HashMap<String, Cursor[]>();
    /**
     * Takes the DPI scale from the canvas's own Graphics and the rotation from getCursorRotation.
     */
    private synchronized Cursor getCurrentRotatableCursor(CustomRotatableCursor cursorName) {
        // We do not use the scale applied to the main window, but instead the scale for the
        // component on which we want to display the custom cursor ...
        Graphics2D g = (Graphics2D)manager.canvas.getGraphics();
        return getRotatedCursorForScale(SystemUtilities.getHighDPIScale(g), getCursorRotation(), cursorName);
    }

    private static synchronized Cursor getRotatedCursorForScale(double highDPIScale, double circularRotation,
                                                                CustomRotatableCursor customCursorName) {
        String cacheKey = customCursorName.name() + "_" + highDPIScale;
        Cursor[] fromCache = rotatedCursorCache.computeIfAbsent(cacheKey, s -> new Cursor[ROTATION_STEPS]);
        // Maps the fraction of a turn to a slot. For example, 0.257 gives round(25.7) = 26, -0.1
        // gives -10 and wraps to 90, and 1.0 gives 100 and wraps to 0.
        int cursorIndex = (int) Math.round(ROTATION_STEPS * circularRotation);
        while (cursorIndex < 0) cursorIndex += ROTATION_STEPS;
        while (cursorIndex >= ROTATION_STEPS) cursorIndex -= 100;

        if (fromCache[cursorIndex] == null) {
            // Scales the 16-pixel base size and rounds it up to an even number. For example, scale
            // 1.5 gives 24 and scale 1.1 gives 17, which becomes 18.
            int baseSize = (int) (highDPIScale * 16);
            baseSize += baseSize % 2;
            BufferedImage cursor = renderRotatedCursorImage(highDPIScale, customCursorName, cursorIndex, baseSize);
            Image cursorImageToUse = cursor;
            File fake2xDir = null;
            // On Mac at scale 2, a 1x image at half size is combined with the 2x image through a
            // temporary directory, and the hotspot then uses the halved size. If that fails with
            // an IOException, the warning is logged and the plain 2x image is used with the full
            // size.
            if (highDPIScale == 2 && SystemUtilities.isMac()) {
               try {
                   fake2xDir = FileUtilities.createTempDir(false);
                   cursorImageToUse = CursorFactory.createHiDpiImage(renderRotatedCursorImage(1, customCursorName, cursorIndex, baseSize / 2), cursor, fake2xDir);
                   baseSize /= 2;
               } catch (IOException e) {
                   Logs.warning("getRotatedCursor: " + e.getMessage());
               }
            }
            String cursorName = "rotatedCursor_" + customCursorName.name() + "_" + highDPIScale + "_" + cursorIndex;
            fromCache[cursorIndex] = GuiUtilities.createCustomCursor(
                    new ImageIcon(cursorImageToUse), cursorName, baseSize / 2, baseSize / 2);
            // The temporary directory is removed only after the cursor has been created from the
            // combined image.
            if (fake2xDir != null) FileUtilities.deleteDirectory(fake2xDir, ProgressListener.EMPTY);
        }
        return fromCache[cursorIndex];
    }

    /**
     * circularRotation is a slot index from 0 to 99, so dividing by 100 gives a fraction of a
     * turn. The image adds a margin of one eighth and is kept even: base 16 gives 18 with centre
     * 9, and base 32 gives 36 with centre 18.
     */
    private static BufferedImage renderRotatedCursorImage(double highDPIScale, CustomRotatableCursor type, double circularRotation, int baseSize) {
        double rotationFraction = circularRotation / 100;
        int imageSize = baseSize + baseSize / 8;
        imageSize = imageSize + imageSize % 2;
        int centre = imageSize / 2;

        BufferedImage customCursorImage = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
        if (type == CustomRotatableCursor.Text) {
            CursorGlyphRenderer.drawTextCursor((Graphics2D) customCursorImage.getGraphics(),
                    centre, centre, rotationFraction, baseSize);
        } else if (type == CustomRotatableCursor.HorizontalResize) {
            CursorGlyphRenderer.drawResizeCursor((Graphics2D) customCursorImage.getGraphics(), centre, centre, rotationFraction, highDPIScale);
        } else if (type == CustomRotatableCursor.VerticalResize) {
            // The vertical resize cursor is the horizontal resize glyph turned a further quarter
            // turn.
            CursorGlyphRenderer.drawResizeCursor((Graphics2D) customCursorImage.getGraphics(), centre, centre, rotationFraction + 0.25, highDPIScale);
        }
        return customCursorImage;
    }

    public SequenceViewerCursor(SequenceViewerManager manager) {
        this.manager = manager;
        for (JComponent component : manager.sequenceCanvas.getCanvasComponents()) {
            // One adapter acts as both mouse listener and motion listener. Exit, click, press and
            // release always refresh the cursor, while moves and drags refresh it only when the
            // hover state changes.
            MouseAdapter mouseListener = new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    // Hovering is picked up by the first mouse move instead.
                }

                public void mouseExited(MouseEvent e) {
                    updateHover(false, true);
                }

                public void mouseClicked(MouseEvent e) {
                    updateHover(true, true);
                }

                public void mousePressed(MouseEvent e) {
                    updateHover(true, true);
                }

                public void mouseMoved(MouseEvent e) {
                    updateHover(true, false);
                }

                public void mouseDragged(MouseEvent e) {
                    updateHover(true, false);
                }

                public void mouseReleased(MouseEvent e) {
                    updateHover(true, true);
                }
            };
            component.addMouseListener(mouseListener);
            component.addMouseMotionListener(mouseListener);
        }

    }

    private void updateHover(boolean isHovering, boolean forceUpdate) {
        // For example, a move while already hovering returns early, but a press while already
        // hovering still refreshes because it forces the update.
        if (isHovering == cursorOverCanvas && !forceUpdate) return;
        cursorOverCanvas = isHovering;
        refreshCursor();
    }

    /**
     * Sequence viewer occationally seems to lose track of whether or not we are hovering, so we recalculate.
     */
    public void updateHoverState() {
        // Recomputes the flag from the real pointer position over each component, but does not
        // refresh the cursor; refreshCursor must be called for the change to show.
        cursorOverCanvas = false;
        for (JComponent component : manager.sequenceCanvas.getCanvasComponents()) {
            if (SequenceViewerMouseHandler.isMouseOver(component)) {
                cursorOverCanvas = true;
            }
        }
    }

    public void refreshCursor() {
        updateCursor(false);
    }

    /**
     * Reflects the most recent updateCursor, which clears all three flags before choosing a
     * cursor.
     */
    public boolean isUsingReplacementCursor() {
        return useInvisibleTextCursor || useInvisibleHorizontalCursor || useInvisibleVerticalCursor;
    }
    public boolean isTextCursorReplaced() {
        return useInvisibleTextCursor;
    }
    public boolean isHorizontalCursorReplaced() {
        return useInvisibleHorizontalCursor;
    }
    public boolean isVerticalCursorReplaced() {
        return useInvisibleVerticalCursor;
    }
    public boolean isHovering() {
        return cursorOverCanvas;
    }

    private boolean useInvisibleTextCursor = false;
    private boolean useInvisibleHorizontalCursor = false;
    private boolean useInvisibleVerticalCursor = false;

    /**
     * When animateDarkcursor is true, or the pointer is not over the canvas, the default cursor is
     * chosen, and this can still clear a rotated replacement.
     */
    public void updateCursor(boolean animateDarkcursor) {
        useInvisibleTextCursor = false;
        useInvisibleHorizontalCursor = false;
        useInvisibleVerticalCursor = false;
        Cursor newCursor;
        if (!cursorOverCanvas || animateDarkcursor) {
            newCursor = defaultCursor;
        } else {

            // Passed to the cursor factories so that they can size their cursors for this
            // component's display.
            Graphics g = manager.canvas.getGraphics();

            // The first matching condition wins, so undo-helper cursor requests outrank the
            // spacing and splitter controls, selection states, the override cursor and annotation
            // hovering.
            if (manager.undoHelper.wantsHorizontalResizeCursor()) {
                if (manager.scrollHelper.isCircularSpacing()) {
                    newCursor = horizontalCircularCursorFactory.getCursor(g);
                } else {
                    newCursor = horizontalResizeCursorFactory.getCursor(g);
                }
            } else if (manager.undoHelper.wantsVerticalResizeCursor()) {
                newCursor = verticalResizeCursorFactory.getCursor(g);
            }
            else if (manager.undoHelper.wantsTextCursor()) {
                newCursor = textCursorFactory.getCursor(g);
            }
            // If we are over the spacing change from a insertion cursor to the left right spacer cursor.
            else if (manager.scrollHelper.isOverSpacingControl()) {
                newCursor = horizontalResizeCursor;
            }
            // If we are over one of the splitter controls then give the resize cursor.
            else if (manager.scrollHelper.isOverSplitter()) {
                newCursor = horizontalResizeCursor;
            }
            else if (manager.selectionManager.isAddingToSelection()) {
                newCursor = defaultCursor;
            } else if (manager.selectionManager.isAdjustingSpacing()) {
                if (manager.scrollHelper.isCircularSpacingOnSelection()) {
                    newCursor = horizontalCircularCursorFactory.getCursor(g);
                } else {
                    newCursor = horizontalResizeCursorFactory.getCursor(g);
                }
            } else if (manager.selectionManager.isMovingSelection()) {
                newCursor = handCursor;
            } else if (manager.scrollHelper.getOverrideCursor() != null) {
                newCursor = manager.scrollHelper.getOverrideCursor();
            }
            else if (manager.selectionManager.isOverSelection()) {
                newCursor = handCursor;
            } else if (manager.scrollHelper.wantsCrosshairCursor()) {
                newCursor = crosshairCursorFactory.getCursor(g);
            }
            else if (manager.scrollHelper.isDraggingProfileEdge()) {
                newCursor = horizontalResizeCursor;
            }
            else if (manager.scrollHelper.getDraggedNodeIndex() !=
                    -2) {
                newCursor = handCursor;
            }
            else if (manager.scrollHelper.getLeftMarginDragIndex() !=
                    -2) {
                newCursor = defaultCursor;
            } // If the mouse is over an annotation that is clickable, then cursor goes to the hand of selection.
            else if (manager.annotationsManager.hoverState.isOverClickableAnnotation()) {
                newCursor = handCursor;
            }
            else if (!manager.scrollHelper.isOverResidues()) {
                newCursor = defaultCursor;
            } else {
                newCursor = textCursor;
            }
        }

        // These cursors are drawn rotated to match the view.
        if (manager.graphicsTransformer.isRotated() && newCursor.equals(horizontalResizeCursor)) {
            if (usesNativeCircularCursor()) {
                newCursor = getCurrentRotatableCursor(CustomRotatableCursor.HorizontalResize);
            } else {
                newCursor = invisibleCursor;
                useInvisibleHorizontalCursor = true;
            }
        } else if (manager.graphicsTransformer.isRotated() && newCursor.equals(verticalResizeCursor)) {
            if (usesNativeCircularCursor()) {
                newCursor = getCurrentRotatableCursor(CustomRotatableCursor.VerticalResize);
            } else {
                newCursor = invisibleCursor;
                useInvisibleVerticalCursor = true;
            }
        } else if (manager.graphicsTransformer.isRotated() && newCursor.equals(textCursor)) {
            if (usesNativeCircularCursor()) {
                newCursor = getCurrentRotatableCursor(CustomRotatableCursor.Text);
            } else {
                newCursor = invisibleCursor;
                useInvisibleTextCursor = true;
            }
        }

        // An identity check. A cached rotated cursor is the same object for the same slot, so an
        // unchanged rotation returns here without applying the cursor or repainting.
        if (currentCursor == newCursor) {
            return;
        }
        currentCursor = newCursor;

        applyCursor();
        // The viewer is repainted after each change of cursor.
        manager.repaintFast();
    }

    private Cursor currentCursor = null;
    /**
     * Read once when the object is created; it defaults to true when the preference is absent.
     */
    private boolean nativeCircularCursor = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.NativeCircularCursor", true);

    private boolean usesNativeCircularCursor() {
        return nativeCircularCursor;
    }

    private double getCursorRotation() {
        // The graphics transformer must also be a CursorGlyphRenderer. It converts the scroll
        // helper's angle into the fraction of a turn that getRotatedCursorForScale expects.
        CursorGlyphRenderer glyphRenderer = (CursorGlyphRenderer)manager.graphicsTransformer;
        double frac = glyphRenderer.toRotationFraction(manager.scrollHelper.getAngle(true));
        return frac;
    }

    /**
     * Remembers the last canvas used, so that applyCursor can still act when
     * manager.sequenceCanvas is null.
     */
    private JComponent lastComponent = null;


    public void applyCursor() {
        Utils.assertIsEventThread();
        Cursor cursor = currentCursor;
        // The busy state overrides the cursor without changing currentCursor, so a later
        // applyCursor restores the chosen cursor once the status bar is no longer busy.
        if (manager.statusBar.isBusy()) {
            cursor = waitCursor;
        }
        if (cursor == null) {
            cursor = defaultCursor;
        }
        JComponent canvas = manager.sequenceCanvas;
        if (canvas == null) {
            canvas = lastComponent;
        }
        lastComponent = canvas;
        if (canvas != null) {
            // setCursor is called only when the component's cursor is a different object.
            if (canvas.getCursor() != cursor) {
                canvas.setCursor(cursor);
            }
        }
    }

}

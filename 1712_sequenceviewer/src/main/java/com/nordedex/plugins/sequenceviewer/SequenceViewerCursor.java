/*
 * Chooses and installs the mouse cursor for the sequence viewer canvases. Listeners registered in
 * the constructor track whether the pointer is over a canvas and call updateCursor. That runs
 * applyCursor, which picks a cursor from the manager's key modifiers, drag, resize, edit,
 * selection and hover state. When the graphics transformer supports fractional positioning, it
 * then swaps resize and text cursors for rotated images or an invisible cursor. Rotated cursors
 * are drawn on demand into a static cache shared by all instances, and a changed choice is pushed
 * to the panel by updateCanvasCursor on the Swing thread.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.rendering.CircularGraphicsTransformer;
import com.nordedex.utilities.Utils;

import java.awt.Cursor;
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

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import jebl.util.ProgressListener;

public class SequenceViewerCursor {
    private SequenceViewerManager manager;

    /**
     * Set by the mouse listeners and by updateHoverState; when false, applyCursor always falls
     * back to the default arrow.
     */
    private boolean hovering = false;

    /**
     * Hotspots are given in 16-pixel icon units and scaled to the screen inside ScaledCursorPair.
     */
    private static final ScaledCursorPair zoomInCursor = new ScaledCursorPair("zoominCursor.png", "zoom in", 9, 5);
    private static final ScaledCursorPair zoomOutCursor = new ScaledCursorPair("zoomoutCursor.png", "zoom out", 9, 5);
    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor horizontalResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    private static final Cursor verticalResizeCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    private static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    private static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private static final ScaledCursorPair openHandCursor = new ScaledCursorPair("openHand16.png", "open hand", 8, 8);
    private static final ScaledCursorPair closedHandCursor = new ScaledCursorPair("closedHand16.png", "closed hand", 8, 8);
    private static final ScaledCursorPair downArrowCursor = new ScaledCursorPair("downCursor16.png", "down arrow", 8, 15);
    private static final Cursor invisibleCursor;
    static {
        final int size = 16;
        int[] pixels = new int[size * size];
        Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(size, size, pixels, 0, size));
        invisibleCursor = GuiUtilities.createCustomCursor(new ImageIcon(image), "invisibleCursor", 0, 0);
    }

    /**
     * A full turn is split into this many slots, so each cached rotated cursor covers 3.6 degrees.
     */
    private static final int ROTATION_STEPS = 100;
    /**
     * Keyed by type name plus scale, e.g. "Text_2.0", each entry holding ROTATION_STEPS lazily
     * filled slots; guarded by the static synchronized getRotatedCursor.
     */
    private static final Map<String, Cursor[]> rotatedCursorCache = new HashMap<String, Cursor[]>();

    /**
     * These three flags are cleared at the start of every applyCursor and set only when the
     * invisible cursor replaces the matching cursor; the is...Substituted getters report them.
     */
    private boolean textCursorReplaced = false;
    private boolean horizontalCursorReplaced = false;
    private boolean verticalCursorReplaced = false;

    /**
     * Read once per instance from user preferences, with true given as the default.
     */
    private boolean nativeCircularCursor = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.NativeCircularCursor", true);

    private boolean isNativeCircularCursorEnabled() {
        return nativeCircularCursor;
    }

    /**
     * The cast fails unless the transformer is a CircularGraphicsTransformer; the result is a
     * fraction of a turn that getRotatedCursor wraps into its slot range.
     */
    private double getRotationAngle() {
        final CircularGraphicsTransformer gt = (CircularGraphicsTransformer)manager.graphicsTransformer;
        return gt.wrappedFraction(manager.scrollHandler.getMouseCanvasPoint(true));
    }

    /**
     * Builds a standard cursor from the 16-pixel icon and a hi-DPI one from the 32-pixel icon, and
     * picks between them per call in cursorFor.
     */
    private static class ScaledCursorPair {
        public ScaledCursorPair(String iconName, String description, int hotspotX, int hotspotY) {
            // The cast truncates, e.g. hotspot (9, 5) at scale factor 1.5 becomes (13, 7).
            int hotspotX16 = (int)(hotspotX * GuiUtilities.getScaleFactor());
            int hotspotY16 = (int)(hotspotY * GuiUtilities.getScaleFactor());

            Icon icon16 = IconUtilities.getIcons(iconName).getIcon16();
            standardCursor = GuiUtilities.createCustomCursor(icon16, description, hotspotX16, hotspotY16);
            Icon icon32 = IconUtilities.getIcons(iconName).getIcon32();

            // The 32-pixel icon is twice as large, so the hotspot doubles, e.g. (13, 7) becomes
            // (26, 14).
            int hotspotX32 = hotspotX16 * 2;
            int hotspotY32 = hotspotY16 * 2;
            java.io.File tempDir = null;
            if(SystemUtilities.isMac() && icon32 instanceof ImageIcon && icon16 instanceof ImageIcon) {
                try {
                    tempDir = FileUtilities.createTempDir(false);
                    Image multiResImage = writeMultiResImage(((ImageIcon)icon16).getImage(), ((ImageIcon)icon32).getImage(), tempDir);
                    icon32 = new ImageIcon(multiResImage);
                    hotspotX32 = hotspotX16;
                    hotspotY32 = hotspotY16;
                } catch (IOException e) {
                    DebugLog.e("getMultiResCursor: " + e.getMessage());
                }
            }
            hiDpiCursor = GuiUtilities.createCustomCursor(icon32, description, hotspotX32, hotspotY32);
            // The directory is only set once createTempDir succeeded, so it is removed whether or
            // not writing the images failed.
            if(tempDir != null) {
                FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
            }
        }

        Cursor standardCursor;
        Cursor hiDpiCursor;

        public Cursor cursorFor(SequenceViewerManager manager) {
            // The 1.9 threshold selects the hi-DPI cursor on 2x displays while allowing for
            // rounding; a scale of 1.5 still gets the standard cursor.
            boolean useHiRes = (SystemUtilities.isJava9OrLater() || SystemUtilities.isMac()) && (SystemUtilities.getHighDPIScale(((Graphics2D)manager.canvas.getGraphics())) >= 1.9);
            if(useHiRes) {
                return hiDpiCursor;
            } else {
                return standardCursor;
            }
        }
    }

    private enum CustomRotatableCursor {
        Text,
        HorizontalResize,
        VerticalResize
    }

    /**
     * On Java 9+ or macOS the scale comes from the canvas graphics, otherwise from the GUI scale
     * factor; that scale also forms part of the cache key.
     */
    private synchronized Cursor getRotatableCursor(CustomRotatableCursor type) {
        double cursorScale;
        if(SystemUtilities.isJava9OrLater() || SystemUtilities.isMac()) {
            cursorScale = SystemUtilities.getHighDPIScale((Graphics2D)manager.canvas.getGraphics());
        } else {
            cursorScale = GuiUtilities.getScaleFactor();
        }
        return getRotatedCursor(cursorScale, getRotationAngle(), type);
    }

    /**
     * Static synchronized because the cache is shared by every viewer. Example: fraction 0.337
     * gives round(33.7) = 34; -0.02 gives -2, wrapped to 98; 1.0 gives 100, wrapped to 0.
     */
    private static synchronized Cursor getRotatedCursor(final double scale, double fraction, CustomRotatableCursor type) {
        Cursor[] cursors = rotatedCursorCache.computeIfAbsent(type.name() + "_" + scale, (x) -> new Cursor[ROTATION_STEPS]);
        int index = (int)Math.round(ROTATION_STEPS * fraction);
        while(index < 0) {
            index += ROTATION_STEPS;
        }
        while(index >= ROTATION_STEPS) {
            index -= ROTATION_STEPS;
        }

        if(cursors[index] == null) {
            // Size is rounded up to even so size/2 is a whole-pixel centre, e.g. scale 1.1 gives
            // 17, then 18; scale 1.5 gives 24, unchanged.
            int size = (int)(16 * scale);
            size += size % 2;

            BufferedImage image = renderRotatedImage(scale, type, index, size);

            Image imageToCreate = image;
            java.io.File tempDir = null;
            // Only an exact scale of 2 on macOS gets a multi-resolution image: a 1x rendering at
            // half size is paired with this one. Size is halved afterwards so the hotspot is in 1x
            // units, e.g. 32 becomes 16 with hotspot (8, 8).
            if(scale == 2 && SystemUtilities.isMac()) {
                try {
                    tempDir = FileUtilities.createTempDir(false);
                    BufferedImage image1x = renderRotatedImage(1.0, type, index, size / 2);

                    imageToCreate = writeMultiResImage(image1x, image, tempDir);
                    size /= 2;
                } catch (IOException e) {
                    DebugLog.e("getRotatedCursor: " + e.getMessage());
                }
            }

            // The name is distinct for each type, scale and slot.
            String cursorName = "rotatedCursor_" + type.name() + "_" + scale + "_" + index;
            cursors[index] = GuiUtilities.createCustomCursor(new ImageIcon(imageToCreate), cursorName, size/2, size/2);
            if(tempDir != null) {
                FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
            }
        }
        return cursors[index];
    }

    private static java.awt.Image writeMultiResImage(Image lowResImage, Image highResImage, File dir) throws IOException {
        File file = new File(dir, "image.png");
        File file2 = new File(dir, "image@2x.png");
        ImageIO.write(toBufferedImage(lowResImage), "png", file);
        ImageIO.write(toBufferedImage(highResImage), "png", file2);
        return Toolkit.getDefaultToolkit().getImage(file.getPath());
    }

    /**
     * Returns the same object when it is already a BufferedImage; otherwise draws it into a new
     * ABGR image of the reported width and height.
     */
    private static BufferedImage toBufferedImage(Image src) {
        if(src instanceof BufferedImage) {
            return (BufferedImage)src;
        }
        BufferedImage result = new BufferedImage(src.getWidth(null), src.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = result.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return result;
    }

    /**
     * index is a double so the division below is not integer division. For example, slot 25 gives
     * 0.25 of a turn.
     */
    private static BufferedImage renderRotatedImage(double scale, CustomRotatableCursor type, double index, int size) {
        double fraction = index/ROTATION_STEPS;
        // Padding adds an eighth and is then made even, e.g. size 16 gives 18, and size 24 gives
        // 27, then 28.
        int paddedSize = size + size / 8; // padding around the drawing
        paddedSize += paddedSize % 2;
        BufferedImage image = new BufferedImage(paddedSize, paddedSize, BufferedImage.TYPE_INT_ARGB);
        if (type == CustomRotatableCursor.Text) {
            CircularGraphicsTransformer.drawCrosshair((Graphics2D)image.getGraphics(), image.getWidth()/2, image.getHeight()/2, fraction, size);
        } else if (type == CustomRotatableCursor.HorizontalResize) {
            CircularGraphicsTransformer.drawArrow((Graphics2D)image.getGraphics(), image.getWidth()/2, image.getHeight()/2, fraction, scale);
        } else if (type == CustomRotatableCursor.VerticalResize) {
            // The vertical arrow is the horizontal one turned a further quarter turn.
            CircularGraphicsTransformer.drawArrow((Graphics2D)image.getGraphics(), image.getWidth()/2, image.getHeight()/2, fraction + 0.25, scale);
        }
        return image;
    }

    /**
     * One adapter is registered as both mouse and motion listener on every canvas component.
     * Entering does nothing; the first move or press after it sets hovering.
     */
    public SequenceViewerCursor(SequenceViewerManager manager) {
        this.manager = manager;
        for (JComponent canvasComponent : manager.panel.getCanvasComponents()) {
            final MouseAdapter listener = new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) {}
                @Override public void mouseExited(MouseEvent e) { setHovering(false, true); }
                @Override public void mouseClicked(MouseEvent e) { setHovering(true, true); }
                @Override public void mousePressed(MouseEvent e) { setHovering(true, true); }
                @Override public void mouseMoved(MouseEvent e) { setHovering(true, false); }
                @Override public void mouseDragged(MouseEvent e) { setHovering(true, false); }
                @Override public void mouseReleased(MouseEvent e) { setHovering(true, true); }
            };
            canvasComponent.addMouseListener(listener);
            canvasComponent.addMouseMotionListener(listener);
        }
    }

    /**
     * Moves and drags pass force=false, so while the pointer stays over the canvas they return
     * early without recomputing the cursor. Clicks, presses, releases and exits always recompute
     * it.
     */
    private void setHovering(boolean hovering, boolean force) {
        if(hovering == this.hovering && !force) {
            return;
        }
        this.hovering = hovering;
        updateCursor();
    }

    /**
     * Recomputes hovering from the actual pointer position over any canvas component, but does not
     * call updateCursor itself.
     */
    public void updateHoverState() {
        this.hovering = false;
        for (JComponent canvasComponent : manager.panel.getCanvasComponents()) {
            if (SequenceCanvasMouseController.isPointerOver(canvasComponent)) {
                this.hovering = true;
            }
        }
    }

    public void updateCursor() {
        applyCursor(false);
    }

    public boolean isCursorSubstituted() {
        return textCursorReplaced || horizontalCursorReplaced || verticalCursorReplaced;
    }

    public boolean isTextCursorSubstituted() {
        return textCursorReplaced;
    }

    public boolean isHorizontalCursorSubstituted() {
        return horizontalCursorReplaced;
    }

    public boolean isVerticalCursorSubstituted() {
        return verticalCursorReplaced;
    }

    public boolean isHovering() {
        return hovering;
    }

    /**
     * forceDefaultCursor makes the arrow appear even while hovering.
     */
    public void applyCursor(boolean forceDefaultCursor) {
        textCursorReplaced = false;
        horizontalCursorReplaced = false;
        verticalCursorReplaced = false;
        Cursor cursor;

        // Branches are checked in priority order and the first match wins, e.g. a hand-drag
        // modifier overrides an active resize or a selection.
        if(hovering && !forceDefaultCursor) {
            if(manager.keyState.isHandDragModifier()) {
                if(manager.scrollHandler.isDragging()) {
                    cursor = closedHandCursor.cursorFor(manager);
                } else {
                    cursor = openHandCursor.cursorFor(manager);
                }
            } else if(manager.keyState.isZoomOutModifier()) {
                cursor = zoomOutCursor.cursorFor(manager);
            } else if(manager.keyState.isZoomInModifier()) {
                cursor = zoomInCursor.cursorFor(manager);
            } else if(manager.scrollHandler.isResizing()) {
                cursor = horizontalResizeCursor;
            } else if(manager.scrollHandler.hasEditInProgress()) {
                cursor = horizontalResizeCursor;
            } else if(manager.scrollHandler.getPendingEdit() != null) {
                // The pending edit supplies its own cursor object.
                cursor = manager.scrollHandler.getPendingEdit();
            } else if(manager.selectionManager.isSelectionActive()) {
                cursor = handCursor;
            } else if(manager.scrollHandler.isHoveringSelectable()) {
                cursor = downArrowCursor.cursorFor(manager);
            } else if(manager.scrollHandler.canDragSelection()) {
                cursor = horizontalResizeCursor;
            } else if(manager.scrollHandler.getLastHoverRow() != -2) {
                cursor = handCursor;
            } else if(manager.scrollHandler.getDragRow() != -2) {
                cursor = defaultCursor;
            } else if(manager.annotations.hitTarget.isOverAnnotation()) {
                cursor = handCursor;
            } else if(!manager.scrollHandler.isMouseInside()) {
                cursor = defaultCursor;
            } else {
                cursor = textCursor;
            }

        } else {
            //If cursor is outside, we want the default arrow
            cursor = defaultCursor;
        }

        // Substitution is decided by equals against the predefined resize and text cursors. With
        // the native option the rotated image is used; otherwise the invisible cursor is used and
        // the matching flag is set.
        if(manager.graphicsTransformer.supportsFractionalPositioning() && cursor.equals(horizontalResizeCursor)) {
            if (isNativeCircularCursorEnabled()) {
                cursor = getRotatableCursor(CustomRotatableCursor.HorizontalResize);
            }
            else {
                cursor = invisibleCursor;
                horizontalCursorReplaced = true;
            }
        } else if(manager.graphicsTransformer.supportsFractionalPositioning() && cursor.equals(verticalResizeCursor)) {
            if (isNativeCircularCursorEnabled()) {
               cursor = getRotatableCursor(CustomRotatableCursor.VerticalResize);
            }
            else {
                cursor = invisibleCursor;
                verticalCursorReplaced = true;
            }
        } else if(manager.graphicsTransformer.supportsFractionalPositioning() && cursor.equals(textCursor)) {
            if (isNativeCircularCursorEnabled()) {
                cursor = getRotatableCursor(CustomRotatableCursor.Text);
            }
            else {
                cursor = invisibleCursor;
                textCursorReplaced = true;
            }
        }

        // Identity comparison: rotated cursors come from the cache, so small moves within one slot
        // return the same object and skip the canvas update and repaint.
        if(currentCursor != cursor) {
            currentCursor = cursor;
            updateCanvasCursor();
            manager.repaintCanvasNoBuffer();
        }
    }

    private Cursor currentCursor = null;
    private JComponent lastCanvas = null;

    /**
     * Must run on the Swing thread. A showing status message overrides the chosen cursor with the
     * wait cursor, and a null cursor before the first applyCursor falls back to the default arrow.
     */
    public void updateCanvasCursor() {
        Utils.assertSwingThread();

        Cursor cursor = currentCursor;

        if(manager.statusMessages.isShowingMessage()) {
            cursor = waitCursor;
        }

        if(cursor == null) {
            cursor = defaultCursor;
        }

        JComponent canvas = manager.panel;
        // When the manager's panel is null, the last non-null canvas is used instead.
        if(canvas == null) {
            canvas = lastCanvas;
        }
        lastCanvas = canvas;
        // setCursor is called only when the cursor actually differs, avoiding redundant cursor
        // changes.
        if(canvas!=null && canvas.getCursor() != cursor) {
            canvas.setCursor(cursor);
        }
    }
}

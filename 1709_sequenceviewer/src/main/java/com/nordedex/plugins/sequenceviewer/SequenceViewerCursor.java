/*
 * Decides which mouse cursor the sequence canvas shows and applies it. Mouse listeners on each
 * canvas component keep a hover flag current and trigger updateCursor. updateCursor picks a cursor
 * from the manager's tool mode, mouse state and interaction state, stores it in currentCursor and,
 * only when it changed, applies it and notifies the manager. When the renderer is circular, resize
 * and text cursors are swapped for rotated images, cached per kind, DPI scale and hundredth of a
 * turn, or for an invisible cursor with a fallback flag set. applyCursor sets the result on the
 * canvas panel and substitutes a wait cursor while the manager is busy.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.CustomCursor;
import com.nordedex.utilities.Utils;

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

public class SequenceViewerCursor {
    private SequenceViewerManager manager;
    /**
     * Tracks whether the pointer is over any canvas component; outside it, the default cursor is
     * chosen.
     */
    private boolean mouseInCanvas = false;

    private static final CustomCursor panCursorKind = CustomCursor.PAN;
    private static final CustomCursor zoomCursorKind = CustomCursor.ZOOM;

    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor horizontalResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    private static final Cursor verticalResizeCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    private static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    private static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    private static final CustomCursor selectCursorKind = CustomCursor.SELECT;
    private static final CustomCursor selectCursorKindAlt = CustomCursor.SELECT;

    private static final CustomCursor pointerCursorKind = CustomCursor.POINTER;

    /**
     * The 16 by 16 image's pixel ints are all zero, which makes it fully transparent and gives a
     * cursor that shows nothing.
     */
    private static final Cursor invisibleCursor = GuiUtilities.createCustomCursor(new ImageIcon(Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(16, 16, new int[16 * 16], 0, 16))), "invisibleCursor", 0, 0);

    /**
     * Number of cached rotations per cursor kind and DPI scale, one for each hundredth of a turn.
     */
    private static final int rotationSteps = 100;
    /**
     * Shared by all instances; it is read and filled only inside the static synchronized
     * getRotatedCursor.
     */
    private static final Map<String, Cursor[]> cursorCache = new HashMap<>();

    private enum CustomRotatableCursor {
        Text,
        HorizontalResize,
        VerticalResize
    }

    /**
     * Reads the DPI scale from the view component's graphics and the rotation fraction at the
     * hover position, then fetches the matching cached cursor.
     */
    private synchronized Cursor createRotatableCursor(CustomRotatableCursor cursor) {
        double scale = SystemUtilities.getHighDPIScale((Graphics2D) manager.viewComponent.getGraphics());
        return getRotatedCursor(scale, getZoomScale(), cursor);
    }

    private static synchronized Cursor getRotatedCursor(double dpiScale, double zoomScale, CustomRotatableCursor textOrResize) {

        // Keys combine kind and DPI scale, such as "Text_2.0"; each key holds one slot per
        // rotation step, and the slots are filled lazily.
        Cursor[] cursorSet = cursorCache.computeIfAbsent(textOrResize.name() + "_" + dpiScale, k -> new Cursor[SequenceViewerCursor.rotationSteps]);

        // Rounds the fraction to hundredths and wraps it into 0..99: 1.25 gives 125 and then 25,
        // while -0.1 gives -10 and then 90.
        int stepNumber = (int) Math.round(SequenceViewerCursor.rotationSteps * zoomScale);

        while (stepNumber < 0) {
            stepNumber += SequenceViewerCursor.rotationSteps;
        }

        while (stepNumber >= SequenceViewerCursor.rotationSteps) {
            stepNumber -= SequenceViewerCursor.rotationSteps;
        }

        if (cursorSet[stepNumber] == null) {
            // At scale 1.0 this is 16; at scale 1.1 it is 17, which is then rounded up to 18.
            int baseCursorSizeLandscape = (int) (dpiScale * 16);

            // round up to an even size
            baseCursorSizeLandscape += baseCursorSizeLandscape % 2;

            BufferedImage cursorImage = renderCursorImage(dpiScale, textOrResize, stepNumber, baseCursorSizeLandscape);

            Image useAsIcon = cursorImage;

            File retinaTempDir = null;

            // On a Mac at exactly 2x, a 1x image at half size is rendered next to the 2x one and
            // the two are combined; the base size is then halved so the hotspot is given in 1x
            // units. If an IOException occurs, the single 2x image and the full base size are used
            // instead.
            if (dpiScale == 2.0 && SystemUtilities.isMac()) {
                try {
                    // combine a 1x and a 2x image into one icon
                    retinaTempDir = FileUtilities.createTempDir(false);
                    BufferedImage standard = renderCursorImage(1.0, textOrResize, stepNumber, baseCursorSizeLandscape / 2);
                    useAsIcon = CustomCursor.createMultiResolutionImage(standard, cursorImage, retinaTempDir);

                    baseCursorSizeLandscape /= 2;


                } catch (IOException e) {
                    Logs.warning("getRotatedCursor: " + e.getMessage());
                }
            }

            String cursorName = "rotatedCursor_" + textOrResize.name() + "_" + dpiScale + "_" + stepNumber;
            // hotspot at the centre of the cursor
            cursorSet[stepNumber] = GuiUtilities.createCustomCursor(new ImageIcon(useAsIcon), cursorName, baseCursorSizeLandscape / 2, baseCursorSizeLandscape / 2);

            // The temporary directory is removed once the cursor is built, including when the
            // combining failed after the directory was created.
            if (retinaTempDir != null) {
                FileUtilities.deleteDirectory(retinaTempDir, ProgressListener.EMPTY);
            }

        }

        // Later calls with the same kind, scale and step return this same Cursor object, which
        // lets the identity check in updateCursor skip reapplying it.
        return cursorSet[stepNumber];
    }

    private static BufferedImage renderCursorImage(double dpiScale, CustomRotatableCursor textOrResize, double stepNumber, int baseCursorSizeLandscape) {
        // Divides by 100, the same value as rotationSteps, so step 25 means a quarter turn.
        double fractionRotated = stepNumber / 100.0;

        // the image is an eighth larger than the base size, rounded up to an even size
        int zoomScaledCursorSize = baseCursorSizeLandscape + (baseCursorSizeLandscape / 8);
        // For example, base 16 gives 18, which is already even, and base 24 gives 27, which is
        // rounded up to 28.
        zoomScaledCursorSize += zoomScaledCursorSize % 2;

        final int baseCursorSizeLandscape1 = zoomScaledCursorSize;
        final int cursorSize = baseCursorSizeLandscape1;
        // A new ARGB image starts fully transparent, and the cursor is drawn around its centre
        // point.
        BufferedImage bufferedImage = new BufferedImage(cursorSize, cursorSize, BufferedImage.TYPE_INT_ARGB);
        if (textOrResize == CustomRotatableCursor.Text) {
            Graphics2D graphics = (Graphics2D) bufferedImage.getGraphics();
            int middleX = cursorSize / 2;
            int middleY = cursorSize / 2;
            // The text cursor is given the base size, while the resize painters are given the DPI
            // scale.
            com.nordedex.plugins.sequenceviewer.rendering.CursorPainter.paintTextCursor(graphics, middleX, middleY, fractionRotated, baseCursorSizeLandscape);

        } else if (textOrResize == CustomRotatableCursor.HorizontalResize) {
            Graphics2D graphics = (Graphics2D) bufferedImage.getGraphics();
            int middleX = cursorSize / 2;
            int middleY = cursorSize / 2;
            com.nordedex.plugins.sequenceviewer.rendering.CursorPainter.paintResizeCursor(graphics, middleX, middleY, fractionRotated, dpiScale);

        } else if (textOrResize == CustomRotatableCursor.VerticalResize) {
            Graphics2D graphics = (Graphics2D) bufferedImage.getGraphics();
            int middleX = cursorSize / 2;
            int middleY = cursorSize / 2;
            // the resize cursor turned by a quarter of a turn
            com.nordedex.plugins.sequenceviewer.rendering.CursorPainter.paintResizeCursor(graphics, middleX, middleY, fractionRotated + 0.25, dpiScale);

        }
        return bufferedImage;
    }

    /**
     * Requires manager.canvasPanel to be set, because its components are enumerated here.
     */
    public SequenceViewerCursor(SequenceViewerManager manager) {
        this.manager = manager;
        // hover listeners used to keep track of whether the mouse is over the canvas
        for (JComponent uiComponent : manager.canvasPanel.getCanvasComponents()) {

            // Entering does nothing by itself; the first move inside then marks the pointer as in
            // the canvas. Clicks, presses and releases force a refresh even when the state is
            // unchanged, while moves and drags refresh only when the state flips.
            MouseAdapter refreshMouseAdaptor = new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    updateHover(false, true);
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    updateHover(true, true);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    updateHover(true, true);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    updateHover(true, false);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    updateHover(true, false);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    updateHover(true, true);
                }
            };

            uiComponent.addMouseListener(refreshMouseAdaptor);
            uiComponent.addMouseMotionListener(refreshMouseAdaptor);
        }
    }

    /**
     * force bypasses the unchanged-state shortcut, so the cursor is recomputed anyway.
     */
    private void updateHover(boolean externalState, boolean force) {
        if (externalState == mouseInCanvas && !force) {
            return;
        }
        mouseInCanvas = externalState;
        refreshCursor();
    }

    /**
     * Recomputes the hover flag from where the pointer actually is over each canvas component, but
     * does not refresh the cursor itself.
     */
    public void updateHoverState() {

        mouseInCanvas = false;

        for (JComponent uiComponent : manager.canvasPanel.getCanvasComponents()) {
            if (ComponentHoverChecker.isMouseOver(uiComponent)) {
                mouseInCanvas = true;
            }
        }
    }

    public void refreshCursor() {
        updateCursor(false);
    }

    /**
     * The three fallback flags record that the invisible cursor replaced a rotated one during the
     * last update.
     */
    private boolean textCursorFallback = false;

    public boolean isUsingFallbackCursor() {
        return textCursorFallback || horizontalCursorFallback || verticalCursorFallback;
    }
    public boolean isTextFallbackCursor() {
        return textCursorFallback;
    }

    private boolean horizontalCursorFallback = false;
    public boolean isHorizontalFallbackCursor() {
        return horizontalCursorFallback;
    }
    private boolean verticalCursorFallback = false;
    public boolean isVerticalFallbackCursor() {
        return verticalCursorFallback;
    }

    public boolean isMouseInCanvas() {
        return mouseInCanvas;
    }

    public void updateCursor(boolean notOverThis) {
        // All three flags are cleared first, so they describe only the cursor chosen by this call.
        textCursorFallback = horizontalCursorFallback = verticalCursorFallback = false;

        Cursor cursor;

        // notOverThis forces the default cursor whatever the hover state is.
        if (!mouseInCanvas || notOverThis) {
            cursor = defaultCursor;
        } else {
            Graphics g = manager.viewComponent.getGraphics();

            // The checks run in priority order and the first match wins: tool modes, then resize
            // states, interaction states, custom cursors and hover targets. The text cursor is
            // chosen only when nothing else applies and the pointer is over text.
            if (manager.toolMode.isSelectTool()) {
                if (manager.mouseState.isAlternateSelection()) {
                    cursor = selectCursorKindAlt.getCursor(g);
                } else {
                    cursor = selectCursorKind.getCursor(g);
                }
            } else if (manager.toolMode.isZoomTool()) {
                cursor = zoomCursorKind.getCursor(g);
            } else if (manager.toolMode.isPanTool()) {
                cursor = panCursorKind.getCursor(g);
            } else if (manager.mouseState.isOverHorizontalResize()) {
                cursor = horizontalResizeCursor;
            } else if (manager.mouseState.isHorizontalResizing()) {
                cursor = horizontalResizeCursor;
            } else if (manager.interactionState.showsDefaultCursor()) {
                cursor = defaultCursor;
            } else if (manager.interactionState.showsSelectCursor()) {
                if (manager.mouseState.isAlternateDragSelection()) {
                    cursor = selectCursorKindAlt.getCursor(g);
                } else {
                    cursor = selectCursorKind.getCursor(g);
                }
            } else if (manager.interactionState.showsHandCursor()) {
                cursor = handCursor;
            } else if (manager.mouseState.getCustomCursor() != null) {
                cursor = manager.mouseState.getCustomCursor();
            } else if (manager.interactionState.isOverClickable()) {
                cursor = handCursor;
            } else if (manager.mouseState.isOverPointerTarget()) {
                cursor = pointerCursorKind.getCursor(g);
            } else if (manager.mouseState.isOverHorizontalEdge()) {
                cursor = horizontalResizeCursor;
            } else if (manager.mouseState.getHoveredLinkIndex() != -2) {
                cursor = handCursor;
            } else if (manager.mouseState.getHoveredItemIndex() != -2) {
                cursor = defaultCursor;
            } else if (manager.hoverInfo.linkHighlighter.isHovering()) {
                cursor = handCursor;
            } else if (!manager.mouseState.isOverText()) {
                cursor = defaultCursor;
            } else {
                cursor = textCursor;
            }
        }

        // In circular rendering, resize and text cursors are replaced by rotated versions that
        // match the hover position or, when the native preference is off, by the invisible cursor
        // with the matching fallback flag set.
        if (manager.cursorRenderer.isCircular() && cursor.equals(horizontalResizeCursor)) {
            if (isNativeCircularCursor()) {
                cursor = createRotatableCursor(CustomRotatableCursor.HorizontalResize);
            } else {
                cursor = invisibleCursor;
                horizontalCursorFallback = true;
            }
        } else if (manager.cursorRenderer.isCircular() && cursor.equals(verticalResizeCursor)) {
            if (isNativeCircularCursor()) {
                cursor = createRotatableCursor(CustomRotatableCursor.VerticalResize);
            } else {
                cursor = invisibleCursor;
                verticalCursorFallback = true;
            }
        } else if (manager.cursorRenderer.isCircular() && cursor.equals(textCursor)) {
            if (isNativeCircularCursor()) {
                cursor = createRotatableCursor(CustomRotatableCursor.Text);
            } else {
                cursor = invisibleCursor;
                textCursorFallback = true;
            }
        }

        // An identity comparison: an unchanged cursor skips both applying it and notifying the
        // manager.
        if (currentCursor == cursor) {
            return;
        }
        currentCursor = cursor;
        applyCursor();
        manager.cursorChanged();
    }


    /**
     * Read once per instance from the preference, with true given as the default.
     */
    private boolean nativeCircularCursor = UserEditablePreferences.getBooleanSettingIfNotPresent("SequenceViewer.NativeCircularCursor", true);

    private boolean isNativeCircularCursor() {
        return nativeCircularCursor;
    }
    private double getZoomScale() {
        // Returns the renderer's rotation fraction at the hover position; the cast requires
        // cursorRenderer to be a CursorPainter.
        return ((com.nordedex.plugins.sequenceviewer.rendering.CursorPainter) manager.cursorRenderer).getRotationFraction(manager.mouseState.getHoverPosition(true));
    }

    private Cursor currentCursor = null;
    private JComponent lastComponent = null;

    public void applyCursor() {
        // Must run on the Swing event thread.
        Utils.checkSwingThread();

        Cursor useCursor = currentCursor;

        // A busy state overrides the cursor with the wait cursor but leaves currentCursor
        // unchanged, so the chosen cursor comes back on the next apply once the manager is no
        // longer busy.
        if (manager.progressState.isBusy()) {
            useCursor = waitCursor;
        }

        if (useCursor == null) {
            useCursor = defaultCursor;
        }
        // If the canvas panel is null, the cursor goes to the last component that was used.
        JComponent component = manager.canvasPanel;
        if (component == null) {
            component = lastComponent;
        }

        lastComponent = component;

        // setCursor is called only when the component's cursor is a different object.
        if (component != null && component.getCursor() != useCursor) {
            component.setCursor(useCursor);
        }
    }

}

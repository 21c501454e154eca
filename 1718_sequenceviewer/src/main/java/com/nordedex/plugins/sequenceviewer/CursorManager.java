/*
 * Chooses the mouse cursor for the viewer's canvas components and applies it to the enclosing root
 * pane. The constructor puts one listener on every canvas; each event records whether the pointer
 * is over the view and refreshes the cursor. updateCursor runs an ordered chain of checks on the
 * manager's state, and the first check that holds picks the cursor. When a flag on a_50 is set, it
 * then swaps a resize or text cursor for an invisible one and records which kind was hidden. The
 * root pane is updated only when the chosen cursor changes, and a wait state on a_23 overrides the
 * chosen cursor there without replacing currentCursor.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JRootPane;

public class CursorManager {

    private am manager;
    private boolean mouseOver = false;
    private static final Cursor zoomInCursor;
    private static final Cursor zoomOutCursor;
    private static final Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
    private static final Cursor eResizeCursor = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    private static final Cursor nResizeCursor = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
    private static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    private static final Cursor handCursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    /**
     * The hotspot (8, 8) is the centre of the 16-pixel hand icons, and the down arrow's (8, 15) is
     * the centre of its bottom row.
     */
    private static final Cursor openHandCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("openHand16.png").getOriginalIcon(), "open hand", 8, 8);
    private static final Cursor closedHandCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("closedHand16.png").getOriginalIcon(), "closed hand", 8, 8);
    private static final Cursor downArrowCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("downCursor16.png").getOriginalIcon(), "down arrow", 8, 15);
    private static final Cursor invisibleCursor;
    static {
        // The default colour model of MemoryImageSource is ARGB, so this all-zero pixel array
        // makes a fully transparent 16 by 16 image, which serves as the invisible cursor.
        int[] pixels = new int[16 * 16];
        Image image = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(16, 16, pixels, 0, 16));
        invisibleCursor = GuiUtilities.createCustomCursor(new ImageIcon(image), "invisibleCursor", 0, 0);
        zoomInCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("zoominCursor.png").getIcon16(), "zoom in", 9, 5);
        zoomOutCursor = GuiUtilities.createCustomCursor(IconUtilities.getIcons("zoomoutCursor.png").getIcon16(), "zoom out", 9, 5);
    }

    private boolean textHidden = false;
    private boolean eResizeHidden = false;
    private boolean nResizeHidden = false;

    private JRootPane lastRootPane = null;
    private Cursor currentCursor = null;

    /**
     * Sets up a mouse listener to keep track of the mouse over status for this view at a global level
     * @param manager instance of am whose canvas components are tracked
     */
    public CursorManager(am manager)
    {
        this.manager = manager;
        // The same adapter is registered as both mouse and motion listener, so one object handles
        // clicks as well as moves and drags.
        for (JComponent canvas : manager.a_46.getCanvasComponents())
        {
            MouseAdapter mouseListener = new MouseAdapter()
            {
                @Override
                public void mouseEntered(MouseEvent e) {
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    // Exit, click, press and release force a refresh even when mouseOver already
                    // has the value, so the cursor is recomputed after state may have changed
                    // under the pointer.
                    CursorManager.this.setMouseOver(false, true);
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    CursorManager.this.setMouseOver(true, true);
                }

                @Override
                public void mousePressed(MouseEvent e) {
                    CursorManager.this.setMouseOver(true, true);
                }

                @Override
                public void mouseMoved(MouseEvent e) {
                    // Moves and drags are frequent, so they refresh only when mouseOver actually
                    // flips.
                    CursorManager.this.setMouseOver(true, false);
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    CursorManager.this.setMouseOver(true, false);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    CursorManager.this.setMouseOver(true, true);
                }
            };
            canvas.addMouseListener(mouseListener);
            canvas.addMouseMotionListener(mouseListener);
        }
    }

    /**
     * Skips the refresh only when the value is unchanged and no refresh is forced.
     */
    private void setMouseOver(boolean inValue, boolean forceRefresh)
    {
        if (inValue == mouseOver && !forceRefresh)
        {
            return;
        }
        mouseOver = inValue;

        refreshCursor();
    }

    /**
     * Recomputes the mouse over status from the canvas components.
     */
    public void checkMouseOver()
    {
        // Sets the flag to true if any canvas passes the ax check. It does not refresh the cursor,
        // so a caller wanting the new cursor must call refreshCursor afterwards.
        mouseOver = false;
        for (JComponent canvas : manager.a_46.getCanvasComponents())
        {
            if (ax.a_16(canvas))
                mouseOver = true;
        }

    }

    public void refreshCursor()
    {
        // Always chooses from state. Passing true to updateCursor would force the default cursor
        // instead.
        updateCursor(false);
    }

    public boolean isCursorHidden()
    {
        // True when the last update replaced a resize or text cursor with the invisible one.
        return textHidden || eResizeHidden || nResizeHidden;
    }

    public boolean isTextHidden()
    {
        return textHidden;
    }

    public boolean isEResizeHidden()
    {
        return eResizeHidden;
    }

    public boolean isNResizeHidden()
    {
        return nResizeHidden;
    }

    public boolean isMouseOver()
    {
        return mouseOver;
    }

    public void updateCursor(boolean useDefaultCursor)
    {
        // The flags are reset on every call, so they describe only the most recent choice.
        textHidden = false;
        eResizeHidden = false;
        nResizeHidden = false;
        Cursor newCursor;
        // Order matters here: if a_48.a() holds, a hand cursor is used whatever the later checks
        // say. The closed or open hand is then picked by a_47.b_5().
        if (mouseOver && !useDefaultCursor){
            if (manager.a_48.a())
            {
                if (manager.a_47.b_5())
                {
                    newCursor = closedHandCursor;
                } else
                {
                    newCursor = openHandCursor;
                }
            }
            else if (manager.a_48.c())
            {
                newCursor = zoomOutCursor;
            }
            else if (manager.a_48.b())
            {
                newCursor = zoomInCursor;
            }
            else if (manager.a_47.f())
            {
                newCursor = eResizeCursor;
            }
            else if (manager.a_47.c_2())
            {
                newCursor = eResizeCursor;
            }
            else if (manager.a_47.a() != null)
            {
                // a_47 can supply its own cursor, and any non-null value is used as it is.
                newCursor = manager.a_47.a();
            }
            else if (manager.a_18.d())
            {
                newCursor = handCursor;
            } else if (manager.a_47.i())
            {
                newCursor = downArrowCursor;
            } else if (manager.a_47.h())
            {
                newCursor = eResizeCursor;
            } else if (manager.a_47.a_10() != -2)
            {
                newCursor = handCursor;
            } else if (manager.a_47.b_7() != -2)
            {
                newCursor = defaultCursor;
            } else if (manager.a_25.a_5.b_3())
            {
                newCursor = handCursor;
            } else if (!manager.a_47.g())
            {
                newCursor = defaultCursor;
            } else
            {
                newCursor = textCursor;
            }
        }
        else
        {
            // This covers both cases: the pointer is off the view, or the caller asked for the
            // default cursor.
            newCursor = defaultCursor;
        }

        // when enabled, replace the resize and text cursors with the invisible cursor
        if (manager.a_50.a_6() && newCursor.equals(eResizeCursor))
        {
            // At most one replacement happens per call, and the matching flag records which cursor
            // was hidden.
            newCursor = invisibleCursor;
            eResizeHidden = true;
        } else if (manager.a_50.a_6() && newCursor.equals(nResizeCursor))
        {
            newCursor = invisibleCursor;
            nResizeHidden = true;
        } else if (manager.a_50.a_6() && newCursor.equals(textCursor))
        {
            newCursor = invisibleCursor;
            textHidden = true;
        }

        // The cursors are shared static instances, so an identity check is enough. Returning here
        // skips both the root pane update and manager.q().
        if (currentCursor == newCursor)
        {
            // no change, so don't need to update
            return;
        }
        currentCursor = newCursor;
        updateRootPaneCursor();

        manager.q();
    }

    /**
     * Updates the cursor on the rootpane to ensure it is in agreement with the
     * cursor for the current viewer.
     */
    public void updateRootPaneCursor() {
        Cursor cursorToUse = currentCursor;
        // Only the local choice is changed, not currentCursor, so the next update after the wait
        // state clears restores the chosen cursor.
        if (manager.a_23.a_4()) { // overrides all other behaviour
            cursorToUse = waitCursor;
        }
        if (cursorToUse == null) {
            cursorToUse = defaultCursor;
        }

        // check if different from current rootpane cursor
        JRootPane pane = manager.a_24.getRootPane();
        if (pane == null) { // fall back to the last non-null rootpane
            pane = lastRootPane;
        }
        // The pane is remembered so that a later call can still set the cursor when getRootPane()
        // returns null.
        this.lastRootPane = pane;

        // Calls setCursor only when the root pane's cursor is a different object, which avoids
        // redundant updates.
        if (pane != null && pane.getCursor() != cursorToUse) {
            pane.setCursor(cursorToUse);
        }

    }

}

/*
 * Routes keyboard input from the viewer's view panel. Typed characters become text inserted
 * through the editing object. Navigation and deletion keys go to the cursor mover or the editor,
 * and Escape cancels a drag or clears the selection. Every key press and release also recomputes
 * the modifier flags that the zoom cursor reads. On Windows an Alt press is held back and replayed
 * to the enclosing frame's menu bar on release. Losing focus on any canvas clears the two
 * Ctrl-style flags.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logging.Log;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationPasteEditing;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.selection.CursorMover;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

import org.virion.jam.framework.AbstractFrame;

/**
 * Handles key presses in the annotated sequence viewer
 */
final public class SequenceKeyHandler implements KeyListener {

    private SequenceViewerManager viewer;
    private CursorMover cursorMover;
    private SequenceViewerEditing editing;

    public static final String zoomHint = SystemUtilities.isMac() ?
            "Alt click on a sequence position or annotation, or select a region to zoom in. " +
            "Alt-shift click to zoom out."
            :
            "Ctrl left click on a sequence position or annotation, or select a region to zoom in. " +
            "Ctrl-shift left click to zoom out.";

    private static final int BACKSPACE_KEY_CODE = KeyEvent.VK_BACK_SPACE;
    private static final int ALT_KEY_CODE = KeyEvent.VK_ALT;
    public static final int ALT_DOWN_MASK = KeyEvent.ALT_DOWN_MASK;
    /**
     * Command (Meta) on Mac, Ctrl elsewhere.
     */
    public static final int ZOOM_MODIFIER = SystemUtilities.isMac() ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK;
    private static final int SHIFT_KEY_CODE = KeyEvent.VK_SHIFT;
    private static final int ONE_MODIFIER = InputEvent.SHIFT_MASK;
    /**
     * Same platform choice as ZOOM_MODIFIER; isAltZoomDown tests this mask together with Alt.
     */
    private static final int ALT_ZOOM_MODIFIER = (SystemUtilities.isMac() ? KeyEvent.META_DOWN_MASK : KeyEvent.CTRL_DOWN_MASK);

    public SequenceKeyHandler(SequenceViewerManager viewer, SequenceViewerEditing editing, CursorMover cursorMover) {
        this.editing = editing;
        this.viewer = viewer;
        this.cursorMover = cursorMover;
        // The handler registers itself here, so constructing it is enough to start receiving the
        // view panel's key events.
        viewer.viewPanel.addKeyListener(this);
        
            // Reset the modifier state when a canvas loses focus
            for (JComponent component : viewer.canvasPanel.getCanvasComponents()) {
                component.addFocusListener(new FocusAdapter() {
                    @Override
                    public void focusLost(FocusEvent e) {
                        // A modifier released while another component has focus gives this handler
                        // no release event, so without this the flags could stay set; altDown is
                        // left unchanged.
                        ctrlDown = false;
                        ctrlShiftDown = false;
                        viewer.zoomCursorUpdater.reset(true);
                    }
                });
            }

    }

    @Override
    public void keyTyped(KeyEvent e) {
        char keyChar = e.getKeyChar();

        int modifiersEx = e.getModifiersEx();
        // Any menu-shortcut, Alt or Ctrl modifier means the character is not treated as text, so
        // nothing is inserted.
        if ((modifiersEx & GuiUtilities.MENU_MASK) > 0
                || (modifiersEx & KeyEvent.ALT_DOWN_MASK) > 0
                || (modifiersEx & KeyEvent.CTRL_DOWN_MASK) > 0) {
            return;
        }
        // A listener that ran earlier may have consumed the event; it is then not inserted.
        if (e.isConsumed()) {
            return;
        }

        if (keyChar == '\b' || keyChar == 127 || keyChar == '\33' || keyChar == '\n') {
            // these keys are not inserted as text
            return;
        }


        boolean shift = (modifiersEx & KeyEvent.SHIFT_DOWN_MASK) > 0;
        // With exactly one selected region, prepareTyping gets the first chance; if it returns
        // true, handling ends and nothing is inserted.
        boolean singleRegionSelection = AnnotationPasteEditing.hasSingleRegionSelection(viewer);
        if (singleRegionSelection) {
            if (editing.prepareTyping(shift, true)) {
                return;
            }
        }

        // Shift with any other selection only shows this notice. Execution then falls through and
        // inserts the character anyway.
        if (shift && viewer.isEditingEnabled() && !singleRegionSelection && viewer.selectionModel.hasSelection()) {
            Dialogs.showMessageDialog("Sorry, holding down SHIFT to push the existing characters " +
                    "left is not supported for the current selection or cursor positioning.");

        }

        if (keyChar == '_' && shift) {
            keyChar = '-';  // shift+'_' is typed as a gap
        }

        // The second argument is true only for Shift plus a single-region selection; for example,
        // Shift+A over one region passes true, and Shift+A with any other selection passes false.
        editing.insertText(new String(new char[]{keyChar}), shift && singleRegionSelection);

    }


    /**
     * Set for the duration of keyPressed; a press that arrives before it is cleared is logged and
     * dropped.
     */
    private boolean processingKey = false;

    @Override
    public void keyPressed(KeyEvent e) {
        if (processingKey) { // guards against key events that arrive while one is still being handled
            Log.warning("Ignoring key press while still processing an event: " + e);
            return;
        }
        processingKey = true;

        boolean altDown = (e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) > 0;
        boolean ctrlDown = (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0;
        // Used as the second flag of every cursor move: Alt on Mac, Ctrl elsewhere. For example,
        // Ctrl+Left on Windows calls moveLeft(shift, true), while on Mac Ctrl does not set this
        // flag.
        boolean ctrlCmdDown;
        if (SystemUtilities.isMac()) {
            ctrlCmdDown = altDown;
        } else {
            ctrlCmdDown = ctrlDown;
        }        
        boolean shiftDown = (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) > 0;
        int key = e.getKeyCode();
        if (key == BACKSPACE_KEY_CODE) {
            // Holding either Shift or Alt passes true as the first argument; Delete below follows
            // the same rule.
            editing.backspace(shiftDown || altDown, true);
            e.consume();
        }
        if (key == KeyEvent.VK_DELETE) {
            editing.delete(shiftDown || altDown, true);
            e.consume();
        }
        if (key == KeyEvent.VK_LEFT) {
            cursorMover.moveLeft(shiftDown, ctrlCmdDown);
            e.consume();
        }

        if (key == KeyEvent.VK_RIGHT) {
            cursorMover.moveRight(shiftDown, ctrlCmdDown);
            e.consume();
        }

        if (key == KeyEvent.VK_UP) {
            cursorMover.moveUp(shiftDown, ctrlCmdDown);
            e.consume();
        }

        if (key == KeyEvent.VK_DOWN) {
            cursorMover.moveDown(shiftDown, ctrlCmdDown);
            e.consume();
        }

        if (key == KeyEvent.VK_HOME) {
            cursorMover.moveHome(shiftDown, ctrlCmdDown);
            e.consume();
        }

        if (key == KeyEvent.VK_END) {
            cursorMover.moveEnd(shiftDown, ctrlCmdDown);
            e.consume();
        }

        if (key == KeyEvent.VK_PAGE_UP) {
            cursorMover.pageUp(shiftDown, ctrlCmdDown);
            e.consume();
        }

        if (key == KeyEvent.VK_PAGE_DOWN) {
            cursorMover.pageDown(shiftDown, ctrlCmdDown);
            e.consume();
        }

        // Runs for every pressed key, handled or not, so the modifier flags and the Windows Alt
        // capture see each press.
        handleMenuKeyPress(e);  // Wierd but need this to get menu bar working on windows :(

        if (key == KeyEvent.VK_ESCAPE) {
            if (TestGeneious.isRunningTest()) {
                GeneralUtilities.println("key event=" + e); // for debugging test failures.
                GeneralUtilities.println("key event source=" + e.getSource()); // for debugging test failures.
            }
            // An active drag is cancelled first; otherwise escapeHandler may claim the key, and
            // only when it returns false is the selection cleared.
            if (viewer.dragTracker.getCurrentDrag() != null) {     // Cancel dragging if we are dragging.
                viewer.dragTracker.cancelDrag(1000);
            } else if (!viewer.escapeHandler.handleEscape()) {
                viewer.selectionModel.clearSelection();
            } //todo: Shouldn't clear select cursor if the select cursor dialog is open.
            e.consume();
        }
        processingKey = false;
    }



    /**
     * updateModifiers recomputes these three flags together, and at most one of them is true at a
     * time.
     */
    private boolean altDown=false;

    private boolean ctrlDown = false;
    private boolean ctrlShiftDown = false;

    public boolean isAltDown(){
        return altDown;
    }

    /**
     * Both Ctrl getters report false while zooming is disabled, even if the stored flag is still
     * set.
     */
    public boolean isCtrlDown(){
        return ctrlDown && !viewer.isZoomDisabled();
    }

    public boolean isCtrlShiftDown() {
        return ctrlShiftDown && !viewer.isZoomDisabled();
    }

    public void updateModifiers(KeyEvent event) {
        int key = event.getKeyCode();
        // Only events for a modifier key itself recompute the flags; other keys leave them as they
        // were.
        if (key == ALT_KEY_CODE || key == SHIFT_KEY_CODE || key == KeyEvent.VK_CONTROL || (SystemUtilities.isMac() && key == KeyEvent.VK_META)) {

            ctrlDown = false;
            ctrlShiftDown = false;
            altDown = false;
            // Alt plus the platform zoom modifier sets altDown. Failing that, Alt with Shift sets
            // ctrlShiftDown, and Alt alone sets ctrlDown. For example, modifiers holding Alt and
            // Shift but not Ctrl/Command set only ctrlShiftDown.
            if (isAltZoomDown((InputEvent) event)) {
                altDown = true;
            } else if ((event.getModifiers() & InputEvent.ALT_MASK) > 0 && (event.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
                ctrlShiftDown = true;
            } else if ((event.getModifiers() & InputEvent.ALT_MASK) > 0) {
                ctrlDown = true;
            }

            // The zoom cursor is refreshed after every recomputation, including when all three
            // flags end up false.
            viewer.zoomCursorUpdater.refresh();
        }
    }

    /**
     * True only when Alt and the platform zoom modifier (Command on Mac, Ctrl elsewhere) are both
     * held.
     */
    public static boolean isAltZoomDown(InputEvent event) {
        return (event.getModifiersEx() & ALT_DOWN_MASK) > 0 && (event.getModifiersEx() & ALT_ZOOM_MODIFIER) > 0;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Releases go through the same modifier update, so letting go of a modifier key clears its
        // flag.
        handleMenuKeyRelease(e); // Wierd but need this to get menu bar working on windows :( 
    }


    /**
     * The most recent Alt press captured on Windows, replayed as a copy when Alt is released.
     */
    private KeyEvent pendingAltEvent = null;
    /**
     * True only while the copied Alt event is being sent to the menu bar.
     */
    private boolean dispatchingMenu = false;
    private boolean menuDispatchSuppressed = false;
    /**
     * Marks that Alt is already held, so auto-repeated presses do not clear suppression.
     */
    private boolean altPressedOnce = false;

    /**If there are
     * panels on top which do handle alt presses (e.g. a selecting cursor panel) then they
     * should call this so that the menubar is not activated.
     */
    public void suppressMenuDispatch() {
        // Holds only until the next Alt release on Windows, which resets it.
        menuDispatchSuppressed = true;
    }

    private void handleMenuKeyPress(KeyEvent p) {
        updateModifiers(p);
        // On Windows each Alt press outside a replay is consumed and stored instead of passing on.
        if (SystemUtilities.isWindows() && !dispatchingMenu && p.getKeyCode() == KeyEvent.VK_ALT) {
            p.consume();
            pendingAltEvent = p;
            // Suppression is cleared only on the first press of an Alt hold. A
            // suppressMenuDispatch call made while Alt auto-repeats therefore stays in effect
            // until release.
            if (!altPressedOnce) {
                menuDispatchSuppressed = false;
            }
            altPressedOnce = true;
        }
    }

    private void handleMenuKeyRelease(KeyEvent event) {
        updateModifiers(event);
        if (SystemUtilities.isWindows() && event.getKeyCode() == KeyEvent.VK_ALT) {
            altPressedOnce = false;
            if (!menuDispatchSuppressed && pendingAltEvent != null) {
                // A new KeyEvent is built from the stored event's source, id, time, modifiers,
                // code, char and location, instead of dispatching the consumed original.
                KeyEvent eventForMenu = new KeyEvent((Component)pendingAltEvent.getSource(), pendingAltEvent.getID(), pendingAltEvent.getWhen(), pendingAltEvent.getModifiers(), pendingAltEvent.getKeyCode(), pendingAltEvent.getKeyChar(), pendingAltEvent.getKeyLocation());
                // While this is true, an Alt press reaching handleMenuKeyPress is not captured
                // again.
                dispatchingMenu = true;
                // The frame is found by walking up from the view panel; with no AbstractFrame
                // ancestor or no menu bar, nothing is sent.
                AbstractFrame mainFrame = findFrame(viewer.viewPanel);
                if (mainFrame != null) {
                    JMenuBar menuBar = mainFrame.getJMenuBar();
                    if (menuBar != null) {
                        menuBar.dispatchEvent(eventForMenu);
                    }
                }
            }
            // Both flags reset on every Windows Alt release, whether or not a dispatch happened.
            menuDispatchSuppressed = false;
            dispatchingMenu = false;
        }
    }

    /**
     * Utility method for locating the {@link AbstractFrame} that contains this {@link Component}.
     * @param target the Component to find the relevant AbstractFrame of
     * @return the AbstractFrame containing the specified {@link Component}
     */
    public static AbstractFrame findFrame(Component target) {
        // The recursion ends at the first AbstractFrame, which may be the target itself, or at a
        // null parent, which yields null.
        if (target == null) {
            return null;
        }
        if (target instanceof AbstractFrame) {
            return (AbstractFrame) target;
        }
        return findFrame(target.getParent());
    }

}

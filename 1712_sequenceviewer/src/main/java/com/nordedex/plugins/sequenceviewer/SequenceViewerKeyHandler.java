/*
 * Handles keyboard input for the sequence viewer canvas. keyTyped inserts printable characters
 * through the editing component. keyPressed sends Backspace and Delete to editing, sends arrow,
 * Home, End and page keys to the selection controller, and uses Escape to cancel the active
 * operation, run the escape handler or clear the selection. Both key paths keep the alt, alt-shift
 * and zoom modifier flags current for the cursor. On Windows a lone Alt press is held back and
 * replayed to the frame's menu bar on release, unless consumeMenuAlt was called in between.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.editing.ResidueEditor;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerEditing;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JMenuBar;

import org.virion.jam.framework.AbstractFrame;

public final class SequenceViewerKeyHandler implements KeyListener {
    private SequenceViewerManager viewer;
    private SequenceViewerSelectionController selectionNavigator;
    private SequenceViewerEditing editing;

    /**
     * This is user-facing help text, chosen once at class load by platform.
     */
    @SuppressWarnings({"HardCodedStringLiteral"})
    public static final String zoomHelpText = SystemUtilities.isMac() ?
            "Alt click on a sequence position or annotation, or select a region to zoom in. Alt-shift click to zoom out." :
            "Ctrl left click on a sequence position or annotation, or select a region to zoom in. Ctrl-shift left click to zoom out.";

    private static final int BACKSPACE_CODE = 8;
    private static final int ALT_KEY_CODE = KeyEvent.VK_ALT;
    public static final int ALT_DOWN_MASK = InputEvent.ALT_DOWN_MASK;
    /**
     * Meta is used on Mac and Ctrl elsewhere.
     */
    public static final int CTRL_OR_CMD_MASK = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    private final static int SHIFT_KEY_CODE = KeyEvent.VK_SHIFT;
    private final static int SHIFT_MODIFIER = 1;
    /**
     * isZoomModifier requires this key together with Alt: Alt+Meta on Mac, Alt+Ctrl elsewhere.
     */
    private final static int ZOOM_MODIFIER_MASK = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;


    /**
     * The handler registers itself on the canvas. Each canvas component also gets a focus
     * listener, because a modifier released after focus moves away would never reach this handler
     * and would leave the Alt flags stuck.
     */
    public SequenceViewerKeyHandler(final SequenceViewerManager sequenceViewerManager, final SequenceViewerEditing editing,
                                    final SequenceViewerSelectionController selectionNavigator) {
        this.editing = editing;
        viewer = sequenceViewerManager;
        this.selectionNavigator = selectionNavigator;
        sequenceViewerManager.canvas.addKeyListener(this);

        for (JComponent component : sequenceViewerManager.panel.getCanvasComponents()) {
            component.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    altHeld = false;
                    altShiftHeld = false;
                    // The cursor is updated right away so it no longer shows an Alt-mode shape.
                    sequenceViewerManager.cursor.updateCursor(true);
                }
            });
        }
    }

    @Override
    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        int modifiers = e.getModifiersEx();
        // Menu-shortcut, Alt and Ctrl combinations are left to shortcuts and never insert a
        // character.
        if ((modifiers & GuiUtilities.MENU_MASK) > 0) {
            return;
        }
        if ((modifiers & ALT_DOWN_MASK) > 0) {
            return;
        }
        if ((modifiers & InputEvent.CTRL_DOWN_MASK) > 0) {
            return;
        }

        // If an event has already been consumed by another KeyListener, we don't want to do any more processing in here.
        if(e.isConsumed()) {
            return;
        }
        // These control characters are ignored here. keyPressed acts on Delete, Backspace and
        // Escape, and Enter is dropped.
        switch (c){
            case KeyEvent.VK_DELETE:
            case KeyEvent.VK_BACK_SPACE:
            case KeyEvent.VK_ESCAPE:
            case KeyEvent.VK_ENTER:
                return;
        }
        boolean shift = (modifiers & InputEvent.SHIFT_DOWN_MASK) > 0;
        // Shift matters for insertion only in residue editing mode, where it sets pasteText's
        // second argument to true.
        boolean in_edit_mode = ResidueEditor.isEditingResidues(viewer);

        // When showDeletionTip reports true, the typed character is not inserted at all.
        if(in_edit_mode && editing.showDeletionTip(shift, true)){
            return;
        }
        //not supported for the current selection or cursor positioning
        if(shift && viewer.isAlignment() && !in_edit_mode && viewer.selectionManager.hasRegions()) {
            Dialogs.showMessageDialog("Sorry, holding down SHIFT to push the existing characters left is not supported for the current selection or cursor positioning.");
        }
        //swap underscore for hyphen
        if(c=='_' && shift) {
            c = '-';
        }

        // The character is pasted as a one-character string through the same path as clipboard
        // text.
        editing.pasteText(new String(new char[]{c}), (shift && in_edit_mode));
    }

    /**
     * This is a reentrancy guard. A key press delivered while an earlier press is still being
     * handled, for example from a nested event loop started inside a handler, is logged and
     * dropped.
     */
    private boolean processingKeyPress = false;

    @Override
    public void keyPressed(KeyEvent e) {
        if(processingKeyPress) {
            DebugLog.warning("Ignoring key press while still processing an event: " + e);
            return;
        }
        processingKeyPress = true;
        boolean altKeyDown = (e.getModifiersEx() & ALT_DOWN_MASK) > 0;
        boolean ctrlKeyDown = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0;
        // The zoom flag comes from Alt on Mac and Ctrl elsewhere, and it is passed as the second
        // argument to every navigation call.
        boolean zoomDown = SystemUtilities.isMac() ? altKeyDown : ctrlKeyDown;
        boolean shiftDown = (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) > 0;
        int keyCode = e.getKeyCode();
        if(keyCode == KeyEvent.VK_BACK_SPACE) {
            // Either Shift or Alt makes the first argument true. Deletion and the navigation keys
            // each consume the event so that later listeners and default handling skip it.
            editing.deleteBackward(shiftDown || altKeyDown, true);
            e.consume();
        }
        if(keyCode == KeyEvent.VK_DELETE) {
            editing.deleteForward(shiftDown || altKeyDown, true);
            e.consume();
        }

        if(keyCode == KeyEvent.VK_LEFT) {
            selectionNavigator.moveLeft(shiftDown, zoomDown);
            e.consume();
        }
        if(keyCode == KeyEvent.VK_RIGHT) {
            selectionNavigator.moveRight(shiftDown, zoomDown);
            e.consume();
        }
        if(keyCode == KeyEvent.VK_UP) {
            selectionNavigator.moveUp(shiftDown, zoomDown);
            e.consume();
        }
        if(keyCode == KeyEvent.VK_DOWN) {
            selectionNavigator.moveDown(shiftDown, zoomDown);
            e.consume();
        }
        if(keyCode == KeyEvent.VK_HOME) {
            selectionNavigator.moveHome(shiftDown, zoomDown);
            e.consume();
        }
        if(keyCode == KeyEvent.VK_END) {
            selectionNavigator.moveEnd(shiftDown, zoomDown);
            e.consume();
        }
        if(keyCode == KeyEvent.VK_PAGE_UP) {
            selectionNavigator.pageUp(shiftDown, zoomDown);
            e.consume();
        }
        if(keyCode == KeyEvent.VK_PAGE_DOWN) {
            selectionNavigator.pageDown(shiftDown, zoomDown);
            e.consume();
        }

        // This runs for every key press, not only Alt, so the modifier flags follow each press.
        handleWindowsAltPress(e);

        if (keyCode == KeyEvent.VK_ESCAPE) {
            // This is diagnostic output, printed only under tests.
            if(TestGeneious.isRunningTest()) {
                GeneralUtilities.println("key event=" + e);
                GeneralUtilities.println("key event source=" + e.getSource());
            }
            // Escape tries one step in order: cancel the running operation, or else let the escape
            // handler act, and only when the handler returns false clear the selection.
            if (viewer.activeOperation.getCurrent() != null) {
                viewer.activeOperation.cancel(1000);
            }
            else if (!viewer.escapeHandler.handleEscape() ) {
                viewer.selectionManager.clearSelection();
            }
            e.consume();
        }
        // The guard is cleared only here, at the end of a press that was not rejected.
        processingKeyPress = false;
    }

    /**
     * These flags are written only by updateModifierState. The two Alt flags are also cleared on
     * focus loss.
     */
    private boolean zoomModifierDown = false, altHeld = false, altShiftHeld = false;

    /**
     * @return True if any of the zoom keys are currently held
     */
    public boolean isZoomModifierDown() {
        return zoomModifierDown;
    }

    public boolean isAltHeld() {
        // The result is false for a viewer with a parent manager, even while Alt is down.
        return altHeld && !viewer.hasParentManager();
    }

    public boolean isAltShiftHeld() {
        return altShiftHeld && !viewer.hasParentManager();
    }

    /**
     * The method reacts only to the modifier keys themselves (Alt, Shift, Ctrl, and Meta on Mac).
     * It clears all three flags and sets at most one, by priority: zoom, then Alt+Shift, then Alt
     * alone. Example on Windows: Alt+Shift without Ctrl sets only altShiftHeld, and adding Ctrl
     * switches to zoomModifierDown.
     */
    public void updateModifierState(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if (keyCode == ALT_KEY_CODE || keyCode == SHIFT_KEY_CODE || keyCode == KeyEvent.VK_CONTROL || (SystemUtilities.isMac() && keyCode == KeyEvent.VK_META)) {
            altHeld = altShiftHeld = zoomModifierDown = false;
            if (isZoomModifier(e)) {
                zoomModifierDown = true;
            }
            else if ((e.getModifiers() & InputEvent.ALT_MASK) > 0 && (e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
                altShiftHeld = true;
            }
            else if ((e.getModifiers() & InputEvent.ALT_MASK) > 0) {
                altHeld = true;
            }
            // The cursor is refreshed after every modifier change so its shape matches the new
            // flags.
            viewer.cursor.refreshCursor();
        }
    }

    public static boolean isZoomModifier(InputEvent e) {
        return (e.getModifiersEx() & ALT_DOWN_MASK) > 0 && (e.getModifiersEx() & ZOOM_MODIFIER_MASK) > 0;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        // Releases matter only for the modifier flags and the Windows Alt replay.
        handleWindowsAltRelease(e);
    }

    /**
     * On other platforms, or while a replay is being dispatched, only the modifier flags change.
     * On Windows an Alt press is consumed and kept. menuKeyConsumed is cleared only on the first
     * press of a sequence, so repeated Alt presses do not undo an earlier consumeMenuAlt.
     */
    private void handleWindowsAltPress(KeyEvent e) {
        updateModifierState(e);

        if (!SystemUtilities.isWindows() || ignoringMenuEvent) return;

        if (e.getKeyCode() == KeyEvent.VK_ALT) {
            // consume the Alt press and remember it so it can be replayed to the menu bar on release
            e.consume();
            pendingAltEvent = e;
            if (!altPressedPending) menuKeyConsumed = false;
            altPressedPending = true;
        }
    }

    /**
     * This holds the last consumed Alt press, which is copied and replayed to the menu bar on
     * release.
     */
    private KeyEvent pendingAltEvent = null;
    private boolean ignoringMenuEvent = false, menuKeyConsumed = false, altPressedPending = false;

    /**
     * Once this is set, the next Alt release sends nothing to the menu bar.
     */
    public void consumeMenuAlt() {
        menuKeyConsumed = true;
    }

    private void handleWindowsAltRelease(final KeyEvent e) {
        updateModifierState(e);

        if (!SystemUtilities.isWindows()) return;

        if (e.getKeyCode() == KeyEvent.VK_ALT) {
            altPressedPending = false;
            if (!menuKeyConsumed && pendingAltEvent != null) {
                // A fresh copy is built with the stored source, id, time, modifiers, key code,
                // char and location, because the stored press was already consumed.
                KeyEvent event = new KeyEvent(((Component)pendingAltEvent.getSource()), pendingAltEvent.getID(), pendingAltEvent.getWhen(), pendingAltEvent.getModifiers(), pendingAltEvent.getKeyCode(), pendingAltEvent.getKeyChar(), pendingAltEvent.getKeyLocation());
                //recreate the event previously consumed to re-trigger menu
                ignoringMenuEvent = true;
                // The frame is found by walking up the parent chain from the canvas. If there is
                // no frame or menu bar, nothing is dispatched.
                AbstractFrame abstractFrame = findAbstractFrame(viewer.canvas);
                if(abstractFrame != null) {
                    JMenuBar jMenuBar = abstractFrame.getJMenuBar();
                    if(jMenuBar != null) {
                        jMenuBar.dispatchEvent(event);
                    }
                }
            }
            // Both flags are reset after every Alt release, whether or not a replay happened.
            menuKeyConsumed = false;
            ignoringMenuEvent = false;
        }
    }

    /**
     * @param component The component for which to find an enclosing AbstractFrame
     * @return The first enclosing AbstractFrame. Null if none found.
     */
    public static AbstractFrame findAbstractFrame(Component component) {
        if(component == null) {
            return null;
        }
        if(component instanceof AbstractFrame) {
            return (AbstractFrame) component;
        }
        return findAbstractFrame(component.getParent());
    }
}

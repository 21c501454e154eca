/*
 * Turns keystrokes on the sequence canvas into editing, navigation and selection calls, and tracks
 * which modifier keys are held so the cursor can show zoom and drag modes. keyPressed sends
 * backspace and delete to the editor, arrow, home, end and page keys to the selection navigator,
 * and escape to either the pending action or the selection model. keyTyped inserts any other typed
 * character as a residue. On both press and release, updateModifierState recomputes the three
 * modifier flags and refreshes the cursor. On Windows a lone Alt press is held back and replayed
 * to the frame's menu bar on release, unless markMenuKeyConsumed was called in between.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.editing.SequenceEditingController;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;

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
 * Handles keyboard input for the sequence canvas and tracks the modifier keys used for zooming.
 */
final class ComponentUtil implements KeyListener {
    /**
     * Set once in the constructor; its canvas, panel, helpers and selection model are used
     * throughout.
     */
    private SequenceViewerController viewer;
    private SelectionController selectionNavigator;
    private SequenceEditingController editor;


    /**
     * User-facing zoom instructions that differ only in the modifier named for each platform.
     */
    public static final String shortcutHint = SystemUtilities.isMac() ?
            "Alt click on a sequence position or annotation, or select a region to zoom in. Alt-shift click to zoom out." :
            "Ctrl left click on a sequence position or annotation, or select a region to zoom in. Ctrl-shift left click to zoom out.";


    /**
     * Old-style mask tested against getModifiers() in updateModifierState to detect the Alt-based
     * command state.
     */
    private static final int modifierMask = SystemUtilities.isMac() ? InputEvent.ALT_MASK : InputEvent.ALT_MASK;
    private static final int altKeyCode = SystemUtilities.isMac() ? KeyEvent.VK_ALT : KeyEvent.VK_ALT;

    public static final int altModifier = SystemUtilities.isMac() ? InputEvent.ALT_DOWN_MASK : InputEvent.ALT_DOWN_MASK;
    /**
     * Meta on Mac and Ctrl elsewhere, exposed for callers that compare against extended modifiers.
     */
    public static final int commandModifier = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    /**
     * Second half of the zoom chord tested in isZoomModifierDown.
     */
    private static final int commandModifierMask = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

    /**
     * Registers itself as key listener on the canvas only, but adds a focus listener to every
     * canvas component.
     */
    public ComponentUtil(final SequenceViewerController viewer, SequenceEditingController editor, SelectionController selectionNavigator) {
        this.editor = editor;
        this.viewer = viewer;
        this.selectionNavigator = selectionNavigator;

        viewer.canvas.addKeyListener(this);
        for(JComponent c : viewer.panel.getCanvasComponents()) {
            c.addFocusListener(new FocusAdapter() {
                // If focus leaves while a modifier is held, its release may never arrive here, so
                // the command flags are cleared and the cursor redrawn.
                public void focusLost(FocusEvent e) {
                    commandKeyDown = false;
                    commandShiftDown = false;
                    viewer.orderingHelper.refreshCursor();
                }
            });
        }
    }

    /**
     * Receives only characters that reach it unfiltered and passes each one to the editor as a
     * one-character string.
     */
    public void keyTyped(KeyEvent e) {
        char keyChar = e.getKeyChar();
        int modifiers = e.getModifiers();

        if ((modifiers & GuiUtilities.MENU_MASK) > 0 || (modifiers & InputEvent.ALT_DOWN_MASK) > 0) {
            //skip if menu key pressed (ctrl key on Win/Linux, cmd key on Mac). Menu's will handle these.
            return;
        }

        if (e.isConsumed()) {
            return;
        }

        // These characters are never inserted; backspace, delete and escape are acted on in
        // keyPressed instead.
        if (keyChar == KeyEvent.VK_BACK_SPACE || keyChar == KeyEvent.VK_DELETE || keyChar == KeyEvent.VK_ESCAPE || keyChar == '\n') {
            return;
        }

        // assume that the keypress would like to go into the layout engine if it is not a viewer command
        editor.insertResidues(new String(new char[] {keyChar}));
    }

    /**
     * The key checks are independent ifs, so each key matching a branch is routed and consumed.
     * After those branches every press also goes through the Windows menu handling.
     */
    public void keyPressed(KeyEvent e) {
        boolean modifierDown = (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0;
        boolean commandDown = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0;

        // Navigation's "command" flag comes from Alt on Mac and from Ctrl elsewhere; backspace and
        // delete always receive the Alt state.
        boolean globalCommandDown = SystemUtilities.isMac() ? modifierDown : commandDown;

        boolean shiftDown = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0;
        int keyCode = e.getKeyCode();

        if (keyCode == KeyEvent.VK_BACK_SPACE) {
            editor.handleBackspace(modifierDown, true);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_DELETE) {
            editor.handleDelete(modifierDown, true);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_LEFT) {
            selectionNavigator.moveLeft(shiftDown, globalCommandDown);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_RIGHT) {
            selectionNavigator.moveRight(shiftDown, globalCommandDown);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_UP) {
            selectionNavigator.moveUp(shiftDown, globalCommandDown);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_DOWN) {
            selectionNavigator.moveDown(shiftDown, globalCommandDown);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_HOME) {
            selectionNavigator.moveHome(shiftDown, globalCommandDown);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_END) {
            selectionNavigator.moveEnd(shiftDown, globalCommandDown);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_PAGE_UP) {
            selectionNavigator.movePageUp(shiftDown, globalCommandDown);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_PAGE_DOWN) {
            selectionNavigator.movePageDown(shiftDown, globalCommandDown);
            e.consume();
        }

        handleWinMenuKeyPress(e);

        // Escape first completes an outstanding key action; the selection is cleared only when no
        // such action is pending.
        if (keyCode == KeyEvent.VK_ESCAPE) {
            if (viewer.keyHandler.getPendingAction() != null) {
                viewer.keyHandler.finishPendingAction(1000);
            } else {
                viewer.selectionModel.clearSelection();
            }

            e.consume();
        }
    }

    /**
     * After updateModifierState at most one of these three flags is true.
     */
    private boolean zoomDown = false;
    private boolean commandKeyDown = false;
    private boolean commandShiftDown = false;

    public boolean isZoomDown() {
        return zoomDown;
    }

    public boolean isCommandDown() {
        return commandKeyDown;
    }

    public boolean isCommandShiftDown() {
        return commandShiftDown;
    }

    /**
     * Only presses or releases of a modifier key change state; other keys leave the flags as they
     * are. All flags are reset, then one is set by priority. The zoom chord wins, then Alt with
     * Shift, then Alt alone. For example, on Windows, holding Ctrl and Alt sets only zoomDown, and
     * Alt plus Shift sets only commandShiftDown.
     */
    public void updateModifierState(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if (keyCode == altKeyCode || keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL
                || (SystemUtilities.isMac() && keyCode == 157)) {
            commandKeyDown = false;
            commandShiftDown = false;
            zoomDown = false;
            if (isZoomModifierDown(e)) {
            	zoomDown = true;
            } else if((e.getModifiers() & modifierMask) > 0 && (e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
                commandShiftDown = true;
            } else if((e.getModifiers() & modifierMask) > 0) {
                commandKeyDown = true;
            }
            viewer.orderingHelper.refreshCursor();
        }
    }
    
    /**
     * True when Alt and the platform command key (Meta on Mac, Ctrl elsewhere) are both held, read
     * from the extended modifier bits.
     */
    public static boolean isZoomModifierDown(InputEvent e) {
    	return (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0 && (e.getModifiersEx() & commandModifierMask) > 0; 
    }

    /**
     * Releases only feed modifier tracking and the Windows menu-key logic; they are never routed
     * as commands.
     */
    public void keyReleased(KeyEvent e) {
        handleWinMenuKeyRelease(e);
    }

    private void handleWinMenuKeyPress(KeyEvent e) {
        updateModifierState(e);

        // The redispatch guard stops a replayed Alt event from being captured and held again if it
        // comes back through this listener.
        if (SystemUtilities.isWindows() && !redispatchingMenuKey) {
            if (e.getKeyCode() == altKeyCode) {
                // The Alt press is consumed so the menu bar doesn't activate immediately; a copy
                // of it is kept for possible replay on release.
                e.consume();
                pendingWinMenuKey = e;
                // The consumed flag is reset only on the first press, so auto-repeated Alt presses
                // don't discard a consumption already recorded.
                if (!menuKeyPressed) {
                    menuKeyConsumed = false;
                }
                menuKeyPressed = true;
            }
        }
    }

    private KeyEvent pendingWinMenuKey = null;
    private boolean redispatchingMenuKey = false;
    private boolean menuKeyConsumed = false;
    private boolean menuKeyPressed = false;

    /** Call this method when an action is handled using a modifier+alpha key
     * combination.  Thus, if the user is actually selecting the menu it will
     * occur as expected.
     */
	public void markMenuKeyConsumed() {
		menuKeyConsumed = true;
	}

    private void handleWinMenuKeyRelease(KeyEvent e) {
        updateModifierState(e);

        if (SystemUtilities.isWindows()) {
            if (e.getKeyCode() == altKeyCode) {
                menuKeyPressed = false;
                // Replays only when nothing used Alt since it was pressed and a press was
                // captured; a fresh KeyEvent is built from the stored press's fields.
                if (!menuKeyConsumed && pendingWinMenuKey != null) {
                    KeyEvent dispatchedEvent = new KeyEvent(
                            (Component)pendingWinMenuKey.getSource(),
                            pendingWinMenuKey.getID(),
                            pendingWinMenuKey.getWhen(),
                            pendingWinMenuKey.getModifiers(),
                            pendingWinMenuKey.getKeyCode(),
                            pendingWinMenuKey.getKeyChar(),
                            pendingWinMenuKey.getKeyLocation());
                    redispatchingMenuKey = true;
                    // The frame is found by walking up from the canvas; if there is no frame or no
                    // menu bar, nothing is dispatched.
                    AbstractFrame frame = findFrame(viewer.canvas);
                    if (frame != null) {
                        JMenuBar jMenuBar = frame.getJMenuBar();
                        if (jMenuBar != null) {
                            jMenuBar.dispatchEvent(dispatchedEvent);
                        }
                    }
                }
                // Reset after every Alt release, whether or not a replay happened, so the next Alt
                // press starts clean.
                menuKeyConsumed = false;
                redispatchingMenuKey = false;
            }
        }
    }

    /**
     * Recursively follows getParent() and returns the first AbstractFrame ancestor, the component
     * itself included, or null at the top of the hierarchy.
     */
    public static AbstractFrame findFrame(Component c) {
        if (c == null) return null;
        if (c instanceof AbstractFrame) return (AbstractFrame)c;
        return findFrame(c.getParent());
    }
}

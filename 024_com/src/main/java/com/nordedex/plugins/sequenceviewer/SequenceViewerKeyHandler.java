package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.editing.EditActions;
import com.nordedex.plugins.sequenceviewer.editing.GapInserter;
import com.nordedex.plugins.sequenceviewer.selection.SelectionModel;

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
 * Handles most of the key input behaviour of the sequence viewer. Focusing features such as navigating via the
 * arrow keys and editing a document with the keys.
 */
public final class SequenceViewerKeyHandler implements KeyListener {

    private SequenceViewer viewer;
    private SelectionModel selectionController;
    private EditActions editActions;

    /**
     * The text that tells people how they can zoom in and out of a sequence. It is different for Mac than for other platforms.
     */
    public final static String ZOOM_HINT_TEXT =
            SystemUtilities.isMac() ?
                    "Alt click on a sequence position or annotation, or select a region to zoom in. Alt-shift click to zoom out."
                    :
                    "Ctrl left click on a sequence position or annotation, or select a region to zoom in. Ctrl-shift left click to zoom out.";

    public static final int SHIFT_DOWN_MASK_EX = 512;

    private static final int BACKSPACE_KEY_CODE = 8;
    private static final int ALT_KEY_CODE = 18;

    /** The modifier mask used when the user expects to be zooming: Meta on Mac, Ctrl elsewhere. */
    public static final int ZOOM_MODIFIER_MASK = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;
    private static final int SHIFT_KEY_CODE = 16;

    private static final int SHIFT_MASK_VALUE = 1;

    /** The modifier mask used in combination with shift: Meta on Mac, Ctrl elsewhere. */
    private static final int ALT_MODIFIER_MASK = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

    public SequenceViewerKeyHandler(final SequenceViewer v, EditActions ea, SelectionModel s) {

        this.editActions = ea;
        this.viewer = v;
        this.selectionController = s;

        v.viewerPanel.addKeyListener(this);
        // Clear the held modifier state when any canvas loses focus.
        for(JComponent c : v.extensionManager.getCanvasComponents()) {
            // Releases that happen while a canvas lacks focus never reach this listener, so the
            // held flags are reset when focus is lost and the indicator is redrawn.
            c.addFocusListener(new FocusAdapter() {
                @Override
                public void focusLost(FocusEvent e) {
                    SequenceViewerKeyHandler.this.altHeld = false;
                    SequenceViewerKeyHandler.this.ctrlShiftHeld = false;
                    v.modifierIndicator.update();
                }
            });
        }
    }

    /**
     * Types printable characters into the sequence. Backspace, delete, escape and newline characters are ignored here.
     *
     * @param e event
     */
    @Override
    public void keyTyped(KeyEvent e) {
        char typedKey = e.getKeyChar();

        // Keystrokes with the menu shortcut modifier, or with this mask bit, are left alone so
        // they don't type into the sequence.
        if ((e.getModifiers() & GuiUtilities.MENU_MASK) > 0 || (e.getModifiers() & SHIFT_DOWN_MASK_EX) > 0) {
            return;
        }

        if (e.isConsumed()) return;  // Another handler has already handled this event

        // Backspace, delete and escape are handled in keyPressed, so typing them here would handle
        // them twice.
        if (typedKey == KeyEvent.VK_BACK_SPACE || typedKey == KeyEvent.VK_DELETE || typedKey == KeyEvent.VK_ESCAPE || typedKey == '\n') {
            return;
        }

        // push in the char to the selected gap insertion mode.
        final boolean shiftDown = (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) > 0;
        boolean gapInsertMode = GapInserter.isGapInsertMode(this.viewer);
        // In gap insert mode, a successful gap insertion ends handling. If it fails, the character
        // falls through to normal text insertion.
        if(gapInsertMode && editActions.tryInsertGaps(shiftDown, true)) {
            return;
        }
        // The message is shown, but the character is still inserted afterwards.
        if(shiftDown && this.viewer.isAlignmentOrContig() && !gapInsertMode && this.viewer.selectionManager.hasSelectionOrCursor()) {
            Dialogs.showMessageDialog("Sorry, holding down SHIFT to push the existing characters left is not supported for the current selection or cursor positioning.");
        }
        // Shift + underscore is typed as a gap.
        if(typedKey == '_' &&  shiftDown) {
            typedKey = '-';
        }

        // Pushing existing characters with shift applies only in gap insert mode.
        editActions.insertText(new String(new char[]{typedKey}), shiftDown && gapInsertMode);
    }


    @Override
    public void keyPressed(KeyEvent e) {

        final boolean altDown = (e.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) > 0;
        final boolean ctrlDown = (e.getModifiersEx() & KeyEvent.CTRL_DOWN_MASK) > 0;
        // This flag is passed as the second argument to every cursor movement below: Alt on Mac,
        // Ctrl elsewhere.
        final boolean zoomKeysDown = SystemUtilities.isMac() ? altDown : ctrlDown;
        final boolean shiftDown = (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) > 0;

        final int keyCode = e.getKeyCode();

        if (keyCode == BACKSPACE_KEY_CODE) {
            // Shift and Alt both turn on the alternate delete behaviour.
            editActions.deleteBackward((shiftDown || altDown), true);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_DELETE) {
            editActions.deleteForward((shiftDown || altDown), true);
            e.consume();
        }

        if ( keyCode== KeyEvent.VK_LEFT) {
             selectionController.moveLeft(shiftDown, zoomKeysDown);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_RIGHT) {
            selectionController.moveRight(shiftDown, zoomKeysDown);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_UP) {
            selectionController.moveUp(shiftDown, zoomKeysDown);
            e.consume();
        }

        if (keyCode == KeyEvent.VK_DOWN) {
            selectionController.moveDown(shiftDown, zoomKeysDown);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_HOME) {
            selectionController.moveToStart(shiftDown, zoomKeysDown);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_END) {
            selectionController.moveToEnd(shiftDown, zoomKeysDown);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_PAGE_UP) {
            selectionController.pageUp(shiftDown, zoomKeysDown);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_PAGE_DOWN) {
            selectionController.pageDown(shiftDown, zoomKeysDown);
            e.consume();
        }

        // Runs for every key press, not only Alt, because updateModifierState also reacts to
        // Shift, Ctrl and Meta.
        onAltPressed(e);

        if(keyCode == KeyEvent.VK_ESCAPE) {
            if(TestGeneious.isRunningTest()) {
                GeneralUtilities.println("key event="+e);
                GeneralUtilities.println("key event source="+e.getSource());
            }
            // Escape does one thing, in this order: cancel a running background task, else cancel
            // a drag, else clear the selection.
            if(this.viewer.backgroundTasks.getCurrentTask() != null) {
                this.viewer.backgroundTasks.cancel(1000);
            } else if(!this.viewer.mouseHandler.cancelDrag()) {
                this.viewer.selectionManager.clearSelection();
            }
            e.consume();
        }
    }

    /** True when shift and the zoom modifier are held together. */
    private boolean specialModifierHeld = false;

    /** We need to keep track of whether the Alt key is held separately. */
    private boolean altHeld = false;

    /** True when Alt and Shift are held without the zoom modifier. */
    private boolean ctrlShiftHeld = false;

    /**
     * @return true if shift and the zoom modifier are held.
     */
    public boolean isSpecialModifierHeld() {
        return specialModifierHeld;
    }

    public boolean isAltHeld() {
        return altHeld;
    }

    public boolean isCtrlShiftHeld() {
        return ctrlShiftHeld;
    }

    public void updateModifierState(KeyEvent e) {        
        int keyCode = e.getKeyCode();
        // Only modifier key events recompute the flags. At most one flag ends up true, checked in
        // the order shift+zoom, then Alt+Shift, then Alt.
        if(keyCode == ALT_KEY_CODE || keyCode == SHIFT_KEY_CODE || keyCode == KeyEvent.VK_CONTROL || (SystemUtilities.isMac() && keyCode == KeyEvent.VK_META)) {
            altHeld = false;
            ctrlShiftHeld = false;
            specialModifierHeld = false;
            if (isShiftAndZoomModifier(e)) {
                specialModifierHeld = true;
            } else if ((e.getModifiers() & InputEvent.ALT_MASK) > 0 && (e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
                ctrlShiftHeld = true;
            } else if ((e.getModifiers() & InputEvent.ALT_MASK) > 0) {
                altHeld = true;
            }
            this.viewer.modifierIndicator.update();
        }
    }

    public static boolean isShiftAndZoomModifier(InputEvent e) {
        return (e.getModifiersEx() & KeyEvent.SHIFT_DOWN_MASK) > 0 && (e.getModifiersEx() & ALT_MODIFIER_MASK) > 0;
    }

    @Override
    public void keyReleased(KeyEvent e) {
        onAltReleased(e);
    }


    /**
     * The ALT press consumed on Windows, re-dispatched to the menu bar when ALT is released unless the menu was suppressed.
     */
    private KeyEvent pendingAltEvent = null;

    /**
     * True while the pending ALT event is being re-dispatched to the menu bar.
     */
    private boolean dispatchingAltEvent = false;

    /**
     * Whether re-dispatching the pending ALT event to the menu bar is suppressed.
     */
    private boolean altMenuSuppressed = false;
    /**
     * True while the ALT key is held on Windows.
     */
    private boolean altPressPending = false;

    public void suppressAltMenu() {
        this.altMenuSuppressed = true;  // prevents replay of the ALT event
    }
    private void onAltPressed(KeyEvent e) {
        this.updateModifierState(e);
        // On Windows, Alt is consumed so the menu bar doesn't take focus. The event is kept so it
        // can be replayed on release. The dispatchingAltEvent check stops the replayed event from
        // being captured again.
        if (SystemUtilities.isWindows() && !dispatchingAltEvent && e.getKeyCode() == ALT_KEY_CODE) {
            e.consume();  // prevents launching the menu on Windows
            pendingAltEvent = e;
            // Suppression is reset only on the first press of a hold. Auto-repeated Alt presses
            // therefore don't undo a suppressAltMenu call made while Alt was down.
            if(!altPressPending) {
                altMenuSuppressed = false;
            }
            altPressPending = true;
        }
    }


    private void onAltReleased(KeyEvent e) {
        this.updateModifierState(e);
        if (SystemUtilities.isWindows() && e.getKeyCode() == ALT_KEY_CODE) {
            altPressPending = false;
            if (!altMenuSuppressed && pendingAltEvent != null) {
                // A new event is built because the stored one was consumed on press. The new one
                // starts unconsumed, so the menu bar can act on it.
                KeyEvent copy = new KeyEvent(
                        (Component) pendingAltEvent.getSource(),
                        pendingAltEvent.getID(),
                        pendingAltEvent.getWhen(),
                        pendingAltEvent.getModifiers(),
                        pendingAltEvent.getKeyCode(),
                        pendingAltEvent.getKeyChar(),
                        pendingAltEvent.getKeyLocation());

                // Re-dispatch the ALT press to the menu bar of the enclosing frame.
                dispatchingAltEvent = true;
                AbstractFrame frame = findAbstractFrame(viewer.viewerPanel);
                if (frame != null) {
                    JMenuBar jMenuBar = frame.getJMenuBar();
                    if (jMenuBar != null) {
                        jMenuBar.dispatchEvent(copy);
                    }
                }
            }
            // Both flags are cleared on every Alt release, whether or not the event was replayed.
            altMenuSuppressed = false;
            dispatchingAltEvent = false;
        }
    }

    /**
     * @return AbstractFrame if found or null otherwise
     */
    public static AbstractFrame findAbstractFrame(java.awt.Component c) {
        // Walks up the parent chain, returning null when no ancestor is an AbstractFrame.
        if (c == null) { return null; }
        if (c instanceof AbstractFrame) return (AbstractFrame) c;
        return findAbstractFrame(c.getParent());
    }

}

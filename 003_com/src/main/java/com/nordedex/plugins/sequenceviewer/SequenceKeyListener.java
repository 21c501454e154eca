/*
 * Turns keyboard input on the viewer's main component into editing and navigation. Typed
 * characters go to the AnnotationEditor, Backspace and Delete go to the editor, arrow, Home, End
 * and paging keys go to the SequenceSelection2 navigator, and Escape hides the tooltip or clears
 * the selection. It also tracks whether alt or alt-shift is held, and the cursor manager reads
 * those flags to choose zoom cursors. The flags are recomputed on alt and shift key events and
 * cleared when any canvas component loses focus.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

import com.nordedex.plugins.sequenceviewer.editing.AnnotationEditor;
import unnamed.SequenceSelection2;

final class SequenceKeyListener implements KeyListener {
    private SequenceViewer2 viewer;
    private SequenceSelection2 navigator;
    private AnnotationEditor editor;

    public final static String zoomHelpText = SystemUtilities.isMac() ? "Alt click on a sequence position or annotation, or select a region to zoom in. Alt-shift click to zoom out." : "Ctrl left click on a sequence position or annotation, or select a region to zoom in. Ctrl-shift left click to zoom out.";
    private static final int altMask = SystemUtilities.isMac() ? InputEvent.ALT_MASK : InputEvent.ALT_MASK;
    private static final int altKeyCode = SystemUtilities.isMac() ? KeyEvent.VK_ALT : KeyEvent.VK_ALT;

    /**
     * keyTyped ignores the character when a held modifier matches this mask or the platform menu
     * shortcut mask.
     */
    public final static int ctrlDownMask = SystemUtilities.isMac() ? InputEvent.ALT_DOWN_MASK : InputEvent.ALT_DOWN_MASK;
    public final static int zoomOutModifier = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

    /**
     * Hooks up a sequence key listener to the main component, and resets the modifier state
     * when a canvas component loses focus.
     */
    public SequenceKeyListener(SequenceViewer2 viewer, AnnotationEditor editor, SequenceSelection2 navigator) {
        this.editor = editor;
        this.viewer = viewer;
        this.navigator = navigator;
        this.viewer.mainComponent.addKeyListener(this);
        //add a focus listener to all of the canvas components
        for(JComponent component : viewer.canvasContainer.getCanvasComponents()) {
            component.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    //forget held modifiers once the canvas loses focus
                    altDown = false;
                    altShiftDown = false;
                    // The cursor manager reads the cleared flags, so refreshing here stops a zoom
                    // cursor from staying on screen after focus moves away.
                    viewer.cursorManager.refreshCursor();
                }
            });
        }                                               
    }

    /**
     * Inserts the typed character unless a menu shortcut or alt-graph modifier is held.
     */
    public void keyTyped(KeyEvent e) {
        char keyChar = e.getKeyChar();

        int modifiers = e.getModifiers();
        // A held shortcut or ctrlDownMask modifier marks the keystroke as a command, so no text is
        // inserted.
        if((modifiers & GuiUtilities.MENU_MASK) > 0 || (modifiers & ctrlDownMask) > 0) {
            return;

        }
        editor.insertText(new String(new char[]{keyChar}));
    }

    public void keyPressed(KeyEvent e) {
        boolean optionOrAltDown = (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0;
        // On the Mac, Option is passed as the control flag to each navigator call; elsewhere the
        // real Control key is used.
        boolean controlDown = SystemUtilities.isMac() ? optionOrAltDown : (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0;
        boolean shiftDown = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0;

        int keyID = e.getKeyCode();
        // Each key code matches at most one branch. Matched keys are consumed so that other
        // listeners ignore them. Up and Down map to moveLeftByUnit and moveRightByUnit, and Page
        // Up and Page Down map to moveLeft and moveRight.
        if(keyID == KeyEvent.VK_BACK_SPACE) {
            editor.deleteBackward(optionOrAltDown, true);
            e.consume();
        }
        if(keyID == KeyEvent.VK_DELETE) {
            editor.deleteForward(optionOrAltDown, true);
            e.consume();
        }
        if (keyID == KeyEvent.VK_LEFT) {
            navigator.stepLeft(shiftDown, controlDown);
            e.consume();
        }
        if(keyID == KeyEvent.VK_RIGHT) {
            navigator.stepRight(shiftDown, controlDown);
            e.consume();
        }
        if(keyID == KeyEvent.VK_UP) {
            navigator.moveLeftByUnit(shiftDown, controlDown);
            e.consume();
        }
        if(keyID == KeyEvent.VK_DOWN) {
            navigator.moveRightByUnit(shiftDown, controlDown);
            e.consume();
        }
        if(keyID == KeyEvent.VK_HOME) {
            navigator.moveToLineStart(shiftDown, controlDown);
            e.consume();
        }
        if(keyID == KeyEvent.VK_END) {
            navigator.moveToLineEnd(shiftDown, controlDown);
            e.consume();
        }
        if(keyID == KeyEvent.VK_PAGE_UP) {
            navigator.moveLeft(shiftDown, controlDown);
            e.consume();
        }
        if(keyID == KeyEvent.VK_PAGE_DOWN) {
            navigator.moveRight(shiftDown, controlDown);
            e.consume();
        }
        // Runs on every key press so that pressing alt or shift updates the zoom flags and the
        // cursor; it does nothing for other keys.
        updateModifiers(e);

        // Escape first dismisses an open tooltip popup, and clears the selection state only when
        // no popup is showing.
        if(keyID == KeyEvent.VK_ESCAPE) {
            if(viewer.tooltip.currentPopup() != null) {
                viewer.tooltip.hide(1000);
            }
            else {
                viewer.textLayout.clearSelectionState();
            }
        }
    }

    /**
     * At most one of these flags is true after updateModifiers; both start false and are cleared
     * when a canvas loses focus.
     */
    private boolean altDown = false;
    private boolean altShiftDown = false;

    /**
     * Returns true if the alt key is held without shift
     */
    public boolean isAltDown() {
        return altDown;
    }

    public boolean isAltShiftDown() {
        return altShiftDown;

    }

    /**
     * Updates the alternate key state and refreshes the cursor when alt or shift changes.
     */
    public void updateModifiers(KeyEvent e) {
        int keyCode = e.getKeyCode();
        // Other keys leave the flags untouched. Example: with alt held, pressing shift gives an
        // event carrying both masks, so altShiftDown becomes true and altDown false.
        if(keyCode == altKeyCode || keyCode == KeyEvent.VK_SHIFT) {
            altDown = false;
            altShiftDown = false;
            if((e.getModifiers() & altMask) > 0 && (e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
                altShiftDown = true;
            }
            else if((e.getModifiers() & altMask) > 0) {
                altDown = true;
            }
            //refresh the cursor to reflect the new modifier state
            viewer.cursorManager.refreshCursor();
        }
    }

    public void keyReleased(KeyEvent e) {
        // A release of alt or shift recomputes the flags from the modifiers that the release event
        // reports.
        updateModifiers(e);
    }
}

/*
 * Turns keyboard input on the sequence viewer canvas into editing, cursor-movement and selection
 * calls, and tracks which modifier keys are held so other code can query them. The constructor
 * registers the handler on the canvas and a focus listener on each canvas component. keyTyped
 * sends printable characters to the editing object. keyPressed maps the deletion, arrow, paging
 * and Escape keys. Both keyPressed and keyReleased pass through updateModifierState. On Windows a
 * lone Alt press is consumed and replayed to the enclosing frame's menu bar on release, unless
 * suppressAltMenu was called while Alt was held.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.editing.PasteAnnotationsEdit;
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
    private SequenceViewerContext viewer;
    private SequenceViewerSelectionController selectionHandler;
    private SequenceViewerEditing editing;

    /**
     * Platform-specific help text, which the status bar uses as its default text when no other
     * text is set.
     */
    public static final String zoomHint = SystemUtilities.isMac() ? "Alt click on a sequence position or annotation, or select a region to zoom in. Alt-shift click to zoom out." : "Ctrl left click on a sequence position or annotation, or select a region to zoom in. Ctrl-shift left click to zoom out.";

    private static final int BACKSPACE_KEY_CODE = KeyEvent.VK_BACK_SPACE;//'\b'
    private static final int ALT_KEY_CODE = KeyEvent.VK_ALT;
    public static final int ALT_DOWN_MASK = InputEvent.ALT_DOWN_MASK;
    /**
     * This is the extended (DOWN_MASK) form, for testing getModifiersEx() values, while
     * MENU_MODIFIER below is the older mask form and only matches getModifiers() values.
     */
    public static final int MENU_SHORTCUT_MASK = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;

    public static final int MENU_MODIFIER = SystemUtilities.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK;
    private static final int SHIFT_KEY_CODE = KeyEvent.VK_SHIFT;
    private static final int SHIFT_MODIFIER = KeyEvent.SHIFT_MASK;//1;

    /**
     * The viewer's canvas and canvas host must already exist, since listeners are attached to them
     * here.
     */
    public SequenceViewerKeyHandler(SequenceViewerContext viewer, SequenceViewerEditing editing, SequenceViewerSelectionController selectionHandler) {
        this.editing = editing;
        this.viewer = viewer;
        this.selectionHandler = selectionHandler;

        viewer.canvas.addKeyListener(this);

        for(JComponent component : viewer.canvasHost.getCanvasComponents()) {
            component.addFocusListener(new FocusAdapter() {
                // Clearing these flags on focus loss stops a modifier released while another
                // component had focus from staying set; zoomModifierDown is not touched here.
                public void focusLost(FocusEvent e) {
                    ctrlDown = false;
                    altDown = false;
                    altShiftDown = false;
                    viewer.cursor.refresh(true);
                }
            });
        }
    }


    public void keyTyped(KeyEvent e) {
        char c = e.getKeyChar();
        int mods = e.getModifiersEx();
        // Keystrokes made with a menu shortcut, Alt or Ctrl held are shortcuts rather than
        // residues, so they are never inserted.
        if((mods & GuiUtilities.MENU_MASK) > 0 || (mods & ALT_DOWN_MASK) > 0 || (mods & InputEvent.CTRL_DOWN_MASK) > 0) {
            return;
        }

		if (e.isConsumed())
			return ;
        // Backspace and Delete are handled in keyPressed, so these characters and the other listed
        // codes insert nothing here.
        if (c == BACKSPACE_KEY_CODE || c == KeyEvent.VK_DELETE || c == 27 || c == '\n') return;
        boolean shiftDown = (mods & InputEvent.SHIFT_DOWN_MASK) > 0;
        boolean singleSelection = PasteAnnotationsEdit.isSingleSelection(viewer);
        // With a single selection, a true result from confirmDeletionTip drops the keystroke
        // without inserting anything.
        if(singleSelection && editing.confirmDeletionTip(shiftDown, true)) {
            return;
        }
        // The dialog only informs: the character is still pasted below, but without the shift
        // behaviour, because the second paste argument requires a single selection.
        if(shiftDown && viewer.isAlignment() && !singleSelection && viewer.selectionManager.hasSelection()) {
            Dialogs.showMessageDialog("Sorry, holding down SHIFT to push the existing characters left is not supported for the current selection or cursor positioning.");
        }
        if(c == '_' && shiftDown) {
            c = '-';
        }
        editing.pasteResidues(String.valueOf(c), shiftDown && singleSelection);
    }

    /**
     * Guards keyPressed against re-entry while a handler call is still running; a nested press is
     * logged and dropped.
     */
    private boolean processingKey = false;

    public void keyPressed(KeyEvent e) {
        if(processingKey) {
            Logs.warning("Ignoring key press while still processing an event: " + e);
            return;
        }
        processingKey = true;
        boolean alt = (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) > 0;
        boolean ctrl = (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0;
        // The modifier passed to every move call is Alt on Mac and Ctrl elsewhere, with Shift
        // passed separately as the first argument.
        boolean primaryModifier = SystemUtilities.isMac() ? alt : ctrl;
        boolean shift = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) > 0;

        int keyCode = e.getKeyCode();

        // Either Shift or Alt sets the first argument of both delete calls.
        if (keyCode == BACKSPACE_KEY_CODE) {
            editing.deleteBackward(shift || alt, true);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_DELETE) {
            editing.deleteForward(shift || alt, true);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_LEFT) {
            selectionHandler.moveLeft(shift, primaryModifier);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_RIGHT) {
            selectionHandler.moveRight(shift, primaryModifier);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_UP) {
            selectionHandler.moveUp(shift, primaryModifier);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_DOWN) {
            selectionHandler.moveDown(shift, primaryModifier);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_HOME) {
            selectionHandler.moveHome(shift, primaryModifier);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_END) {
            selectionHandler.moveEnd(shift, primaryModifier);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_PAGE_UP) {
            selectionHandler.pageUp(shift, primaryModifier);
            e.consume();
        }
        if (keyCode == KeyEvent.VK_PAGE_DOWN) {
            selectionHandler.pageDown(shift, primaryModifier);
            e.consume();
        }

        // Runs on every key press, so the modifier flags are recomputed after the navigation keys
        // and before the Escape handling.
        handleWindowsAltKey(e);

        if(keyCode == KeyEvent.VK_ESCAPE) { // same as clicking on nothing really
            if(TestGeneious.isRunningTest()) {
                GeneralUtilities.println("key event=" + e, new Object[0]);
                GeneralUtilities.println("key event source=" + e.getSource(), new Object[0]);
            }

            // Escape first dismisses a visible tooltip; only when no tooltip is shown and no
            // scroll is in progress does it clear the selection.
            if(viewer.toolTips.getTip() != null) {
                viewer.toolTips.hide(1000);
            } else if(!viewer.scrollHelper.isScrolling()) {
                viewer.selectionManager.selectNothing();
            }
            e.consume();
        }

        processingKey = false;
    }

    /**
     * At most one of these four flags is true at a time, because updateModifierState resets them
     * all and then sets one.
     */
    private boolean zoomModifierDown = false;
    private boolean altDown = false;
    private boolean altShiftDown = false;
    private boolean ctrlDown = false;

    public boolean isZoomModifierDown() {
        return zoomModifierDown;
    }

    /**
     * This getter and the two below report false in a sub-viewer, whatever the key state.
     */
    public boolean isAltDown() {
        return altDown && !viewer.isSubViewer();
    }

    public boolean isCtrlDown() {
        return ctrlDown && !viewer.isSubViewer();
    }

    public boolean isAltShiftDown() {
        return altShiftDown && !viewer.isSubViewer();
    }


    // recomputes the modifier flags whenever a modifier key is pressed or released
    public void updateModifierState(KeyEvent e) {
        final int keyCode = e.getKeyCode();
        // Only events for modifier keys change the flags; other key codes leave them as they are.
        // For example, on Windows, holding Ctrl and then pressing Alt gives an event with both
        // held, so isAltMenuShortcut is true and only zoomModifierDown is set.
        if (keyCode == KeyEvent.VK_ALT || keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL || (SystemUtilities.isMac() && keyCode == KeyEvent.VK_META)) {
            altDown = false;
            altShiftDown = false;
            zoomModifierDown = false;
            ctrlDown = false;
            if(SequenceViewerKeyHandler.isAltMenuShortcut(e)) {
                zoomModifierDown = true;
            } else {
                // The checks run from most to least specific, so Alt+Shift is not reported as
                // plain Alt.
                if((e.getModifiers() & KeyEvent.ALT_MASK) > 0 && (e.getModifiers() & KeyEvent.SHIFT_MASK) > 0) {
                    altShiftDown = true;
                } else if((e.getModifiers() & KeyEvent.ALT_MASK) > 0) {
                    altDown = true;
                } else if((e.getModifiers() & SequenceViewerKeyHandler.MENU_MODIFIER) > 0) {
                    ctrlDown = true;
                }
            }
            viewer.cursor.reset();
        }
    }

    /**
     * True when Alt and the platform menu shortcut key (Meta on Mac, Ctrl elsewhere) are held
     * together.
     */
    public static boolean isAltMenuShortcut(InputEvent e) {
        return (e.getModifiersEx() & ALT_DOWN_MASK) > 0 && (e.getModifiersEx() & MENU_SHORTCUT_MASK_EX) > 0;
    }

    private static final int MENU_SHORTCUT_MASK_EX = SystemUtilities.isMac() ? InputEvent.META_DOWN_MASK : InputEvent.CTRL_DOWN_MASK;


    public void keyReleased(KeyEvent e) {
        handleWindowsAltRelease(e);
    }

    // on Windows a lone alt press is held back and replayed to the menu bar on release
    private void handleWindowsAltKey(KeyEvent e) {
        updateModifierState(e);
        // dispatchingAltEvent stops the replayed event from being captured again if it reaches
        // this handler during redispatch. The press is consumed so it has no effect now, and it is
        // saved for keyReleased.
        if(SystemUtilities.isWindows() && !dispatchingAltEvent && e.getKeyCode() == KeyEvent.VK_ALT) {
            e.consume();
            pendingAltEvent = e;

            // Auto-repeat sends repeated presses while Alt is held, and altConsumed is cleared
            // only on the first one, so a suppressAltMenu call made during the hold survives the
            // later repeats.
            if(!altPressedOnWindows) {
                altConsumed = false;
            }
            altPressedOnWindows = true;
        }
    }

    private KeyEvent pendingAltEvent = null;
    private boolean dispatchingAltEvent = false;
    private boolean altConsumed = false;
    private boolean altPressedOnWindows = false;

    /**
     * Called while Alt is held, this stops the held-back Alt press from reaching the menu bar on
     * release.
     */
    public void suppressAltMenu() {
        altConsumed = true;
    }

    private void handleWindowsAltRelease(KeyEvent e) {
        updateModifierState(e);
        if(SystemUtilities.isWindows() && e.getKeyCode() == KeyEvent.VK_ALT) {
            altPressedOnWindows = false;
            if(!altConsumed && pendingAltEvent != null) {
                // A new KeyEvent copies the saved press's source, id, time, modifiers, code, char
                // and location, and is sent to the menu bar of the nearest enclosing
                // AbstractFrame; nothing is sent if no frame is found or the frame has no menu
                // bar.
                KeyEvent redispatch = new KeyEvent((Component) pendingAltEvent.getSource(), pendingAltEvent.getID(), pendingAltEvent.getWhen(), pendingAltEvent.getModifiers(), pendingAltEvent.getKeyCode(), pendingAltEvent.getKeyChar(), pendingAltEvent.getKeyLocation());
                dispatchingAltEvent = true;
                AbstractFrame frame = findFrame(viewer.canvas);
                if(frame != null) {
                    JMenuBar bar = frame.getJMenuBar();
                    if(bar != null) {
                        bar.dispatchEvent(redispatch);
                    }
                }
            }
            // Both flags are reset on every Alt release, whether or not anything was replayed.
            altConsumed = false;
            dispatchingAltEvent = false;
        }
    }

    /**
     * Walks up the parent chain from c and returns the first AbstractFrame found, or null once the
     * top of the chain is passed.
     */
    public static AbstractFrame findFrame(Component c) {
        if(c == null) return null;
        if(c instanceof AbstractFrame) {
            return (AbstractFrame) c;
        } else {
            return findFrame(c.getParent());
        }
    }


}

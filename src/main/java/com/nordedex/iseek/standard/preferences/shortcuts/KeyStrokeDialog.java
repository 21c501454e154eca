/*
 * Shows a dialog holding a read-only text field that records a key combination pressed by the user
 * and hands it back to the caller. The field's key listener checks each press, shows its text
 * form, notes any action that already uses it, and turns the OK action on or off to match. When
 * the user presses OK, that action asks for confirmation before a shortcut is taken from a
 * different action. captureKeyStroke builds the field and gives it the OK action through
 * setOkAction before showing the dialog, then reads the stored key stroke once the dialog returns.
 */
package com.nordedex.iseek.standard.preferences.shortcuts;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Map;

import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Captures a key stroke pressed by a user (used for assigning keyboard shortcuts
 * to Geneious actions).
 */
public class KeyStrokeDialog {
    private static class KeyStrokeCapturer extends JTextField {
        /**
         * Holds the last accepted key stroke; it stays null until a valid combination is pressed
         * and is reset to null after an invalid one.
         */
        private KeyStroke currentKeyStroke = null;
        /**
         * Must be set through setOkAction before any key press, because the key listener and
         * invalidShortcutPressed call it without a null check.
         */
        private Dialogs.DialogAction okAction;
        /**
         * Shown in the "too simple" hint: the command symbol on macOS, otherwise Ctrl.
         */
        private static final String MENU_MASK_STRING = SystemUtilities.isMac() ? "\u2318" : "Ctrl";
        private final Map<KeyStroke, GeneiousActionOptions> alreadyInUse;


        private KeyStrokeCapturer(final Map<KeyStroke, GeneiousActionOptions> alreadyInUse) {
            this.alreadyInUse = alreadyInUse;
            this.setEditable(false);
            this.setForeground(Color.gray);
            this.setText("    Press desired key combination on keyboard             ");
            this.setSelectionColor(Color.white);
            this.setSelectedTextColor(Color.blue);

            addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    int keyCode = e.getKeyCode();
                    // Skips events that carry neither a character nor a key code.
                    if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED && keyCode == KeyEvent.VK_UNDEFINED) {
                        return;
                    }
                    // Plain Escape and Enter are neither captured nor consumed, so other listeners
                    // in the dialog still receive them.
                    if (e.getModifiers() == 0 && (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER)) {
                        return;
                    }
                    //ignore keystrokes that are only modifier keys
                    if (keyCode != KeyEvent.VK_SHIFT && keyCode != KeyEvent.VK_CONTROL && keyCode != KeyEvent.VK_META
                            && keyCode != KeyEvent.VK_ALT) {
                        // Consumed so the key does not also reach other handlers once it is taken
                        // as a shortcut.
                        e.consume();
                        KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, e.getModifiers());
                        setText("    " + GuiUtilities.getStringForKeyStroke(keyStroke));

                        // A press with no modifiers is accepted only for a function key; F13–F24
                        // need their own range because their codes do not follow F12. For example,
                        // plain A is rejected, while plain F5 or Shift+A is accepted.
                        if (e.getModifiers() == 0 && (keyCode < KeyEvent.VK_F1 || keyCode > KeyEvent.VK_F12) &&
                                (keyCode < KeyEvent.VK_F13 || keyCode > KeyEvent.VK_F24)) {
                            invalidShortcutPressed(" - shortcut too simple, hold " + MENU_MASK_STRING + " or similar");
                        } else {
                            setForeground(Color.blue);
                            // A stroke already in use is still accepted here, and the name of its
                            // current action is only appended as a warning. The OK action settles
                            // the conflict.
                            if (alreadyInUse.containsKey(keyStroke)) {
                                setText(getText() + " - currently assigned to " + alreadyInUse.get(keyStroke).getName());
                            }
                            currentKeyStroke = keyStroke;
                            okAction.setEnabled(true);
                        }
                        // Moves the caret back to the start so the leading text stays in view
                        // after text is appended.
                        setCaretPosition(0);
                    }
                }
            });

            // Requests focus whenever the field's hierarchy changes, such as when it is added to
            // the dialog, so key presses reach it without a click.
            this.addHierarchyListener(new HierarchyListener() {

                public void hierarchyChanged(HierarchyEvent e) {
                    requestFocusInWindow();
                }
            });
        }

        /**
         * OK starts disabled, so the dialog cannot be confirmed before a valid key stroke is
         * captured.
         */
        public void setOkAction(Dialogs.DialogAction okAction) {
            this.okAction = okAction;
            this.okAction.setEnabled(false);
        }

        /**
         * Appends the reason to the shown key text, forgets the stored stroke and disables OK, so
         * a rejected press cannot be confirmed.
         */
        private void invalidShortcutPressed(String message) {
            setForeground(Color.red);
            setText(getText() + message);
            currentKeyStroke = null;
            okAction.setEnabled(false);
        }


        public KeyStroke getCurrentKeyStroke() {
            return currentKeyStroke;
        }
    }

        /**
         * Capture a keystroke using the JTextField above.
         * @param parent A component to use as the parent of the dialog.
         * @param alreadyInUse A map of keystrokes that have already been assigned to other actions
         * @param currentActionOptions The options corresponding to the geneious actions for which we are
         *         getting a keystroke.
         * @return The key stroke pressed by the user, or null if the dialog was cancelled.
         */
    public static KeyStroke captureKeyStroke(Component parent, final Map<KeyStroke, GeneiousActionOptions> alreadyInUse, final GeneiousActionOptions currentActionOptions) {
        final KeyStrokeCapturer capturer = new KeyStrokeCapturer(alreadyInUse);

        // Returning false from performed keeps the dialog open. That happens when the stroke
        // belongs to an action with a different identifier and the user does not choose Continue.
        // A stroke already owned by the same action needs no confirmation.
        final Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {

            public boolean performed(GDialog dialog) {
                KeyStroke keyStroke = capturer.getCurrentKeyStroke();
                GeneiousActionOptions overlappingAction = alreadyInUse.get(keyStroke);

                if (overlappingAction != null && !currentActionOptions.getIdentifier().equals(overlappingAction.getIdentifier())) {
                    String CONTINUE = "Continue";
                    Object dialogResult = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{CONTINUE, "Cancel"}, "Shortcut Already Assigned", dialog, Dialogs.DialogIcon.INFORMATION), "The shortcut " + GuiUtilities.getStringForKeyStroke(keyStroke) + " is already assigned to the action " + overlappingAction.getName() + ". If you choose to continue the shortcut will no longer be assigned to the other action.");
                    if (!CONTINUE.equals(dialogResult)) {
                        return false;
                    }
                }
                return true;
            }

        };
        // Must come before the dialog is shown, so that OK starts disabled and the key listener
        // has an action to toggle.
        capturer.setOkAction(okAction);
        Object result = Dialogs.showDialog(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL}, "Choose Shortcut Key", parent, Dialogs.DialogIcon.NO_ICON), capturer);
        // Any result other than Cancel returns the stored stroke, which may be null if no valid
        // combination was accepted.
        if (Dialogs.CANCEL.equals(result)) {
            return null;
        }
        return capturer.getCurrentKeyStroke();
    }

}

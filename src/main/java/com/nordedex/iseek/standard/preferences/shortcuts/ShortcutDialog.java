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
 * Dialog for asking user for a keyboard shortcut
 *
 */
public class ShortcutDialog {

    /**
     * Prompt the user for a keyboard shortcut
     * @param relativeTo the parent window to display the dialog relative to
     * @param alreadyInUse map of key strokes that are already in use for other actions
     * @param option the action for which we are assigning a shortcut
     * @return the KeyStroke for the shortcut selected by the user, or null if the dialog was cancelled.
     */
    public static KeyStroke captureKeyStroke(Component relativeTo, final Map<KeyStroke, GeneiousActionOptions> alreadyInUse, final GeneiousActionOptions option) {
        // Shares the caller's in-use map so the field can name the current owner while keys are
        // pressed.
        final KeyStrokeCapturer component = new KeyStrokeCapturer(alreadyInUse);
        //XXX is there a way to do this so the key presses look like menus?  ie under windows they don't display in the text box
        final Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
            public boolean performed(GDialog dialog) {
                // cur is null only if OK was somehow used without a valid stroke; OK stays
                // disabled until a valid stroke is captured.
                KeyStroke cur = component.getCurrentKeyStroke();
                GeneiousActionOptions already = alreadyInUse.get(cur);
                // Identifiers are compared so reassigning a stroke the action already owns raises
                // no clash prompt.
                if(already != null && !option.getIdentifier().equals(already.getIdentifier())) {
                    String replace = "Continue";
                    if(!replace.equals(Dialogs.showDialog(
                            new Dialogs.DialogOptions(
                                    new String[]{replace, "Cancel"},
                                    "Shortcut Already Assigned",
                                    dialog,
                                    Dialogs.DialogIcon.INFORMATION
                            ),
                            "The shortcut " + GuiUtilities.getStringForKeyStroke(cur) + " is already assigned to the action " + already.getName() + ". If you" +
                                    " choose to continue the shortcut will no longer be assigned to the other action."))
                    ) {
                        // Returning false keeps the capture dialog open so another key can be
                        // tried.
                        return false;
                    }
                }
                return true;
            }
        };
        component.setOkAction(okAction);
        
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, Dialogs.CANCEL}, "Choose Shortcut Key", relativeTo, Dialogs.DialogIcon.NO_ICON);
        Object selectedValue = Dialogs.showDialog(
                options,
                component);
        // Any result other than Cancel, such as closing the window, falls through and returns
        // whatever was last captured, possibly null.
        if(Dialogs.CANCEL.equals(selectedValue)) {
            return null;
        }
        return component.getCurrentKeyStroke();
    }


    /**
     * A text component that only allows a single key stroke to be entered into it
     */
    private static class KeyStrokeCapturer extends JTextField {
        private KeyStroke currentKeyStroke = null;
        private Dialogs.DialogAction okAction;

        /**
         * The Command symbol is used on macOS and Ctrl elsewhere, matching the platform menu
         * modifier shown in hints.
         */
        private static final String MENU_MASK_STRING = SystemUtilities.isMac() ? "\u2318" : "Ctrl";

        private final Map<KeyStroke, GeneiousActionOptions> alreadyInUse;

        /**
         * @param alreadyInUse map of key strokes that are already in use by other actions
         */
        private KeyStrokeCapturer(Map<KeyStroke, GeneiousActionOptions> alreadyInUse) {
            this.alreadyInUse = alreadyInUse;
            
            // Not editable so typed characters never enter the text; the text is set only from
            // captured strokes.
            setEditable(false);
            setForeground(Color.gray);
            setText("    Press desired key combination on keyboard             ");
            setSelectionColor(Color.white);
            setSelectedTextColor(Color.blue);

            addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent keyEvent) {
                    int keyCode = keyEvent.getKeyCode();
                    if (keyEvent.getKeyChar() == KeyEvent.CHAR_UNDEFINED && keyCode == KeyEvent.VK_UNDEFINED) {
                        //throw away undefined key events
                        return;
                    }

                    // Bare Escape and Enter must reach the dialog's cancel and default buttons, so
                    // they are not captured.
                    if(keyEvent.getModifiers() == 0 && (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_ENTER)){
                        //throw away, let cancel/default buttons grab these
                        return;
                    }

                    // A lone modifier press comes before the real key, so it must not replace a
                    // captured stroke.
                    if(keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_META || keyCode == KeyEvent.VK_ALT) {
                        //throw away, this is a sign of intention to enter a more complete keystroke
                        return;
                    }

                    // Consumed so the dialog does not also act on the chosen combination.
                    keyEvent.consume();

                    KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, keyEvent.getModifiers());

                    setText("    " + GuiUtilities.getStringForKeyStroke(keyStroke));
                    // Strokes without a modifier are refused unless they are function keys. F1 to
                    // F12 pass, and so do key codes 0xF000 to 0xF00B, for example 0xF000 itself.
                    // Such a refusal also clears any earlier valid stroke.
                    if(keyEvent.getModifiers() == 0 && (!(keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12) && !(keyCode >= 0xF000 && keyCode <= 0xF00b))) {
                        invalidShortcutPressed(" - shortcut too simple, hold " + MENU_MASK_STRING + " or similar");
                    } else {
                        setForeground(Color.blue);
                        if(alreadyInUse.containsKey(keyStroke)) {
                            setText(getText() + " - currently assigned to " + alreadyInUse.get(keyStroke).getName());
                        }
                        currentKeyStroke = keyStroke;
                        okAction.setEnabled(true);
                    }
                    setCaretPosition(0);  // make sure we show beginning of KeyStroke if too long to fit in comp
                }
            });

            addHierarchyListener(new HierarchyListener() {
                public void hierarchyChanged(HierarchyEvent e) {
                    // Focus is requested whenever the field is added to a window, so the first key
                    // press goes to it without a click.
                    requestFocusInWindow();
                }
            });
        }

        /**
         * Set the ok action used in the dialog.  We need a reference to this so that we can change its enabled state
         *
         * @param okAction the action for the ok button in the dialog invoking this text component
         */
        public void setOkAction(Dialogs.DialogAction okAction) {
            this.okAction = okAction;
            // OK starts disabled and is enabled only by a valid stroke; this must be called before
            // showing the dialog, because key handling dereferences okAction.
            this.okAction.setEnabled(false);
        }

        /**
         * Called when the user presses an invalid key stroke (for example, not involving a special key) so we need to
         * display an error message
         *
         * @param add a suffix to add to the invalid key stroke text displayed in the text field
         */
        private void invalidShortcutPressed(String add) {
            setForeground(Color.red);
            setText(getText() + add);
            currentKeyStroke = null;
            okAction.setEnabled(false);
        }

        /**
         * @return the current key stroke at the time of querying, or null if the user pressed no key stroke or pressed
         * an unsupported key stroke (eg one without a modifier)
         */
        public KeyStroke getCurrentKeyStroke() {
            return currentKeyStroke;
        }
    }
}

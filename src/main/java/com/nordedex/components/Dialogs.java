package com.nordedex.components;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Simple message and confirmation dialogs built on JOptionPane. The int arguments are JOptionPane
 * message types (e.g. 0 = ERROR_MESSAGE, -1 = PLAIN_MESSAGE).
 */
public class Dialogs {

    private Dialogs() {
    }

    /**
     * Size limits and title used by {@link GDialog}.
     */
    public static class DialogOptions {
        public final String title;
        public int maxWidth = 570;
        public int maxHeight = 600;

        public DialogOptions(String title) {
            this.title = title;
        }
    }

    /**
     * A button of a dialog, known by its label.
     */
    public static class Action {
        public final String label;

        public Action(String label) {
            this.label = label;
        }
    }

    public static final Action OK = new Action("OK");
    public static final Action CANCEL = new Action("Cancel");

    public static void showError(Component parent, String message, String title, int messageType) {
        JOptionPane.showMessageDialog(parent, message, title, messageType);
    }

    public static void showMessageDialog(Component parent, String message) {
        JOptionPane.showMessageDialog(parent, message);
    }

    /**
     * Shows the content in a modal OK/Cancel dialog.
     *
     * @return true if the user chose OK
     */
    public static boolean showDialog(JComponent content, String title, int messageType) {
        int result = JOptionPane.showConfirmDialog(null, content, title, JOptionPane.OK_CANCEL_OPTION, messageType);
        return result == JOptionPane.OK_OPTION;
    }
}

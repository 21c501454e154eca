package com.nordedex.components;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class OrderingDialog {

    /**
     * Shows a dialog that allows the user to change the ordering of the list, but not the contents
     *
     * @param message message to tell the user what they are changing the order for
     * @param list    the list to reorder (modified underneath you)
     * @return true iff the user accepted the dialog, false otherwise
     * @param <T> the type of Objects in the list
     */
    public static <T> boolean showOrderingDialog(String message, List<T> list) {
        JPanel dialogContentsPane = new JPanel(new BorderLayout(5, 5));
        JLabel messageTextField = new JLabel(message);
        dialogContentsPane.add(messageTextField, BorderLayout.NORTH);
        // Shows 10 rows; the panel reorders the caller's list directly even if the dialog is then
        // cancelled.
        ObjectOrderingPanel orderingPanel = new ObjectOrderingPanel(list, 10);
        dialogContentsPane.add(orderingPanel, BorderLayout.CENTER);

        JOptionPane optionPane = new JOptionPane(dialogContentsPane,
                JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
        JDialog dialog = optionPane.createDialog(null, "Choose ordering");

        dialog.pack();
        dialog.setVisible(true);
        int result = JOptionPane.CANCEL_OPTION;
        Integer dialogResult = (Integer) optionPane.getValue();
        // A dialog closed without a choice gives null or CLOSED_OPTION, and either is treated as
        // cancel.
        if (dialogResult != null && dialogResult != JOptionPane.CLOSED_OPTION) {
            result = dialogResult;
        }
        dialog.dispose();

        return result == JOptionPane.OK_OPTION;
    }

}

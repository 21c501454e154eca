package com.nordedex.components;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ObjectOrderingDialog {
    /**
     * Shows a dialog and allows the user to order the supplied objects
     * @param title The title of the dialog
     * @param objects The objects to be able to be ordered
     * @param <T> The type of objects
     * @return True if the user clicked OK and false if the user clicked cancel
     */
    public static <T> boolean orderObjects(String title, List<T> objects) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(title), BorderLayout.NORTH);
        ObjectOrderingPanel<T> content = new ObjectOrderingPanel<T>(objects, 10);
        panel.add(content, BorderLayout.CENTER);

        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
        JDialog dialog = pane.createDialog(null, "Choose ordering");
        dialog.pack();
        // This blocks until the user dismisses the dialog, because createDialog makes it modal.
        dialog.setVisible(true);

        int result = JOptionPane.CANCEL_OPTION; // if they just close the dialog, treat it as a cancel.
        Integer value = (Integer)pane.getValue();
        // An option button leaves its index as the value. Closing the window leaves null or
        // CLOSED_OPTION, and both count as cancel.
        if(value != null && value != JOptionPane.CLOSED_OPTION)
            result = value;

        dialog.dispose();
        // 0 is OK_OPTION.
        return result == 0;
    }
}

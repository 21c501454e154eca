/*
 * Shows a modal OK/Cancel option pane that holds a label and an ObjectOrderingPanel over the
 * caller's list, and reports whether OK was chosen.
 */
package com.nordedex.components;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ObjectOrderingDialog
{
    /**
     * Presents a dialog with an ObjectOrderingPanel for this list of Objects.
     * @return true if the user chose OK
     */
    public static boolean showOrderingDialog(String description, List objects)
    {
        // talk to the user.
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        JLabel label = new JLabel(description);
        mainPanel.add(label, BorderLayout.NORTH);
        // The panel reorders the given list in place, so any moves stay in it whichever button
        // closes the dialog.
        ObjectOrderingPanel orderingPanel = new ObjectOrderingPanel(objects, 10);
        mainPanel.add(orderingPanel, BorderLayout.CENTER);
        JOptionPane pane = new JOptionPane(mainPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
        JDialog dialog = pane.createDialog(null, "Choose ordering");
        dialog.pack();
        // The pane's dialog is modal, so this call returns only once the dialog has closed.
        dialog.setVisible(true);

        int result = JOptionPane.CANCEL_OPTION;
        // The value is null or CLOSED_OPTION when the window is closed without pressing a button;
        // both leave result as CANCEL_OPTION.
        Integer integerResult = (Integer)pane.getValue();
        if(integerResult != null && integerResult != JOptionPane.CLOSED_OPTION)
        {
            result = (((Integer)pane.getValue()).intValue());
        }
        dialog.dispose();
        // Only OK_OPTION gives true; cancel, close and any other value give false.
        switch(result)
        {
            case JOptionPane.CANCEL_OPTION:
                return false;
                
            case JOptionPane.OK_OPTION:
                return true;
        }
        return false;
    }

}

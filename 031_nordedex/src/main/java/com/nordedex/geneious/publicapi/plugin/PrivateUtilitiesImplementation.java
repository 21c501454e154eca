/*
 * Supplies the Swing helpers behind PrivateUtilities: setImplementation registers one instance
 * with PrivateUtilities, and its methods then open a file-finding dialog or a file chooser, build
 * a toolbar button from a NordedexAction, and create ProOnly check boxes and labels.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.components.FindFileDialog;
import com.nordedex.components.ProOnly;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class PrivateUtilitiesImplementation implements PrivateUtilities.Implementation {

    public static void setImplementation() {
        PrivateUtilities.setImplementation(new PrivateUtilitiesImplementation());
    }

    /**
     * The dialog is shown first, so getResult is read only after showDialog has returned.
     */
    public String showFindFileDialog(String title, String message) {
        FindFileDialog d = new FindFileDialog(title, message);
        d.showDialog();
        return d.getResult();
    }


    public File getLoadFile(String title) {
        return FileUtils.chooseFileToLoad(title);
    }

    @Override
    public AbstractButton createToolbarButton(String toolTip) {
        // Only the tool tip is filled in and the action's handler is empty, so clicking the
        // returned button does nothing by itself.
        return GuiUtils.makeToolbarButton(new NordedexAction(new NordedexActionOptions(toolTip,
                "", null, null, null, false, false,
                null, false, 0.0, true)) {
            @Override
            public void actionDone(ActionEvent e) {
            }
        });
    }

    @Override
    public JCheckBox createProOnlyCheckBox(String text) {
        return new ProOnly.CheckBox(text);
    }

    @Override
    public JLabel createProOnlyLabel(String text) {
        return new ProOnly.Label(text);
    }
}

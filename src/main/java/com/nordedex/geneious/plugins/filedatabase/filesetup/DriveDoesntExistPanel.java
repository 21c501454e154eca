/*
 * Tells the user that the drive holding the database location is not connected, showing the path
 * in bold inside a centered message. It offers one button, which hands control back to the owning
 * FileSetupPanel to set its internal panel again.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shown when the database location is on a drive that is not connected: tells the user, and checks again when
 * asked.
 */
class DriveDoesntExistPanel extends FileSetupInternalPanel {

    DriveDoesntExistPanel(final FileSetupPanel parent, String path) {
        super(parent, path);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        JLabel label = new GLabel("<html><center>The drive holding the database location<br><b>" + path
                + "</b><br>is not connected. Connect it, or change the database location.</center></html>");
        label.setAlignmentX(0.5f);
        label.setHorizontalAlignment(JLabel.CENTER);
        add(label);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        // Registered so that whiten() gives the button row the same white background as this
        // panel.
        addComponentToWhiten(buttonPanel);
        JButton checkAgainButton = new GButton("Check again");
        checkAgainButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Nothing is checked here; the button leaves the decision entirely to the parent's
                // setInternalPanel().
                parent.setInternalPanel();
            }
        });
        buttonPanel.add(checkAgainButton);
        add(buttonPanel);
    }
}

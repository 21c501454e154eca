/*
 * Asks the user how the missing files of a database should be set up, with a centered message
 * stacked above a row of two buttons. Each button passes the choice back to the FileSetupPanel
 * that owns this panel, which decides what comes next. This panel declares no state of its own
 * beyond what FileSetupInternalPanel holds.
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
 * Shown when the files of the database are missing and no set-up method has been chosen yet: asks the user
 * whether the program should download them or whether they will do it themselves.
 */
class ChooseMethodPanel extends FileSetupInternalPanel {

    ChooseMethodPanel(final FileSetupPanel parent, String path) {
        super(parent, path);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        // The message gets the database name from parent.getFileDatabase(), so the parent must
        // already have its database when this panel is built.
        JLabel label = new GLabel("<html><center>Before you can use " + parent.getFileDatabase().getName()
                + ", its files need to be downloaded.<br>Some or all of the required files are missing.</center></html>");
        // setAlignmentX centers the label within the vertical BoxLayout, and
        // setHorizontalAlignment centers its text inside the label; the HTML block needs both to
        // sit in the middle.
        label.setAlignmentX(0.5f);
        label.setHorizontalAlignment(JLabel.CENTER);
        add(label);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        // Registering the button row makes whiten() paint it white as well; otherwise this opaque
        // JPanel would keep its default background behind the buttons.
        addComponentToWhiten(buttonPanel);
        JButton downloadButton = new GButton("Download automatically");
        downloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                parent.geneiousDoes();
            }
        });
        buttonPanel.add(downloadButton);
        JButton myselfButton = new GButton("Tell me how to do it myself");
        myselfButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                parent.doItMyself();
            }
        });
        buttonPanel.add(myselfButton);
        add(buttonPanel);
    }
}

/*
 * Shows a white panel telling the user that Pfam files are missing, with two buttons that hand the
 * choice back to the owning PfamServicesPanel. One button calls chooseGeneiousDownload and the
 * other calls chooseDoItYourself. The label text is set on the Swing event thread through
 * showMissingFilesMessage.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.components.GButton;
import com.nordedex.components.GLabel;
import com.nordedex.components.GPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * This is displayed when the databases are not found, to ask the user how to proceed.
 */
public class ChooseMethodPanel extends PfamServicesInternalPanel {
    // will put an explanatory message into this when the panel is constructed
    public JLabel label = new GLabel();

    public ChooseMethodPanel(final PfamServicesPanel panel) {
        super(panel);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        JPanel space = new GPanel();
        space.setBackground(Color.WHITE);
        // A white spacer 30 pixels high pushes the label down from the top edge; the zero width
        // leaves horizontal sizing to the layout.
        space.setPreferredSize(new Dimension(0, 30));
        add(space);
        // The text is posted to the event queue, so the label is still empty when the constructor
        // returns and is filled in afterwards.
        showMissingFilesMessage();
        label.setAlignmentX(0.5f);
        label.setHorizontalAlignment(JLabel.CENTER);
        add(label);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.setBackground(Color.WHITE);
        JButton downloadButton = new GButton("Let Geneious do it");
        downloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                panel.chooseGeneiousDownload();
            }
        });
        buttonPanel.add(downloadButton);
        JButton myselfButton = new GButton("Tell me how to do it myself");
        myselfButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                panel.chooseDoItYourself();
            }
        });
        buttonPanel.add(myselfButton);
        add(buttonPanel, BorderLayout.CENTER);
    }

    /**
     * Because the text change is queued with invokeLater, this can be called from threads other
     * than the event thread; repeated calls only set the same text again.
     */
    public void showMissingFilesMessage() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                label.setText("<html><center>Before you can search the Pfam databases, you will need to download them.<br>  " +
                        "Currently you are missing some or all of the required files</center></html>");
            }
        });
    }

}

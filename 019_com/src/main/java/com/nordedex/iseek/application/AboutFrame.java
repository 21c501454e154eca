/*
 * Builds and shows the About dialog: a logo, HTML about text in a transparent scroll pane over a
 * background image, and a button row. One button toggles the text pane between the about text and
 * a license agreement read from a file, and the logo's visibility records which of the two is
 * shown. Close, Escape and the window's close control all dispose the dialog.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * shows about dialog
 *
 */
@SuppressWarnings({"ALL"})
public class AboutFrame extends JDialog {

    // Only records the parent; initialise must be called afterwards to build the content and show
    // the dialog.
    public AboutFrame(Frame parent) throws HeadlessException {
        super(parent);
    }

    public void initialise() {
        setTitle("About " + Geneious.getName());

        final Image image = IconUtilities.getImage("about_background.png");
        // Waits until the background image is fully loaded before the panel that paints it is
        // built; if the wait is interrupted, construction continues with whatever has loaded.
        MediaTracker mt = new MediaTracker(this);
        mt.addImage(image, 0);
        try {
            mt.waitForAll();
        }
        catch (InterruptedException e) {
            //do nothing
        }
        getContentPane().setLayout(new BorderLayout());

        JPanel about = new BackgroundPanel(image, new BorderLayout(0, 15));
        about.setBackground(new Color(1f, 1f, 1f));

        about.setBorder(new EmptyBorder(10, 20, 10, 20));
        Icon geneiousLogo = IconUtilities.getIcons("geneious_withName.png").getOriginalIcon();
        final JLabel iconLabel = new JLabel(geneiousLogo);
        iconLabel.setOpaque(false);
        final JTextPane text = new JTextPane();
        // HTML content type, so links in the about string are rendered and followed through the
        // hyperlink listener.
        text.setContentType("text/html");
        final String aboutText = ISeekApplication.getAboutString();
        text.setText(aboutText);
        text.setOpaque(false);
        text.addHyperlinkListener(new DefaultHyperlinkListener());
        text.setEditable(false);


        final SimpleAttributeSet attributes = new SimpleAttributeSet();

        // Centres every paragraph of the current content; setText replaces the content, so the
        // toggle below has to apply this again.
        StyleConstants.setAlignment(attributes, StyleConstants.ALIGN_CENTER);
        text.setParagraphAttributes(attributes, true);

        final JScrollPane scrollPane = new JScrollPane(text, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);
        String agreement;
        try {
            // Path is relative to the working directory; any IOException falls back to a short
            // HTML message that links to the online license agreement.
            agreement = FileUtilities.getTextFromFile(new File("resources" + File.separator + "GENEIOUS software license agreement for downloads.html"));
        } catch (IOException e) {
            e.printStackTrace();
            agreement = "<html>Failed to load license agreement, please see " + Program.URLs.asLink(Program.URLs.licenseAgreement()) + "<html>";
        }
        // A final copy, so the toggle listener below can capture the agreement text.
        final String finalAgreement = agreement;

        GPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        final GButton legalButton = new GButton("License Agreements");
        final GButton closeButton = new GButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                AboutFrame.this.setVisible(false);
                AboutFrame.this.dispose();
            }
        });

        legalButton.setOpaque(false);
        closeButton.setOpaque(false);
        // Button order depends on platform: on Mac Close is added last, so in the right-aligned
        // flow it sits rightmost; elsewhere the license button is rightmost.
        if(SystemUtilities.isMac()) {
            buttonPanel.add(legalButton);
            buttonPanel.add(closeButton);
        } else {
            buttonPanel.add(closeButton);
            buttonPanel.add(legalButton);
        }

        legalButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Flips the logo first; its new visibility then picks the button label, the text
                // and the alignment, so visible means about mode and hidden means agreement mode.
                iconLabel.setVisible(!iconLabel.isVisible());
                legalButton.setText(iconLabel.isVisible() ? "License Agreements" : "About Geneious");
                text.setText(iconLabel.isVisible() ? aboutText : finalAgreement);
                // Centring is reapplied only for the about text; the agreement keeps the pane's
                // default alignment.
                if(iconLabel.isVisible()) {
                    text.setParagraphAttributes(attributes, true);
                }
                // Scrolls the newly set text back to its start.
                text.setCaretPosition(0);
            }
        });
        about.add(iconLabel, BorderLayout.NORTH);
        about.add(scrollPane, BorderLayout.CENTER);
        about.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(about, BorderLayout.CENTER);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Enter in the dialog triggers Close.
        getRootPane().setDefaultButton(closeButton);
        getRootPane().setOpaque(false);


        // Close the dialog when Escape is pressed
        AbstractAction escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                AboutFrame.this.setVisible(false);
                AboutFrame.this.dispose();
            }
        };
        text.getActionMap().put("closeAbout", escapeAction);
        // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has focus,
        // not only the text pane.
        text.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeAbout");

        pack();
        // Widens the packed size by 20 pixels and keeps the packed height.
        setSize(new Dimension(getSize().width + 20, getSize().height));

        setLocationRelativeTo(GuiUtilities.getMainFrame());
        // The dialog becomes visible as the final step of initialise, once all content is added
        // and sized.
        setVisible(true);
    }
}

/*
 * Builds and shows the About dialog. initialise loads a background image, the product logo and the
 * HTML about text into a panel, adds Close and License buttons and an Escape binding, then packs
 * the dialog and shows it centred on the main frame. The License button switches the text pane
 * between the about text and the license HTML, using the logo label's visibility as the state
 * flag. The constructor only records the owner, so initialise must be called to fill and display
 * the dialog.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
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
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * {@link AboutFrame} is a dialog that displays the Geneious About box.
 */
public class AboutFrame extends JDialog {


    public AboutFrame(Frame owner) throws HeadlessException {
        super(owner);
    }

    public void initialise() {
        setTitle("About " + Geneious.getName());
        Image aboutImage = IconUtilities.getImage("about_background.png");
        // Blocks until the background image is fully loaded before it is handed to
        // BackgroundPanel.
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(aboutImage, 0);
        try {
            tracker.waitForAll();
        } catch (InterruptedException e) {
            // interruption while waiting for the image is ignored
        }
        getContentPane().setLayout(new BorderLayout());

        JPanel aboutPanel = new BackgroundPanel(aboutImage, new BorderLayout(0, 15));
        aboutPanel.setBackground(new Color(1.0f, 1.0f, 1.0f));
        aboutPanel.setBorder(new EmptyBorder(10, 20, 10, 20));

        Icons icons = IconUtilities.getIcons("geneious_withName.png");
        Icon imageLabel = icons.getOriginalIcon();
        final JLabel label = new JLabel(imageLabel);
        label.setOpaque(false);

        final JTextPane aboutPane = new JTextPane();
        aboutPane.setContentType("text/html");
        // Kept in a final variable so the license toggle can restore the same text later.
        final String aboutText = MainApplication.getAboutString();
        aboutPane.setText(aboutText);
        aboutPane.setOpaque(false);
        aboutPane.addHyperlinkListener(new DefaultHyperlinkListener());
        aboutPane.setEditable(false);

        // setText replaces the document content, so the toggle reapplies these centring attributes
        // whenever it restores the about text.
        final SimpleAttributeSet paragraphAttributes = new SimpleAttributeSet();
        StyleConstants.setAlignment(paragraphAttributes, StyleConstants.ALIGN_CENTER);
        aboutPane.setParagraphAttributes(paragraphAttributes, true);
        JScrollPane scrollPane = new JScrollPane(aboutPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);
        // Together with the non-opaque pane and viewport, this lets the background image show
        // through behind the text.
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        // Fallback text shown if the license file cannot be read; it links to the license URL from
        // BuildInfo.
        String licenseText = "<html>Failed to load license agreement, please see " + BuildInfo.Links.formatLink(BuildInfo.Links.getLicenseUrl()) + "<html>";
        try {
            // The path is relative, so it resolves against the process working directory; a read
            // failure leaves the fallback text and prints the stack trace.
            licenseText = FileUtilities.getTextFromFile(new File("resources" +  File.separator + "GENEIOUS software license agreement for downloads.html"));
        } catch (IOException e) {
            e.printStackTrace();
        }

        GPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        final GButton licenseButton = new GButton("License Agreements");
        GButton closeButton = new GButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });

        licenseButton.setOpaque(false);
        closeButton.setOpaque(false);

        // On Mac the License button comes first and Close sits at the right edge; on other
        // platforms Close comes first.
        if (SystemUtilities.isMac()) {
            buttonPanel.add(licenseButton);
            buttonPanel.add(closeButton);
        } else {
            buttonPanel.add(closeButton);
            buttonPanel.add(licenseButton);
        }

        // A separate final copy is needed because licenseText is reassigned above, and the
        // anonymous listener can only capture final locals.
        final String finalLicenseText = licenseText;
        licenseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The first click hides the logo, relabels the button "About Geneious" and loads
                // the license text; the second click reverses all three.
                label.setVisible(!label.isVisible());
                licenseButton.setText(label.isVisible() ? "License Agreements" : "About Geneious");
                aboutPane.setText(label.isVisible() ? aboutText : finalLicenseText);
                if(label.isVisible()) {
                    aboutPane.setParagraphAttributes(paragraphAttributes, true);
                }
                // Scrolls back to the top after each swap, whichever text is now shown.
                aboutPane.setCaretPosition(0);
            }
        });

        aboutPanel.add(label, BorderLayout.NORTH);
        aboutPanel.add(scrollPane, BorderLayout.CENTER);
        aboutPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(aboutPanel, BorderLayout.CENTER);


        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Pressing Enter triggers Close, because Close is the root pane's default button.
        getRootPane().setDefaultButton(closeButton);

        getRootPane().setOpaque(false);
        Action closer = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        };
        aboutPane.getActionMap().put("closeAbout", closer);
        // The WHEN_IN_FOCUSED_WINDOW binding makes Escape close the dialog whichever component
        // inside it has focus.
        aboutPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "closeAbout");

        pack();

        Dimension size = getSize();
        // Widens the packed size by 20 pixels and keeps the packed height.
        setSize(new Dimension(size.width + 20, size.height));
        setLocationRelativeTo(GuiUtilities.getMainFrame());
        setVisible(true);
    }
}

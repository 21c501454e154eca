/*
 * Builds and shows the application's About dialog. getAboutString assembles one HTML block with
 * version, build, Java runtime, license descriptions, an optional upgrade notice when a license
 * message exists, and support links. initialise lays that text out beside the logo and wires the
 * license-text toggle, a hidden helix revealed by double-click, Close and Escape handling. It
 * finishes by sizing, centring and showing the dialog. Nothing is built until initialise is called
 * after construction.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.plugins.stylizedDnaHelix.HelixAnimation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import org.virion.jam.framework.JeblDialog;

/**
 * Displays the about information for the application
 */
public class AboutFrame extends JeblDialog {

        /**
         * Only passes the owner to the dialog superclass; the content is built later by
         * initialise.
         */
        public AboutFrame(Frame owner) throws HeadlessException {
            super(owner);
        }

    /**
     * Lines are joined with HTML line breaks rather than newlines because the result is shown in
     * an HTML text pane.
     */
    private static String getAboutString() {
        StringBuilder buf = new StringBuilder();
        String newLine = "<br>";
        // Calling equals on the literal means a missing data-model property yields false, so no
        // suffix is added and nothing throws.
        buf.append(LicenseDialogs.withQueuedLabel(AppBuild.getVersionName(true)))
           .append(newLine).append("Build ").append(AppBuild.getBuildNumber()).append(newLine)
           .append("Java Version ")
           .append(System.getProperty("java.runtime.version"))
           .append("64".equals(System.getProperty("sun.arch.data.model")) ? " (64 bit)" : "")
           .append(newLine).append(newLine)
           .append(GeneiousLicenseImplementation.getLicenseDescription())
           .append(PluginLicenses.describeActiveLicenses())
           .append(newLine).append(newLine);

        String expiresPurelyDueToUltra = GeneiousLicenseImplementation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
        // A null message means the notice does not apply; only a non-null message adds the
        // unlicensed block with its upgrade link.
        if(expiresPurelyDueToUltra != null) {
            buf.append("<b>Version Unlicensed</b>").append(newLine);
            buf.append(expiresPurelyDueToUltra).append(". You can").append(newLine);
            buf.append("<a href=\"").append(AppBuild.links.getUpgradeUrl()).append("\">");
            buf.append("purchase an upgrade").append("</a>");
            buf.append(" to continue using ").append(AppBuild.getProductName()).append(".").append(newLine).append(newLine);
        }

        buf.append("Website: ");
        buf.append("<a href=\"https://www.examplesoft.example\">www.examplesoft.example</a>").append(newLine);
        buf.append("Support: ");
        buf.append("<a href=\"").append(AppBuild.links.getSupportUrl()).append("\">").append(AppBuild.links.getSupportUrl()).append("</a>").append(newLine);
        buf.append("Created by the Examplesoft development team").append(newLine);
        buf.append("Copyright &copy; 2005-2020 Examplesoft Ltd. All rights reserved.");
        buf.append(newLine).append(newLine);
        buf.append("Geneious is a registered trademark of Examplesoft Ltd. " +
                            " <br>Applicable in all regions.").append(newLine);buf.append(newLine);
        buf.append("This software contains features relating to Gateway").append("\u00AE cloning.").append(newLine).append("Gateway is a registered trademark of Invitrogen Corporation.").append(newLine);
        // The whole block is wrapped in a centre tag so every line, links included, is centred in
        // the pane.
        return "<center>" + buf.toString() + "</center>";
    }

    /**
     * Sets up the user interface
     */
    public void initialise() {
        setTitle("About " + Geneious.getName());
        getContentPane().setLayout(new BorderLayout());
        JPanel p2 = new JPanel(new BorderLayout(0, 15));
        p2.setBackground(new Color(1.0f, 1.0f, 1.0f));
        p2.setBorder(new EmptyBorder(10, 20, 10, 20));
        Icon icon = IconUtilities.getIcons("geneious_prime.png", "geneious_prime2x.png").getOriginalIconForRetina();
        final JLabel aboutImage = new JLabel(icon);

        aboutImage.setOpaque(false);
        // Computed once and captured, so the toggle below can restore the about text without
        // rebuilding it.
        final String aboutString = getAboutString();
        final JTextPane html = GTextPane.createHtmlPane(aboutString);

        // With no horizontal scrollbar the HTML wraps to the dialog width, while long text such as
        // the license agreements scrolls vertically.
        JScrollPane aboutText = new JScrollPane(html, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        aboutText.setBorder(null);
        // The scroll pane and its viewport are made non-opaque so the white background of p2 shows
        // behind the text.
        aboutText.setOpaque(false);
        aboutText.getViewport().setOpaque(false);

        // The license text is loaded once, up front, and reused on every toggle.
        final String licenseAgreements = LicenseAgreementExporter.loadLicenseText();
        GPanel buttons = new GPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        final GButton licensesButton = new GButton("License Agreements");
        GButton closeButton = new GButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
        licensesButton.setOpaque(false);

        closeButton.setOpaque(false);
        // On Mac the license button comes first, which leaves Close rightmost in the right-aligned
        // row; on other systems Close is first.
        if(SystemUtilities.isMac()) {
            buttons.add(licensesButton);
            buttons.add(closeButton);
        } else {
            buttons.add(closeButton);
            buttons.add(licensesButton);
        }

        licensesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Logo visibility is the toggle state. The first click hides the logo, relabels
                // the button "About Geneious" and shows the agreements. A second click reverses
                // all three.
                aboutImage.setVisible(!aboutImage.isVisible());
                licensesButton.setText(aboutImage.isVisible() ? "License Agreements" : "About Geneious");
                html.setText(aboutImage.isVisible() ?  aboutString : licenseAgreements);
                // Moves the caret to the start so the newly set text is shown from the top instead
                // of at the old scroll position.
                html.setCaretPosition(0);
            }
        });

        JPanel westPanel = new JPanel(new BorderLayout());

        westPanel.setOpaque(false);
        westPanel.add(aboutImage, BorderLayout.NORTH);
        // The helix is created hidden and is shown only by the double-click handler below.
        final JComponent stylizedDnaHelix = HelixComponentFactory.createHelix(200, 100, 30);
        stylizedDnaHelix.setVisible(false);
        westPanel.add(stylizedDnaHelix, BorderLayout.SOUTH);
        p2.add(westPanel, BorderLayout.NORTH);
        p2.add(aboutText, BorderLayout.CENTER);
        p2.add(buttons, BorderLayout.SOUTH);
        getContentPane().add(p2, BorderLayout.CENTER);

        setDefaultCloseOperation(JeblDialog.DISPOSE_ON_CLOSE);

        // Pressing Enter activates Close.
        getRootPane().setDefaultButton(closeButton);
        getRootPane().setOpaque(false);

        // double-clicking the logo reveals the helix component
        aboutImage.addMouseListener(new MouseAdapter() {
           public void mouseClicked(MouseEvent e) {
                // Checking visibility makes the reveal happen once. The dialog grows by the
                // helix's preferred height, so a 400-pixel-tall dialog with a 100-pixel helix
                // becomes 500.
                if(e.getClickCount() >= 2 && !stylizedDnaHelix.isVisible()) {
                    ((HelixAnimation)stylizedDnaHelix).start();
                    stylizedDnaHelix.setVisible(true);
                    setSize(getWidth(), (getHeight() + stylizedDnaHelix.getPreferredSize().height));
                }
           }
        });

        AbstractAction closeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        };
        html.getActionMap().put("closeAbout", closeAction);
        final String closeKeyBinding = "closeAbout";
        // WHEN_IN_FOCUSED_WINDOW lets Escape close the dialog whichever component inside it holds
        // focus.
        html.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), closeKeyBinding);

        pack();
        // Pads the packed size, so a packed 400 by 300 dialog becomes 420 by 315.
        setSize((new Dimension(this.getSize().width + 20, this.getSize().height + 15)));
        // Positions the dialog relative to the main application frame.
        setLocationRelativeTo(GuiUtilities.getMainFrame());
        // Shown only after layout and sizing are complete, so it first appears at its final size
        // and place.
        setVisible(true);
    }

}

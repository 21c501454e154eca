/*
 * Builds and shows the application's About dialog: a logo, a scrollable HTML text pane and a
 * button row on a white panel. getAboutString assembles the HTML from version, build, Java runtime
 * and license information, adds an upgrade notice only when the license lookup returns a message,
 * and appends fixed contact and legal text. The constructor builds nothing; initialise lays out
 * the components, wires the Close button, window close and Escape key to hide and dispose the
 * dialog, and lets a double click on the logo reveal a hidden component. It then packs, pads,
 * centres and shows the dialog.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.license.VersionLabel;
import com.nordedex.plugins.stylizedDnaHelix.StylizedHelix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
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

public class AboutFrame extends JeblDialog {

    /**
     * Only passes the owner to the superclass; the dialog stays empty until initialise is called.
     */
    public AboutFrame(Frame owner) throws HeadlessException {
        super(owner);
    }

    private static String getAboutString() {
        String aboutText = VersionLabel.format(ApplicationInfo.getVersion(true));
        // Comparing "64".equals(...) rather than the property against "64" means a JVM that does
        // not set sun.arch.data.model yields no suffix instead of a NullPointerException.
        aboutText += "<br>Build " + ApplicationInfo.getBuildNumber() + "<br>Java Version " + System.getProperty("java.runtime.version") + ("64".equals(System.getProperty("sun.arch.data.model")) ? " (64 bit)" : "");
        aboutText += "<br><br>" + GeneiousLicenseImplementation.getLicenseDescription() + PluginLicenses.getDescriptions() + "<br><br>";

        String licenseUnavailablePurelyBecauseOfTheUltraVersionMessage = GeneiousLicenseImplementation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(false);
        // A null message means no upgrade notice; any non-null message adds a bold heading and an
        // upgrade link built from the application's link settings.
        if(licenseUnavailablePurelyBecauseOfTheUltraVersionMessage != null) {
            aboutText += "<b>Version Unlicensed</b><br>" + licenseUnavailablePurelyBecauseOfTheUltraVersionMessage + ". You can<br><a href=\"" + ApplicationInfo.links.getUpgradeUrl() + "\">purchase an upgrade</a> to continue using " + ApplicationInfo.getProductName() + ".<br><br>";
        }
        aboutText += "Website: <a href=\"https://www.product-site.example\">www.product-site.example</a><br>" +
                "Support: <a href=\""+ApplicationInfo.links.getSupportUrl()+"\">"+ApplicationInfo.links.getSupportUrl()+"</a><br>"+
                "Created by the Example Labs development team<br>"+
                "Copyright &copy; 2005-2020 Example Labs Ltd. All rights reserved."+
                "<br><br>Geneious is a registered trademark of Example Labs Ltd.  <br>Applicable in all regions."+
                "<br><br>" +
                "This software contains features relating to Gateway\u00ae cloning.<br>" +
                "Gateway is a registered trademark of Invitrogen Corporation.<br>";
        // Wrapping the whole string in one center element centres every line in the HTML pane,
        // including the appended notice and legal text.
        aboutText = "<center>"+aboutText+"</center>";
        return aboutText;
    }

    public void initialise() {
		setTitle("About "+ Geneious.getName());

        getContentPane().setLayout(new BorderLayout());
        JPanel mainPanel = new JPanel(new BorderLayout(0, 15));
        // Opaque white background; the logo, scroller, viewport and buttons are made non-opaque so
        // this white shows through behind them.
        mainPanel.setBackground(new Color(1.0f, 1.0f, 1.0f));
        mainPanel.setBorder(new EmptyBorder(10, 20, 10, 20));

        //load the geneious logo image
        Icons icons = IconUtilities.getIcons("geneious_prime.png", "geneious_prime2x.png");

        //we don't want the image to be scaled to fit a retina display here
        Icon iconToUse = icons.getOriginalIconForRetina();
        JLabel icon = new JLabel(iconToUse);
        icon.setOpaque(false);


        JTextPane infoPane=GTextPane.createHtmlPane(getAboutString());
        
        // Horizontal scrolling is disabled so the HTML wraps to the dialog width; a vertical bar
        // appears only when the text is taller than the space.
        JScrollPane scroller = new JScrollPane(infoPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroller.setBorder(null);
        scroller.setOpaque(false);
        scroller.getViewport().setOpaque(false);

        GPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        GButton licenseButton = new GButton("License Agreement");
        // Hiding before disposing removes the dialog from screen and then releases its native
        // window resources; the same pair is used by the Escape binding.
        GButton closeForm = new GButton(new AbstractAction("Close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });

        licenseButton.setOpaque(false);
        closeForm.setOpaque(false);

        //put the buttons in the correct order for the current operating system
        if (SystemUtilities.isMac()) {
            buttonPanel.add(licenseButton);
            buttonPanel.add(closeForm);
        }
        else {
            buttonPanel.add(closeForm);
            buttonPanel.add(licenseButton);
        }

        licenseButton.addActionListener(e -> SystemUtilities.openUrl(ApplicationInfo.links.getLicenseAgreementUrl(), licenseButton));


        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(icon, BorderLayout.NORTH);
        // Created hidden under the logo; it only takes up space once the logo double-click
        // listener makes it visible.
        final JComponent mushroomDash = EasterEggPanel.create(200,100,30);
        mushroomDash.setVisible(false);
        holder.add(mushroomDash, BorderLayout.SOUTH);

        mainPanel.add(holder, BorderLayout.NORTH);
        mainPanel.add(scroller, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        getContentPane().add(mainPanel, BorderLayout.CENTER);

        setDefaultCloseOperation(JeblDialog.DISPOSE_ON_CLOSE);
        // Making Close the default button lets Enter dismiss the dialog.
        getRootPane().setDefaultButton(closeForm);
        getRootPane().setOpaque(false);

        // a double click on the logo reveals the hidden component
        icon.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The visibility check makes this run at most once, so later double clicks do
                // nothing. The dialog is not re-packed, so its height grows by the component's
                // preferred height, e.g. 500 px tall plus a 100 px preferred height gives 600.
                if(e.getClickCount()>=2 && !mushroomDash.isVisible()) {
                    StylizedHelix.load();
                    mushroomDash.setVisible(true);
                    setSize(getWidth(), getHeight()+mushroomDash.getPreferredSize().height);
                }
            }
        });

        final AbstractAction action = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        };
        infoPane.getActionMap().put("closeAbout", action);
        // WHEN_IN_FOCUSED_WINDOW makes Escape fire while any component in the dialog has focus,
        // not just the text pane.
        infoPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeAbout");

        pack();
        // Pads the packed size by 20 px across and 15 px down, so a 400x300 pack becomes 420x315.
        setSize(new Dimension(getSize().width + 20, getSize().height + 15));
        setLocationRelativeTo(GuiUtilities.getMainFrame());
        setVisible(true);

    }

}

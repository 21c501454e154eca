/*
 * Stands in for a service that has moved, giving a panel that points the user to Sequence Search
 * in the toolbar. The panel shows either a longer welcome text or a shorter reminder, chosen by a
 * per-name flag in Java user preferences. shouldShowMessage reads that flag while getPanel builds
 * the text, and a hierarchy listener sets it once the panel is actually on screen. A given name
 * therefore shows the welcome text until its panel has first been displayed.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.components.CenteringLayout;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.NCBIPlugin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.net.URL;
import java.util.prefs.Preferences;

import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class NoLongerAvailableService extends GeneiousServiceWithPanel {
    private String name;

    /**
     * One preferences node is shared by all instances; the per-name key from getPreferenceKey
     * keeps different services from sharing a flag.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(NoLongerAvailableService.class);

    public NoLongerAvailableService(String name) {
        this.name = name;
    }

    @Override
    public JPanel getPanel() {
        JTextPane description = new JTextPane();
        description.setContentType("text/html");
        description.setEditable(false);
        URL url = IconUtilities.createIconUrl(IconUtilities.getIcons("sequenceSearch24.png").getOriginalIcon());
        String imageHtml = "<img src=\"" + url + "\">";
        String message;
        // Read once and reused for both the text and the maximum height below, so both follow the
        // same choice.
        final boolean showWelcomeMessage = shouldShowMessage();
        if(showWelcomeMessage) {
            message = "<center><h2>Welcome to " + Geneious.getName() + " " + Geneious.getVersion() + "</h2>" +
                    imageHtml + "<br><br>" +
                    "<b>" + getName() + " has moved!</b> It is now accessed by clicking <br>" +
                    "<b>Sequence Search</b> in the toolbar above.</center><br><br>" +
                    "<font size=\"2\"><b>Why has " + getName() + " moved?</b><br>" +
                    "The new Sequence Search function unifies all of the major sequence " +
                    "searching functions offered by " + Geneious.getName() + ". Use it to perform batch BLAST searches or even search for the subsequence " +
                    "you have selected in the Sequence View! Also available by right-clicking on a sequence in the table.</font>";
        }
        else {
            message = "<center>" +
                    imageHtml + "<br><br>" +
                    "To perform a " + getName() + " search, click <br>" +
                    "<b>Sequence Search</b> in the toolbar above.</center><br><br>" +
                    "<font size=\"2\"><b>Sequence Search</b> unifies all of the major sequence " +
                    "searching functions offered by " + Geneious.getName() + ". Use it to perform batch BLAST searches or even search for the subsequence " +
                    "you have selected in the Sequence View! Also available by right-clicking on a sequence in the table.</font>";
        }
        String text = "<html>" + GuiUtilities.getHtmlHead() + "<br>" +
                message +
                "</html>";
        description.setText(text);

        final GPanel backgroundPanel = new GPanel(new CenteringLayout(10));

        GPanel roundColourPanel = new GPanel(new BorderLayout(0, 0));
        roundColourPanel.setBorder(new RoundedShadowBorder());

        JPanel whiteBackgroundPanel = new JPanel(new BorderLayout(0, 0));
        whiteBackgroundPanel.setBackground(Color.white);
        description.setBorder(new EmptyBorder(0, 10, 0, 10));

        whiteBackgroundPanel.add(description, BorderLayout.CENTER);
        roundColourPanel.add(whiteBackgroundPanel, BorderLayout.CENTER);
        backgroundPanel.add(roundColourPanel);
        // The welcome text is longer, so it gets 290 pixels of height against 230 for the
        // reminder, both 500 wide.
        roundColourPanel.setMaximumSize(new Dimension(500, showWelcomeMessage ? 290 : 230));
        // The flag is set only when the panel really becomes visible, not when it is built, so a
        // panel that is created but never shown leaves the welcome text pending.
        backgroundPanel.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                if (backgroundPanel.isShowing()) {
                    preferences.putBoolean(getPreferenceKey(), true);
                }
            }
        });
        return backgroundPanel;
    }

    public boolean shouldShowMessage() {
        // When no flag is stored, the default is isCleanInstall(). On a clean install that is
        // true, so no welcome appears; otherwise it is false, so the welcome appears. For example,
        // an existing install without the key reads false, and this method returns true.
        boolean showedMessage = preferences.getBoolean(getPreferenceKey(), PrivateApiUtilities.isCleanInstall());
        // Writes back the value just read, so a default taken from isCleanInstall() is fixed in
        // preferences and later calls don't depend on it.
        preferences.putBoolean(getPreferenceKey(), showedMessage);
        return !showedMessage;
    }

    /**
     * The service name is appended, so a service called X uses showedSequenceSearchMessage2X and
     * each replaced service tracks its own flag.
     */
    private String getPreferenceKey() {
        return "showedSequenceSearchMessage2" + getName();
    }



    @Override
    public String getUniqueID() {
        // Derived from the name alone, so two instances with the same name report the same ID.
        return "Replacement_for_" + name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return "This service is no longer available, use the Sequence Search feature instead";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public Icons getIcons() {
        return NCBIPlugin.a();
    }
}

/*
 * Shows the signed-in state: a title bar, an icon, the connected address, the linked account's
 * name and email, and a sign-out button that runs a callback supplied by the caller. The
 * constructor builds the layout once, and setLumaAddress and setUserDetails later replace the
 * initial text in the two HTML panes.
 */
package com.nordedex.plugins.luma.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class LumaLoggedInPanel extends LumaServicePanel {

    Runnable onLogout;
    GTextPane lumaAddress;
    GTextPane userPanel;

    public LumaLoggedInPanel(Runnable onLogout) {
        super(new MigLayout(new LC().gridGapX("0")));

        this.onLogout = onLogout;
        JPanel titleBar = getTitleBar("Connected to");
        // The title bar, text block and sign-out panel all join size group "leftPanel", so they
        // share one width and line up in the left column beside the icon.
        add(titleBar, new CC().sizeGroupX("leftPanel"));

        GLabel icon = new GLabel();
        icon.setIcon(LUMA_PRODUCT_ICON.getOriginalIconForRetina());
        // Spanning five rows keeps the icon in its own column beside every left-hand row, and wrap
        // ends the first row.
        add(icon, new CC().spanY(5).wrap());

        GPanel text = new GPanel(new MigLayout(new LC()));
        GLabel l1 = new GLabel("Luma URL");
        lumaAddress = GTextPane.createHtmlPane("<html>https://mock.server.example<html>");
        lumaAddress.setFont(lumaAddress.getFont().deriveFont(12.93f));
        GLabel l2 = new GLabel("Linked User Account");
        userPanel = GTextPane.createHtmlPane("<html>Jane Doe <br>jane.doe@company.example<html>");
        userPanel.setFont(userPanel.getFont().deriveFont(12.93f));

        text.add(l1, new CC().wrap());
        text.add(lumaAddress, new CC().wrap());
        text.add(l2, new CC().wrap());
        text.add(userPanel, new CC().wrap());
        add(text, new CC().wrap().sizeGroupX("leftPanel"));

        GPanel loginPanel = new GPanel(new MigLayout(new LC().fillX()));
        JButton signOut = new JButton("Sign out");
        // Makes sign-out the window's default button while this panel is shown, so pressing Enter
        // activates it.
        setButtonAsDefault(loginPanel, signOut);
        setupLogoutButton(signOut);
        loginPanel.add(signOut, new CC().wrap());
        add(loginPanel, new CC().wrap().sizeGroupX("leftPanel"));
    }

    public void setLumaAddress(String lumaAddress) {
        this.lumaAddress.setText(String.format("<html>%s<html>", lumaAddress));
    }

    public void setUserDetails(String name, String email) {
        userPanel.setText(String.format("<html>%s <br>%s<html>", name, email));
    }

    private void setupLogoutButton(JButton logoutButton) {
        logoutButton.addActionListener(event -> {
            // The busy flag from LumaServicePanel is set only while the callback runs on the Swing
            // event thread, so anything that checks isLocked during sign-out sees true.
            lock();
            onLogout.run();
            unlock();
        });
    }
}

/*
 * Displays the signed-in state: a title bar, a product icon, a sub-panel with the server URL and
 * linked user, and a sign-out button. The URL and user panes start with fixed HTML text until
 * setLumaAddress and setUserDetails replace it. Signing out runs the supplied callback while the
 * panel's lock is set.
 */
package com.nordedex.plugins.luma.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;

import javax.swing.JButton;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class LumaLoggedInPanel extends LumaServicePanel {
    Runnable onLogout;

    GTextPane lumaAddress;
    GTextPane userPanel;

    public LumaLoggedInPanel(Runnable onLogout) {
        // No horizontal gap between the main columns. The title bar and both sub-panels share the
        // leftPanel size group, so they get the same width.
        super(new MigLayout(new LC().gridGapX("0")));

        this.onLogout = onLogout;

        // Title bar
        this.add(getTitleBar("Connected to"), new CC().sizeGroupX("leftPanel"));

        // Product icon
        GLabel productIcon = new GLabel();
        productIcon.setIcon(LUMA_PRODUCT_ICON.getOriginalIconForRetina());
        // spanY(5) keeps the icon in the right-hand column across the rows added below the title.
        this.add(productIcon, new CC().spanY(5).wrap());

        // Sign in details
        GPanel loginDetails = new GPanel(new MigLayout(new LC())); // use a sub-panel to force a different column count

        GLabel labelLumaAddress = new GLabel("Luma URL");

        lumaAddress = GTextPane.createHtmlPane("<html>https://mock.server.com<html>");
        lumaAddress.setFont(lumaAddress.getFont().deriveFont(12.93f));

        GLabel labelUser = new GLabel("Linked User Account");
        userPanel = GTextPane.createHtmlPane("<html>John Roe <br>john.roe@company.example<html>");
        userPanel.setFont(userPanel.getFont().deriveFont(12.93f));

        loginDetails.add(labelLumaAddress, new CC().wrap());
        loginDetails.add(lumaAddress, new CC().wrap());
        loginDetails.add(labelUser, new CC().wrap());
        loginDetails.add(userPanel, new CC().wrap());

        this.add(loginDetails, new CC().wrap().sizeGroupX("leftPanel"));


        // Buttons
        GPanel buttons = new GPanel(new MigLayout(new LC().fillX())); // use a sub-panel to force a different column count
        JButton logout = new JButton("Sign out");
        setButtonAsDefault(buttons, logout);
        setupLogoutButton(logout);
        buttons.add(logout, new CC().wrap());
        this.add(buttons, new CC().wrap().sizeGroupX("leftPanel"));
    }

    public void setLumaAddress(String lumaAddress) {
        // The text is wrapped in the same html tags as the initial content, so the pane keeps
        // rendering it as HTML.
        this.lumaAddress.setText(String.format("<html>%s<html>", lumaAddress));
    }

    public void setUserDetails(String name, String email) {
        // Name and email go on separate lines through the br tag.
        userPanel.setText(String.format("<html>%s <br>%s<html>", name, email));
    }

    private void setupLogoutButton(JButton logoutButton) {
        // Listeners run on the Swing event thread, so the lock holds for the whole synchronous
        // onLogout call. If onLogout throws, unlock is skipped and the lock stays set.
        logoutButton.addActionListener(e -> {
            lock();

            onLogout.run();

            unlock();
        });
    }
}

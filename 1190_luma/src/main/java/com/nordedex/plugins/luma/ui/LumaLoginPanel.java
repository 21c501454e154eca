/*
 * Builds the sign-in screen: a title, the product icon, two HTML blurbs and a box holding the Luma
 * URL field and a Sign in button. Clicking the button runs the onLogin callback only when the URL
 * field validates and the panel is not locked. setLoggingIn locks the panel and turns the button
 * into a spinner, and unsetLoggingIn undoes both. The address read back through getLumaAddress is
 * the one parsed by the field's last successful validation.
 */
package com.nordedex.plugins.luma.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Font;
import java.net.URL;

import javax.swing.JButton;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class LumaLoginPanel extends LumaServicePanel{
    Runnable onLogin;
    JButton loginButton;
    private final String loginButtonText = "Sign in";
    private final ValidatableURLField url;

    public LumaLoginPanel(Runnable onLogin) {
        // A zero horizontal gap keeps the icon column directly against the left-hand content.
        super(new MigLayout(new LC().gridGapX("0")));
        this.onLogin = onLogin;

        // The title bar, rightPanel and urlBox share the leftPanel size group, so all three get
        // the same width in the first column.
        add(getTitleBar("Connect to"), new CC().sizeGroupX("leftPanel"));


        GLabel imageLabel = new GLabel();
        imageLabel.setIcon(LUMA_PRODUCT_ICON.getOriginalIconForRetina());

        // Added after the title and then wrapped, the icon takes the second column of the first
        // row and spans four rows, so it sits beside the blurbs and the URL box.
        add(imageLabel, new CC().spanY(4).wrap().alignY("top"));

        GPanel rightPanel = new GPanel(new MigLayout(new LC()));
        GTextPane lumaLink = GTextPane.createHtmlPane(
                "<html><a href=\"https://luma.example/\">Example Luma</a> is the AI-native Multimodal Scientific <br>Intelligence Platform. It fits the way you do science.<html>");
        lumaLink.setFont(lumaLink.getFont().deriveFont(12.93f));
        GTextPane description = GTextPane.createHtmlPane("<html>" +
                "Connect Geneious Prime to Luma to streamline your <br>" +
                "research with AI-driven, adaptive workflows and seamless <br>" +
                "data integration.<html>");
        description.setFont(description.getFont().deriveFont(12.93f));
        rightPanel.add(lumaLink, new CC().wrap());
        rightPanel.add(description, new CC().wrap());
        add(rightPanel, new CC().wrap().sizeGroupX("leftPanel"));

        GPanel urlBox = new GPanel(new MigLayout(new LC().fillX()));

        GLabel urlLabel = new GLabel("Luma URL");
        urlLabel.setFont(urlLabel.getFont().deriveFont(Font.BOLD));
        url = new ValidatableURLField();

        loginButton = new JButton(loginButtonText);
        setButtonAsDefault(urlBox, loginButton);
        // Needs url already built, because the listener validates that field on every click.
        setupLoginButton(loginButton, url);

        urlBox.add(urlLabel, new CC().wrap());
        urlBox.add(url, new CC().wrap().growX());
        urlBox.add(loginButton, new CC().wrap().minWidth("70"));


        add(urlBox, new CC().wrap().sizeGroupX("leftPanel"));
    }


    /**
     * Clears the text so only the 16-pixel spinner shows. The lock also makes further clicks do
     * nothing, because the click listener checks isLocked.
     */
    public void setLoggingIn() {
        lock();
        loginButton.setText(null);
        loginButton.setIcon(GuiUtilities.getAnimatedLoadingThrobber(16).getIcon());
    }

    /**
     * Undoes setLoggingIn in reverse order, so the panel is unlocked only after the label is back.
     */
    public void unsetLoggingIn() {
        loginButton.setIcon(null);
        loginButton.setText(loginButtonText);
        unlock();
    }


    /**
     * Has an effect only when the field is the developer combo box; empty and duplicate entries
     * are skipped there.
     */
    public void saveURL(){
        this.url.addCurrentlySelectedItemToList();
    }

    /**
     * Returns null until a validation succeeds, and is not re-read from the field when the text
     * changes later.
     */
    public URL getLumaAddress(){
        return this.url.getUrl();
    }


    private void setupLoginButton(final JButton buttonToEnable,
                                  ValidatableURLField prefillHost) {
        buttonToEnable.addActionListener(e -> {
            // isURLValid runs before the lock check, so a click while locked still updates the
            // warning labels and the stored URL, even though onLogin is not called.
            if(prefillHost.isURLValid() && !isLocked()){
                onLogin.run();
            }
        });

    }

    public void showWarning(String warningMessage){
        url.showWarning(warningMessage);
    }
}

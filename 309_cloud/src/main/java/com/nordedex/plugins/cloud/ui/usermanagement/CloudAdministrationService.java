/*
 * Supplies a service node whose panel offers two links that open in a web browser. One link goes
 * to a fixed account page for user licences. The other is built from the connected server's
 * address and covers users, sharing and app settings. The address is captured once in the
 * constructor and read when that link is clicked. Each getPanel call builds a new panel with a
 * header above a row of two links.
 */
package com.nordedex.plugins.cloud.ui.usermanagement;

import com.nordedex.geneious.privateApi.components.GSeparatedPanel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.HyperlinkButton;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloud.client.CloudService;
import com.nordedex.plugins.cloud.WebLinkOpener;
import com.nordedex.plugins.cloud.ui.components.GHeaderLabel;
import com.nordedex.plugins.cloud.ui.LayoutUtils;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

public class CloudAdministrationService extends GeneiousServiceWithPanel {

    private final String baseUrl;

    public CloudAdministrationService(CloudService connection) {
        baseUrl = connection.getServerAddress();
    }

    @Override
    public String getUniqueID() {
        // Nests this ID under the parent's ID when a parent is set, e.g. a parent ID "cloud" gives
        // "cloud/administration"; without a parent only the bare suffix is used.
        if (getParentService() != null) {
            return getParentService().getUniqueID() + "/administration";
        }
        return "administration";
    }

    public String getName() {
        return "Administration";
    }

    public String getNameForSorting() {
        // Leading spaces sort before letters and digits in plain string comparison, placing this
        // node ahead of siblings whose sort names start with those characters.
        return "  1-Administration";
    }

    public String getDescription() {
        return "Administer users and settings.";
    }

    public String getHelp() {
        // null means the service has no help text.
        return null;
    }

    public Icons getIcons() {
        return StandardIcons.tools.getIcons();
    }

    public JPanel getPanel() {
        // These constraints centre the content horizontally and place it a fifth of the way down
        // the available height.
        JPanel wrapper = new GPanel(new MigLayout(new LC().alignX("50%").alignY("20%"), new AC()));
        GSeparatedPanel container = new GSeparatedPanel(GSeparatedPanel.Style.INVISIBLE);

        // header
        JPanel headerPanel = new JPanel(new MigLayout(
                LayoutUtils.defaultLayout().wrapAfter(1),
                new AC().grow().align("center")
        ));
        GHeaderLabel headerLabel = new GHeaderLabel("View and manage users in your browser");
        headerLabel.setForeground(UI.General.getTextStatusColor());
        headerPanel.add(headerLabel, new CC().gapBottom("10"));
        container.add(headerPanel);

        // buttons
        JPanel buttonsContainer = new JPanel(new MigLayout(new LC().fillX().gridGap("60", "0").insets("0")));
        HyperlinkButton licensesLink = new HyperlinkButton("Manage User Licenses", e -> {
            // The account URL is fixed and does not depend on the connected server.
            String accountUrl = "https://www.product.example/account";
            WebLinkOpener.openWebLink(accountUrl);
        }, false, true);
        licensesLink.setIcon(StandardIcons.externalLink.getIcons().getIcon16());
        licensesLink.setIconTextGap(6);
        // Puts the text on the left of the icon, so the external-link icon follows the label with
        // a 6-pixel gap.
        licensesLink.setHorizontalTextPosition(SwingConstants.LEFT);
        JPanel licenseWrapper = new JPanel();
        licenseWrapper.add(licensesLink);
        // The 8-pixel left padding here matches the 8-pixel right padding on the admin wrapper,
        // keeping the pair symmetric around the 60-pixel gap between them.
        licenseWrapper.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 0));

        HyperlinkButton adminLink = new HyperlinkButton("Manage Sharing and App Settings", e -> {
            // Built at click time from the address captured when the service was constructed.
            String usersUrl = baseUrl + "/users";
            WebLinkOpener.openWebLink(usersUrl);
        }, false, true);
        adminLink.setIcon(StandardIcons.externalLink.getIcons().getIcon16());
        adminLink.setIconTextGap(6);
        adminLink.setHorizontalTextPosition(SwingConstants.LEFT);

        JPanel adminWrapper = new JPanel();
        adminWrapper.add(adminLink);
        adminWrapper.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));

        buttonsContainer.add(licenseWrapper);
        buttonsContainer.add(adminWrapper);
        container.add(buttonsContainer);

        // Fixes the content at 400 pixels wide inside the centred wrapper.
        wrapper.add(container, new CC().width("400"));
        return wrapper;
    }

}

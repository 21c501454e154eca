/*
 * Builds a centered white card with a rounded shadow border. It shows an HTML header with a group
 * icon, the service's name and description, and a hint about adding contacts. In the Pro version
 * it adds a button that opens the new-account dialog, passing on the given result listener and
 * preferences.
 */
package com.nordedex.plugins.p2p.global.gui;

import com.nordedex.components.CenteringLayout;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.plugins.p2p.jabberAccount.gui.AccountDialog;
import com.nordedex.utilities.ValidatingResultListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class AccountSetPanel extends GPanel {
    public AccountSetPanel(final GeneiousService service, final ValidatingResultListener<JabberAccount> resultListener, final Preferences preferences) {
        setLayout(new CenteringLayout(10));

        // The 32-pixel icon is turned into a URL string so the HTML img tag can load it.
        String imageUrl = IconUtilities.createIconUrl(IconUtilities.getIcons("group32.png").getIcon32()).toString();
        StringBuilder html = new StringBuilder();
        html.append("<head>");
        html.append("<style type=\"text/css\">");
        html.append(GuiUtilities.getHtmlStylesheet());
        html.append("</style>");
        html.append("</head>");
        html.append("<body>");
        html.append("<center><table><tbody><tr><td><img src=\"");
        html.append(imageUrl).append("\"></td><td><h1>");
        html.append(service.getName());
        html.append("</h1></td></tr></tbody></table><br>");
        html.append("</h1>");
        html.append(service.getDescription());
        html.append("<br><br>Once you have created an account, use the Collaboration menu above<br>to add contacts to your list.");
        html.append("</body>");

        // Made read-only and transparent so the text sits on the white panel behind it.
        JEditorPane jep = new GEditorPane("text/html", html.toString());
        jep.setEditable(false);
        jep.setOpaque(false);

        GPanel panel = new GPanel(new BorderLayout(10, 10));
        panel.setOpaque(true);
        panel.setBackground(Color.white);
        panel.setBorder(new EmptyBorder(30, 0, 30, 0));
        // The account-creation button is added only in the Pro version; otherwise the card shows
        // just the text.
        if (License.isProVersion()) {
            JPanel easyWay = new GPanel();
            JButton newAccountButton = new GButton("Create new account...");
            easyWay.add(newAccountButton, BorderLayout.CENTER);
            newAccountButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The dialog receives the result listener and preferences; this panel does not
                    // handle the new account itself.
                    AccountDialog.showNewAccountDialog(resultListener, preferences);
                }
            });
            panel.add(easyWay, BorderLayout.CENTER);
        }

        // Text goes in NORTH so it stays above the button placed in CENTER.
        panel.add(jep, BorderLayout.NORTH);


        // Capping the maximum size at the preferred size stops a layout that honours maximum sizes
        // from stretching the card.
        GPanel listPanel = new GPanel(new BorderLayout()) {
            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }
        };
        listPanel.setBorder(new RoundedShadowBorder());
        listPanel.add(panel, BorderLayout.CENTER);

        add(listPanel);
    }
}

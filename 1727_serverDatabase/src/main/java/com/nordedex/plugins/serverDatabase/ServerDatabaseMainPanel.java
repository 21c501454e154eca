/*
 * Builds the welcome panel for the server database service. An HTML header shows the database
 * icon, the service's name and its description. Below it, two buttons call back into the
 * connection service: one opens the new-connection dialog, the other shows the setup instructions.
 * All of this sits in a white, padded panel inside a shadow-bordered box, and the outer layout
 * centres that box.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.components.CenteringLayout;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
* Main panel for the plugin.  Welcomes the user to the plugin and allows the user to create a new database account
 * and see instructions for setting up a database.
*/
final class ServerDatabaseMainPanel extends GPanel {

    public ServerDatabaseMainPanel(final ServerDatabaseConnectionService connectionService) {
        setLayout(new CenteringLayout(10));
        // The 32-pixel database icon is turned into a URL string so that the HTML img tag below
        // can load it.
        String iconUrl = IconUtilities.createIconUrl(StandardIcons.database.getIcons().getIcon32()).toString();
        StringBuilder htmlBody = new StringBuilder();
        htmlBody.append(GuiUtilities.getHtmlHead());
        htmlBody.append("<body>");
        htmlBody.append("<center><table><tbody><tr><td><img src=\"");
        htmlBody.append(iconUrl).append("\"></td><td><h1>");
        htmlBody.append(connectionService.getName());
        htmlBody.append("</h1></td></tr></tbody></table><br>");
        htmlBody.append("</h1>");
        htmlBody.append(connectionService.getDescription());
        htmlBody.append("</body>");
        // The pane is read-only and non-opaque, so the white background of the panel behind it
        // shows through the text.
        JEditorPane jep = new GEditorPane("text/html", htmlBody.toString());
        jep.setEditable(false);
        jep.setOpaque(false);

        final GPanel gp = new GPanel(new BorderLayout(10, 10));
        gp.setOpaque(true);
        gp.setBackground(Color.white);
        gp.setBorder(new EmptyBorder(30, 0, 30, 0));

        JPanel buttonPanel = new GPanel();
        buttonPanel.add(new ProOnlyComponents.Button(new GeneiousAction("Connect to a database") {
            public void actionPerformed(ActionEvent e) {
                // The dialog itself runs here, and only if the user accepts it does the connection
                // attempt move to its own thread behind a progress frame.
                connectionService.showNewConnectionDialog();
            }
        }), BorderLayout.CENTER);
        buttonPanel.add(new ProOnlyComponents.Button(new GeneiousAction("How to set up a database") {
            public void actionPerformed(ActionEvent e) {
                // The setup instructions are an HTML ordered list built from the supported
                // database vendor descriptions.
                Dialogs.showMessageDialog(connectionService.getSetupInstructions(), "How to set up a database", null, Dialogs.DialogIcon.INFORMATION);
            }
        }));
        gp.add(buttonPanel, BorderLayout.CENTER);
        gp.add(jep, BorderLayout.NORTH);

        final GPanel innerPanel = new GPanel(new BorderLayout()) {
            @Override
            public Dimension getMaximumSize() {
                // The maximum size is pinned to the preferred size, so a layout that honours
                // maximum sizes cannot stretch the bordered box past its content.
                return getPreferredSize();
            }
        };
        innerPanel.setBorder(new RoundedShadowBorder());
        innerPanel.add(gp, BorderLayout.CENTER);
        add(innerPanel);
    }
}

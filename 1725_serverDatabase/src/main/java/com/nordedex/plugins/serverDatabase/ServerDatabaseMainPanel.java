/*
 * Builds the information panel for the shared-database service: an HTML header with the database
 * icon, the service name and description, above two buttons that start a new connection or show
 * the setup instructions. It places them in a white box with a rounded shadow border, centred in
 * the panel.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.privateApi.CenteringLayout;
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

final class ServerDatabaseMainPanel extends GPanel {
    public ServerDatabaseMainPanel(final ServerDatabaseConnectionService con) {
        setLayout(new CenteringLayout(10));
        String imagePath = IconUtilities.createIconUrl(StandardIcons.database.getIcons().getIcon32()).toString();
        final StringBuilder buf = new StringBuilder();
        buf.append(GuiUtilities.getHtmlHead());
        buf.append("<body>");
        // A one-row table puts the 32-pixel database icon beside the heading.
        buf.append("<center><table><tbody><tr><td><img src=\"");
        buf.append(imagePath).append("\"></td><td><h1>");
        buf.append(con.getName());
        buf.append("</h1></td></tr></tbody></table><br>");
        buf.append("</h1>");
        buf.append(con.getDescription());
        buf.append("</body>");

        // The pane is read-only and transparent, so the white box behind it shows through.
        final JEditorPane ep = new GEditorPane("text/html", buf.toString());
        ep.setEditable(false);
        ep.setOpaque(false);
        final GPanel cen = new GPanel(new BorderLayout(10,10));
        cen.setOpaque(true);
        cen.setBackground(Color.white);
        // Adds 30 pixels of space above and below the content, with none at the sides.
        cen.setBorder(new EmptyBorder(30, 0, 30, 0));
        JPanel com = new GPanel();
        // The connect button opens the same new-connection dialog as the service's always-enabled
        // action.
        com.add(new ProOnlyComponents.Button(new GeneiousAction("Connect to a database") {
            public void actionPerformed(ActionEvent e) {
                con.addNewConnection();
            }
        }), "Center");

        com.add(new ProOnlyComponents.Button(new GeneiousAction("How to set up a database") {
            public void actionPerformed(ActionEvent e) {
                // The instructions are the same HTML list that getHelp embeds.
                Dialogs.showMessageDialog(con.getSetupInstructions(),
                        "How to set up a database", null, Dialogs.DialogIcon.INFORMATION);
            }
        }));
        cen.add(com, "Center");
        cen.add(ep, "North");

        //
        // Add a drop shadow in the middle
        //
        final GPanel wrap = new GPanel(new BorderLayout()) {
            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }
        };
        wrap.setBorder(new RoundedShadowBorder());
        wrap.add(cen, "Center");
        add(wrap);
    }
}

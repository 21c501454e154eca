/*
 * Builds the panel shown for the shared databases service: an HTML header with the database icon,
 * the service's name and description, above two buttons that start a new connection or show the
 * setup instructions. The content sits on a white padded panel inside a rounded shadow border.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.privateApi.CenteringLayout;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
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
    /**
     * The setup instructions quote this label, so renaming the button also changes the text that
     * tells users which button to press.
     */
    static final String CONNECT_BUTTON_LABEL = "New database connection";
    public ServerDatabaseMainPanel(final ServerDatabaseConnectionService service) {
        setLayout(new CenteringLayout(10));
        // The 32-pixel database icon is turned into a URL so the HTML img tag can load it.
        String iconPath = IconUtilities.createIconUrl(StandardIcons.database.getIcons().getIcon32()).toString();
        StringBuilder html = new StringBuilder();
        html.append(GuiUtilities.getHtmlHead());
        html.append("<body>");

        html.append("<center><table><tbody><tr><td><img src=\"").append(iconPath).append("\"></td><td><h1>").append(service.getName()).append("</h1></td></tr></tbody></table><br>");
        html.append("</h1>").append(service.getDescription());
        html.append("</body>");

        // Read-only and transparent, so the white background panel shows through the text.
        JEditorPane descriptionLabel = new GEditorPane("text/html", html.toString());
        descriptionLabel.setEditable(false);
        descriptionLabel.setOpaque(false);

        GPanel backgroundPanel = new GPanel(new BorderLayout(10, 10));
        backgroundPanel.setOpaque(true);
        backgroundPanel.setBackground(Color.white);
        backgroundPanel.setBorder(new EmptyBorder(30, 0, 30, 0));

        JPanel buttons = new GPanel();
        // Calls the same createNewConnection that the service's always-enabled action uses.
        buttons.add(new GButton(new GeneiousAction(CONNECT_BUTTON_LABEL) {
            public void actionPerformed(ActionEvent e) {
                service.createNewConnection();
            }
        }), BorderLayout.CENTER);
        buttons.add(new GButton(new GeneiousAction("How to set up a database") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The instructions are an HTML ordered list built by the service.
                Dialogs.showMessageDialog(service.getSetupInstructions(), "How to set up a database",
                        null, Dialogs.DialogIcon.INFORMATION);
            }
        }));

        backgroundPanel.add(buttons, BorderLayout.CENTER);

        backgroundPanel.add(descriptionLabel, BorderLayout.NORTH);

        // Reports its preferred size as its maximum, so a layout that honours maximum sizes keeps
        // the box at its content size rather than stretching it.
        GPanel shadowPanel = new GPanel(new BorderLayout()) {
            @Override
            public Dimension getMaximumSize() {
                return getPreferredSize();
            }
        };

        shadowPanel.setBorder(new RoundedShadowBorder());
        shadowPanel.add(backgroundPanel, BorderLayout.CENTER);

        add(shadowPanel);
    }
}

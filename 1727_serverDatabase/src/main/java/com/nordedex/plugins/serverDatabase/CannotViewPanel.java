/*
 * Builds a panel that shows a title beside an error icon, above a message, as HTML in a read-only
 * editor pane. The HTML carries the application stylesheet. It sits on a white inner panel inside
 * a rounded shadow border, anchored at the top centre of a GridBag layout with 75 pixels of space
 * above. Title and message are appended into the HTML as given, so any markup in them is rendered.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;

class CannotViewPanel extends GPanel {
    public CannotViewPanel(String title, String message) {
        setBorder(new EmptyBorder(75, 0, 0, 0));
        setLayout(new GridBagLayout());
        
        // The icon's 32-pixel image is turned into a URL string so the HTML img tag can point at
        // it.
        String iconURL = IconUtilities.createIconUrl(IconUtilities.getIcons("x32.png").getIcon32()).toString();
        StringBuilder bodyContent = new StringBuilder();
        bodyContent.append("<head>");        
        bodyContent.append("<style type=\"text/css\">");
        bodyContent.append(GuiUtilities.getHtmlStylesheet());
        bodyContent.append("</style>");
        bodyContent.append("</head>");

        bodyContent.append("<body>");
        bodyContent.append("<center><table><tbody><tr><td><img src=\"").append(iconURL).append("\"></td><td><h1>").append(title).append("</h1></td></tr></tbody>" +
                "</table><br>");
        bodyContent.append("</h1>");
        
        bodyContent.append(message);
        bodyContent.append("</body>");

        JEditorPane body = new GEditorPane("text/html", bodyContent.toString());
        body.setEditable(false);
        body.setOpaque(false);

        GPanel innerPanel = new GPanel(new BorderLayout(10,10));
        innerPanel.setOpaque(true);
        innerPanel.setBackground(Color.white);
        innerPanel.setBorder(new EmptyBorder(30,0, 30,0));
        innerPanel.add(body, BorderLayout.NORTH);

        GPanel outerPanel = new GPanel(new BorderLayout());
        outerPanel.setBorder(new RoundedShadowBorder());

        outerPanel.add(innerPanel, BorderLayout.CENTER);

        // Full weights with fill NONE keep the bordered box at its preferred size while spare
        // space goes around it. NORTH pins the box to the top.
        GridBagConstraints cons = new GridBagConstraints();
        cons.weightx = 1.0;
        cons.weighty = 1.0;
        cons.fill = GridBagConstraints.NONE;
        cons.anchor = GridBagConstraints.NORTH;

        add(outerPanel, cons);
    }

    @Override
    public void paintComponent(Graphics g) {
        // Antialiasing is switched on only when the running Java version string begins with 1.5.
        // On other versions the graphics keep their existing hints.
        if(System.getProperty("java.version").startsWith("1.5")) {
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        super.paintComponent(g);
    }
}

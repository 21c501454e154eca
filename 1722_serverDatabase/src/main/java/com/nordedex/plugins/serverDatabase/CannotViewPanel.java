/*
 * Shows a card with a no-entry icon, a heading and a message when the documents of a query or
 * folder can't be viewed. The constructor builds one HTML page and renders it in a read-only
 * editor pane. It nests that pane in a white panel inside a rounded shadow border. A grid bag
 * layout then pins the card to the top centre, below a 75-pixel top gap.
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

/**
 * Displays a common looking error message for the Server Database for when it is not possible for the user to view the
 * documents in a query or folder.
 */
class CannotViewPanel extends GPanel {

    public CannotViewPanel(String title, String message) {
        setBorder(new EmptyBorder(75, 0, 0, 0));
        setLayout(new GridBagLayout());

        // The icon is turned into a URL because the HTML page can only reference the image through
        // the img tag's src attribute.
        String iconUrl = IconUtilities.createIconUrl(IconUtilities.getIcons("noEntry32.png").getIcon32()).toString();

        StringBuilder html = new StringBuilder();
        html.append("<head>").append("<style type=\"text/css\">").append(GuiUtilities.getHtmlStylesheet()).append("</style>");
        html.append("</head>");
        html.append("<body>");
        html.append("<center><table><tbody><tr><td><img src=\"").append(iconUrl).append("\"></td>");
        // The title and the message are appended without escaping, so any markup they contain is
        // rendered as HTML.
        html.append("<td><h1>").append(title).append("</h1></td></tr></tbody></table><br>");

        html.append("</h1>").append(message).append("</body>");

        JEditorPane text = new GEditorPane("text/html", html.toString());
        text.setEditable(false);
        // The pane is made transparent so the white background of alphaPanel shows behind the
        // text.
        text.setOpaque(false);

        // white background panel, wrapped in a rounded shadow border below
        GPanel alphaPanel = new GPanel(new BorderLayout(10, 10));
        alphaPanel.setOpaque(true);
        alphaPanel.setBackground(Color.white);
        alphaPanel.setBorder(new EmptyBorder(30, 0, 30, 0));
        alphaPanel.add(text, BorderLayout.NORTH);

        GPanel wrapper = new GPanel(new BorderLayout());
        wrapper.setBorder(new RoundedShadowBorder());
        wrapper.add(alphaPanel, BorderLayout.CENTER);

        GridBagConstraints constraints = new GridBagConstraints();
        // Weights of 1.0 give the only cell all spare space, while fill NONE keeps the card at its
        // preferred size and anchor NORTH places it at the top of that space.
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTH;

        add(wrapper, constraints);
    }

    @Override
    public void paintComponent(Graphics g) {
        if (System.getProperty("java.version").startsWith("1.5")) // anti-aliasing is only switched on for Java 1.5
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // The hint is set before super.paintComponent so that it already applies while the panel
        // paints itself.
        super.paintComponent(g);
    }
}

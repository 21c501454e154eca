/*
 * Builds a centred notice panel that shows a no-entry icon beside a heading message, with
 * caller-supplied HTML below it. The content is rendered in a non-editable, transparent HTML pane
 * inside a white box with a rounded shadow border.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;

class CannotViewPanel extends GPanel {
    public CannotViewPanel(String msg, String html) {
        setBorder(new EmptyBorder(75,0,0,0));
        setLayout(new GridBagLayout());

        // Turns the icon into a URL string so the HTML img tag can reference it.
        String iconName = IconUtilities.createIconUrl(IconUtilities.getIcons("noEntry32.png").getIcon32()).toString();
        StringBuilder buf = new StringBuilder();
        buf.append("<head>");
        buf.append("<style type=\"text/css\">");
        buf.append(GuiUtilities.getHtmlStylesheet());
        buf.append("</style>");
        buf.append("</head>");
        buf.append("<body>");
        // msg and html are appended as-is, so any markup in either is rendered as HTML.
        buf.append("<center><table><tbody><tr><td><img src=\"").append(iconName).append("\">").append("</td><td><h1>").append(msg).append("</h1></td></tr></tbody></table><br>");
        buf.append("</h1>");
        buf.append(html);
        buf.append("</body>");
        JEditorPane editorPane = new GEditorPane("text/html", buf.toString());
        editorPane.setEditable(false);
        // Transparent so that the white background of the inner panel shows through.
        editorPane.setOpaque(false);

        GPanel innerPanel = new GPanel(new BorderLayout(10,10));
        innerPanel.setOpaque(true);
        innerPanel.setBackground(Color.white);
        innerPanel.setBorder(new EmptyBorder(30,0,30,0));

        innerPanel.add(editorPane, BorderLayout.NORTH);

        GPanel panel = new GPanel(new BorderLayout());
        panel.setBorder(new RoundedShadowBorder());

        panel.add(innerPanel, BorderLayout.CENTER);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx=1.0;
        gbc.weighty=1.0;
        // With NONE fill and both weights at 1, the box keeps its preferred size and the spare
        // space goes around it. NORTH pins it to the top, just below the 75-pixel top border.
        gbc.fill=GridBagConstraints.NONE;
        gbc.anchor=GridBagConstraints.NORTH;

        add(panel, gbc);
    }
}

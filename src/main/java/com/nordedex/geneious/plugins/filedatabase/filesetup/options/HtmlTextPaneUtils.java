/*
 * Helpers that build transparent, read-only HTML panes and fill them with centered HTML body text.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup.options;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import javax.swing.JTextPane;

class HtmlTextPaneUtils {

    static void setHtmlBody(JTextPane pane, String html) {
        // Wraps the given fragment after the shared HTML head, preceded by a line break and
        // centered.
        pane.setText(GuiUtilities.getHtmlHead() + "<body>" +
                        "<br>" +
                    "<center>" + html + "</center>" +
                "<body>");
    }

    static JTextPane createHtmlPane() {
        JTextPane pane = new JTextPane();
        pane.setOpaque(false);
        pane.setEditable(false);
        pane.setContentType("text/html");
        return pane;
    }

    static JTextPane createHtmlPaneWithBody(String html) {
        JTextPane pane = createHtmlPane();
        setHtmlBody(pane, html);
        return pane;
    }

}

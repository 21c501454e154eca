/*
 * Shows a list of Pfam references on a white panel laid out top to bottom. An empty list yields a
 * single text label; otherwise the whole list is rendered into one HTML table inside an editor
 * pane. The list is read only in the constructor, so later changes to it do not update what is
 * shown.
 */
package com.nordedex.plugins.pfam.referenceviewer;

import com.nordedex.components.GLabel;
import com.nordedex.plugins.pfam.PfamReference;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

public class ReferenceViewerPanel extends JPanel{

    public List selectChecks = new ArrayList();
    public final List references;

    public ReferenceViewerPanel(List references) {
        this.references = references;
        setBackground(Color.WHITE);
        setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
        // A null list fails here with a NullPointerException before anything is added.
        if(references.isEmpty()) {
            add(new GLabel("This document has no references.", false)); 
        } else {
            // Applied to the label cell of every row, so labels sit at the top of a fixed 70-pixel
            // column beside values that may wrap.
            String cellStyle = "style=\"vertical-align: top; width: 70px;\"";
            StringBuilder html = new StringBuilder();

            html.append("<HTML>").append(Utils.getHTMLHead()).append("<BODY>");

            html.append("<table style=\"width: 100%; text-align: left;\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">").append("<tbody>");
            for (int i = 0; i < references.size(); i++) {
                // Every element must be a PfamReference; any other type throws ClassCastException
                // and the panel gets no content.
                PfamReference reference = (PfamReference)references.get(i);

                // Each reference adds six rows: its 1-based number, authors, title, journal,
                // accession and a blank spacer. Two references therefore give "Reference 1" and
                // "Reference 2" and twelve rows in all. A null field is appended as the text null.
                html.append("<tr valign=top>").append("<td ").append(cellStyle).append(">").append("Reference&nbsp;").append("</td><td>").append(i+1).append("</td></tr>");
                html.append("<tr valign=top><td ").append(cellStyle).append(">").append("&nbsp;&nbsp;Authors&nbsp;").append("</td><td>").append(reference.getAuthors()).append("</td></tr>");
                html.append("<tr valign=top>").append("<td ").append(cellStyle).append(">").append("&nbsp;&nbsp;Title&nbsp;"           ).append("</td><td>").append(reference.getTitle       ()).append("</td></tr>");
                html.append("<tr valign=top>").append("<td ").append(cellStyle).append(">").append("&nbsp;&nbsp;Journal&nbsp;"         ).append("</td><td>").append(reference.getJournal     ()).append("</td></tr>");
                html.append("<tr valign=top>").append("<td ").append(cellStyle).append(">").append("&nbsp;&nbsp;Accession&nbsp;"       ).append("</td><td>").append(reference.getAccession   ()).append("</td></tr>");
                html.append("<tr><td><br></td></tr>");
            }

            html.append("</tbody></table>").append("</BODY></HTML>");

            // The content type is set before setText so the string is parsed as HTML rather than
            // shown as plain text.
            JEditorPane editorPane = new JEditorPane();
            editorPane.setContentType("text/html");
            editorPane.setText(html.toString());
            editorPane.setAlignmentX(Component.LEFT_ALIGNMENT);
            add(editorPane);
        }

    }

}

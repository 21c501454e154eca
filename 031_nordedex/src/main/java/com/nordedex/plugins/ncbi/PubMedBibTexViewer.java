/*
 * Shows the BibTeX text of one or more selected PubmedDocument items in a read-only, scrollable
 * HTML pane. The selection signature limits the viewer to selections of PubmedDocument.
 * fromSelection then joins each document's toBibtex output inside a single pre block, separated by
 * blank lines.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

public class PubMedBibTexViewer implements DocumentViewer {
    public String getName() {
        return "BibTex";
    }

    public String getDescription() {
        return "BibTex view for a publication document";
    }

    @Override
    public String getHelp() {
        return null;
    }

    public DocumentViewer.ViewPrecedence getPrecedence() {
        return DocumentViewer.ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one up to Integer.MAX_VALUE PubmedDocument items, and the unchecked cast in
        // fromSelection relies on this signature.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PubmedDocument.class, 1, Integer.MAX_VALUE)};
    }

    public JComponent fromSelection(AnnotatedPluginDocument[] pluginDocuments) {
        JTextPane viewerPane = new JTextPane();
        viewerPane.setContentType("text/html");
        viewerPane.setEditable(false);

        StringBuilder html = new StringBuilder();
        html.append("<html><head></head><body><pre>");
        for(AnnotatedPluginDocument doc : pluginDocuments) {
            // Each entry is followed by two newlines, so two documents render as entry, blank
            // line, entry, blank line inside the pre block.
            html.append(((PubmedDocument)doc.getDocument()).toBibtex());
            html.append("\n\n");
        }
        html.append("</pre></body></html>");
        viewerPane.setText(html.toString());
        // Puts the caret at the start so the scroll pane opens at the top of the text.
        viewerPane.setCaretPosition(0);

        JScrollPane scrollPane = new JScrollPane(viewerPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);


        return scrollPane;
    }

}

/*
 * Offers a read-only HTML view of one or more selected BLAST hit documents, built once when the
 * viewer is created by joining each hit's own HTML.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * A text view of a set of BLAST hits: the description of each hit, one after another.
 */
public class BlastResultSetViewerFactory extends DocumentViewerFactory {

    @Override
    public String getName() {
        return "Hit Descriptions";
    }

    @Override
    public String getDescription() {
        return "The descriptions of the selected BLAST hits";
    }

    @Override
    public String getHelp() {
        return "This view lists the description of each selected BLAST hit.";
    }

    @Override
    public ViewPrecedence getPrecedence() {
        // Lowest precedence, so other viewers that accept hit documents rank ahead of this one.
        return ViewPrecedence.LOWEST;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any selection of at least one AbstractBlastHitDocument, with no upper limit.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(AbstractBlastHitDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        StringBuilder html = new StringBuilder("<html><body>");
        for (AnnotatedPluginDocument document : documents) {
            // A document that is not loaded, or whose HTML is null, falls back to its name in a
            // paragraph, so each selected document yields one entry, in selection order.
            PluginDocument hit = document.getDocumentOrNull();
            String hitHtml = hit == null ? null : hit.toHTML();
            html.append(hitHtml == null ? "<p>" + document.getName() + "</p>" : hitHtml);
        }
        html.append("</body></html>");
        JTextPane textPane = new JTextPane();
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        textPane.setText(html.toString());
        // Moves the caret to the start so the scroll pane opens at the first hit rather than at
        // the end of the inserted text.
        textPane.setCaretPosition(0);
        final JScrollPane scrollPane = new JScrollPane(textPane);
        // The text pane is filled once here; the viewer returns the same scroll pane on every
        // call.
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return scrollPane;
            }
        };
    }
}

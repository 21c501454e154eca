/*
 * Offers a read-only BibTeX view for one or more selected BibtexDocuments. It asks each document
 * for its BibTeX text and joins the entries inside an HTML pre block in a text pane. It then
 * returns a viewer that exposes a scroll pane for display and the text pane for printing.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.pubmed.BibtexDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;

class PubMedBibTexViewerFactory extends DocumentViewerFactory {
    @Override
    public String getName() {
        return "BibTeX";
    }

    @Override
    public String getDescription() {
        return "BibTeX view for a publication document";
    }

    @Override
    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("This view displays a BibTeX formatted reference for the selected article.<br><br>");
        help.append("BibTeX is a tool for formatting lists of references. It is typically used together with the ");
        help.append("LaTeX document preparation system. The text from this view can be copied and pasted ");
        help.append("into a .bib file when using this system.");
        return help.toString();
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOWEST;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts from one to Integer.MAX_VALUE documents, all of which must be BibtexDocument.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(BibtexDocument.class, 1, Integer.MAX_VALUE) };
    }

    @Override
    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        final JTextPane textPane = new JTextPane();
        GuiUtilities.addEditMenuSupport(textPane);
        GuiUtilities.addPopupEditMenu(textPane);
        // HTML content with a pre block keeps the line breaks and spacing of each entry, while
        // setEditable(false) stops the text from being changed.
        textPane.setContentType("text/html");
        textPane.setEditable(false);

        StringBuilder bibtexString = new StringBuilder();
        bibtexString.append("<html><head></head><body><pre>");
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            // The cast relies on the selection signature having admitted only BibtexDocuments;
            // each entry is followed by a newline.
            BibtexDocument document = (BibtexDocument) annotatedDocument.getDocumentOrNull();
            bibtexString.append(document.toBibtex()).append("\n");
        }
        bibtexString.append("</pre></body></html>");
        textPane.setText(bibtexString.toString());
        // Puts the caret at the start so the view opens at the first entry.
        textPane.setCaretPosition(0);

        // Scrollbars appear only when the text overflows in that direction.
        final JScrollPane scrollPane = new JScrollPane(textPane,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
        );

        return new DocumentViewer() {
            public JComponent getComponent() {
                return scrollPane;
            }

            @Override
            public ExtendedPrintable getExtendedPrintable() {
                // Printing is built from the text pane that holds the entries, while getComponent
                // supplies the enclosing scroll pane.
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(textPane);
            }
        };
    }
}

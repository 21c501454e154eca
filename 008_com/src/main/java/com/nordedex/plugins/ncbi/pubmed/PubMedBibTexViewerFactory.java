/*
 * Supplies a BibTeX view for one or more selected BibtexDocument items. createViewer builds a
 * read-only HTML text pane and a Runnable that writes each selected document's BibTeX into one pre
 * block and then swaps the scroll pane into the outer panel. Small selections are rendered at
 * once. Large ones first show a button whose action runs the same Runnable under DelayDialog.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.pubmed.BibtexDocument;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class PubMedBibTexViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "BibTeX";
    }

    public String getDescription() {
        return "BibTeX view for a publication document";
    }

    public String getHelp() {
        StringBuilder builder = new StringBuilder();

        builder.append("This view displays a BibTeX formatted reference for the selected article.<br><br>");
        builder.append("BibTeX is a tool for formatting lists of references. It is typically used together with the ");
        builder.append("LaTeX document preparation system. The text from this view can be copied and pasted ");
        builder.append("into a .bib file when using this system.");

        return builder.toString();
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOWEST;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matches a selection of at least one BibtexDocument with no upper limit, and the cast
        // inside createViewer relies on this signature.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(BibtexDocument.class, 1, Integer.MAX_VALUE)};
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] selectedDocuments) {

        final JPanel pane = new JPanel();
        final JTextPane bibTextPane = new JTextPane();


        // Adds edit-menu and popup edit-menu support so the read-only text can still be selected
        // and copied.
        GuiUtilities.addEditMenuSupport(bibTextPane);
        GuiUtilities.addPopupEditMenu(bibTextPane);

        // The HTML content type is needed because the text is wrapped in a pre block, which keeps
        // the BibTeX line breaks and indentation.
        bibTextPane.setContentType("text/html");
        bibTextPane.setEditable(false);

        final JScrollPane scrollPane = new JScrollPane(bibTextPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        Runnable doBib = new Runnable() {
            public void run() {
                StringBuilder builder = new StringBuilder();

                builder.append("<html><head></head><body><pre>");
                for (AnnotatedPluginDocument doc : selectedDocuments) {
                    BibtexDocument bibDoc = (BibtexDocument) doc.getDocumentOrNull();
                    builder.append(bibDoc.toBibtex());
                    builder.append("\n");
                }

                builder.append("</pre></body></html>");
                bibTextPane.setText(builder.toString());
                // Moves the caret to the start so the scroll pane shows the first entry.
                bibTextPane.setCaretPosition(0);

                // Clears the panel, which holds the Generate button in the deferred case, before
                // the scroll pane is added; revalidate makes the new layout show.
                pane.removeAll();
                pane.setLayout(new BorderLayout());
                pane.add(scrollPane, BorderLayout.CENTER);
                pane.revalidate();
            }
        };

        // Fewer than 100 documents are rendered immediately, so 99 selections show at once while
        // 100 or more wait for the button.
        if (selectedDocuments.length < 100) {
            doBib.run();
        } else {
            GButton button = new GButton(new AbstractAction("Generate BibTex") {
                public void actionPerformed(ActionEvent actionEvent) {
                    DelayDialog.executeTask("Generating BibTex...", doBib);
                }
            });
            pane.add(button);
        }

        DocumentViewer viewer = new DocumentViewer() {
            public JComponent getComponent() {
                return pane;
            }

            public ExtendedPrintable getExtendedPrintable() {
                // Prints from the text pane, which is still empty while the button has not been
                // pressed.
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(bibTextPane);
            }
        };
        return viewer;
    }
}

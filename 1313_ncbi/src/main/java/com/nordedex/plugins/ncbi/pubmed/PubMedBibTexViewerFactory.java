/*
 * Provides a read-only HTML view that lists the BibTeX text of the selected publication documents,
 * one entry per line inside a preformatted block. The selection signature accepts one or more
 * PubmedDocumentData documents. createViewer builds the text pane and a Runnable that fills it.
 * For small selections that Runnable runs immediately; for large ones the panel first shows a
 * button that runs it under a DelayDialog. Printing goes through the same text pane.
 */
package com.nordedex.plugins.ncbi.pubmed;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.common.pubmed.PubmedDocumentData;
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
        StringBuilder result = new StringBuilder();
        result.append("This view displays a BibTeX formatted reference for the selected article.<br><br>");
        result.append("BibTeX is a tool for formatting lists of references. It is typically used together with the ");
        result.append("LaTeX document preparation system. The text from this view can be copied and pasted ");
        result.append("into a .bib file when using this system.");
        return result.toString();
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PubmedDocumentData.class, 1, Integer.MAX_VALUE)
        };
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
        final JPanel panel = new JPanel();

        final JTextPane textPane = new JTextPane();
        GuiUtilities.addEditMenuSupport(textPane);
        GuiUtilities.addPopupEditMenu(textPane);
        textPane.setContentType("text/html");
        // The pane is read-only but still selectable, which the help text relies on for copying
        // entries into a .bib file.
        textPane.setEditable(false);
        final JScrollPane scrollPane = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        Runnable doBib = new Runnable() {
            public void run() {
                StringBuilder text = new StringBuilder();
                text.append("<html><head></head><body><pre>");
                // Each document's data is cast to PubmedDocumentData, the type the selection
                // signature requires; the newline after each entry is kept because the text sits
                // inside a pre block.
                for(AnnotatedPluginDocument pubDoc : docList) {
                    text.append(((PubmedDocumentData)pubDoc.getDocumentOrNull()).getBibTexText());
                    text.append("\n");
                }
                text.append("</pre></body></html>");
                textPane.setText(text.toString());
                // Moves the caret back to the start after setText, so the view opens at the first
                // entry.
                textPane.setCaretPosition(0);
                // Clearing the panel removes the Generate button in the deferred case; in the
                // immediate case the panel is still empty. Either way, the scroll pane ends up
                // filling the panel.
                panel.removeAll();
                panel.setLayout(new BorderLayout());
                panel.add(scrollPane, BorderLayout.CENTER);
                panel.revalidate();

            }
        };
        //only generate the bibtex on demand if there are a lot of documents
        if(docList.length < 100) {
            doBib.run();
            
        } else {
            panel.add(new GButton(new AbstractAction("Generate BibTex"){public void actionPerformed(ActionEvent e) {
                DelayDialog.executeTask(null, "Generating BibTex...", doBib);
            }}));

        }

        // The printable wraps the text pane, so it prints whatever the pane currently holds; in
        // the deferred case that is empty until the button has been used.
        return new DocumentViewer()  {
            public JComponent getComponent() {
                return panel;
            }

            public ExtendedPrintable getExtendedPrintable() {
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(textPane);
            }
        };
    }
}

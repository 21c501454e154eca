/*
 * Builds the viewer that shows documents as text. A single plain-format text document gets a
 * viewer over that document itself. Any other selection is shown from each document's toHTML
 * output, joined and capped in size. The factory accepts selections of one or more documents.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.Logs;

public class TextViewerFactory extends DocumentViewerFactory{
    /**
     * Appended in place of the remaining documents once the combined HTML passes the size limit in
     * toHTML.
     */
    public static final String TOO_LONG_MESSAGE = "<br><br><br><b><font color=red>Text too long to display.</font></b> To see more, try using a different viewer or exporting the file.";

    public String getName() {
        return "Text View";
    }

    public String getDescription() {
        return "Displays the text view of documents of any type";
    }

    @Override
    public String getHelp() {
        return "The text view is almost always available when a single document is selected. It often displays a simple text-formatted view of a document, possibly with extra textual information. For example, if a GenBank sequence is selected this will show the sequence residues and some of the GenBank properties such as references." +
               "<br><br><h3>PubMed Articles</h3>The text view is the primary viewer for PubMed articles, for which it displays the abstract. You can easily get a BibTeX formatted reference for a PubMed article by selecting the BibTeX viewer available next to the text view on a PubMed article" +
               "<h3>Plain Text Editing</h3>If a plain text document is selected then text can also be edited by typing directly in the viewer and clicking \"Save\". A plain text document can be created via \"File\" > \"New\" > \"Text Document...\" in the menu or via import from a text file." ;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one up to Integer.MAX_VALUE documents of any PluginDocument type.
        return new DocumentSelectionSignature[] {new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.MEDIUM_LOW;
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] document) {
        // Only a selection of exactly one document whose class is a TextDocument is loaded here;
        // anything else leaves singleDocument null and falls to the HTML path.
        TextDocument singleDocument = document.length == 1 && TextDocument.class.isAssignableFrom(document[0].getDocumentClass()) ? (TextDocument) document[0].getDocumentOrCrash() : null;
        if(singleDocument != null && singleDocument.getFormat() == TextDocument.Format.Plain) {
            return new TextViewer(document[0]);
        }
        else {
            final String html = toHtml(document);
            // No viewer is offered when the HTML is null or empty, as when a lone document's
            // toHTML returns either.
            if (html == null || html.equals("")) {
                return null;
            }
            return new TextViewer(document, html);

        }
    }

    private static String toHtml(AnnotatedPluginDocument[] documents) {
        if (documents.length != 1) {
            c builder = new c();
            // The running total starts from c.b() plus room for the too-long message. Each
            // document adds its HTML length plus five for the separator tag.
            int length = c.b() + TOO_LONG_MESSAGE.length();
            boolean lastAdded = false;
            for (AnnotatedPluginDocument next : documents) {
                String html = toHtml(next);
                if (html != null) {
                    length += html.length() + "<hr/>".length();
                    // The first document with HTML is always added however long it is, since
                    // lastAdded is still false; documents whose HTML is null are skipped. Example:
                    // two 50000-character documents push the total past 100010 at the second, so
                    // only the first is kept, followed by the message.
                    if (lastAdded && length > 70000) {
                        builder.a(TOO_LONG_MESSAGE);
                        break;
                    }
                    builder.a(html);
                    lastAdded = true;
                }
            }
            return builder.a();
        } else {
            return toHtml(documents[0]);
        }
    }

    private static String toHtml(AnnotatedPluginDocument next) {
        // Times the document's toHTML call and reports it through Logs, labelled with the document
        // class.
        long start = Logs.start();
        PluginDocument document = next.getDocumentOrCrash();
        String html = document.toHTML();
        Logs.duration(start, 100, document.getClass() + ".toHTML()");
        return html;
    }
}

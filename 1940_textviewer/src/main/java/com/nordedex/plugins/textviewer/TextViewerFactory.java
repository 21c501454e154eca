/*
 * Decides whether and how a selection of one or more documents is shown as text. createViewer
 * picks the plain-text editor for a single plain TextDocument. Otherwise it gathers the document
 * HTML, combining several documents through HtmlCombiner under a 70000-character budget. It builds
 * an HTML viewer only when that yields non-empty HTML, and returns null otherwise.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class TextViewerFactory extends DocumentViewerFactory {

    /**
     * Added as the last fragment when the combined HTML would pass the budget, and reserved in
     * that budget from the start.
     */
    public static final String TEXT_TOO_LONG_MESSAGE = "<br><br><br><b><font color=red>Text too long to display.</font></b> To see more, try using a different viewer or exporting the file.";

    @Override
    public String getName() {
        return "Text View";
    }

    @Override
    public String getDescription() {
        return "Displays the text view of documents of any type";
    }

    @Override
    public String getHelp() {
        return "The text view is almost always available when a single document is selected. It often displays a simple text-formatted view of a document, possibly with extra textual information. " +
                "For example, if a GenBank sequence is selected this will show the sequence residues and some of the GenBank properties such as references." +
                "<br><br><h3>PubMed Articles</h3>" +
                "The text view is the primary viewer for PubMed articles, for which it displays the abstract. " +
                "You can easily get a BibTeX formatted reference for a PubMed article by selecting the BibTeX viewer available next to the text view on a PubMed article" +
                "<h3>Plain Text Editing</h3>" +
                "If a plain text document is selected then text can also be edited by typing directly in the viewer and clicking \"Save\". " +
                "A plain text document can be created via \"File\" > \"New\" > \"Text Document...\" in the menu or via import from a text file.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more documents of any PluginDocument type.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.MEDIUM_LOW;
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        TextDocument textDocument = null;
        // The declared class is checked first, so a document is loaded here only when it is a
        // single TextDocument.
        if (annotatedPluginDocuments.length == 1 && TextDocument.class.isAssignableFrom(annotatedPluginDocuments[0].getDocumentClass())) {
            textDocument = (TextDocument) annotatedPluginDocuments[0].getDocumentOrCrash();
        }

        if (textDocument != null && textDocument.getFormat() == TextDocument.Format.Plain) {
            return new TextViewer(annotatedPluginDocuments[0]);
        }

        // Holds the document HTML, possibly combined; null or empty means no viewer is offered.
        String css = toHtml(annotatedPluginDocuments);
        if (css != null && !css.equals("")) {
            return new TextViewer(annotatedPluginDocuments, css);
        }
        return null;
    }

    private static String toHtml(AnnotatedPluginDocument[] documents) {
        if (documents.length != 1) {

            HtmlCombiner combiner = new HtmlCombiner();
            // The budget counts the wrapper, the warning, and each added fragment plus its
            // five-character separator.
            int length = HtmlCombiner.wrapperLength() + TEXT_TOO_LONG_MESSAGE.length();
            boolean addedOne = false;
            for (AnnotatedPluginDocument doc : documents) {
                String html = toHtml(doc);
                if (html != null) {
                    length += html.length() + HtmlCombiner.SEPARATOR.length();
                    // The first fragment is always added whatever its size. With two
                    // 40000-character fragments and a short standard head, the first brings the
                    // total to the base plus 40005, under the limit. The second passes 70000, so
                    // the warning goes in its place and the loop stops. The warning has no head,
                    // so a non-empty head shared by earlier fragments becomes a conflict.
                    if (addedOne && length > 70000) {
                        // no point adding any more once it's already too long
                        combiner.add(TEXT_TOO_LONG_MESSAGE);
                        break;
                    }
                    combiner.add(html);
                    addedOne = true;
                }
            }
            return combiner.build();
        } else {
            return toHtml(documents[0]);
        }
    }

    /**
     * Loads the document and returns its toHTML result, which may be null and is then skipped by
     * the combining loop; the call is bracketed by two calls to b.a.
     */
    private static String toHtml(AnnotatedPluginDocument document) {
        long startTime = b.a();
        PluginDocument doc = document.getDocumentOrCrash();
        String toHtml = doc.toHTML();
        b.a(startTime, 100, doc.getClass() + ".toHTML()");
        return toHtml;
    }

}

/*
 * Provides a text view for any selection of one or more documents. createViewer gives a single
 * plain-format text document its own viewer. Otherwise it renders each document's HTML and
 * combines the results, returning no viewer when the result is null or empty. For several
 * documents, combineDocumentsHtml stops once the estimated length passes 70000 characters and
 * appends a notice instead, though the first document with HTML is always included.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.common.diagnostics.Diagnostics;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.TextDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

public class TextViewerFactory extends DocumentViewerFactory {

    public final static String LONG_TEXT_MESSAGE = "<br><br><br><b><font color=red>Text too long to display.</font></b> To see more, try using a different viewer or exporting the file.";

    public String getName() {
        return "Text View";
    }

    public String getDescription() {
        return "Displays the text view of documents of any type";
    }

    @Override
    public String getHelp() {
        return "The text view is almost always available when a single document is selected. It often displays a simple text-formatted view of a document, possibly with extra textual information. For example, if a GenBank sequence is selected this will show the sequence residues and some of the GenBank properties such as references." +
                "<br><br><h3>PubMed Articles</h3>The text view is the primary viewer for PubMed articles, for which it displays the abstract. " +
                "You can easily get a BibTeX formatted reference for a PubMed article by selecting the BibTeX viewer available next to the text view on a PubMed article" +
                "<h3>Plain Text Editing</h3>If a plain text document is selected then text can also be edited by typing directly in the viewer and " +
                "clicking \"Save\". A plain text document can be created via \"File\" > \"New\" > \"Text Document...\" in the menu or via import from a text file.";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.MEDIUM_LOW;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        TextDocument doc = null;
        // The class check runs before loading, so the cast below holds.
        if(annotatedDocuments.length == 1 && TextDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
            doc = (TextDocument)annotatedDocuments[0].getDocumentOrCrash();
        }
        if(doc != null && doc.getFormat() == TextDocument.Format.Plain) {
            return new TextViewer(annotatedDocuments[0]);
        }
        String returnHtml = combineDocumentsHtml(annotatedDocuments);
        if (returnHtml == null || returnHtml.equals("")) {
            return null;
        }
        return new TextViewer(annotatedDocuments, returnHtml);
    }

    private static String combineDocumentsHtml(AnnotatedPluginDocument[] annotatedDocuments) {
        if (annotatedDocuments.length == 1) {
            return documentToHtml(annotatedDocuments[0]);
        }

        HtmlDocumentBuilder htmlDocumentBuilder = new HtmlDocumentBuilder();
        // The estimate starts with the builder's tag overhead and the notice length, and each
        // document adds its HTML plus an "<hr/>" separator. Example: two 40000-character documents
        // make the second push the total past 70000, so the notice replaces it.
        int totalLengthSoFar = HtmlDocumentBuilder.tagOverhead() + LONG_TEXT_MESSAGE.length();
        boolean added = false;
        for (AnnotatedPluginDocument annotatedDoc : annotatedDocuments) {
            String html = documentToHtml(annotatedDoc);
            // Documents whose toHTML returns null are skipped and not counted.
            if (html != null) {
                totalLengthSoFar += html.length() + "<hr/>".length();
                if (added && totalLengthSoFar > 70000) {
                    htmlDocumentBuilder.addContent(LONG_TEXT_MESSAGE);
                    break;
                }
                htmlDocumentBuilder.addContent(html);
                added = true;
            }
        }

        return htmlDocumentBuilder.toHtml();
    }

    private static String documentToHtml(AnnotatedPluginDocument doc) {
        String returnHtml;
        // Each toHTML call is timed and logged if it takes over 100 ms.
        long startTime = Diagnostics.startTimer();
        PluginDocument pluginDocument = doc.getDocumentOrCrash();
        returnHtml = pluginDocument.toHTML();
        Diagnostics.logIfSlow(startTime, 100L, pluginDocument.getClass() + ".toHTML()");
        return returnHtml;
    }
}

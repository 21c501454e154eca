/*
 * Builds a read-only HTML viewer for one selected document of any type. createViewer renders the
 * document's toHTML output in a scrolling text pane. It returns a DocumentViewer that exposes the
 * panel and a printable built from the same pane. Both the immediate fill and the deferred fill go
 * through setHtmlText, which caps the length, wraps bare fragments through wrapInHtml and resets
 * the caret. Long markup is only set on the panel's first paint.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.ThreadCheckingRepaintManager;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class TextViewerFactory extends DocumentViewerFactory{
    public String getName() {
        return "Text View";
    }

    public String getDescription() {
        return "Displays a text view of a single document of any type";
    }

    public String getHelp() {
        StringBuilder result = new StringBuilder();
        result.append("The text view is almost always available when a single document is selected. ");
        result.append("It often displays a simple text-formatted view of a document, possibly with extra ");
        result.append("textual information. For example, if a GenBank sequence is selected this will show the ");
        result.append("sequence residues and some of the GenBank properties such as references.<br><br>");
        result.append("<h3>PubMed Articles</h3>");
        result.append("The text view is the primary viewer for PubMed articles, for which it ");
        result.append("displays the abstract. You can easily get a BibTeX formatted reference for a PubMed ");
        result.append("article by selecting the BibTeX viewer available next to the text view on a PubMed ");
        result.append("article");
        return result.toString();
    }

    /**
     * Both count arguments are 1, so a viewer is offered only for a single PluginDocument, which
     * lets createViewer read index 0 without a length check.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PluginDocument.class,1,1)
        };
    }

    public ViewPrecedence getPrecedence() {
        return DocumentViewerFactory.ViewPrecedence.LOW;
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        final AnnotatedPluginDocument apd = annotatedDocuments[0];
        long t = Logs.start();
        PluginDocument document = apd.getDocumentOrNull();
        final String html = document.toHTML();
        Logs.duration(t, 100, document.getClass()+".toHTML()");

        // A null or empty toHTML result gives no viewer at all, returning null rather than an
        // empty pane.
        if(html == null || html.equals("")) {
            return null;
        }

        final JTextPane textPane = new GTextPane();
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        textPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        textPane.setContentType("text/html");
        textPane.setEditable(false);

        // Markup under 1000 characters is set at once. For example, a 400-character result shows
        // immediately, while a 5000-character result leaves the pane empty until the first paint.
        final boolean doInitialScrolling = html.length() < 1000;

        // Passing "" gives an empty pane, because wrapInHtml returns empty input unchanged.
        setHtmlText(textPane, doInitialScrolling ? html : "");

        JScrollPane scrollPane = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        final JPanel panel = new JPanel(new BorderLayout()) {
            // Starts true when the text is already set, so the paint hook loads deferred markup at
            // most once.
            private boolean loaded = doInitialScrolling;

            @Override
            public void paint(Graphics g) {
                super.paint(g);
                // Long documents are only loaded once the panel is first shown
                if(!loaded) {
                    // The flag is set before setHtmlText, so repaints caused by the new text do
                    // not load it again.
                    loaded = true;
                    setHtmlText(textPane, html);
                }
            }
        };
        panel.add(scrollPane, BorderLayout.CENTER);
        return new DocumentViewer() {
            public JComponent getComponent() {
                return panel;
            }

            // Built from the same pane shown on screen.
            public ExtendedPrintable getExtendedPrintable() {
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(textPane);
            }
        };

    }

    /**
     * Shared by the immediate path and the deferred path, and null is treated as empty text.
     */
    final void setHtmlText(JTextPane textComponent, String html) {
        ThreadCheckingRepaintManager.startTemporaryDisable();
        // Markup longer than 70000 characters is cut to its first 70000 before wrapping. For
        // example, 90000 characters become 70000, so the wrapped result can still exceed the limit
        // by the added head and body tags.
        int limit = 70000;
        if(html == null) {
            html = "";
        }
        if(html.length() > limit) {
            Logs.info("Truncating html text from "+html.length()+" to "+limit+" characters since Java html setting is very slow :-(");
            html = html.substring(0, limit);
        }
        html = wrapInHtml(html);
        // Only the setText call is timed, and a log line is written when it takes more than 100
        // milliseconds.
        long time = System.currentTimeMillis();
        textComponent.setText(html);
        long took = System.currentTimeMillis() - time;
        if(took > 100) {
            Logs.info("took "+took+" milliseconds to setText("+html.length()+" characters). Java text panes are very slow with moderate amounts of text.");
        }
        // Moving the caret to 0 keeps the pane scrolled to the start after the text changes.
        textComponent.setCaretPosition(0);
        ThreadCheckingRepaintManager.finishTemporaryDisable();
    }

    /**
     * Empty input stays empty, and input that already begins with an html tag is returned as it
     * is.
     */
    private String wrapInHtml(String html) {
        if(html.length() == 0){
            return html;
        }
        // The six-character prefix is lowercased before matching, so "<HTML><body>..." counts as
        // already wrapped. Only input longer than six characters is checked.
        if(html.length() > 6 && html.substring(0, 6).toLowerCase().matches("\\r?\\n?<html>")) {
            return html;
        }
        // Otherwise the fragment is placed in a body after the shared head from GuiUtilities.
        StringBuilder sb = new StringBuilder("<html>");
        sb.append(GuiUtilities.getHtmlHead());
        sb.append("<body>");
        sb.append(html);
        sb.append("</body></html>");
        return sb.toString();
    }
}

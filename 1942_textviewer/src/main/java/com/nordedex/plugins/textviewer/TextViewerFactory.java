/*
 * Turns one selected document of any type into a read-only, scrollable HTML text pane viewer.
 * createViewer renders the document to HTML and returns no viewer if the result is null or empty.
 * For HTML of 1000 characters or more, the pane starts empty and the full text is loaded on a new
 * thread the first time the panel paints. setPaneHtml cuts the text to 70000 characters, wraps it
 * with wrapInHtml, sets it and moves the caret to the start. The panel and the returned viewer
 * share the same textPane and html captured in createViewer.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.utilities.I;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import unnamed.bO;

/**
 * A factory for Text Viewer
 *
 */
public class TextViewerFactory extends DocumentViewerFactory {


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
     * Minimum and maximum are both 1, so the viewer is offered only when exactly one document is
     * selected, whatever its PluginDocument type.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1, 1)
        };
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.MEDIUM_LOW;
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] documents) {
        final String html;
        {
            AnnotatedPluginDocument annotatedDoc = documents[0];
            long startTime = bO.a();
            PluginDocument doc = annotatedDoc.getDocumentOrCrash();
            html = doc.toHTML();
            bO.a(startTime,100,doc.getClass()+".toHTML()");
        }
        // A null or empty rendering yields null instead of a viewer, so nothing is shown for
        // documents without text.
        if(html == null || html.equals("")) {
            return null;
        }

        final JTextPane textPane = new GTextPane();
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        textPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        // For example, 999 characters counts as short and is set at once, while 1000 characters
        // defers loading to the first paint.
        final boolean isShort = html.length() < 1000;

        // Deferred text starts as an empty string, which wrapInHtml returns unchanged, so the pane
        // is set to empty text.
        setPaneHtml(textPane, isShort ? html : "");

        final JScrollPane scrollPane = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        final JPanel panel = new JPanel(new BorderLayout()){
            // Short HTML starts this flag as true, so paint never reloads it; long HTML flips it
            // on the first paint, so only one loading thread is ever started.
            private boolean hasSetHtmlText = isShort;
            @Override
            public void paint(Graphics g) {
                // The superclass paints first, so the empty pane is drawn before loading of the
                // long text begins.
                super.paint(g);
                if(hasSetHtmlText) {
                    return;
                }
                hasSetHtmlText = true;

                Runnable r = new Runnable() {
                    public void run() {
                        setPaneHtml(textPane, html);
                    }
                };

                new Thread(r).start();
            }
        };
        panel.add(scrollPane, BorderLayout.CENTER);

        return new DocumentViewer(){
            @Override
            public JComponent getComponent() {
                return panel;
            }

            @Override
            public ExtendedPrintable getExtendedPrintable() {
                // Printing reads the same textPane, so it prints whatever text the pane holds when
                // printing runs.
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(textPane);
            }
        };

    }
    final void setPaneHtml(JTextPane textPane, String h) {
            I.a();
            final int maxCharacters = 70000;
            // A null argument is treated as empty text.
            if(h == null) {
                h = "";
            }
            // For example, 70500 characters are cut to the first 70000, and the wrapped result is
            // then slightly longer than that.
            if(h.length() > maxCharacters) {
                bO.c("Truncating html text "
                        + "from " + h.length()
                        + " to " + maxCharacters
                        + " characters since Java html setting is very slow :-(");
                h = h.substring(0, maxCharacters);
            }
            h = wrapInHtml(h);
            // The variable first holds the start time and is then replaced by the difference, so
            // the message is logged only for calls longer than 100 ms.
            long elapsed = System.currentTimeMillis();
            textPane.setText(h);
            if((elapsed = (System.currentTimeMillis() - elapsed)) >  100) {
                bO.c("took " + elapsed + " milliseconds to setText("+h.length()+" characters). Java text panes are very slow with moderate amounts of text.");
            }
            // Moving the caret to 0 makes the scroll pane show the top of the text.
            textPane.setCaretPosition(0);
            I.b();
    }
    private String wrapInHtml(String html) {
        if(html.length() == 0) {
            return html;
        }
        // Only the first six characters are lowercased and matched, so text longer than six
        // characters that begins with html in any case is returned unchanged.
        if(html.length() > 6 && html.substring(0, 6).toLowerCase().matches("\\r?\\n?<html>")) {
            return html;
        }
        // Any other text gets an html element, the head from GuiUtilities and a body element
        // around it.
        StringBuilder builder = new StringBuilder();
        builder.append("<html>");
        builder.append(GuiUtilities.getHtmlHead());
        builder.append("<body>");
        builder.append(html);
        builder.append("</body></html>");
        return builder.toString();
    }
}

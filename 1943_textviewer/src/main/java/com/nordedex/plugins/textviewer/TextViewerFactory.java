/*
 * Builds a read-only HTML text pane viewer for one selected document of any type, filled from the
 * document's toHTML() output. createViewer sets output shorter than 1000 characters at once.
 * Longer output is left empty until the panel's addNotify queues a task on the Swing event thread
 * that fills it. setHtmlText is the single path into the pane: it caps the text, wraps it with
 * wrapHtml, times setText and moves the caret to the start. The returned viewer exposes the panel
 * and a printable built from the same pane.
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

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import unnamed.Timing;

public class TextViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Text View";
    }

    public String getDescription() {
        return "Displays a text view of a single document of any type";
    }

    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("The text view is almost always available when a single document is selected. ");
        help.append("It often displays a simple text-formatted view of a document, possibly with extra ");
        help.append("textual information. For example, if a GenBank sequence is selected this will show the ");
        help.append("sequence residues and some of the GenBank properties such as references.<br><br>");
        help.append("<h3>PubMed Articles</h3>");
        help.append("The text view is the primary viewer for PubMed articles, for which it ");
        help.append("displays the abstract. You can easily get a BibTeX formatted reference for a PubMed ");
        help.append("article by selecting the BibTeX viewer available next to the text view on a PubMed ");
        help.append("article");
        return help.toString();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, 1)};
    }

    @Override
    public DocumentViewerFactory.ViewPrecedence getPrecedence() {
        return ViewPrecedence.MEDIUM_LOW;
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] apd) {
        AnnotatedPluginDocument annotatedDoc = apd[0];
        // The toHTML call is timed with a threshold of 100 and labelled with the document's class
        // name.
        long pt = Timing.start();
        final PluginDocument document = annotatedDoc.getDocumentOrCrash();
        final String html = document.toHTML();
        int warnThreshold = 100;
        Timing.record(pt, warnThreshold, document.getClass() + ".toHTML()");
        // When the document gives null or empty HTML, no pane is built and null is returned in
        // place of a viewer.
        if (html == null || html.equals("")) {
            return null;
        }
        final JTextPane textPane = new GTextPane();
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        textPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        textPane.setContentType("text/html");
        textPane.setEditable(false);

        // Worked case: 999 characters is short, so it is set now, while 1000 characters is long
        // and the pane starts with the empty string.
        final boolean textShort = html.length() < 1000;
        String pending = "";
        if (textShort) {
            pending = html;
        }
        // For long text this passes "", which wrapHtml returns unchanged, so the pane starts blank
        // with the caret at 0.
        setHtmlText(textPane, pending);
        JScrollPane scrollPane = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        final JPanel panel = new JPanel(new BorderLayout()) {
            @Override
            public void addNotify() {
                super.addNotify();
                // Short text was already set in createViewer, so there is nothing more to do here.
                if (textShort) {
                    return;
                }
                // long text is only set once the panel is shown, since setting html is slow
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // If the panel has left any window before the queued task runs, the costly
                        // set is skipped. A later addNotify queues the task again, so each re-add
                        // sets the text anew.
                        if (getTopLevelAncestor() == null) {
                            return;
                        }
                        setHtmlText(textPane, html);
                    }
                });
            }
        };
        panel.add(scrollPane, BorderLayout.CENTER);
        return new DocumentViewer() {
            public JComponent getComponent() {
                return panel;
            }

            public ExtendedPrintable getExtendedPrintable() {
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(textPane);
            }
        };
    }

    /**
     * A null argument is treated as empty text. This is called both while building the viewer and
     * from the task queued in addNotify, and both calls target the same pane.
     */
    final void setHtmlText(JTextPane textPane, String html) {
        I.a();
        final int MAX_HTML_TEXT = 70000;
        if (html == null) html = "";
        // Example: 85000 characters are cut to the first 70000 and a warning gives both lengths.
        // Cutting happens before wrapping, so the added wrapper tags are kept whole.
        if (html.length() > MAX_HTML_TEXT) {
            Timing.warn("Truncating html text from " + html.length() + " to " + MAX_HTML_TEXT + " characters since Java html setting is very slow :-(");
            html = html.substring(0, MAX_HTML_TEXT);
        }
        html = wrapHtml(html);

        // Only the setText call itself is timed, and a warning is given when it takes longer than
        // 100 ms.
        long time = System.currentTimeMillis();
        textPane.setText(html);
        final long MAX_TEXT_SET_TIME = 100;
        time = System.currentTimeMillis() - time;
        if (time > MAX_TEXT_SET_TIME) {
            Timing.warn("took " + time + " milliseconds to setText(" + html.length() + " characters). Java text panes are very slow with moderate amounts of text.");
        }
        // Putting the caret at the start keeps the scroll pane showing the top of the text.
        textPane.setCaretPosition(0);
        I.b();
    }

    private String wrapHtml(String html) {
        if (html.length() == 0) return html;
        // Only the first six characters, lowercased, are tested, so just text beginning with
        // <html> in any case is returned unchanged. Text of exactly six characters, or text
        // starting with a line break, is wrapped.
        if (html.length() > 6) {
            String start = html.substring(0, 6).toLowerCase();
            if (start.matches("\\r?\\n?<html>")) return html;
        }

        // Other text is wrapped in html and body tags, with the shared head from GuiUtilities
        // placed between them.
        StringBuilder htmlSB = new StringBuilder("<html>");
        htmlSB.append(GuiUtilities.getHtmlHead());
        htmlSB.append("<body>");
        htmlSB.append(html);
        htmlSB.append("</body></html>");
        html = htmlSB.toString();
        return html;
    }
}

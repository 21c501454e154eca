/*
 * Builds a read-only HTML text viewer for one or more selected documents of any type. createViewer
 * gets its HTML from combineDocuments. For a single document that is the document's toHTML output
 * as it stands; for several, the outputs are merged through HtmlCombiner under a running character
 * budget. setHtmlText then cuts over-long HTML to MAXIMUM_HTML_LENGTH, wraps it with wrapHtml and
 * loads it into the text pane. HTML under 1000 characters is loaded at once, while longer HTML
 * waits for the panel's first paint.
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
import com.nordedex.utilities.T;
import com.nordedex.utilities.ae;

import java.awt.BorderLayout;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import unnamed.bO;

public class TextViewerFactory extends DocumentViewerFactory {
    /**
     * Appended where text is cut, both in combineDocuments and in setHtmlText, so its length is
     * reserved in the combining budget.
     */
    public static final String TRUNCATED_MESSAGE = "<br><br><br><b><font color=red>Text truncated because it is too long</font></b> - Consider using File > Export instead";

    public String getName() {
        return "Text View";
    }

    public String getDescription() {
        return "Displays a text view of a single document of any type";
    }

    public String getHelp() {
        StringBuilder helpText = new StringBuilder();
        helpText.append("The text view is almost always available when a single document is selected. ");
        helpText.append("It often displays a simple text-formatted view of a document, possibly with extra ");
        helpText.append("textual information. For example, if a GenBank sequence is selected this will show the ");
        helpText.append("sequence residues and some of the GenBank properties such as references.<br><br>");

        helpText.append("<h3>PubMed Articles</h3>");
        helpText.append("The text view is the primary viewer for PubMed articles, for which it ");
        helpText.append("displays the abstract. You can easily get a BibTeX formatted reference for a PubMed ");
        helpText.append("article by selecting the BibTeX viewer available next to the text view on a PubMed ");
        helpText.append("article");

        return helpText.toString();
    }

    /**
     * Accepts PluginDocument with a count from 1 to Integer.MAX_VALUE, so any number of documents
     * of any type is accepted.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.MEDIUM_LOW;
    }

    @SuppressWarnings({"ConstantConditions"})
    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
        final String html = combineDocuments(annotatedDocuments);
        // Null means no document produced any HTML, and then no viewer is offered.
        if(html == null || html.equals("")) {
            return null;
        }
        final JTextPane textPane = new GTextPane();
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());

        textPane.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        textPane.setContentType("text/html");
        // Tells the Swing HTML document to ignore a charset meta tag in the content rather than
        // react to it while the text is being set.
        textPane.getDocument().putProperty("IgnoreCharsetDirective", true);
        textPane.setEditable(false);

        // For example, 999 characters are shown immediately, while 1000 characters start with an
        // empty pane and load later.
        boolean isOnlyALittleBitOfText = html.length() < 1000;

        setHtmlText(textPane, isOnlyALittleBitOfText ? html : "");

        JScrollPane scrollPane = new JScrollPane(textPane);
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

        // Larger html is only set once the panel is first painted, so the viewer appears quickly
        final JPanel panel = new JPanel(new BorderLayout()) {
            // Starts true for short text, so paint never reloads it; for long text it is false
            // until the first paint.
            private boolean hasSetHtmlText = isOnlyALittleBitOfText;

            @Override
            public void paint(Graphics g) {
                super.paint(g);

                if(hasSetHtmlText) {
                    return;
                }
                // Set before the load is queued, so the frequent later repaints do not load the
                // text again.
                hasSetHtmlText = true;
                ae.b(new Runnable() {
                    public void run() {
                        // The full html captured by createViewer; setHtmlText still truncates it
                        // if it is over the limit.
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
                // Prints from the same text pane, so it prints whatever text is loaded at that
                // moment.
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(textPane);
            }

        };
    }

    private static String combineDocuments(AnnotatedPluginDocument[] annotatedDocuments) {
        if(annotatedDocuments.length == 1) {
            // The single-document path does no budget check; setHtmlText truncates the result
            // later.
            return getDocumentHtml(annotatedDocuments[0]);
        }
        HtmlCombiner combiner = new HtmlCombiner();
        // The budget starts with the wrapper tags and the truncation message. With overhead W and
        // three documents of 30000 characters each, the count is 30005+W after the first, 60010+W
        // after the second and 90015+W at the third, which exceeds 70000, so the message replaces
        // the third document.
        int charCount = HtmlCombiner.wrapperLength() + TRUNCATED_MESSAGE.length();
        boolean hasAddedAtLeastOneHtml = false;
        for (AnnotatedPluginDocument document : annotatedDocuments) {
            String html = getDocumentHtml(document);
            if(html != null) {
                charCount += html.length() + HtmlCombiner.SEPARATOR.length();
                // The first non-null HTML is always added even if it alone exceeds the limit, so
                // the result is never empty just because of size; documents returning null are
                // skipped and not counted.
                if(hasAddedAtLeastOneHtml && charCount > MAXIMUM_HTML_LENGTH) {
                    combiner.add(TRUNCATED_MESSAGE);
                    break;
                }
                combiner.add(html);
                hasAddedAtLeastOneHtml = true;
            }
        }
        // Null when no document gave HTML, which makes createViewer return null.
        return combiner.combine();
    }

    private static String getDocumentHtml(AnnotatedPluginDocument document) {
        long startTime = bO.a();

        PluginDocument documentOrCrash = document.getDocumentOrCrash();
        String html = documentOrCrash.toHTML();

        bO.a(startTime, 100, "" + documentOrCrash.getClass() + ".toHTML()");
        return html;
    }

    /** The maximum number of characters we will let the text view kill the system with by displaying.  */
    public static final int MAXIMUM_HTML_LENGTH = 70000;

    final void setHtmlText(JTextPane textPane, String html) {
        // Null is treated as empty text.
        if(html == null) {
            html = "";
        }
        //Java html setting is very slow, so long html is truncated. Note that if this
        //truncation lands in the middle of an html tag, the formatting may be slightly bad.
        if(html.length() > MAXIMUM_HTML_LENGTH) {
            bO.d("Truncating html text from " + html.length() + " to " + MAXIMUM_HTML_LENGTH + " characters since Java html setting is very slow :-( However, truncating in the middle of html tags can cause some undesirable results. So ideally implementations of PluginDocument.toHTML() should not return data that exceeds MAXIMUM_HTML_LENGTH");
            // The message goes after the cut, so the result can be longer than MAXIMUM_HTML_LENGTH
            // by the message's length.
            html = html.substring(0, MAXIMUM_HTML_LENGTH) + TRUNCATED_MESSAGE;
        }
        // Wrapping comes after truncation so the added closing tags are never cut off.
        html = wrapHtml(html);

        // Only the setText call itself is timed; a duration over 100 ms is passed on with the text
        // length.
        long startTime = System.currentTimeMillis();
        textPane.setText(html);
        long time = System.currentTimeMillis() - startTime;
        if(time > 100) {
            bO.c("took " + time + " milliseconds to setText(" + html.length() + " characters). Java text panes are very slow with moderate amounts of text.");
        }
        // Puts the caret at the start so the view opens at the beginning of the text.
        textPane.setCaretPosition(0);

    }

    //Wraps the html in a full html document with the standard head and a body,
    //unless it is empty or T.b accepts it as it is.
    private String wrapHtml(String html) {
        // createViewer passes an empty string for long HTML at first, and it stays empty rather
        // than becoming an empty wrapped body.
        if(html.length() == 0 || T.b(html)) {
            return html;
        }

        StringBuilder sb = new StringBuilder("<html>");
        sb.append(GuiUtilities.getHtmlHead());
        sb.append("<body>");
        sb.append(html);
        sb.append("</body></html>");
        return sb.toString();
    }

}

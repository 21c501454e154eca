/*
 * Builds a read-only Swing HTML view for any single selected document. createViewer renders the
 * document with toHTML and returns null when the result is null or empty; otherwise it puts a text
 * pane in a scroll panel. The pane loads its text only after its first paint, through setHtmlText,
 * which wraps the text in html tags when needed and cuts it to MAX_LENGTH. When the HTML is longer
 * than that limit, a button above the pane loads the full text on demand and then hides itself.
 */
package com.nordedex.plugins.textviewer;

import com.nordedex.components.DefaultHyperlinkListener;
import com.nordedex.components.GTextPane;
import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * This class is the factory to return a HTML view for any document type
 *
 * @see DocumentViewerFactory
 */
public class TextViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Text View";
    }

    public String getDescription() {
        return "Displays a text view of a single document of any type";
    }

    public String getHelp() {
        return null;
    }

    /**
     * Matches exactly one document (minimum 1, maximum 1) of any PluginDocument type.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(PluginDocument.class, 1,1)
        };
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    /**
     * Only document[0] is read, which is enough because the selection signature allows one
     * document. Returns no viewer when toHTML gives null or an empty string.
     */
    public DocumentViewer createViewer(AnnotatedPluginDocument[] document) {
        final AnnotatedPluginDocument annotatedDocument = document[0];

        long started = System.currentTimeMillis();
        PluginDocument documentToToHTML = annotatedDocument.getDocument();
        String html = documentToToHTML.toHTML();
        Logs.a(started, 500, documentToToHTML.getClass() + ".toHTML()");
        if(html == null || html.equals("")) {
            return null;
        }
        // The HTML is only stored here; the pane gets its content after its first paint.
        final JTextPane textPane = new DelayedPopulateTextPane(html);
        textPane.addHyperlinkListener(new DefaultHyperlinkListener(true));

        int padding = 6;
        textPane.setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
        // Set before the deferred setText runs, so the text is parsed as HTML and not shown as
        // plain text.
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        JScrollPane scrollPane = new JScrollPane(textPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        final JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        final JPanel buttonPanel;
        // Example: 100,000 characters exceeds 70,000, so the label reads "Show entire 100,000
        // bytes", and above 1,000,000 it adds the slow warning. The number is the character count.
        if(html.length() > DelayedPopulateTextPane.MAX_LENGTH) {
            buttonPanel = new JPanel();
            String buttonText = "Show entire "+String.format("%,d", html.length())+" bytes";
            if (html.length() > DelayedPopulateTextPane.SLOW_LENGTH_MAX) {
                buttonText += " (may be very slow)";
            }
            final JButton butt = new JButton(buttonText);
            String truncatedHtml = html.substring(0, DelayedPopulateTextPane.MAX_LENGTH)
                    + "<br><br><b>\n...</b>"
                    + "</html>";
            // Sets the untruncated html directly, skipping setHtmlText's wrapping and cut. It
            // hides the button first so it is used once, marks the GUI busy during the slow parse,
            // and scrolls back to the top.
            butt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    buttonPanel.setVisible(false);
                    GuiUtils.setBusy();
                    textPane.setText(html);
                    textPane.setCaretPosition(0);
                    GuiUtils.clearBusy();
                }
            });
            buttonPanel.add(butt);

            mainPanel.add(buttonPanel, BorderLayout.NORTH);
            // Lays out the button panel that was added after the scroll pane.
            mainPanel.validate();
        }

        return new DocumentViewer() {
            public JComponent getComponent() {
                return mainPanel;
            }

            public ExtendedPrintable getExtendedPrintable() {
                // Prints the pane's current content, whether truncated or full.
                return ExtendedPrintable.Factory.getExtendedPrintableForTextComponent(textPane);
            }
        };
    }

    // Sets its text only after the first paint, so the viewer shows up before the slow html parsing
    private class DelayedPopulateTextPane extends GTextPane {

        /**
         * The full HTML, kept until the first paint loads it. MAX_LENGTH is the character cutoff;
         * SLOW_LENGTH_MAX only changes the button label.
         */
        private String text;
        private static final int MAX_LENGTH = 70000;
        private boolean firstTime = true;
        private static final int SLOW_LENGTH_MAX = 1000000;

        public DelayedPopulateTextPane(String text) {
            this.text = text;
        }

        /**
         * firstTime makes the load happen once. invokeLater lets this paint finish, so the empty
         * viewer appears before parsing starts.
         */
        public void paint(Graphics g) {
            super.paint(g);
            if(firstTime) {
                firstTime = false;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setHtmlText(DelayedPopulateTextPane.this, text);
                    }
                });
            }
        }
    }

    /**
     * Null becomes empty. Wrapping happens before the length check, so the 70,000 limit includes
     * the added tags, and a cut can drop the closing tags.
     */
    private void setHtmlText(JTextPane pane, String html) {

        if(html == null) {
            html = "";
        }
        html = wrapHtml(html);
        if(html.length() > DelayedPopulateTextPane.MAX_LENGTH) {    //its just too slow for long texts
            Logs.c("Truncating html text from " + html.length() + " to " + DelayedPopulateTextPane.MAX_LENGTH + " characters since Java html setting is very slow :-(");
            html = html.substring(0, DelayedPopulateTextPane.MAX_LENGTH);
        }

        long started = System.currentTimeMillis();
        // Makes the Swing HTML renderer treat CSS length units by W3C rules.
        pane.putClientProperty("JEditorPane.w3cLengthUnits", Boolean.TRUE);
        pane.setText(html);
        long finished = System.currentTimeMillis();
        long time = finished - started;
        // Logs only when setText took more than 100 ms.
        if(time > 100) {
            Logs.c("took "+time+" milliseconds to setText("+html.length()+" characters). Java text panes are very slow with moderate amounts of text.");
        }
        pane.setCaretPosition(0);
    }

    /**
     * Empty text is returned unchanged. Otherwise, unless the first six characters, lowercased,
     * match the pattern, the text is wrapped. For example, "hello" becomes "<html>" + head +
     * "<body>hello</body></html>", while "<HTML><p>x" is kept as is.
     */
    private String wrapHtml(String html) {
        if(html.length() == 0) {
            return html;
        }
        if(html.length() <= 6 || !html.substring(0, 6).toLowerCase().matches("\\r?\\n?<html>")) {
            //need to wrap in html tags
            StringBuilder htmlBuffer = new StringBuilder("<html>");
            htmlBuffer.append(Utils.getHTMLHead());
            htmlBuffer.append("<body>");
            htmlBuffer.append(html);
            htmlBuffer.append("</body></html>");
            html = htmlBuffer.toString();
        }
        return html;
    }
}

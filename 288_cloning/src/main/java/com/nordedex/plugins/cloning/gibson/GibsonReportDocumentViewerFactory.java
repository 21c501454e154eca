/*
 * Supplies the viewer for a single selected Gibson report. It shows the report's HTML in a
 * read-only HTML text pane that sits in a borderless scroll pane. The relative icon names that the
 * report writes into img tags are swapped for icon URLs before the text is set, so the images can
 * load.
 */
package com.nordedex.plugins.cloning.gibson;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.z;

import java.awt.Rectangle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class GibsonReportDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Gibson Report";
    }

    public String getDescription() {
        return "Contains a report of the results of a Gibson operation";
    }

    @Override
    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("This report displays warning messages for the Gibson Assembly operation, an overview of the ligated products and the generated Primers.<br><br>");
        help.append("All sequences are linked. You can click on them to open the corresponding sequence in the sequence viewer.");
        return help.toString();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Minimum and maximum are both 1, so the viewer is offered only when exactly one report is
        // selected.
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(GibsonReportDocument.class, 1, 1) };
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] documents) {
        return new DocumentViewer() {

            public JComponent getComponent() {
                // No component is returned while the document cannot be loaded; otherwise it is
                // cast to the report type this factory is registered for.
                PluginDocument document = documents[0].getDocumentOrNull();
                if (document == null)
                    return null;

                return createViewerComponent((GibsonReportDocument) document, false);
            }
        };
    }

    /**
     * For printing, the pane and the scroll viewport are non-opaque, so the page background shows
     * through. The scroll to the top is queued on the event thread, after the pane has its text.
     */
    static JComponent createViewerComponent(GibsonReportDocument report, boolean forPrinting) {

        final JTextPane textPane = new GTextPane();
        if(forPrinting) textPane.setOpaque(false);
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        //noinspection HardCodedStringLiteral
        textPane.addHyperlinkListener(new z("GibsonReportDocumentViewerFactory"));
        String html = report.buildHtml();

        textPane.setText(replaceIconUrls(html));
        JScrollPane scrollPane = new JScrollPane(textPane);

        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        scrollPane.setBorder(null);

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                textPane.scrollRectToVisible(new Rectangle(0, 0));
            }
        });

        return scrollPane;
    }

    /**
     * Each name is matched as the full, exact img tag, without regard to case, so the names must
     * equal the icon strings used in the report. Any other image tag is left unchanged.
     */
    private static String replaceIconUrls(String html) {
        String[] imgSrcStrings = new String[] {"primerForward14.png", "primerReverse14.png", "minusOrange16_roll.png", "x16.png"};
        for(String imgSrc : imgSrcStrings) {
            Pattern pattern = Pattern.compile("<img src=\"" + imgSrc + "\">", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(html);
            String iconUrl = IconUtilities.createIconUrl(IconUtilities.getIcons(imgSrc).getOriginalIcon()).toString();
            html = matcher.replaceAll("<img src=\"" + iconUrl + "\">");
        }
        return html;
    }
}

/*
 * Provides the viewer for a parts cloning report. It shows exactly one PartsReportDocument's HTML
 * in a read-only, scrollable text pane, and the pane's hyperlinks are handled by
 * DocumentHyperlinkListener. Before the HTML is set, image tags naming four bundled icon files are
 * rewritten to URLs built by IconUtilities. If the document cannot be loaded, the viewer supplies
 * no component.
 */
package com.nordedex.plugins.cloning.parts;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.DocumentHyperlinkListener;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

public class PartsReportDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Parts Report";
    }

    public String getDescription() {
        return "Contains a report of the results of a Parts operation";
    }

    public String getHelp() {
        StringBuilder builder = new StringBuilder();
        builder.append("This report displays warning messages for the Parts Assembly operation, an overview of the ligated products and the generated Primers.<br><br>");
        builder.append("All sequences are linked. You can click on them to open the corresponding sequence in the sequence viewer.");
        return builder.toString();
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Matches a selection of exactly one PartsReportDocument.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PartsReportDocument.class, 1, 1)
        };
    }

    @Override
    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        return new DocumentViewer() {
            public JComponent getComponent() {
                // getDocumentOrNull may give null, and then the viewer returns no component
                // instead of casting.
                PluginDocument document = annotatedDocuments[0].getDocumentOrNull();
                if(document == null) {
                    return null;
                }
                PartsReportDocument complexCloningReportDocument= (PartsReportDocument) document;
                return createReportPane(complexCloningReportDocument, false);
            }
        };
    }

    /**
     * With embedded true the pane is made transparent; the only call here passes false.
     */
    private static JComponent createReportPane(PartsReportDocument doc, boolean embedded) {
        JTextPane reportContentPane = new GTextPane();
        if(embedded) {
            reportContentPane.setOpaque(false);
        }
        reportContentPane.setContentType("text/html");
        reportContentPane.setEditable(false);
        reportContentPane.addHyperlinkListener(new DocumentHyperlinkListener("PartsReportDocumentViewerFactory"));

        String content = replaceIconPaths(doc.getHtml());
        reportContentPane.setText(content);

        JScrollPane scrollPane = new JScrollPane(reportContentPane);
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        scrollPane.setBorder(null);
        // The scroll to the top is queued on the event thread, so it runs after the text and
        // scroll pane set up in this method.
        SwingUtilities.invokeLater(() -> reportContentPane.scrollRectToVisible(new Rectangle(0, 0)));
        return scrollPane;
    }

    /**
     * For each icon name, a case-insensitive match on the exact form <img src="name"> is replaced
     * with that icon's URL. Tags with extra attributes, other spacing or other quoting are left
     * unchanged.
     */
    private static String replaceIconPaths(String input) {
        List<String> icons = Arrays.asList(
                "primerForward14.png",
                "primerReverse14.png",
                "minusOrange16_roll.png",
                "x16.png"
        );
        for(String icon : icons) {
            Pattern iconPattern = Pattern.compile("<img src=\"" + icon + "\">", Pattern.CASE_INSENSITIVE);
            Matcher iconMatcher = iconPattern.matcher(input);
            input = iconMatcher.replaceAll("<img src=\""+ IconUtilities.createIconUrl(IconUtilities.getIcons(icon).getOriginalIcon()).toString() +"\">");
        }
        return input;
    }
}

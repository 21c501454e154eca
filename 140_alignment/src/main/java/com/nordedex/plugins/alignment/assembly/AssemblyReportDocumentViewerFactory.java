/*
 * Builds a read-only HTML view of an assembly report and offers it as the viewer whenever exactly
 * one AssemblyReportDocument is selected. createViewer returns a viewer that builds its component
 * from the first selected document when it is asked for one. createReportComponent is a static
 * helper shared within the package, and its liveEditUI flag only makes the text pane transparent.
 * The document produces its own HTML, given the same hyperlink handler that listens on the pane,
 * so links in the report are handled by that listener.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.HyperlinkHandler;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

/**
 * Creates document viewers for AssemblyReportDocument
 *
 */
public class AssemblyReportDocumentViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Assembly Report";
    }

    public String getDescription() {
        return "Contains a report of the results of an assembly operation";
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Minimum and maximum are both 1, so this viewer is offered only for a selection of
        // exactly one report document.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(AssemblyReportDocument.class, 1, 1)};
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        return new DocumentViewer() {
            public JComponent getComponent() {
                PluginDocument pluginDocument = annotatedDocuments[0].getDocumentOrNull();
                // When the document can't be obtained, null is returned in place of a component.
                if(pluginDocument == null) {
                    return null;
                }
                return createReportComponent((AssemblyReportDocument)pluginDocument, false);
            }
        };
    }

    static JComponent createReportComponent(AssemblyReportDocument document, boolean liveEditUI) {
        final JTextPane textPane = new GTextPane();
        if(liveEditUI) {
            // The scroll pane and its viewport are made non-opaque below in every case, so this
            // flag only decides whether the text pane itself paints a background.
            textPane.setOpaque(false);
        }
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        // The listener is also passed to buildReportHtml below, so the document can build links
        // that this handler will receive.
        HyperlinkHandler listener = new HyperlinkHandler("AssemblyReportDocumentViewerFactory");
        textPane.addHyperlinkListener(listener);
        String html = document.buildReportHtml(listener, true);
        Logs.infoButNotToStandardOut("About to display assembly report, text length="+html.length());
        textPane.setText(html);
        JScrollPane scrollPane = new JScrollPane(textPane) {
            @Override
            public Dimension getPreferredSize() {
                Dimension uiPref = super.getPreferredSize();
                // Pads the height the scroll pane would otherwise ask for by 30 pixels, for
                // example 400 becomes 430, while keeping the width unchanged.
                return new Dimension(uiPref.width, uiPref.height + 30);
            }
        };
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        scrollPane.setBorder(null);
        // Setting the text can leave the caret at the end and scroll the view down. Scrolling back
        // to the top-left corner is deferred with invokeLater so it runs after the pending layout.
        SwingUtilities.invokeLater(new Runnable() {
             public void run() {
                 textPane.scrollRectToVisible(new Rectangle(0, 0));
             }
         });
        return scrollPane;
    }
}

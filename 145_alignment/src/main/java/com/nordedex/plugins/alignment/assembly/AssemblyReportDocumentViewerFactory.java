/*
 * Provides the viewer for a single assembly report document, showing the report's HTML in a
 * read-only text pane inside a scroll pane. The selection signature matches exactly one
 * AssemblyReportDocument. createViewer wraps that document in a viewer whose component is built on
 * request by the static createReportComponent. Other code in the package can also call that method
 * with the abridged flag to get a transparent pane.
 */
package com.nordedex.plugins.alignment.assembly;

import com.nordedex.geneious.publicapi.components.GTextPane;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.utilities.HyperlinkHandler;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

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

    /**
     * Accepts only an AssemblyReportDocument, with both the minimum and maximum count set to 1.
     */
    public DocumentSelectionSignature[] getSelectionSignatures(){
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(AssemblyReportDocument.class,1,1)};
    }


    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        return new DocumentViewer() {

            public JComponent getComponent() {
                // Index 0 is the only document because the signature allows exactly one; if its
                // plugin document can't be loaded, the viewer returns no component.
                PluginDocument pluginDocument = annotatedDocuments[0].getDocumentOrNull();
                if(pluginDocument == null) {
                    return null;
                }
                return createReportComponent((AssemblyReportDocument)pluginDocument, false);
            }
        };
    }

    /**
     * When reportIsAbridged is true the pane is made non-opaque so the background of whatever
     * holds it shows through. The same hyperlink handler is registered on the pane and passed to
     * buildHtml, so links written into the HTML are routed through that one handler.
     */
    static JComponent createReportComponent(final AssemblyReportDocument document, boolean reportIsAbridged) {
        final JTextPane textPane = new GTextPane();
        if (reportIsAbridged)
            textPane.setOpaque(false);
        textPane.setContentType("text/html");
        textPane.setEditable(false);
        HyperlinkHandler hyperlinkListener = new HyperlinkHandler(AssemblyReportDocumentViewerFactory.class.getSimpleName());
        textPane.addHyperlinkListener(hyperlinkListener);
        textPane.setText(document.buildHtml(hyperlinkListener));

        // Note that hyperlinks in text/html documents do not happen magically
        // you have to go through and listen for events that happen and 
        // manually show the page

        final JScrollPane scrollPane = new JScrollPane(textPane) {
            // Keeps the width the scroll pane would normally ask for and adds 30 pixels to its
            // preferred height.
            @Override
            public Dimension getPreferredSize() {
                // leave some extra room below the text
                return new Dimension(super.getPreferredSize().width, super.getPreferredSize().height + 30);
            }
        };
        // The viewport and scroll pane are both made transparent and borderless, so a non-opaque
        // text pane really shows what lies behind it.
        scrollPane.getViewport().setOpaque(false);
        scrollPane.setOpaque(false);
        scrollPane.setBorder(null);

        // The scroll to the origin is queued on the event thread so it runs after the new HTML has
        // been laid out, leaving the report shown from its top.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                textPane.scrollRectToVisible(new Rectangle(0, 0));
            }
        });
        return scrollPane;
    }
}

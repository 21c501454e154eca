/*
 * Provides the viewer for a single DomainSequenceDocument. It builds the scroll pane, the
 * DomainSequenceViewer, its options panel and a selected-domain list; the same list object goes to
 * document.getActions and to the viewer, which refills it on each selection change. The result is
 * wrapped as a DocumentViewer whose component, actions and printing all use that one viewer.
 * Printing and page counting briefly point the viewer at the page size, force a wrapped layout,
 * measure or paint, and then restore the on-screen state.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.pfam.domain.DomainEntry;
import com.nordedex.plugins.pfam.domain.DomainSequenceDocument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PrinterException;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class DomainSequenceViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Domain Sequence View";
    }

    public String getDescription() {
        return "Displays a domain sequence in graphical form";
    }

    public String getHelp() {
        StringBuilder help = new StringBuilder();
        help.append("The domain sequence view shows the sequence of domains appearing in a sequence." +
                "<br><br>");
        help.append("<h3>Controls</h3>");
        help.append("The domain sequence view can be zoomed to view areas of the domain sequence " +
                "in greater detail. To do this use the Zoom controls in the options panel to " +
                "the right of the domain sequence viewer. Check and uncheck the \"Wrap sequence\" " +
                "box to toggle between viewing the sequence on a single line and having it wrap " +
                "to fit the width of the viewer. If you have checked the \"Wrap sequence\" box, you " +
                "can also choose to check the \"Wrap on complete domain\" box, forcing a new line to start " +
                "when a domain would otherwise be split over two lines.<br><br>");
        help.append("<h3>Selecting</h3>");
        help.append("You can drag-select part of the domain sequence. The selected area is " +
                "indicated by a grey rectangle.<br><br>");
        help.append("<h3>Toolbar</h3>");
        help.append("Click the \"Find Similar\" button in the toolbar to find other sequences " +
                "in UniProt that have the same sequence of domains as this document.  If part of " +
                "the sequence is selected, any sequence containing the subsequence of domains " +
                "which are selected will be matched. The \"Extract Domains\" will extract all the " +
                "domains from the document into separate domain documents. If part of the " +
                "sequence is selected, only the select domains will be extracted.");
        return help.toString();
    }

    /**
     * createViewer reads only documents[0] and casts it to DomainSequenceDocument, so the
     * signature names that class.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(DomainSequenceDocument.class, 1, 1)
        };
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        DomainSequenceDocument document = (DomainSequenceDocument)documents[0].getDocumentOrNull();
        final JScrollPane scrollPane = new JScrollPane();

        // An empty, shared list; the actions built next hold it, and the viewer's selection
        // listener keeps it filled.
        List<DomainEntry> selectedDomains = new ArrayList<DomainEntry>();
        final List<GeneiousAction> actions = document.getActions(selectedDomains);
        final DomainSequenceViewer viewer = new DomainSequenceViewer(document, scrollPane, actions, selectedDomains);

        final ViewerOptions viewerOptions = new ViewerOptions(viewer);
        scrollPane.getViewport().add(viewer);

        viewer.getPreferredSize();

        return new DocumentViewer() {
            public JComponent getComponent() {

                JPanel panel = new JPanel(new BorderLayout());
                panel.add(scrollPane, BorderLayout.CENTER);
                panel.add(viewerOptions.getOptionsPanel(), BorderLayout.EAST);

                return panel;
            }

            public ActionProvider getActionProvider() {
                return new ActionProvider() {
                    public List<GeneiousAction> getOtherActions() {
                        return actions;
                    }
                };
            }

            public ExtendedPrintable getExtendedPrintable() {
                return new ExtendedPrintable() {
                    // Paints one page of the wrapped layout, sized to the page width with no
                    // exterior padding. The layout is built for the page, measured, drawn shifted
                    // up by the earlier pages, and then rebuilt for the screen.
                    public int print(Graphics2D g2, Dimension pageSize, int pageIndex, Options printingOptions) throws PrinterException {
                        viewer.setOverrideSize(pageSize);
                        boolean oldWrap = viewer.getWrap();
                        // Toggling wrap forces the domain positioner to be rebuilt for the page size
                        viewer.setWrap(false);
                        viewer.setWrap(true);

                        viewer.setDomainPositioner();
                        viewer.doLayout();
                        // For example, a required height of 1500 on 700-pixel pages gives
                        // ceil(2.14) = 3 pages, indices 0 to 2.
                        int numPages = (int) Math.ceil(viewer.getRequiredHeight()/(double)pageSize.height);
                        g2.setClip(0,0,pageSize.width,pageSize.height);
                        // Shifts the drawing up so that only this page's slice falls inside the
                        // clip. For example, page 2 of a 700-pixel page shifts up by 1400.
                        g2.translate(0, -pageSize.height * pageIndex);
                        viewer.print(g2);
                        viewer.setOverrideSize(null);
                        // setWrap(false) first builds a SingleRowLayout at screen size. Then
                        // oldWrap either rebuilds the wrapped layout or keeps that single row, and
                        // either way the layout matches the screen again.
                        viewer.setWrap(false);
                        viewer.setWrap(oldWrap);
                        viewer.setDomainPositioner();
                        viewer.doLayout();

                        return pageIndex < (numPages) ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE;
                    }

                    public int getRequiredWidth(Options printingOptions) {
                        // Reports the current on-screen width, not a page width.
                        return viewer.getWidth();
                    }

                    public int getRequiredHeight(int width, Options printingOptions) {
                        return viewer.getRequiredHeight();
                    }

                    // Performs the same page setup and restore as print, but only counts the
                    // pages.
                    public int getPagesRequired(Dimension maxPageSize, Options printingOptions) {

                        viewer.setOverrideSize(maxPageSize);
                        boolean oldWrap = viewer.getWrap();
                        // Toggling wrap forces the domain positioner to be rebuilt for the page size
                        viewer.setWrap(false);
                        viewer.setWrap(true);
                        viewer.setDomainPositioner();
                        viewer.doLayout();

                        int numPages = (int) Math.ceil(viewer.getRequiredHeight()/(double)maxPageSize.height);
                        viewer.setOverrideSize(null);
                        viewer.setWrap(false);
                        viewer.setWrap(oldWrap);
                        viewer.setDomainPositioner();
                        viewer.doLayout();
                        return numPages;
                    }
                };
            }
        };
    }

}

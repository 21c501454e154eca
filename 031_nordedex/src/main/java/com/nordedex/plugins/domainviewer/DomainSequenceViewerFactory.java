/*
 * Registers a viewer for a selection of exactly one domain sequence document. It builds a
 * DomainSequenceViewer inside a scroll pane and places the options panel beside it. Printing and
 * page counting follow the same sequence: set an override size equal to the page, force a fresh
 * wrapped layout, measure or paint, and then restore the on-screen size, wrap setting and layout.
 */
package com.nordedex.plugins.domainviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.pfam.domain.DomainSequenceDocument;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class DomainSequenceViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Domain Sequence View";
    }

    public String getDescription() {
        return "Displays a domain sequence in graphical form";
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
           new DocumentSelectionSignature(
              DomainSequenceDocument.class, 1, 1
           )
        };
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        // The selection signature allows exactly one document, so only index 0 is read.
        final DomainSequenceDocument document = (DomainSequenceDocument)documents[0].getDocument();
        final JScrollPane scrollPane = new JScrollPane();

        // The same list object is handed to document.a and to the viewer, and the viewer refills
        // it on each selection change.
        final ArrayList domainList = new ArrayList();

        final List actions = document.a(domainList);
        final DomainSequenceViewer viewer = new DomainSequenceViewer(document, scrollPane, actions, domainList);

        // Building the options wires the zoom panel into the viewer and applies the stored wrap
        // and slice settings. Those settings create the first positioner, so this must come before
        // the viewer is shown or resized.
        final DomainSequenceViewerOptions options = new DomainSequenceViewerOptions(viewer);

        scrollPane.getViewport().add(viewer);

        viewer.getPreferredSize();

        return new DocumentViewer() {

            public JComponent getComponent() {
                JPanel panel = new JPanel(new BorderLayout());
                panel.add(scrollPane, BorderLayout.CENTER);
                panel.add(options.getPanel(), BorderLayout.EAST);
                return panel;
            }

            public ActionProvider getActionProvider() {
                return new ActionProvider() {

                    public List getOtherActions() {
                        return actions;
                    }
                };
            }

            public ExtendedPrintable getExtendedPrintable() {
                return new ExtendedPrintable() {
                    public int print(Graphics2D graphics, Dimension pageDimensions, int pageNumber, Options options) throws PrinterException {
                        int requiredPages;

                        // Sets the override size so widths come from the page and padding drops to
                        // 0. updatePositioner rebuilds only when the positioner class changes, so
                        // switching wrap off and then on forces a new wrapped layout at the page
                        // width.
                        viewer.setOverrideSize(pageDimensions);
                        boolean wrap = viewer.isWrap();
                        viewer.setWrap(false);
                        viewer.setWrap(true);
                        viewer.updatePositioner();
                        viewer.doLayout();

                        // For example, a content height of 2500 on 1000-pixel pages needs
                        // ceil(2.5) = 3 pages, numbered 0 to 2.
                        requiredPages = (int)Math.ceil((double)viewer.getContentHeight()/(double)pageDimensions.height);

                        graphics.setClip(0,0,pageDimensions.width, pageDimensions.height);
                        // Shifts the drawing up by one page height per page number, so the clip
                        // shows only that page's slice.
                        graphics.translate(0,-pageDimensions.height*pageNumber);
                        viewer.print(graphics);

                        // Restores the screen setup with the same off-then-on toggle. This
                        // rebuilds whichever positioner the saved wrap value calls for.
                        viewer.setOverrideSize(null);
                        viewer.setWrap(false);
                        viewer.setWrap(wrap);
                        viewer.updatePositioner();
                        viewer.doLayout();

                        // Returns NO_SUCH_PAGE for any page number at or beyond the count.
                        return pageNumber>=requiredPages ? Printable.NO_SUCH_PAGE : Printable.PAGE_EXISTS;
                    }

                    public int getRequiredWidth(Options options) {
                        return viewer.getWidth();
                    }

                    public int getRequiredHeight(int pageCount, Options options) {
                        return viewer.getContentHeight();
                    }

                    public int getPagesRequired(Dimension pageSize, Options options) {
                        int requiredPages;

                        // Uses the same override-and-toggle sequence as print, measuring the
                        // height without painting.
                        viewer.setOverrideSize(pageSize);
                        boolean wrap = viewer.isWrap();
                        viewer.setWrap(false);
                        viewer.setWrap(true);
                        viewer.updatePositioner();
                        viewer.doLayout();

                        requiredPages = (int)Math.ceil((double)viewer.getContentHeight()/(double)pageSize.height);

                        viewer.setOverrideSize(null);
                        viewer.setWrap(false);
                        viewer.setWrap(wrap);
                        viewer.updatePositioner();
                        viewer.doLayout();
                        
                        return requiredPages;
                    }
                };
            }

        };
    }
}

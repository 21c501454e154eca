/*
 * Builds the viewer for a single domain sequence document. The document and a shared action list
 * feed a DomainSequenceViewer that sits in a scroll pane, and the returned DocumentViewer puts
 * that scroll pane beside a control panel on its east side. The actions produced from the document
 * are offered through the viewer's action provider. Printing and page counting share one routine:
 * the viewer temporarily takes the page size as an override, is forced into wrapped mode and laid
 * out again, is measured or painted, and then gets back its own size and wrap setting.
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

class DomainSequenceViewerFactory extends DocumentViewerFactory {
    public String getName() {
        return "Domain Sequence View";
    }

    public String getDescription() {
        return "Displays a domain sequence in graphical form";
    }

    public String getHelp() {
        StringBuilder helpBuilder = new StringBuilder();
        helpBuilder.append("The domain sequence view shows the sequence of domains appearing in a sequence.<br><br>");
        helpBuilder.append("<h3>Controls</h3>");
        helpBuilder.append("The domain sequence view can be zoomed to view areas of the domain sequence in greater detail. ");
        helpBuilder.append("To do this use the Zoom controls in the options panel to the right of the domain sequence viewer. ");
        helpBuilder.append("Check and uncheck the \"Wrap sequence\" box to toggle between viewing the sequence on a single line ");
        helpBuilder.append("and having it wrap to fit the width of the viewer. If you have checked the \"Wrap sequence\" box, ");
        helpBuilder.append("you can also choose to check the \"Wrap on complete domain\" box, forcing a new line to start when ");
        helpBuilder.append("a domain would otherwise be split over two lines.<br><br>");
        helpBuilder.append("<h3>Selecting</h3>");
        helpBuilder.append("You can drag-select part of the domain sequence. ");
        helpBuilder.append("The selected area is indicated by a grey rectangle.<br><br>");
        helpBuilder.append("<h3>Toolbar</h3>");
        helpBuilder.append("Click the \"Find Similar\" button in the toolbar to find other sequences in UniProt that have the ");
        helpBuilder.append("same sequence of domains as this document.  If part of the sequence is selected, any sequence ");
        helpBuilder.append("containing the subsequence of domains which are selected will be matched. ");
        helpBuilder.append("The \"Extract Domains\" will extract all the domains from the document into separate domain ");
        helpBuilder.append("documents. If part of the sequence is selected, only the select domains will be extracted.");
        return helpBuilder.toString();
    }

    /**
     * Matches only a selection of exactly one DomainSequenceDocument, which is why createViewer
     * can read index 0 without checking the array length.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(DomainSequenceDocument.class, 1, 1)};
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedPluginDocuments) {
        final DomainSequenceDocument document = (DomainSequenceDocument)annotatedPluginDocuments[0].getDocumentOrNull();
        final JScrollPane scroll = new JScrollPane();
        // One list instance is handed both to document.a and to the viewer, so both work on the
        // same list object rather than on separate lists.
        final java.util.List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        final List<GeneiousAction> otherActions = document.a(actions);
        final DomainSequenceViewer viewer = new DomainSequenceViewer(document, scroll, otherActions, actions);
        final e controls = new e(viewer);
        scroll.getViewport().add(viewer);
        viewer.getPreferredSize();

        return(new DocumentViewer() {
            // A new outer panel is made on each call, but the same scroll pane and control panel
            // are added to it; Swing removes a component from its old parent when it is added to a
            // new one, so only the latest panel holds them.
            public JComponent getComponent() {
                JPanel outerPanel = new JPanel(new BorderLayout());
                outerPanel.add(scroll, BorderLayout.CENTER);
                outerPanel.add(controls.a(), BorderLayout.EAST);
                return(outerPanel);
            }

            public ActionProvider getActionProvider() {
                return new ActionProvider() {
                    public List<GeneiousAction> getOtherActions() {
                        return otherActions;
                    }
                };
            }

            public ExtendedPrintable getExtendedPrintable() {
                return new ExtendedPrintable() {
                    // Renders page i of a wrapped layout sized to the page. Example: with page
                    // height 1000 and required height 2500 there are 3 pages; for i = 1 the
                    // graphics is shifted up by 1000 and clipped to one page, so content from y
                    // 1000 to 2000 is painted.
                    public int print(Graphics2D g2, Dimension dimension, int i, Options printOptions) throws PrinterException {
                        viewer.setOverrideSize(dimension);
                        boolean currWrap = viewer.getWrap();
                        // Setting false before true ends with wrap on whatever it was before;
                        // currWrap keeps the user's choice for the restore below.
                        viewer.setWrap(false);
                        viewer.setWrap(true);
                        viewer.setDomainPositioner(); //signal to reorganize domains
                        viewer.doLayout();
                        // Dividing as doubles and rounding up counts a partly filled last page;
                        // integer division would give 2 for 2500/1000 instead of 3.
                        int pages = (int)Math.ceil((double)viewer.getRequiredHeight()/(double)dimension.height);
                        g2.setClip(0, 0, dimension.width, dimension.height);
                        // Shifting by one whole page height per index brings page i's slice under
                        // the clip set above.
                        g2.translate(0, -dimension.height*i);
                        viewer.print(g2);
                        // Clearing the override and repeating the wrap and layout steps with
                        // currWrap puts the on-screen layout back as it was before printing.
                        viewer.setOverrideSize(null);
                        viewer.setWrap(false);
                        viewer.setWrap(currWrap);
                        viewer.setDomainPositioner(); //reorganize domains again
                        viewer.doLayout();
                        // Page indices are zero-based, so 0 to pages-1 exist.
                        return(i<pages ? Printable.PAGE_EXISTS : Printable.NO_SUCH_PAGE);
                    }

                    // Reports the viewer's current on-screen width, not a width computed for
                    // printing.
                    public int getRequiredWidth(Options printOptions) {
                        return(viewer.getWidth());
                    }

                    public int getRequiredHeight(int width, Options printOptions) {
                        return(viewer.getRequiredHeight());
                    }

                    // Runs the same temporary relayout and restore as print, but only measures the
                    // wrapped height and returns the rounded-up page count.
                    public int getPagesRequired(Dimension dimension, Options printOptions) {
                        viewer.setOverrideSize(dimension);
                        boolean currWrap = viewer.getWrap();
                        viewer.setWrap(false);
                        viewer.setWrap(true);
                        viewer.setDomainPositioner(); //signal to reorganize domains
                        viewer.doLayout();
                        int pages = (int)Math.ceil((double)viewer.getRequiredHeight()/(double)dimension.height);
                        viewer.setOverrideSize(null);
                        viewer.setWrap(false);
                        viewer.setWrap(currWrap);
                        viewer.setDomainPositioner(); //reorganize domains again
                        viewer.doLayout();
                        return(pages);
                    }
                };
            }
        });
    }
}

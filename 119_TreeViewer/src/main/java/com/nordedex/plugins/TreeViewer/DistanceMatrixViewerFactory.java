/*
 * Builds a document viewer that shows pairwise distances for one rooted tree, one set of same-taxa
 * trees or one sequence alignment. The factory declines trees whose root carries an
 * "isLinnaeusTree" attribute, contigs, and alignments with fewer than two sequences. For the rest
 * it reads any matrix stored on the tree under "&DistanceMatrix", taking only the first tree of a
 * set. getComponent builds a DistanceMatrixPanel inside a scroll pane with headers and options,
 * and the message handler, listener, export action and printable all reach that panel through the
 * shared matrixPanel field.
 */
package com.nordedex.plugins.TreeViewer;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.types.RootedTreeDocument;
import com.nordedex.geneious.publicapi.documents.types.SameTaxaTreesDocument;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.utilities.FileUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;

import org.jdom.Element;

/**
 * Each viewer created here keeps its own panel and options in the anonymous DocumentViewer, while
 * the matrix is read once per createViewer call.
 */
public class DistanceMatrixViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Distances";
    }

    public String getDescription() {
        return "Displays the distance matrix for a tree";
    }

    public String getHelp() {
        return "The Distances viewer displays a matrix of all pairwise distances between taxa in a tree or alignment." +
                "<br><br>" +
                "Rows, columns and cells can be selected by clicking and the selection will be reflected in other viewers" +
                " such as the Tree View and Alignment View." +
                "<h3>Matrix</h3>" +
                "The Distances viewer can display a few different matrices:" +
                "<ul>" +
                "<li>Original Matrix: Shows the distances that were calculated using the original distance model (eg. Tamura-Nei). Only available on trees created with certain tree building programs." +
                "<li>Patristic Distances: These are calculated by the viewer by summing the branch lengths between each pair of taxa. Available on any tree." +
                "<li>% Identity: Displays the percentage of positions where two sequences have an identical base or residue. Available on any alignment." +
                "<li># Identities: Displays the absolute number of positions where two sequence have an identical base or residue. Available on any alignment." +
                "<li># Differences: Displays the absolute number of positions where two sequence have non-identical bases or residues. Available on any alignment." +
                "<li>% Similarity: Only available on protein alignments. Displays the percentage of columns where the residues have at least the specified threshold" +
                " in the BLOSUM score matrix. Gap vs gap columns are excluded from calculations. Gap vs non-gaps are treated as being below the threshold." +
                "</ul>" +
                "<h3>Heat Map</h3>" +
                "When Heat Map is turned on, distances are represented by shades of gray." +
                " A lighter gray means further apart while darker means closer together." +
                " The longest distance in the tree is white and the shortest distance is black (may not be zero).";
    }

    /**
     * Each signature has a minimum and maximum of 1, so a selection holds a single document and
     * createViewer reads only element 0.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature rootedTreeSS = new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1);
        DocumentSelectionSignature sameTaxaTrees = new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1);
        DocumentSelectionSignature alignmentSS = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
        DocumentSelectionSignature[] signatures = new DocumentSelectionSignature[] { rootedTreeSS, sameTaxaTrees, alignmentSS };
        return signatures;
    }

    /**
     * True only when the document yields a rooted tree whose root node has an "isLinnaeusTree"
     * attribute with any non-null value; alignments and empty tree sets give no tree and so return
     * false.
     */
    private boolean isLinnaeusTree(AnnotatedPluginDocument document) {
        Tree t = getTree(document);
        return t instanceof RootedTree && ((RootedTree)t).getRootNode().getAttribute("isLinnaeusTree") != null;
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments)
    {
        // Returning null here yields no Distances viewer for the document, and no matrix is read.
        if(isLinnaeusTree(annotatedDocuments[0])) {
            return null;
        }
        // Contigs and alignments of a single sequence are declined before any matrix or component
        // work is done.
        if(DocumentType.isAlignment(annotatedDocuments[0])) {
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocumentOrCrash();
            if(alignment.isContig()) return null;
            if(alignment.getNumberOfSequences() < 2) return null;
        }
        // For alignments getTree returns null, so the matrix is null here. For trees it is
        // whatever is stored under "&DistanceMatrix", which may also be null. The panel is built
        // from this value.
        final DistanceMatrix matrix = getDistanceMatrix(annotatedDocuments[0]);

        return new DocumentViewer() {
            // Both fields stay null until getComponent gets past the gapped-length check, and the
            // handlers below test or depend on that.
            DistanceMatrixPanel matrixPanel;
            DistanceMatrixViewerOptions viewerOptions;

            public JComponent getComponent() {
                // allSequences stays null for tree documents, so the panel is given no sequences
                // in that case.
                List<SequenceDocument> allSequences = null;
                if(DocumentType.isAlignment(annotatedDocuments[0])) {
                    allSequences = ((SequenceAlignmentDocument)annotatedDocuments[0].getDocumentOrCrash()).getSequences();
                    for (SequenceDocument sequenceDocument : allSequences) {
                        // Every sequence is compared with the first one's gapped length. One
                        // mismatch returns a message panel instead of the matrix, and matrixPanel
                        // and viewerOptions are never set.
                        if(sequenceDocument.getSequenceLength() != allSequences.get(0).getSequenceLength()) {
                            String text = "<html><center>This alignment is not viewable because not all sequences have the same gapped length.<br><br>This may have been caused by" +
                                        " saving the document after encountering a bug in earlier versions of Geneious.<br><br>You may be able to recover it by " +
                                        "exporting to fasta format and reimporting.</center></html>";
                            GPanel messagePanel = new GPanel(new BorderLayout());
                            messagePanel.add(new GLabel(text), BorderLayout.CENTER);
                            return messagePanel;
                        }
                    }
                }

                matrixPanel = new DistanceMatrixPanel(matrix, allSequences);
                // Wiring the outgoing handler lets the panel's selections go out through this
                // viewer's message handler.
                matrixPanel.setOutgoingMessageHandler(getOutgoingMessageHandler());

                // The options receive the same document, panel and matrix the panel was built
                // from.
                viewerOptions = new DistanceMatrixViewerOptions(annotatedDocuments[0], matrixPanel, matrix);

                JScrollPane scrollPane = new JScrollPane(matrixPanel);
                scrollPane.setBackground(Color.white);
                scrollPane.getViewport().setBackground(Color.white);

                // Placing the row header at NORTH of a BorderLayout wrapper keeps it at its
                // preferred height instead of stretching it to the viewport. The column header at
                // WEST likewise keeps its preferred width.
                JPanel rowHeaderWrapper = new JPanel(new BorderLayout(0, 0));
                rowHeaderWrapper.setBackground(Color.white);
                rowHeaderWrapper.add(matrixPanel.getRowHeaderPanel(), BorderLayout.NORTH);
                scrollPane.setRowHeaderView(rowHeaderWrapper);

                JPanel columnHeaderWrapper = new JPanel(new BorderLayout(0, 0));
                columnHeaderWrapper.setBackground(Color.white);
                columnHeaderWrapper.add(matrixPanel.getColumnHeaderPanel(), BorderLayout.WEST);
                scrollPane.setColumnHeaderView(columnHeaderWrapper);

                // The three corners use the names-panel colour so the gaps beside the headers and
                // scroll bars match the header background.
                JPanel upperLeftCorner = new JPanel();
                upperLeftCorner.setBackground(DistanceMatrixPanel.NAMES_PANEL_COLOR);
                scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, upperLeftCorner);

                JPanel lowerLeftCorner = new JPanel();
                lowerLeftCorner.setBackground(DistanceMatrixPanel.NAMES_PANEL_COLOR);
                scrollPane.setCorner(ScrollPaneConstants.LOWER_LEFT_CORNER, lowerLeftCorner);

                JPanel upperRightCorner = new JPanel();
                upperRightCorner.setBackground(DistanceMatrixPanel.NAMES_PANEL_COLOR);
                scrollPane.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER, upperRightCorner);

                JPanel viewerAndScrollPane = new JPanel(new BorderLayout());
                viewerAndScrollPane.add(scrollPane, BorderLayout.CENTER);
                JPanel viewerOptionsPanel = new JPanel(new BorderLayout());
                viewerOptionsPanel.add(viewerOptions.getPanel(), BorderLayout.CENTER);
                // The note appears only for a tree set with more than one tree, because getTree
                // takes the matrix source from index 0.
                if(hasMultipleTrees(annotatedDocuments[0])) {
                    JLabel label = new JLabel("<html><i><font color=\"gray\"><b>Note:</b> Distances for first tree only</font></i></html>");
                    label.setBorder(new EmptyBorder(0, 0, 0, 10));
                    viewerOptionsPanel.add(label, BorderLayout.EAST);
                }
                viewerAndScrollPane.add(viewerOptionsPanel, BorderLayout.NORTH);

                return viewerAndScrollPane;
            }

            public DocumentViewerMessageHandler getIncomingMessageHandler() {
                return new DocumentViewerMessageHandler() {

                    // No XML messages are handled; returning false reports every one as not
                    // handled.
                    public boolean handleMessage(Element message, String senderClassName, boolean includeSubclassNames) {
                        return false;
                    }

                    @Override
                    public boolean setSequenceSelection(SequenceSelection newSelection, String senderClassName) {
                        // matrixPanel is null before getComponent runs or after the alignment
                        // failed the length check, so the selection is refused.
                        if(matrixPanel != null) {
                            Set<Integer> indices = newSelection.getSelectedSequenceIndices();
                            // Selections of more than two sequences are refused and leave the
                            // panel's selection unchanged. Empty, single and paired index sets are
                            // passed through.
                            if(indices.size() > 2) return false;
                            matrixPanel.setSelectedSequences(indices);
                            return true;
                        }
                        return false;
                    }
                };
            }

            public NoLongerViewedListener getNoLongerViewedListener() {
                return new NoLongerViewedListener() {

                    public void noLongerViewed(boolean willBeReused) {
                        // a_2 is called only when the viewer will not be reused and the options
                        // were built.
                        if(!willBeReused && viewerOptions != null) {
                            viewerOptions.a_2();
                        }
                    }
                };
            }

            public ActionProvider getActionProvider() {
                return new ActionProvider() {

                    public List<GeneiousAction> getOtherActions() {
                        GeneiousAction exportAction = new GeneiousAction("Export Matrix...", "Save the matrix as a comma separated values (CSV) file", IconUtilities.getIcons("export16.png")) {

                            public void actionPerformed(ActionEvent e) {
                                // A null matrix from the panel stops the export with a message. No
                                // file dialog or progress frame is shown.
                                if(matrixPanel.getMatrix() == null) {
                                    Dialogs.showMessageDialog("<html><b>Distances are still being calculated.</b><br><br>Calculations must be completed before exporting.</html>");
                                    return;
                                }

                                String defaultSuffix = ".csv";
                                FileUtils.f dir = FileUtils.a(Collections.singletonList(FileUtils.a(FileUtils.a("Comma Separated Values", new String[] { defaultSuffix }), defaultSuffix, new String[] { defaultSuffix })),
                                        defaultSuffix, "Save", "Select Export Destination", null, "");

                                // A null result ends the action with nothing exported and no
                                // progress frame created.
                                if (dir == null) {
                                    return;
                                }

                                File[] saveFiles = dir.a();
                                ProgressFrame progressFrame = new ProgressFrame("Exporting Distance Matrix", "Exporting distance matrix");

                                // The assertion is checked only when assertions are enabled. The
                                // action, chosen files and progress frame are passed to e, and
                                // start is called on it. Nothing here waits for a result.
                                assert saveFiles.length == 1;
                                new e(this, saveFiles, progressFrame).start();
                            }
                        };

                        return Arrays.asList(new GeneiousAction[] { exportAction });
                    }
                };
            }

            public ExtendedPrintable getExtendedPrintable() {
                return new ExtendedPrintable() {
                    public Options getOptions(boolean forPrinting) {
                        // One boolean option, on by default, is keyed by this printable's class.
                        // It decides which of the two print routines runs and how getPagesRequired
                        // counts pages.
                        Options options = new Options(this.getClass());
                        options.addBooleanOption("headersOnEachPage", "Print headers on each page", true);
                        return options;
                    }

                    public int print(Graphics2D g2, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
                        // With no matrix, no page is printed. getPagesRequired reports 1 in that
                        // case, so the first print call gets NO_SUCH_PAGE.
                        if(matrixPanel.getMatrix() == null) return NO_SUCH_PAGE;
                        if((Boolean)options.getValue("headersOnEachPage")) {
                            return printWithHeadersOnEachPage(g2, pageSize, pageIndex, options);
                        } else {
                            return printWithoutHeaders(g2, pageSize, pageIndex, options);
                        }
                    }

                    // Splits the matrix by whole cells and repeats both headers on every page.
                    // Pages run row-major: every column page of the first band of rows, then the
                    // next band. For example, 30 columns at 10 per page gives 3 column pages, and
                    // pageIndex 4 maps to colPageIndex 1 and rowPageIndex 1. So startX is 10 cell
                    // widths and startY is one page of rows.
                    public int printWithHeadersOnEachPage(Graphics2D g2, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
                        if(pageIndex >= getPagesRequired(pageSize, options)) {
                            return NO_SUCH_PAGE;
                        }

                        int rowsPerPage = getRowsPerPage(pageSize);
                        int colsPerPage = getColumnsPerPage(pageSize);
                        // These counts repeat the getPagesRequired arithmetic, so pageIndex maps
                        // onto the same grid that was counted.
                        int totalRowPages = (int)Math.ceil(matrixPanel.getRowCount()/(double)rowsPerPage);
                        int totalColPages = (int)Math.ceil(matrixPanel.getColCount()/(double)colsPerPage);

                        int colPageIndex = pageIndex % totalColPages;
                        int rowPageIndex = pageIndex/totalColPages;

                        int startX = colPageIndex*matrixPanel.getCellWidth()*colsPerPage;
                        int startY = rowPageIndex*matrixPanel.getCellHeight()*rowsPerPage;
                        int widthToPaint = matrixPanel.getCellWidth()*colsPerPage;
                        int heightToPaint = matrixPanel.getCellHeight()*rowsPerPage;
                        // Header sizes come from the on-screen component sizes here, whereas
                        // printWithoutHeaders uses preferred sizes.
                        int rowHeaderWidth = matrixPanel.getRowHeaderPanel().getWidth();
                        int columnHeaderHeight = matrixPanel.getColumnHeaderPanel().getHeight();

                        // Three paints follow, each with its own clip and translation. Both are
                        // restored before the next one, because clipRect intersects the current
                        // clip and would otherwise narrow it. The row header is clipped to the
                        // band below the column header and shifted up by startY. The column header
                        // is clipped right of the row header and shifted left by startX. The
                        // matrix gets both shifts.
                        Shape originalClip = g2.getClip();
                        g2.clipRect(0, columnHeaderHeight, Integer.MAX_VALUE, heightToPaint);
                        g2.translate(0, (-startY+columnHeaderHeight));
                        matrixPanel.getRowHeaderPanel().paintComponents(g2);
                        g2.translate(0, (startY-columnHeaderHeight));
                        g2.setClip(originalClip);
                        g2.clipRect(rowHeaderWidth, 0, widthToPaint, Integer.MAX_VALUE);
                        g2.translate((-startX+rowHeaderWidth), 0);
                        matrixPanel.getColumnHeaderPanel().paintComponents(g2);
                        g2.translate((startX-rowHeaderWidth), 0);
                        g2.setClip(originalClip);
                        g2.clipRect(rowHeaderWidth, columnHeaderHeight, widthToPaint, heightToPaint);
                        g2.translate((-startX+rowHeaderWidth), (-startY+columnHeaderHeight));
                        // Printing mode is on only around this paint call and is switched off
                        // right after it.
                        matrixPanel.setPrinting(true);
                        matrixPanel.paint(g2);
                        matrixPanel.setPrinting(false);
                        g2.setClip(originalClip);
                        g2.translate((startX-rowHeaderWidth), (startY-columnHeaderHeight));

                        return PAGE_EXISTS;
                    }

                    // Cuts the full drawing, headers included, into page-sized tiles. The row
                    // header is painted only on tiles in the first column, and the column header
                    // only on tiles in the first row. For example, a default width of 1500 on
                    // 600-wide pages gives 3 column pages. pageIndex 4 is then x = 1, y = 1, so
                    // neither header is drawn.
                    public int printWithoutHeaders(Graphics2D g2, Dimension pageSize, int pageIndex, Options options) throws PrinterException {
                        if(pageIndex >= getPagesRequired(pageSize, options)) {
                            return NO_SUCH_PAGE;
                        }

                        // The width of the row header plus the matrix sets how many tiles fit
                        // across, matching the xPages count in getPagesRequired.
                        int defaultWidth = getDefaultWidth(null);

                        int columnPages = (int)Math.ceil(defaultWidth/(double)pageSize.width);
                        int x = pageIndex % columnPages;
                        int y = pageIndex/columnPages;

                        int rowHeaderWidth = matrixPanel.getRowHeaderPanel().getPreferredSize().width;
                        int columnHeaderHeight = matrixPanel.getColumnHeaderPanel().getPreferredSize().height;

                        // Each start offset moves the matrix past the header and back by the whole
                        // pages already printed. For example, x = 1 on a 600-wide page with a
                        // 120-wide row header gives startX = -480.
                        int startX = -1 * pageSize.width*x + rowHeaderWidth;
                        int startY = -1 * pageSize.height*y + columnHeaderHeight;
                        if(x == 0) {
                            g2.translate(0, startY);
                            matrixPanel.getRowHeaderPanel().paintComponents(g2);
                            g2.translate(0, -startY);
                        }
                        if(y == 0) {
                            g2.translate(startX, 0);
                            matrixPanel.getColumnHeaderPanel().paintComponents(g2);
                            g2.translate(-startX, 0);
                        }
                        // This translation is undone after painting, so the caller's Graphics2D
                        // returns to its original origin.
                        g2.translate(startX, startY);

                        matrixPanel.setPrinting(true);
                        matrixPanel.paint(g2);
                        matrixPanel.setPrinting(false);
                        g2.translate(-startX, -startY);

                        return PAGE_EXISTS;
                    }

                    // Options are ignored here. The result is the matrix panel's preferred width
                    // plus the row header's preferred width.
                    public int getDefaultWidth(Options options) {
                        return matrixPanel.getPreferredSize().width + matrixPanel.getRowHeaderPanel().getPreferredSize().width;
                    }

                    public int getDefaultHeight(int forWidth, Options options) {
                        int totalHeight = matrixPanel.getPreferredSize().height + matrixPanel.getColumnHeaderPanel().getPreferredSize().height;

                        // The full height is scaled by the ratio of the requested width to the
                        // default width. For example, a default width of 800, a total height of
                        // 1200 and forWidth 400 give a scale of 0.5 and 600.
                        double scale = forWidth/(double)getDefaultWidth(null);
                        return (int)(totalHeight * scale);
                    }

                    // Page counts must agree with how each print routine maps pageIndex. The
                    // header mode gives row pages times column pages, for example 25 rows at 10
                    // per page with 3 column pages gives 3 × 3 = 9. The tile mode gives tiles
                    // across times tiles down.
                    public int getPagesRequired(Dimension pageSize, Options options) {
                        if(matrixPanel.getMatrix() == null) return 1;
                        if((Boolean)options.getValue("headersOnEachPage")) {
                            int rowsPerPage = getRowsPerPage(pageSize);
                            int colsPerPage = getColumnsPerPage(pageSize);
                            int totalRowPages = (int)Math.ceil(matrixPanel.getRowCount()/(double)rowsPerPage);
                            int totalColPages = (int)Math.ceil(matrixPanel.getColCount()/(double)colsPerPage);
                            return totalRowPages*totalColPages;
                        } else {
                            int defaultWidth = getDefaultWidth(null);
                            // Passing the default width back in makes the scale exactly 1, so this
                            // is the unscaled total height.
                            int defaultHeight = getDefaultHeight(defaultWidth, null);
                            int xPages = (int)Math.ceil(defaultWidth/(double)pageSize.width);
                            int yPages = (int)Math.ceil(defaultHeight/(double)pageSize.height);
                            return xPages*yPages;
                        }
                    }

                    // Integer division drops a partial row, which then starts the next page. For
                    // example, a 700-high page, a 100-high column header and 20-high cells give 30
                    // rows.
                    private int getRowsPerPage(Dimension pageSize) {
                        return (pageSize.height - matrixPanel.getColumnHeaderPanel().getSize().height)/ matrixPanel.getCellHeight();
                    }

                    // Works the same way across: page width minus row header width, divided by
                    // cell width and truncated.
                    private int getColumnsPerPage(Dimension pageSize) {
                        return (pageSize.width - matrixPanel.getRowHeaderPanel().getSize().width) / matrixPanel.getCellWidth();
                    }
                };
            }
        };
    }

    /**
     * True only for a SameTaxaTreesDocument whose list is non-null and holds more than one tree.
     * Any other document type gives false.
     */
    static boolean hasMultipleTrees(AnnotatedPluginDocument document) {
        PluginDocument pluginDocument = document.getDocumentOrCrash();
        if(pluginDocument instanceof SameTaxaTreesDocument) {
            List<Tree> trees = ((SameTaxaTreesDocument)pluginDocument).getTrees();
            return trees != null && trees.size() > 1;
        }
        return false;
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * Returns null for alignments, empty tree sets and trees without a "&DistanceMatrix"
     * attribute. Otherwise it returns the attribute, cast to DistanceMatrix.
     */
    public static DistanceMatrix getDistanceMatrix(AnnotatedPluginDocument pluginDocument) {
        Tree tree = getTree(pluginDocument);
        if(tree != null) {
            return (DistanceMatrix)tree.getAttribute("&DistanceMatrix");
        }
        return null;
    }

    /**
     * A rooted tree document yields its tree, and a same-taxa set yields its first tree, or null
     * when the list is null or empty. Any other document, alignments included, yields null.
     */
    static Tree getTree(AnnotatedPluginDocument document) {
        PluginDocument pluginDocument = document.getDocumentOrCrash();
        Tree tree = null;
        if(pluginDocument instanceof RootedTreeDocument) {
            tree = ((RootedTreeDocument)pluginDocument).getTree();
        } else if (pluginDocument instanceof SameTaxaTreesDocument) {
            List<Tree> pluginTrees = ((SameTaxaTreesDocument)pluginDocument).getTrees();
            tree = pluginTrees == null || pluginTrees.size() == 0 ? null : pluginTrees.get(0);
        }
        return tree;
    }
}

/*
 * Supplies a "Distances" viewer for one rooted tree, one set of same-taxa trees or one sequence
 * alignment, showing a pairwise distance matrix in a scroll pane with fixed row and column name
 * headers and an options strip above it. createViewer turns away trees whose root carries the
 * isLinnaeusTree attribute, contigs, and alignments of fewer than two sequences. It then reads any
 * precomputed matrix from the tree's "&DistanceMatrix" attribute and captures it in an anonymous
 * viewer. That viewer builds its panel lazily in getComponent, and the selection handler, CSV
 * export action and printing all work through the matrixPanel field set there. For tree sets only
 * the first tree is used, through getTree.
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
import java.awt.print.Printable;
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
import javax.swing.border.EmptyBorder;

import jebl.evolution.distances.DistanceMatrix;
import jebl.evolution.trees.RootedTree;
import jebl.evolution.trees.Tree;

import org.jdom.Element;

/**
 * Each selection signature below is checked by the framework, but createViewer can still return
 * null to refuse documents it cannot display.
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
                "Rows, columns and cells can be selected by clicking and the selection will be reflected in other viewers such as the Tree View and Alignment View." +

                "<h3>Matrix</h3>" +
                "The Distances viewer can display a few different matrices:" +
                "<ul>" +
                "<li>Original Matrix: Shows the distances that were calculated using the original distance model (eg. Tamura-Nei). Only available on trees created with certain tree building programs." +
                "<li>Patristic Distances: These are calculated by the viewer by summing the branch lengths between each pair of taxa. Available on any tree." +
                "<li>% Identity: Displays the percentage of positions where two sequences have an identical base or residue. Available on any alignment." +
                "<li># Identities: Displays the absolute number of positions where two sequence have an identical base or residue. Available on any alignment." +
                "<li># Differences: Displays the absolute number of positions where two sequence have non-identical bases or residues. Available on any alignment." +
                "<li>% Similarity: Only available on protein alignments. Displays the percentage of columns where the residues have at least the specified threshold in the BLOSUM score matrix. Gap vs gap columns are excluded from calculations. Gap vs non-gaps are treated as being below the threshold." +
                "</ul>" +

                "<h3>Heat Map</h3>" +
                "When Heat Map is turned on, distances are represented by shades of gray. A lighter gray means further apart while darker means closer together. " +
                "The longest distance in the tree is white and the shortest distance is black (may not be zero).";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Every signature has a minimum and maximum of one document, so only a single document is
        // ever selected, which is why createViewer and the viewer only read index 0.
        DocumentSelectionSignature sig1 = new DocumentSelectionSignature(RootedTreeDocument.class, 1, 1);
        DocumentSelectionSignature sig2 = new DocumentSelectionSignature(SameTaxaTreesDocument.class, 1, 1);
        DocumentSelectionSignature sig3 = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
        return new DocumentSelectionSignature[]{sig1, sig2, sig3};
    }

    private boolean isLinnaeusTree(AnnotatedPluginDocument tree){
        // getTree gives null for alignments and for empty tree sets; null fails the instanceof
        // test, so those cases return false.
        Tree t = getTree(tree);
        if(t instanceof RootedTree){
            // Only a rooted tree whose root node has a non-null isLinnaeusTree attribute counts;
            // the attribute's value itself is not inspected.
            if(((RootedTree)t).getRootNode().getAttribute("isLinnaeusTree") != null){
                return true;
            }
        }
        return false;
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] annotatedDocuments) {
        // Linnaeus trees get no Distances viewer, so null is returned instead of a viewer.
        if(isLinnaeusTree(annotatedDocuments[0])) return null;
        if(DocumentType.isAlignment(annotatedDocuments[0])) {
            SequenceAlignmentDocument alignment1 = (SequenceAlignmentDocument)annotatedDocuments[0].getDocumentOrCrash();
            // A contig alignment is refused outright, before the sequence count is checked.
            if(alignment1.isContig()) {
                return null;
            }
            // With fewer than two sequences there is no pair to compare, so no viewer is made.
            if(alignment1.getNumberOfSequences()<2) {
                return null;
            }
        }
        // For an alignment getTree returns null, so matrix is null here; for a tree it is whatever
        // was stored under "&DistanceMatrix", which may also be null. The same matrix object is
        // captured once and handed to both the panel and the options.
        final DistanceMatrix matrix = getDistanceMatrix(annotatedDocuments[0]);

        return new DocumentViewer() {
            // Both fields stay null until getComponent runs, and matrixPanel stays null if the
            // length check below fails; the message and release listeners check for this.
            DistanceMatrixPanel matrixPanel;
            DistanceMatrixViewerOptions viewerOptions;

            public JComponent getComponent() {
                List<SequenceDocument> alignSequences = null;
                // alignSequences is only filled for alignments; for trees it stays null and the
                // panel works from the tree matrix alone.
                if(DocumentType.isAlignment(annotatedDocuments[0])) {
                    SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocumentOrCrash();
                    alignSequences = alignment.getSequences();
                    for(SequenceDocument seq : alignSequences) {
                        // Every sequence's gapped length is compared with the first one's; a
                        // single mismatch replaces the whole viewer with an explanatory message
                        // and skips building the matrix panel.
                        if(seq.getSequenceLength() != alignSequences.get(0).getSequenceLength()) {
                            String message = "<html><center>This alignment is not viewable because not all sequences have the same gapped length." +
                                    "<br>" +
                                    "<br>This may have been caused by saving the document after encountering a bug in earlier versions of Geneious.<br>" +
                                    "<br>You may be able to recover it by exporting to fasta format and reimporting.</center></html>";
                            GPanel gPanel = new GPanel(new BorderLayout());
                            gPanel.add(new GLabel(message), BorderLayout.CENTER);
                            return gPanel;
                        }
                    }
                }


                matrixPanel = new DistanceMatrixPanel(matrix, alignSequences);
                // Wiring the outgoing handler lets selections made by clicking in the matrix be
                // sent out of this viewer.
                matrixPanel.setOutgoingMessageHandler(getOutgoingMessageHandler());
                // The options get the document, panel and matrix, so changes made in the options
                // strip can act on the same panel instance.
                viewerOptions = new DistanceMatrixViewerOptions(annotatedDocuments[0], matrixPanel, matrix);

                // The matrix scrolls in the viewport while the name panels sit in the row and
                // column header views, so names stay in view when scrolling.
                JScrollPane scrollPane = new JScrollPane(matrixPanel);
                scrollPane.setBackground(Color.WHITE);
                scrollPane.getViewport().setBackground(Color.WHITE);

                JPanel panel = new JPanel(new BorderLayout(0, 0));
                panel.setBackground(Color.WHITE);
                // Placing the row names in the NORTH slot keeps them at their preferred height at
                // the top instead of stretched to the viewport height.
                panel.add(matrixPanel.getRowHeaderPanel(), BorderLayout.NORTH);
                scrollPane.setRowHeaderView(panel);

                panel = new JPanel(new BorderLayout(0, 0));
                panel.setBackground(Color.WHITE);
                // Likewise the WEST slot keeps the column names at their preferred width at the
                // left.
                panel.add(matrixPanel.getColumnHeaderPanel(), BorderLayout.WEST);
                scrollPane.setColumnHeaderView(panel);

                // Three corners are filled with the names-panel colour so the gaps where the
                // headers meet match the header background.
                JPanel corner = new JPanel();
                corner.setBackground(DistanceMatrixPanel.NAMES_PANEL_COLOR);
                scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, corner);

                corner = new JPanel();
                corner.setBackground(DistanceMatrixPanel.NAMES_PANEL_COLOR);
                scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, corner);

                corner = new JPanel();
                corner.setBackground(DistanceMatrixPanel.NAMES_PANEL_COLOR);
                scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, corner);

                JPanel background = new JPanel(new BorderLayout());
                background.add(scrollPane, BorderLayout.CENTER);

                JPanel borderPanel = new JPanel(new BorderLayout());
                // The options panel takes the CENTER of the strip above the matrix, leaving the
                // EAST side free for the multiple-tree note.
                borderPanel.add(viewerOptions.getPanel(), BorderLayout.CENTER);

                // A tree set with more than one tree still shows only the first tree's distances,
                // so the user is told so.
                if(hasMultipleTrees(annotatedDocuments[0])){
                    JLabel label = new JLabel("<html><i><font color=\"gray\"><b>Note:</b> Distances for first tree only</font></i></html>");
                    label.setBorder(new EmptyBorder(0,0,0,10));
                    borderPanel.add(label, BorderLayout.EAST);
                }

                background.add(borderPanel, BorderLayout.NORTH);
                return background;
            }

            public DocumentViewerMessageHandler getIncomingMessageHandler() {
                // A new handler is returned on each call; it ignores every XML message by
                // returning false and only reacts to sequence selections.
                return new DocumentViewerMessageHandler() {
                    public boolean handleMessage(Element message, String sender, boolean alertUserOnFocus) {
                        return false;
                    }

                    @Override
                    public boolean setSequenceSelection(SequenceSelection selection, String source) {
                        // matrixPanel is null before getComponent runs or when the length-mismatch
                        // message was shown, and then the selection is not accepted.
                        if(matrixPanel != null) {
                            Set<Integer> selectedSeqs = selection.getSelectedSequenceIndices();
                            // Only selections of at most two sequence indices are passed to the
                            // panel; three or more are refused by returning false.
                            if(selectedSeqs.size() > 2) {
                                return false;
                            }
                            matrixPanel.setSelectedSequences(selectedSeqs);
                            return true;
                        }
                        return false;
                    }
                };
            }

            public NoLongerViewedListener getNoLongerViewedListener() {
                return new NoLongerViewedListener() {
                    public void noLongerViewed(boolean tellWrappedComponent) {
                        // The options' b() is called only when tellWrappedComponent is false and
                        // the options were built; in any other case the listener does nothing.
                        if(!tellWrappedComponent) {
                            if(viewerOptions != null) {
                                viewerOptions.b();
                            }
                        }
                    }
                };
            }

            public ActionProvider getActionProvider() {
                return new ActionProvider() {
                    public List<GeneiousAction> getOtherActions() {
                        // A single "Export Matrix..." action is provided, with icons in five
                        // sizes.
                        return Arrays.asList(new GeneiousAction("Export Matrix...", "Save the matrix as a comma separated values (CSV) file",
                                IconUtilities.getIcons(new String[]{"export16.png", "export24.png", "export32.png", "export48.png", "export64.png"})) {
                            public void actionPerformed(ActionEvent e) {
                                // getMatrix returns null while the distances are still being
                                // calculated, so the export is refused with a message until they
                                // are ready.
                                if(matrixPanel.getMatrix() == null) {
                                    Dialogs.showMessageDialog("<html><b>Distances are still being calculated.</b><br><br>Calculations must be completed before exporting.</html>");
                                    return;
                                }
                                final String fileExtension = ".csv";
                                // The chooser is offered a single ".csv" filter under the "Comma
                                // Separated Values" name, with "Save" and "Select Export
                                // Destination" as its button and title text.
                                FileUtils.f result = FileUtils.a(Collections.singletonList(FileUtils.a(FileUtils.a("Comma Separated Values", new String[]{fileExtension}), fileExtension, new String [] {fileExtension})),
                                        fileExtension,
                                        "Save",
                                        "Select Export Destination",
                                        null,
       "");
                                // A null result leads to no export. Otherwise the chosen files and
                                // a progress frame are handed to e, which is then started.
                                if(result != null) {
                                    File[] files = result.a();
                                    ProgressFrame progress = new ProgressFrame("Exporting Distance Matrix", "Exporting distance matrix");
                                    // Exactly one destination file is expected; the assert is only
                                    // checked when assertions are enabled.
                                    assert(files.length == 1);
                                    new e(this, files, progress).start();
                                }
                            }
                        });
                    }
                };
            }

            public ExtendedPrintable getExtendedPrintable() {
                return new ExtendedPrintable() {
                    @Override
                    public Options getOptions(boolean supportsMultiplePagesPerJob) {
                        // One boolean, true by default, chooses between tiling the matrix with its
                        // names repeated on every page and slicing one large picture into pages.
                        Options options = new Options(this.getClass());
                        options.addBooleanOption("headersOnEachPage", "Print headers on each page", true);
                        return options;
                    }

                    public int print(Graphics2D g, Dimension pageDimension, int pageIndex, Options options) throws PrinterException {
                        // While the matrix is still loading nothing is printed; getPagesRequired
                        // reports one page in that state.
                        if(matrixPanel.getMatrix() == null) {
                            //still loading
                            return Printable.NO_SUCH_PAGE;
                        }
                        return (Boolean)options.getValue("headersOnEachPage") ? printWithHeaders(g, pageDimension, pageIndex, options) : printWithoutHeaders(g, pageDimension, pageIndex, options);
                    }

                    // Pages are numbered across first and then down: widthNeeded pages cover one
                    // band of rows. For example, with 50 columns and 20 fitting per page,
                    // widthNeeded is 3, so pageIndex 4 gives horzIndex 1 and vertIndex 1, meaning
                    // columns 20 to 39 of the second row band.
                    public int printWithHeaders(Graphics2D g, Dimension pageDimension, int pageIndex, Options options) throws PrinterException {
                        if(pageIndex >= getPagesRequired(pageDimension, options)) {
                            return Printable.NO_SUCH_PAGE;
                        }
                        int numRowsPerPage = rowsPerPage(pageDimension);
                        int numColsPerPage = columnsPerPage(pageDimension);
                        int heightNeeded = (int)Math.ceil(((double)matrixPanel.getRowCount()) / (double)numRowsPerPage);
                        int widthNeeded = (int)Math.ceil(((double)matrixPanel.getColCount()) / (double)numColsPerPage);
                        int horzIndex = pageIndex % widthNeeded;
                        int vertIndex = pageIndex / widthNeeded;

                        // Offsets are whole pages of cells in pixels; with 20 columns of width 40
                        // per page, horzIndex 1 gives a horizontal offset of 800.
                        int horizontalOffset = horzIndex * (matrixPanel.getCellWidth() * numColsPerPage);
                        int verticalOffset = vertIndex * (matrixPanel.getCellHeight() * numRowsPerPage);
                        int widthOfPrintableRegionInPixels = matrixPanel.getCellWidth() * numColsPerPage;
                        int heightOfPrintableRegionInPixels = matrixPanel.getCellHeight() * numRowsPerPage;
                        // heightOfRowNamesPanel holds the row header's current width, the space it
                        // takes on the left of the page, and widthOfColumnNamesPanel holds the
                        // column header's current height at the top.
                        final int heightOfRowNamesPanel = matrixPanel.getRowHeaderPanel().getWidth();
                        final int widthOfColumnNamesPanel = matrixPanel.getColumnHeaderPanel().getHeight();

                        // Paint the row headers for this page's rows, then the column headers for this page's columns
                        Shape oldClip = g.getClip();
                        // The row names are clipped to this page's rows and shifted up by
                        // verticalOffset, so the first row of the page lands just below the column
                        // name band.
                        g.clipRect(0, widthOfColumnNamesPanel, Integer.MAX_VALUE, heightOfPrintableRegionInPixels);
                        g.translate(0, -verticalOffset + widthOfColumnNamesPanel);
                        matrixPanel.getRowHeaderPanel().paintComponents(g);
                        // The translation is undone before the clip is restored so the next step
                        // starts from the caller's origin.
                        g.translate(0, verticalOffset - widthOfColumnNamesPanel);
                        g.setClip(oldClip);

                        // The column names are treated the same way horizontally: clipped to this
                        // page's columns and shifted left so they line up with the cells.
                        g.clipRect(heightOfRowNamesPanel, 0, widthOfPrintableRegionInPixels, Integer.MAX_VALUE);
                        g.translate(-horizontalOffset + heightOfRowNamesPanel, 0);
                        matrixPanel.getColumnHeaderPanel().paintComponents(g);
                        g.translate(horizontalOffset - heightOfRowNamesPanel, 0);
                        g.setClip(oldClip);

                        // clip to valid drawing region
                        g.clipRect(heightOfRowNamesPanel, widthOfColumnNamesPanel, widthOfPrintableRegionInPixels, heightOfPrintableRegionInPixels);

                        // The origin is moved so the cell at the page's horizontal and vertical
                        // offsets lands just to the right of the row names and below the column
                        // names.
                        g.translate(-horizontalOffset + heightOfRowNamesPanel, -verticalOffset + widthOfColumnNamesPanel);

                        // ask the matrix panel to actually draw its data
                        matrixPanel.setPrinting(true);
                        matrixPanel.paint(g);
                        matrixPanel.setPrinting(false);

                        // undo transformations and clipping for next pass (if one is asked for by print manager)
                        g.setClip(oldClip);
                        g.translate(horizontalOffset - heightOfRowNamesPanel, verticalOffset - widthOfColumnNamesPanel);

                        return Printable.PAGE_EXISTS;
                    }

                    // Here the matrix and its names are treated as one picture of getDefaultWidth
                    // pixels, cut into page-sized tiles. For example, a 1500-pixel width on
                    // 600-pixel pages gives widthNeeded 3, so pageIndex 4 is horzIndex 1 and
                    // vertIndex 1.
                    public int printWithoutHeaders(Graphics2D g, Dimension pageDimension, int pageIndex, Options options) throws PrinterException {
                        if(pageIndex >= getPagesRequired(pageDimension, options)) {
                            return Printable.NO_SUCH_PAGE;
                        }

                        int widthNeeded = (int) Math.ceil(((double)getDefaultWidth(null))/(double)pageDimension.width);

                        int horzIndex = pageIndex % widthNeeded;
                        int vertIndex = pageIndex / widthNeeded;

                        int heightOfRowNamesPanel = matrixPanel.getRowHeaderPanel().getPreferredSize().width;
                        int widthOfColumnNamesPanel = matrixPanel.getColumnHeaderPanel().getPreferredSize().height;
                        // Each offset moves back by whole pages and forward by the header size;
                        // with a 600-pixel page and a 150-pixel row header, horzIndex 1 gives
                        // -450.
                        int horizontalOffset = -1*pageDimension.width*horzIndex + heightOfRowNamesPanel ;
                        int verticalOffset = -1*pageDimension.height*vertIndex + widthOfColumnNamesPanel;

                        // Row names only appear on the leftmost column of pages and column names
                        // only on the top row of pages; other pages show cells alone.
                        if(horzIndex == 0) {
                            g.translate(0, verticalOffset);
                            matrixPanel.getRowHeaderPanel().paintComponents(g);
                            g.translate(0, -verticalOffset);
                        }

                        if(vertIndex == 0) {
                            g.translate(horizontalOffset, 0);
                            matrixPanel.getColumnHeaderPanel().paintComponents(g);
                            g.translate(-horizontalOffset, 0);
                        }


                        // The matrix is shifted by the same offsets as the headers so its cells
                        // stay aligned with the names printed on the edge pages.
                        g.translate(horizontalOffset, verticalOffset);
                        matrixPanel.setPrinting(true);
                        matrixPanel.paint(g);
                        matrixPanel.setPrinting(false);

                        g.translate(-horizontalOffset, -verticalOffset);

                        return Printable.PAGE_EXISTS;
                    }

                    @Override
                    public int getDefaultWidth(Options options) {
                        return matrixPanel.getPreferredSize().width + matrixPanel.getRowHeaderPanel().getPreferredSize().width;
                    }

                    @Override
                    public int getDefaultHeight(int scaledToWidth, Options options) {
                        // The natural height, matrix plus column names, is scaled by the same
                        // ratio as the width; for example 1000 by 500 scaled to width 500 gives
                        // 250, with the fraction truncated.
                        int heightNeeded = (int) ((matrixPanel.getPreferredSize().height + matrixPanel.getColumnHeaderPanel().getPreferredSize().height) * (((double)scaledToWidth)/(double)getDefaultWidth(null)));
                        return heightNeeded;
                    }

                    @Override
                    public int getPagesRequired(Dimension pageDimension, Options options) {
                        // One page is reported while loading, matching print, which then returns
                        // NO_SUCH_PAGE.
                        if(matrixPanel.getMatrix() == null) {
                            //still loading
                            return 1;
                        }
                        // With headers, the count is row bands times column bands; for example 45
                        // rows at 20 per page gives 3 bands and 50 columns at 20 gives 3, so 9
                        // pages.
                        if((Boolean)options.getValue("headersOnEachPage")) {
                            int numRowsPerPage = rowsPerPage(pageDimension);
                            int numColsPerPage = columnsPerPage(pageDimension);

                            int heightNeeded = (int)Math.ceil(((double)matrixPanel.getRowCount()) / (double)numRowsPerPage);
                            int widthNeeded = (int)Math.ceil(((double)matrixPanel.getColCount()) / (double)numColsPerPage);
                            return heightNeeded*widthNeeded;
                        } else {
                            // Without headers, the natural size is divided into page-sized tiles,
                            // rounding up in each direction.
                            int defaultWidth = getDefaultWidth(null);
                            int defaultHeight = getDefaultHeight(defaultWidth, null);
                            int widthNeeded = (int) Math.ceil(((double)defaultWidth)/(double)pageDimension.width);
                            int heightNeeded = (int) Math.ceil(((double)defaultHeight)/(double)pageDimension.height);
                            return widthNeeded*heightNeeded;
                        }
                    }

                    // Counts whole cells that fit below the column names, using the header's
                    // current laid-out size; integer division drops a partial row, so a 700-pixel
                    // page with a 100-pixel header and 20-pixel cells gives 30 rows.
                    private int rowsPerPage(Dimension pageDimension) {
                        int heightOfColumnNamesPanel = matrixPanel.getColumnHeaderPanel().getSize().height;
                        return (pageDimension.height - heightOfColumnNamesPanel) / matrixPanel.getCellHeight();
                    }

                    // Counts whole cells that fit to the right of the row names, again from the
                    // current laid-out size and rounding down.
                    private int columnsPerPage(Dimension pageDimension) {
                        int widthOfRowNamesPanel = matrixPanel.getRowHeaderPanel().getSize().width;
                        return (pageDimension.width - widthOfRowNamesPanel) / matrixPanel.getCellWidth();
                    }
                };
            }
        };
    }

    /**
     * True only for a tree set whose tree list is non-null and holds more than one tree; other
     * documents give false.
     */
    static boolean hasMultipleTrees(AnnotatedPluginDocument right){
        PluginDocument document = right.getDocumentOrCrash();
        if(document instanceof SameTaxaTreesDocument){
            List<Tree> trees = ((SameTaxaTreesDocument)document).getTrees();
            return trees != null && trees.size() > 1;
        }
        return false;
    }
    @Override
    public boolean isProOnly() {
        return true;
    }

    /**
     * Reads a matrix stored as the "&DistanceMatrix" attribute of the tree from getTree;
     * alignments, empty tree sets and trees without the attribute give null, and a value of
     * another type makes the cast throw ClassCastException.
     */
    public static DistanceMatrix getDistanceMatrix(AnnotatedPluginDocument pDoc) {
        Tree tree = getTree(pDoc);
        if(tree != null) {
            return (DistanceMatrix)tree.getAttribute("&DistanceMatrix");
        }
        return null;
    }

    /**
     * Either returns pDoc.getDocumentOrCrash() casted as a tree, or the first tree in a SameTaxaTreesDocument, or null
     * Don't use for when you need all the trees from a SameTaxaTreesDocument
     */
    static Tree getTree(AnnotatedPluginDocument pDoc) {
        Tree tree = null;
        // Other document types, such as alignments, match neither branch and leave tree null.
        PluginDocument pluginDoc = pDoc.getDocumentOrCrash();
        if(pluginDoc instanceof RootedTreeDocument) {
            tree = ((RootedTreeDocument)pluginDoc).getTree();
        }
        else if(pluginDoc instanceof SameTaxaTreesDocument) {
            List<Tree> trees = ((SameTaxaTreesDocument)pluginDoc).getTrees();
            // An empty or null list gives null instead of letting get(0) throw.
            if (trees == null || trees.size() == 0){
                tree = null;
            }
            else{
                tree = trees.get(0);
            }
        }
        return tree;
    }
}

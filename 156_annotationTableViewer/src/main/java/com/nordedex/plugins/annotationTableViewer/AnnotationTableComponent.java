/*
 * Shows a loading panel with a progress bar, then swaps in the scrolling table once the annotation
 * rows have been fed into the filtered, sorted list. Loading starts on the first paint and runs on
 * a low-priority background thread. It adds rows in chunks of 1000 under the list's write lock and
 * posts the running count to the Swing thread after each chunk. cancelLoading stops the loop after
 * the current chunk. An annotation asked for before loading ends is selected once the table
 * appears.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.FilterList;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;

class AnnotationTableComponent extends JPanel {
    /**
     * Starts with an empty placeholder panel as its view. The table becomes the viewport only when
     * loading ends, so getScrollPane shows nothing useful before then.
     */
    JScrollPane scrollPane = new JScrollPane(new JPanel());
    JTable table;
    ArrayList<AnnotationRow> annotationRows;
    FilterList<AnnotationRow> filteredSortedRows;
    /**
     * Whatever is currently shown in this panel: first the loading panel, then the scroll pane.
     */
    JComponent child;
    private boolean firstPaint = true;
    private final Object firstPaintLock = new Object();
    /**
     * Set from outside by cancelLoading and read by the loading thread after each chunk.
     */
    boolean cancelLoading = false;
    /**
     * Kept until loading ends, then matched with equals against the rows of the filtered list.
     */
    SequenceAnnotation annotationToSelectWhenTableLoaded;

    public AnnotationTableComponent(JTable table, ArrayList<AnnotationRow> annotationRows,
                                    FilterList<AnnotationRow> filteredSortedRows) {
        super(new GridBagLayout());
        this.annotationRows = annotationRows;
        this.filteredSortedRows = filteredSortedRows;
        this.table = table;
    }

    public void cancelLoading() {
        cancelLoading = true;
    }

    public JScrollPane getScrollPane() {
        return scrollPane;
    }

    protected void setAnnotationToSelectWhenTableLoaded(SequenceAnnotation annotation) {
        this.annotationToSelectWhenTableLoaded = annotation;
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The check is repeated inside the lock so only one loading thread is started, even if two
        // paints pass the outer check.
        if (firstPaint) {
            synchronized (firstPaintLock) {
                if (firstPaint) {
                    child = new JPanel(new BorderLayout());
                    child.add(new JLabel("Loading Table"), BorderLayout.NORTH);
                    // The bar runs from 0 to the total row count; after each chunk the number of
                    // rows added so far is posted as progress.
                    JProgressBar progressBar = new JProgressBar(0, annotationRows.size());
                    progressBar.setSize(400, 20);
                    progressBar.setMaximumSize(new Dimension(400, 20));
                    child.add(progressBar, BorderLayout.CENTER);
                    child.validate();
                    add(child);
                    validate();
                    Thread thread = new Thread("Load annotations into table") {
                        public void run() {
                            long startMillis = Logs.start();
                            // add rows in chunks of 1000 on a background thread, so the gui doesn't block when
                            // there are thousands of rows
                            int iterateTo = 0;
                            int startIndex = 0;
                            while (startIndex < annotationRows.size()) {
                                // With 2500 rows the chunks are [0,1000), [1000,2000) and
                                // [2000,2500). On the third pass iterateTo is clamped from 3000 to
                                // 2500, then startIndex becomes 3000 and the loop ends.
                                iterateTo += 1000;
                                if (iterateTo > annotationRows.size()) iterateTo = annotationRows.size();
                                List<AnnotationRow> subList = annotationRows.subList(startIndex, iterateTo);
                                // The write lock keeps the Swing side from reading the list while
                                // rows are added.
                                filteredSortedRows.getReadWriteLock().writeLock().lock();
                                filteredSortedRows.addAll(subList);
                                filteredSortedRows.getReadWriteLock().writeLock().unlock();
                                final int finalIterateTo = iterateTo;
                                // Progress must be posted to the Swing thread; the count passed is
                                // the number of rows loaded so far.
                                ThreadUtilities.invokeNowOrLater(new ValuePoster(this, finalIterateTo));
                                // Cancellation is checked only after a chunk is added, so the
                                // current chunk always goes in.
                                if (cancelLoading) break;
                                startIndex += 1000;
                            }
                            Logs.duration(startMillis, 100, "loading rows into table" + (cancelLoading ? ", until loading was cancelled" : ""));
                            // Runs even after cancellation, so the table still replaces the
                            // loading panel and shows the rows loaded up to then.
                            ThreadUtilities.invokeNowOrLater(new Runnable() {
                                public void run() {
                                    remove(child);
                                    setLayout(new BorderLayout());
                                    scrollPane.setViewportView(table);
                                    child = scrollPane;
                                    add(child, BorderLayout.CENTER);
                                    validate();
                                    if (annotationToSelectWhenTableLoaded != null) {
                                        // Searches the filtered list, so an annotation hidden by
                                        // the type filter is not selected; stops at the first
                                        // match.
                                        for (int i = 0; i < filteredSortedRows.size(); i++) {
                                            if (filteredSortedRows.get(i).annotation.equals(annotationToSelectWhenTableLoaded)) {
                                                table.getSelectionModel().setSelectionInterval(i, i);
                                                return;
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    };
                    // Low priority so the row loading yields to the user interface.
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();
                    // Cleared only after the thread has started, still inside the lock.
                    firstPaint = false;
                }
            }
        }
    }

}
